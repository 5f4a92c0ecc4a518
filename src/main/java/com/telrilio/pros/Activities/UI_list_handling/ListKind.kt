/*
 * Kinds of list the UI list handling code can show, with eNone as the empty kind.
 */
package com.telrilio.pros.Activities.UI_list_handling

enum class ListKind { eNone, eItems, eObs, eLists, eProjects, eSearch, eSearchNamed, eSearchObs, eUserAdmin, eLocPicts }
