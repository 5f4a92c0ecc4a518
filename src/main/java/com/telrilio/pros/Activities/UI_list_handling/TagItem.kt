/*
 * Data for one tag cell. viewType picks the layout and binding, labels and icons supply the text
 * and images, and selected is the only mutable field.
 */
package com.telrilio.pros.Activities.UI_list_handling

data class TagItem(val viewType : Int, val objId : Long, val tagId : Int,
                   var selected : Int, val text : String, val labels: ArrayList<String>?,
                   val icons: ArrayList<Int>?, val showMissing: Boolean = false,
                   val refresh: Boolean = false) {
}
