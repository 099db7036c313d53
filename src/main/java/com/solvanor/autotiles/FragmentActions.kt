/*
 * Edits one state of a tile: its list of actions, its label and its icon. Each change is reported
 * to the host through OnDataChanged. onAttach must run first, because it binds the host activity
 * and listener and loads the first icon family. onCreateView then reads type and hasStateTile,
 * which callers set beforehand, to fill actionList from the activity's active or inactive actions
 * and tile data. actionList is the one list shared by ActionsAdapter, the touch listener and
 * ActionsChangeListener: removals and reorders change it in place and pass that same instance to
 * onActionsChanged. Tapping the icon opens a chooser dialog whose spinner swaps the icon family
 * inside the shared iconItems map, and picking an icon updates the button and reports the icon's
 * name.
 */
package com.solvanor.autotiles

import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.util.ArrayMap
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.dragswipe.adapter.*
import com.solvanor.autotiles.ActionRegistry.ActionItem
import com.solvanor.autotiles.ActionRegistry.TileAction
import com.solvanor.autotiles.AppConstants as C
import com.solvanor.root.RootShell

class FragmentActions : Fragment() {

    /**
     * Implemented by the host context: onAttach casts the context to this type, so a host that
     * does not implement it fails when the fragment attaches.
     */
    interface OnDataChanged {
        fun onIconChanged(iconName: String)
        fun onActionsChanged(actions: ArrayList<TileAction>)
        fun onLabelChanged(label: String)
    }

    companion object {
        private var TAG = "FragmentActions"
        val logTag get() = TAG

        /**
         * Values for type: TYPE_ON loads the active state, while TYPE_OFF loads the inactive one
         * and dims the icon button. typeOn and typeOff expose them to callers.
         */
        private val TYPE_ON = 0
        private val TYPE_OFF = 1

        val typeOn get() = TYPE_ON
        val typeOff get() = TYPE_OFF
    }

    /**
     * Which state this fragment edits. It must be set before onCreateView and defaults to 0, the
     * TYPE_ON value.
     */
    var type = 0
    /**
     * When false, onCreateView loads no stored actions, label or icon, so the list starts empty.
     */
    var hasStateTile = false

    lateinit var emptyMessage: LinearLayout
    /**
     * iconsRecycler, iconPicker and iconsAdapter are assigned only in showIconChooser, so
     * FamilySelectedListener and IconViewHolder can work only after the chooser has been shown.
     */
    lateinit var iconsRecycler: RecyclerView
    lateinit var iconPicker: AlertDialog
    lateinit var iconsAdapter: IconsAdapter
    /**
     * Maps icon name to drawable resource id for the family on display. IconsAdapter gets this
     * same instance, so the map is refilled in place rather than replaced.
     */
    lateinit var iconItems: ArrayMap<String, Int>
    lateinit var iconButton: ImageButton
    lateinit var activity: ActivityCreateEdit
    /**
     * Assigned by TourLayoutListener once it builds the first-action tour.
     */
    lateinit var tourView: com.a.a.d

    lateinit var dataChanged: OnDataChanged

    lateinit var actionsAdapter: ActionsAdapter
    /**
     * This state's actions in display order. bindAction reads rows straight from this list, so
     * every change to it must be followed by a notify call on the adapter.
     */
    lateinit var actionList: ArrayList<TileAction>
    lateinit var actionsRecycler: RecyclerView

    lateinit var gestureManager: com.b.a.e

