/*
 * Edits one item in a fragment. onCreateView either loads the item by the id in its arguments or
 * builds an unsaved one in the current project and list. It then fills the text, the type radios,
 * the audio row, the expiration and a comment list, and onViewCreated adds tag controls for
 * observations. Outside listener classes reach the private click handlers through the companion.
 * saveData copies what the views show into attributes, then saves the item and its comments.
 * Closing with changes asks first, and a file-ready receiver is registered only between onResume
 * and onPause.
 */
package com.telrilio.pros.Activities

import android.app.DatePickerDialog
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import com.telrilio.pros.pros.services.FileTransferManager
import com.telrilio.pros.utils.SoundPlayer
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import app.sync.ProjectSearch
import app.sync.ProsItem
import com.telrilio.pros.Activities.UI_list_handling.ViewHolderObsExpanded
import com.telrilio.pros.pros.sanelin.ProsApplication
import com.telrilio.pros.pros.sanelin.ViewIds
import com.telrilio.pros.sanelin.R
import com.telrilio.pros.utils.SqliteDBHelper
import org.jetbrains.anko.alert
import java.util.Calendar

/**
 * The editor of an observation, a comment or a title: its text and type, the project's tags of an
 * observation, its expiration date and its comments. Saving asks first when the editor is closed
 * with changes.
 */
class FragmentObs : Fragment() {
    /**
     * The button pressed in a ChoiceDialogBuilder dialog, passed to its onResult callback.
     */
    enum class Choice { positive, negative, neutral }

    /**
     * Set in onCreateView; the handlers use item!!, so they must run only after the view is
     * created.
     */
    var item: ProsItem? = null
    var dismissed = false
    /**
     * The text at load or at the last save; changed() compares the editor against it. It is ""
     * when the item has no text.
     */
    private var previousText = ""
    private var numOfTagColumns = 1
    /**
     * 0 means the date was not touched; a positive millisecond value counts as a change and is
     * written to "expires" on save.
     */
    private var expirationDateChanged = 0L
    /**
     * Lookups that give null are stored as null, and getOrPut looks them up again on the next
     * call.
     */
    private val views = HashMap<Int, View?>()
    /**
     * Pairs of an attribute key (the tag name without its first character) and its radio group,
     * filled by showTags and read by saveData.
     */
    private val rbTags = ArrayList<Pair<String, RadioGroup>>()
    private val chTags = ArrayList<Pair<String, CheckBox>>()
    /**
     * The loaded comments and any new unsaved ones, in the order the adapter shows them by
     * position.
     */
    private val comments = ArrayList<ProsItem>()

    /**
     * Read from the application on every access, not kept.
     */
    private val pm get() = ProsApplication.sharedManager
    /**
     * Created on the first play, so an editor that never plays a sound makes no player.
     */
    private val player by lazy { SoundPlayer(context) }
    private val fileNotifReceiver = FileNotifReceiver()

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter(FileTransferManager.fileReadyAction)
        // The overload with flags is used from SDK 26 on, with RECEIVER_NOT_EXPORTED so broadcasts
        // from other apps are not delivered.
        if (Build.VERSION.SDK_INT >= 26) activity!!.registerReceiver(fileNotifReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else activity!!.registerReceiver(fileNotifReceiver, filter)
    }

