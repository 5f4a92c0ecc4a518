/*
 * Returns the current project's count for the search named in lst_search, or 0 if that search is
 * not found.
 */
package com.telrilio.pros.Activities

 internal  class SearchIdResolver(private val menu: MasterMenu) {
    operator fun invoke(searchName: String): Int {
        val def = menu.db.findByKey("lst_search", searchName)
        if (def != null) {
            val searcher = menu.db.currentProject
            return searcher!!.getSearchResult(menu.applicationContext, menu.db, def.id).obsCount
        }
        return 0
    }
}