    private val touchListener = com.b.a.i<TileAction>(object : com.b.a.a_2<TileAction>() {
        // Item click: opens the action for editing when it is editable
        override fun a(position: Int): Boolean {
            // The tag is the Pair(action, actionSave) that bindAction stores on each row. position
            // is an adapter position, not a child index: a scrolled list's children start lower.
            val pair = actionsRecycler.findViewHolderForAdapterPosition(position)?.itemView?.tag as Pair<ActionItem, TileAction>
            // pair.first is the registry entry for the action's type; pair.second is the saved
            // action with its settings.
            val action = pair.first
            if (action.editable) {
                Log.d(logTag, "actionsTouchListener.onItemClick() en posicion " + position)
                // Each edit gets a new flow keyed by the registry action id, and the activity's
                // resultHandler is passed in for the outcome.
                activity.actionCreationFlow = ActionCreationFlow(activity,
                        action.actionId, activity.resultHandler)
                activity.actionCreationFlow.beginEdit(pair.second)
                return true
            } else {
                Log.d(logTag, "Hace click pero no es editable")
                return false
            }
        }

        // Double tap
        override fun a(item: TileAction?, position: Int): Boolean {
            Log.d(logTag, "actionsTouchListener.onDoubleTap() en position=" + position)
            return super.a(item, position)
        }

        // Long press
        override fun b(item: TileAction?, position: Int) {
            Log.d(logTag, "actionsTouchListener.onItemLongPress() en position=" + position)
            super.b(item, position)
        }
    })

    /**
     * Maps each family key to the string resource of its display name. Its index order drives both
     * the spinner labels and the position lookup in FamilySelectedListener.
     */
    private val iconFamilies = IconDatabase.getFamilyIconMap()

    /**
     * With animate true, this resubmits actionList and rebinds every row. With false it only
     * switches between the list and the empty message, which is how refreshActions uses it after
     * ActionsChangeListener has already notified the adapter.
     */
    private fun updateActionsList(animate: Boolean) {
        if (animate) {
            actionsAdapter.a(actionList)
            actionsAdapter.notifyDataSetChanged()
        }


        // The fade starts only when the empty message appears; the list itself shows without
        // animation.
        val fadeIn = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in)