    override fun onPause() {
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // would throw.
        activity!!.unregisterReceiver(fileNotifReceiver)
        super.onPause()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_obs, container, false)
        // Arguments must come from newInstance; without them this throws.
        val args = arguments!!
        val id = args.getLong("id")
        // Only a positive id is looked up. An id of 0, or an id with no stored item, leads to a
        // new item.
        val obj = if (id > 0) pm.findItem(id) else null
        // A new item needs both currentProject and currentList set; its text is "" and its sort
        // order comes from the arguments.
        item = obj ?: ProsItem(pm.dbHelper, SqliteDBHelper.DBobj(pm.currentProject!!.id, pm.currentList!!.id,
            args.getString("type")!!, "ACT", "", 0, 0, args.getLong("sortOrder"), "n")).also {
            // A positive parent makes the new item a comment of that observation through
            // parent_obs.
            if (args.getLong("parent") > 0) it.putAttr("parent_obs", args.getLong("parent"))
        }
        val itm = item!!
        previousText = if (itm.hasText()) itm.text else ""
        view.findViewById<TextView>(R.id.markingText).text = if (obj == null) "Uusi tieto" else itm.getTitle()
        view.findViewById<EditText>(R.id.itemTextBlock).setText(previousText)
        view.findViewById<View>(R.id.closeObsDetail).setOnClickListener(HostHeaderClickListener(this))
        view.findViewById<View>(R.id.saveObs).setOnClickListener(HostOptionClickListener(this))
        view.findViewById<View>(R.id.expirationView).setOnClickListener(HostDetailClickListener(this))
        view.findViewById<View>(R.id.speectToTextLabel).setOnClickListener(HostExtraClickListener(this))
        view.findViewById<View>(R.id.addComment).setOnClickListener(HostFieldClickListener(this))
        // Maps item types to their radio ids; an unknown type falls back to the text button below.
        val typeButtons = mapOf("itm_obs" to ViewIds.rbTypeObs, "itm" to ViewIds.rbTypeText, "itm_title" to ViewIds.rbTypeTitle)
        view.findViewById<View>(ViewIds.rbTypeObs).setOnClickListener(TypeObservationListener(this))
        view.findViewById<View>(ViewIds.rbTypeText).setOnClickListener(TypeTextListener(this))
        view.findViewById<View>(ViewIds.rbTypeTitle).setOnClickListener(TypeTitleListener(this))
        view.findViewById<RadioButton>(typeButtons[itm.type] ?: ViewIds.rbTypeText).isChecked = true
        view.findViewById<View>(ViewIds.rbSoundOnly).setOnClickListener(SoundOnlyListener(this))
        view.findViewById<View>(ViewIds.rbSoundText).setOnClickListener(SoundTextListener(this))
        view.findViewById<View>(ViewIds.rbSoundAndText).setOnClickListener(SoundAndTextListener(this))
        (view.findViewById<View>(R.id.rgSoundLabel).parent as View).visibility = if (itm.getStr("has_audio") == "Y") View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.playSound).setOnClickListener {
            itm.updateSoundUsedForLRU()
            player.playFile(itm.localSoundPathName(false))
        }
        // An expires of 0 means no expiry, shown as "Ei vanhene".
        val expires = itm.getLong("expires", 0)
        view.findViewById<TextView>(ViewIds.expirationText).text =
            if (expires > 0) ViewHolderObsExpanded.formatExpirationDate("Shown", expires) else "Ei vanhene"
        for (c in itm.obsObjList) (c as? ProsItem)?.let { comments.add(it) }
        // For a saved item, the list is also scanned for items whose parent_obs is this id.
        // Original pictures and comments already taken from obsObjList are skipped. For example,
        // if obsObjList gave 12 and the scan finds 12 and 15, only 15 is added.
        if (obj != null) pm.dbHelper.getProjectItems(itm.obj.listId).filter { it.objectId != itm.id }
            .map { ProsItem(pm.dbHelper, it) }.filter { it.getLong("parent_obs", 0) == itm.id && !it.isOriginalPicture() && comments.none { c -> c.id == it.id } }
            .forEach { comments.add(it) }
        val list = view.findViewById<RecyclerView>(R.id.obsCommentList)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = ObsAdapter()
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The item's stored type decides this; switching the type radio later adds no tag
        // controls.
        if (item!!.type == "itm_obs") showTags(view)
    }

    /** The project's radio tags and check tags, in as many columns as fit. */
    private fun showTags(view: View) {
        // With no current project, no tags are shown.
        val project = pm.currentProject ?: return
        project.ensureTagsLoaded()
        val grid = view.findViewById<GridLayout>(R.id.tag_line_rel_view)
        // The column count comes from DetailColumnCalculator invoked on this fragment.
        grid.columnCount = DetailColumnCalculator(this)()
        ProjectSearch.getTagList()?.names?.forEachIndexed { i, name ->
            val labels = project.getRbTagLabels(i) ?: return@forEachIndexed
            val box = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            box.addView(TextView(context).apply { text = labels[0] })
            val group = RadioGroup(context)
            // A name such as "stag1" reads the attribute "tag1". The stored value is an option
            // index, and -1 means none is checked.
            val selected = item!!.getLong(name.substring(1), -1).toInt()
            labels.drop(1).forEachIndexed { k, label ->
                group.addView(RadioButton(context).apply { text = label; id = View.generateViewId(); tag = k })
                // The group holds only these buttons, so child k is the one just added.
                if (k == selected) (group.getChildAt(k) as RadioButton).isChecked = true
            }
            box.addView(group)
            grid.addView(box)
            rbTags.add(Pair(name.substring(1), group))
        }
        ProjectSearch.getChTagList()?.names?.forEachIndexed { i, name ->
            val box = CheckBox(context).apply { text = project.getChTagLabel(i); isChecked = item!!.getStr(name.substring(1)) == "Y" }
            grid.addView(box)
            chTags.add(Pair(name.substring(1), box))
        }
    }

    /**
     * Before onCreateView returns, the fragment's view is null and every lookup gives null.
     */
    fun findViewCached(id: Int): View? = views.getOrPut(id) { view?.findViewById(id) }

    fun findCachedViewById(id: Int) = findViewCached(id)

    /** The chosen radio button stands out from the others of its group. */
    fun updateSpecialRbColor(rb: RadioButton) {
        // Requires a RadioGroup parent whose children are all RadioButtons; any other child throws
        // ClassCastException.
        val group = rb.parent as RadioGroup
        // All buttons are reset to dark grey first, so only the chosen one keeps the pinned
        // colour.
        for (i in 0 until group.childCount) (group.getChildAt(i) as RadioButton).setTextColor(Color.rgb(33, 33, 33))
        rb.setTextColor(MainActivity.getPinnedColor())
    }

    fun setNumOfTagColumns(n: Int) {
        numOfTagColumns = n
    }

    fun getNumOfTagColumns() = numOfTagColumns

    /** The width of the text on the screen, in pixels. */
    fun getStringSizeOnScreen(text: String): Float =
        Paint().apply { textSize = 14 * resources.displayMetrics.scaledDensity }.measureText(text)

    fun setExpirationDateChanged(ms: Long) {
        expirationDateChanged = ms
    }

    fun getExpirationDateChanged() = expirationDateChanged

    /**
     * Counts only the text, a picked expiration date and the type radio.
     */
    private fun changed(): Boolean =
        view!!.findViewById<EditText>(R.id.itemTextBlock).text.toString() != previousText || expirationDateChanged > 0 ||
            selectedType() != item!!.type

    /**
     * Observation is checked before title, and with neither checked the type is "itm".
     */
    private fun selectedType(): String = when {
        view!!.findViewById<RadioButton>(ViewIds.rbTypeObs).isChecked -> "itm_obs"
        view!!.findViewById<RadioButton>(ViewIds.rbTypeTitle).isChecked -> "itm_title"
        else -> "itm"
    }

    /** Writes what the editor shows into the item and its comments, and saves them. */
    fun saveData() {
        val itm = item!!
        val text = view!!.findViewById<EditText>(R.id.itemTextBlock).text.toString()
        itm.text = text
        itm.putAttr("obj_type", selectedType())
        val tags = HashMap<String, String>()
        // TagCollector fills the map first; the radio and check values below overwrite any key it
        // put in.
        TagCollector(this, tags)("tag")
        for ((key, group) in rbTags) {
            val checked = group.findViewById<RadioButton>(group.checkedRadioButtonId)
            // An unchecked group gives "?#?".
            tags[key] = checked?.tag?.toString() ?: "?#?"
        }
        for ((key, box) in chTags) tags[key] = if (box.isChecked) "Y" else "n"
        // "?#?" is written only over an existing attribute, so an untouched tag on a new item is
        // not created. If tag1 is unchecked and the item has tag1="2", it becomes "?#?".
        tags.forEach { (k, v) -> if (v != "?#?" || itm.hasAttr(k)) itm.putAttr(k, v) }
        if (expirationDateChanged > 0) itm.putAttr("expires", expirationDateChanged)
        // The item is saved before its comments so that their parent_obs takes its id after
        // saving.
        itm.update()
        for (c in comments) {
            // A new comment left empty is dropped, not saved.
            if (c.id <= 0 && !c.hasText()) continue
            c.putAttr("parent_obs", itm.id)
            c.update()
        }
        (activity as? MainActivity)?.itemSaved(itm, previousText)
        // Later changed() checks compare against the saved text.
        previousText = text
    }

    private fun close() {
        (activity as? MainActivity)?.hideEditState()
    }

    /**
     * Unchanged edits close at once. Otherwise the dialog has no neutral button, because its label
     * is "". Either choice goes to DialogResponseHandler and then closes the editor.
     */
    private fun onHeaderClicked() {
        if (!changed()) {
            close()
            return
        }
        activity!!.alert {
            ChoiceDialogBuilder("Tallennetaanko muutokset?", item!!.getTitle(), "Tallenna", { choice ->
                DialogResponseHandler(this@FragmentObs).handleResponse(choice)
                close()
            }, "Älä tallenna", "").buildConfirmDialog(this)
        }.show()
    }

    /**
     * Saves without asking, then closes.
     */
    private fun onOptionClicked() {
        saveData()
        close()
    }

    private fun onDetailClicked() {
        val c = Calendar.getInstance()
        val expires = item!!.getLong("expires", 0)
        // The picker opens on the stored expiration date, or on today when there is none.
        if (expires > 0) c.timeInMillis = expires
        DatePickerDialog(activity!!, ExpirationDateListener(this), c.get(Calendar.YEAR), c.get(Calendar.MONTH),
            c.get(Calendar.DAY_OF_MONTH)).show()
    }

    /** The speech is turned to text again. */
    private fun onExtraClicked() {
        val itm = item!!
        // Without recorded audio there is nothing to turn into text.
        if (itm.getStr("has_audio") != "Y") return
        itm.putAttr("speech_to_text_pending", "Y")
        // The pending mark is saved before the speech service loads pending items, so this item is
        // among them. With no service, nothing more happens.
        itm.update()
        (activity as? MainActivity)?.speechService?.apply { initSpeechService(); loadPendingItems() }
    }

    /** A new comment of the observation. */
    private fun onFieldClicked() {
        val itm = item!!
        // The new comment shares the observation's project and list. It stays unsaved until
        // saveData, which keeps it only if it has text.
        comments.add(ProsItem(pm.dbHelper, SqliteDBHelper.DBobj(itm.obj.projectId, itm.obj.listId, "itm", "ACT", "", 0, 0, 0, "n")))
        // The comment was appended, so its position is the last index.
        view!!.findViewById<RecyclerView>(R.id.obsCommentList).adapter!!.notifyItemInserted(comments.size - 1)
    }

    /** A comment: its text is edited in place. */
    class ObsHolder(view: View) : RecyclerView.ViewHolder(view) {
        var item: ProsItem? = null
        val text: EditText = view.findViewById(R.id.commentText)
    }

    inner class ObsAdapter : RecyclerView.Adapter<ObsHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ObsHolder {
            val holder = ObsHolder(LayoutInflater.from(parent.context).inflate(R.layout.obs_comment_row, parent, false))
            // One watcher is added per holder at creation and gets the holder, so it follows
            // whichever item is bound later.
            holder.text.addTextChangedListener(ItemTextWatcher(holder))
            holder.itemView.setOnClickListener(DialogItemClickListener(this, holder))
            return holder
        }

        override fun onBindViewHolder(holder: ObsHolder, position: Int) {
            // The item is set before setText because setText fires the holder's text watcher.
            holder.item = comments[position]
            holder.text.setText(comments[position].text.takeIf { comments[position].hasText() } ?: "")
        }

        override fun getItemCount() = comments.size

        /** A tapped comment is ready for typing. */
        fun handleClick(holder: ObsHolder) {
            holder.text.requestFocus()
        }
    }

    companion object {
        /**
         * Pass id 0 for a new item. onCreateView reads these four arguments.
         */
        fun newInstance(id: Long, type: String, sortOrder: Long, parent: Long) = FragmentObs().apply {
            arguments = Bundle().apply {
                putLong("id", id)
                putString("type", type)
                putLong("sortOrder", sortOrder)
                putLong("parent", parent)
            }
        }

        /** The editor fills the whole width, not half of a dual pane. */
        fun isWideLayout(host: FragmentObs): Boolean = (host.activity as? MainActivity)?.isDualPane() != true

        fun currentObject(host: FragmentObs) = host.item

        /**
         * These let listener classes outside the fragment call its private handlers.
         */
        fun onDetailClicked(host: FragmentObs) = host.onDetailClicked()
        fun onExtraClicked(host: FragmentObs) = host.onExtraClicked()
        fun onFieldClicked(host: FragmentObs) = host.onFieldClicked()
        fun onHeaderClicked(host: FragmentObs) = host.onHeaderClicked()
        fun onOptionClicked(host: FragmentObs) = host.onOptionClicked()
    }
}
