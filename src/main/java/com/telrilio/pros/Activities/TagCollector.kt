/*
 * Adds each attribute name listed for a tag base on the host's current object to the map, with a
 * fixed placeholder value.
 */
package com.telrilio.pros.Activities

internal class TagCollector(val host: FragmentObs, val tags: MutableMap<String, String>): (String)->Unit {
    override fun invoke(tagBase: String) {
        val obj = FragmentObs.currentObject(host)!!
        for (t in obj.getAttrIndexList(tagBase).names) {
            tags.put(t, "?#?")
        }
    }

}