        if (actionList.isEmpty()) {
            Log.d(TAG, "updateActionsList() = empty")
            actionsRecycler.visibility = View.GONE
            emptyMessage.visibility = View.VISIBLE
            emptyMessage.startAnimation(fadeIn)
        } else {
            Log.d(TAG, "updateActionsList() = not empty")
            actionsRecycler.visibility = View.VISIBLE
            emptyMessage.visibility = View.GONE
        }
    }

    /**
     * Builds a new chooser dialog on every tap of the icon button, replacing iconsRecycler,
     * iconsAdapter and iconPicker each time.
     */
    private fun showIconChooser() {

        Log.d(TAG, "showIconChooser()")
        val builder = AlertDialog.Builder(activity)

        val iconSizeDp = resources.getDimension(R.dimen.chooser_icon_size)
        val chooserPadding = resources.getDimension(R.dimen.icon_item_padding)

        val inflater = layoutInflater
        val chooserView = inflater.inflate(R.layout.dialog_picker_icon, null)

        val familySpinner: Spinner = chooserView.findViewById(R.id.icons_family)
        // Labels are added in the families' iteration order, so spinner position n matches
        // iconFamilies.keyAt(n) in FamilySelectedListener.
        val spinnerData: ArrayList<String> = ArrayList()
        iconFamilies.entries.forEach {
            spinnerData.add(activity.getString(it.value))
        }
        val spinnerAdapter = ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_dropdown_item, spinnerData)
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        familySpinner.adapter = spinnerAdapter
        familySpinner.onItemSelectedListener = FamilySelectedListener()

        iconsRecycler = chooserView.findViewById<RecyclerView>(R.id.icons_recycler)
        // Wraps the shared iconItems map rather than a copy, and FamilySelectedListener refills
        // that map in place.
        iconsAdapter = IconsAdapter(iconItems, activity)
        iconsRecycler.setHasFixedSize(true)
        // The column count comes from the cell width, which is the icon size plus the item
        // padding; getDimension returns both in pixels.
        val columns = RootShell.calculateColumns(activity,(iconSizeDp + chooserPadding))
        iconsRecycler.layoutManager = GridLayoutManager(activity, columns)
        iconsRecycler.adapter = iconsAdapter

        builder.setView(chooserView)
                .setTitle(R.string.pick_icon)
                .setNegativeButton(android.R.string.cancel, DismissListener)
                .create()

        // Kept in a field so that IconViewHolder can dismiss the dialog after a pick.
        iconPicker = builder.create()
        iconPicker.window!!.attributes.windowAnimations = R.style.DialogAnimations
        iconPicker.show()
        Log.d(TAG, "Se mostró el seleccionador de iconos con iconSizeDp de " + (iconSizeDp + chooserPadding))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "Iniciando FragmentActions con tipo " + type)
    }

    /**
     * Runs before onCreateView. It binds the host as both the activity and the change listener,
     * then preloads the icons of family 0, the entry a spinner starts on.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        activity = getActivity() as ActivityCreateEdit
        dataChanged = context as OnDataChanged

        val defaultFamily = iconFamilies.keyAt(0)
        iconItems = IconDatabase.loadIconsForFamily(activity, defaultFamily)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_actions, container, false)
        iconButton = view.findViewById(R.id.state_icon)
        emptyMessage = view.findViewById(R.id.action_list_empty)

        // A new list is made each time the view is created, so recreating the view reloads the
        // state from the activity instead of keeping this list's earlier contents.
        actionList = ArrayList<TileAction>()

        //Load the state's actions, label and icon when the tile has states
        if (hasStateTile) {
            when (type) {
                TYPE_ON -> {
                    // Copies the activity's active actions into this fragment's own list; later
                    // edits change this list and are reported through onActionsChanged.
                    actionList.addAll(activity.activeActions)

                    val stateData = activity.tileData.getJSONObject(C.activeState)

                    //Set label if available
                    //Set icon if available
                    val iconName = stateData.getString(C.stateIconKey)
                    val iconRes = IconDatabase.getResourceId(iconName, activity)

                    val stateLabel = view.findViewById<EditText>(R.id.state_label)
                    // The stored label is appended before the TextWatcher is attached below, so
                    // loading it does not fire onLabelChanged.
                    if (stateLabel != null) {
                        val data = activity.tileData.getJSONObject(C.activeState)
                        stateLabel.append(data.getString(C.stateLabelKey))
                    }

                    iconButton.setImageDrawable(ContextCompat.getDrawable(activity, iconRes))
                }

                TYPE_OFF -> {
                    // Same steps as TYPE_ON, but reading the inactive actions and the inactive
                    // state object.
                    actionList.addAll(activity.inactiveActions)

                    val stateData = activity.tileData.getJSONObject(C.inactiveState)
                    //Set label if available
                    //Set icon if available
                    val iconName = stateData.getString(C.stateIconKey)
                    val iconRes = IconDatabase.getResourceId(iconName, activity)

                    val stateLabel = view.findViewById<EditText>(R.id.state_label)
                    if (stateLabel != null) {
                        val data = activity.tileData.getJSONObject(C.inactiveState)
                        stateLabel.append(data.getString(C.stateLabelKey))
                    }

                    iconButton.setImageDrawable(ContextCompat.getDrawable(activity, iconRes))
                }
            }
        }

        val stateLabel = view.findViewById<EditText>(R.id.state_label)
        stateLabel?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
            }

            override fun beforeTextChanged(text: CharSequence?, i: Int, i2: Int, i3: Int) {}

            override fun onTextChanged(text: CharSequence?, i: Int, i2: Int, i3: Int) {
                // Sends the whole current text on every edit, so the host always holds the latest
                // label.
                dataChanged.onLabelChanged(text.toString())
            }
        })

        iconButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                showIconChooser()
            }
        })

        if (type == TYPE_OFF) {
            iconButton.alpha = 0.5f
        }

        actionsRecycler = view.findViewById(R.id.action_list_recycler)
        // The adapter gets the same actionList instance that bindAction reads from.
        actionsAdapter = ActionsAdapter(actionList, activity)
        // ActionsChangeListener keeps actionList in step with the rows when the user removes or
        // moves them.
        actionsAdapter.a(ActionsChangeListener())
        actionsRecycler.setHasFixedSize(true)
        actionsRecycler.addItemDecoration(DividerItemDecoration(this.activity, DividerItemDecoration.VERTICAL))
        actionsRecycler.layoutManager = LinearLayoutManager(activity)
        actionsRecycler.adapter = actionsAdapter

        actionsRecycler.addOnItemTouchListener(touchListener)

        // Gesture handling (drag and swipe) for the action list
        gestureManager = com.b.a.e.a_2(actionsRecycler)
                .a()
                .b()
                .c()
                .d()
                .e()

        // First bind of the loaded actions; it shows the empty message instead when there are
        // none.
        updateActionsList(true)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Only updates which of the list and the empty message is visible; the adapter is not given
     * the list again.
     */
    fun refreshActions() {
        updateActionsList(false)
    }

    /**
     * Replaces the first action with the same itemId and rebinds all rows. When no itemId matches
     * nothing changes, so this method cannot add new actions.
     */
    fun editActionInList(action: TileAction) {
        Log.d(TAG, "editActionInList con itemId=" + action.itemId)
        for (i in 0 until actionList.size) {
            if (actionList[i].itemId == action.itemId) {
                actionList[i] = action
                updateActionsList(true)
                break
            }
        }
    }

    /**
     * Refills iconItems in place for the chosen family. IconsAdapter holds that same map, so a
     * plain notifyDataSetChanged shows the new icons.
     */
    inner class FamilySelectedListener() : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val family = iconFamilies.keyAt(position)
            iconItems.clear()
            iconItems.putAll(IconDatabase.loadIconsForFamily(activity, family))
            iconsAdapter.notifyDataSetChanged()
            Log.d(logTag, "FamilySelectedListener.onItemSelected: " + family)
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }

    /**
     * Shows icons in the map's index order. Each cell's tag carries the icon name and resource id
     * for IconViewHolder.onClick to read.
     */
    inner class IconsAdapter(val items: ArrayMap<String, Int>, val context: Context)
        : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent?.context)
            val view = inflater.inflate(R.layout.item_icon_chooser, parent, false)
            return IconViewHolder(view)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            val iconHolder: IconViewHolder? = holder as IconViewHolder?
            val iconName = items.keyAt(position)
            val iconRes = items.valueAt(position)

            if (iconHolder != null) {
                val vholder = iconHolder.itemView

                val imageView = vholder.findViewById<ImageView>(ResourceIds.Id.item_icon_image)
                imageView.setImageDrawable(ContextCompat.getDrawable(activity, iconRes))

                iconHolder.itemView.tag = Pair(iconName, iconRes)
            }
            Log.d(logTag, "IconsAdapter.onBindViewHolder position " + position + " y recurso " + iconRes + " (" + iconName + ")")
        }
    }

    /**
     * On a click it shows the picked drawable on the icon button, reports only the icon name to
     * the host, then closes the chooser.
     */
    inner class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            val pair = (view?.tag as Pair<String, Int>)
            Log.d(logTag, "IconsViewHolder click en posicion " + adapterPosition + " y tag/recurso " + pair)

            iconButton.setImageDrawable(ContextCompat.getDrawable(activity, pair.second))

            dataChanged.onIconChanged(pair.first)

            iconPicker.dismiss()
        }
    }

    /**
     * Each callback changes actionList to match the gesture, renumbers the affected rows, reports
     * the whole list to the host and refreshes the empty message.
     */
    inner class ActionsChangeListener : DragSwipeAdapter.a_2<TileAction> {
        // Item removed
        override fun a(position: Int) {
            Log.d(TAG, "ActionsChangeListener.onItemRemoved(" + position + ")")
            // ItemRemoval has already taken the row out of the adapter and notified it; here the
            // list follows. onActionsChanged receives the same list instance, not a copy.
            actionList.removeAt(position)
            actionsAdapter.a(actionList)
            // The rows below move up one: rebind them (in place, by the payload) for their numbers
            actionsAdapter.notifyItemRangeChanged(position, actionList.size - position, "counter")

            dataChanged.onActionsChanged(actionList)

            // After the last action is swiped away, this switches the screen to the empty message.
            refreshActions()
        }

        // Item moved
        override fun a(fromPosition: Int, toPosition: Int) {
            Log.d(TAG, "ActionsChangeListener.onItemReorder(" + fromPosition + "," + toPosition + ")")
            // The item moves as notifyItemMoved shows it, the ones between shift by one: a fast drag
            // can jump several rows, moving 0 to 2 on [A, B, C] gives [B, C, A].
            actionList.add(toPosition, actionList.removeAt(fromPosition))
            actionsAdapter.a(actionList)
            actionsAdapter.notifyItemMoved(fromPosition, toPosition)
            // Rebinds the rows in between in place (the payload keeps the dragged holder) for their numbers
            actionsAdapter.notifyItemRangeChanged(Math.min(fromPosition, toPosition), Math.abs(fromPosition - toPosition) + 1, "counter")

            dataChanged.onActionsChanged(actionList)

            refreshActions()
        }
    }

    /**
     * Rows are bound from actionList, not from the items passed in here, so the two must be the
     * same list.
     */
    inner class ActionsAdapter(items: ArrayList<TileAction>, val context: Context)
        : DragSwipeAdapter<TileAction, DragViewHolder>() {

        init {
            a(items)
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent?.context)
            val view = inflater.inflate(R.layout.item_action_list, parent, false)
            return ActionViewHolder(view)
        }

        /**
         * Both bind entry points go through bindAction, so a row looks the same whichever one the
         * base class calls.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            bindAction(holder as ActionViewHolder?, position)
        }

        override fun a(holder: DragViewHolder?, position: Int) {
            val actionHolder = holder as ActionViewHolder?
            bindAction(actionHolder, position)
        }

        /**
         * Null holders are skipped. The saved action's type picks the registry entry that supplies
         * the icon and title, the description is built from both, and the counter is 1-based, so
         * position 2 shows 3.
         */
        private fun bindAction(holder: ActionViewHolder?, position: Int) {
            if (holder != null) {
                val actionSave = actionList[position]

                val action = ActionRegistry.findItem(actionSave.type)

                Log.d(logTag, "ActionsViewHolder.bind() con accion id " + action.actionId)

                val vholder = holder.itemView

                //Action icon
                vholder.findViewById<ImageView>(ResourceIds.Id.action_icon).setImageDrawable(ContextCompat.getDrawable(activity, action.iconRes))
                //Action title
                vholder.findViewById<TextView>(ResourceIds.Id.action_title).text = activity.getString(action.titleRes)
                //Action description
                vholder.findViewById<TextView>(ResourceIds.Id.action_description).text = ActionRegistry.describe(activity, actionSave, action)
                //Action counter
                vholder.findViewById<TextView>(ResourceIds.Id.action_counter).text = ((position + 1).toString())

                // The touch listener's item click reads this back to open the action for editing.
                holder.itemView.tag = Pair(action, actionSave)
            }
            Log.d(logTag, "ActionsAdapter.onBindViewHolder position " + position)
        }
    }

    inner class ActionViewHolder(itemView: View) : DragViewHolder(itemView) {

        // Items can be dragged
        override fun a(): Boolean {
            return true
        }

        // Items can be swiped
        override fun b(): Boolean {
            return true
        }

        // Handle view: the action icon
        override fun c(): View? {
            return itemView.findViewById<ImageView>(ResourceIds.Id.action_icon)
        }

        // Item selected
        override fun d() {
            Log.d(logTag, "ActionsViewHolder.onItemSelect()")
            // Fades the row background from transparent to the light accent colour over 150 ms
            // while the row is held.
            val fadeAnimator = ValueAnimator.ofArgb(
                    ContextCompat.getColor(activity, android.R.color.transparent),
                    ContextCompat.getColor(activity, R.color.colorAccentLight))
            fadeAnimator.duration = 150
            fadeAnimator.addUpdateListener {
                val animatedValue = fadeAnimator.animatedValue as Int
                itemView.setBackgroundColor(animatedValue)
            }
            fadeAnimator.start()
            super.d()
        }

        // Item released
        override fun e() {
            Log.d(logTag, "ActionsViewHolder.onItemClear()")
            // Reverses the selection fade, going back to transparent over 150 ms.
            val fadeAnimator = ValueAnimator.ofArgb(
                    ContextCompat.getColor(activity, R.color.colorAccentLight),
                    ContextCompat.getColor(activity, android.R.color.transparent))
            fadeAnimator.duration = 150
            fadeAnimator.addUpdateListener {
                val animatedValue = fadeAnimator.animatedValue as Int
                itemView.setBackgroundColor(animatedValue)
            }
            fadeAnimator.start()
            super.d()
            super.e()
        }
    }
}
