/*
 * Fills a list row's notification text and item-count text for a ProsItem. It counts the item's
 * active objects and builds singular or plural labels from fixed text. Invoking it needs
 * ProsApplication.sharedManager.currentProject to be set.
 */
package com.telrilio.pros.Activities.UI_list_handling

import app.sync.ProsItem
import com.telrilio.pros.pros.sanelin.ProsApplication

internal class CommentSummaryUpdater(
        private val owner: ItemListAdapter,
        private val obs: ProsItem,
        private val view: ListItemViewHolder) : Function0<Unit>
{
    override fun invoke()
    {
        val suffix: String

        val search = ProsApplication.sharedManager.currentProject!!
        // When the current project matches the item, the notification text is set and a comma
        // suffix is appended to the count text.
        if (search.matchesObs(obs))
        {
            view.notificationText.text = "valinta puuttuu"
            suffix = ","
        }
        else
        {
            view.notificationText.text = ""
            suffix = ""
        }

        var cCount = 0
        var cPic = 0
        // Only active objects count: original pictures go to cPic and every other active object
        // goes to cCount.
        for (obj in obs.obsObjList)
            if (obj.isActive())
                if (obj.isOriginalPicture())
                    ++cPic
                else
                    ++cCount

        val commentText = when {
            cCount < 1 -> ""
            cCount == 1 -> "1 kommentti"
            else -> "" + cCount + " kommenttia"
        }

        // The picture branch is chosen by obsPicts size, but the number shown is cPic. Example:
        // two pictures, three comments and a matching project give "2 kuvaa, 3 kommenttia,".
        if (obs.obsPicts.size > 0 || cCount > 0)
        {
            if (obs.obsPicts.size > 0)
            {
                if (cCount == 0)
                {
                    if (cPic == 1)
                        view.itemCountText.text = cPic.toString() + " kuva" + suffix
                    else
                        view.itemCountText.text = cPic.toString() + " kuvaa" + suffix
                }
                else
                    view.itemCountText.text = cPic.toString() + " kuvaa, " + commentText + suffix
            }
            else
                view.itemCountText.text = commentText + suffix
        }
        else
            view.itemCountText.text = ""
    }
}
