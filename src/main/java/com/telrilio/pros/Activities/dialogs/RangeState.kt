/*
 * Keeps two indices and prefix and suffix strings. reset sets both indices to -1 and both strings
 * to two spaces.
 */
package com.telrilio.pros.Activities.dialogs

class RangeState {
  private var startIndex: Int = 0
  private var endIndex: Int = 0
  var prefix: String = "  "
  private var suffix: String = ""

  fun reset() {
    prefix = "  "
    suffix = "  "
    endIndex = -1
    startIndex = endIndex
  }
}
