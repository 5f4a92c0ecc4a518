/*
 * Three list-loading states: normal, loading the first set, and loading the next set.
 */
package com.telrilio.pros.Activities.dialogs

enum class LoadState {
  normal,
  loadingFirstSet,
  loadingNext
}
