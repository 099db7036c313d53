/*
 * Builds the settings view for each action id by inflating that action's layout and filling it
 * from a saved JSON config when one is given; ids with no settings get a bare empty View. Several
 * branches keep the chosen values in view tags (a contact list, a sound pair, a radio button id)
 * or in widget state, where whoever reads the dialog back can find them. The app, activity and
 * close-app pickers use nested lists. AppPickerAdapter lists installed apps, and in activity mode
 * each row hosts an ActivityPickerAdapter whose clicks write the chosen activity name back into
 * the parent adapter. Selection lives in the adapters' fields, so the view holders update those
 * fields before asking for rebinds.
 */
package com.solvanor.autotiles

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Vibrator
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.solvanor.autotiles.AppConstants as C
import com.warkiz.widget.IndicatorSeekBar
import org.json.JSONObject

object ActionsConfig {

    private val TAG = "ActionsConfig"

    @JvmStatic
    fun getTag(): String {
        return this.TAG
    }

    // Devuelve la vista de configuracion de cada accion, con los valores
    // de config precargados si config no es null
    @JvmStatic
    fun getPreconfiguredView(activity: Activity, actionId: Int, config: JSONObject?): View {

        // Placeholder returned unchanged for action ids with no settings layout; every handled
        // branch replaces it with an inflated layout.
        var configView = View(activity)

        Log.d(TAG, "getPreconfiguredView() con actionId=${actionId} y config=${config}")

        when (actionId) {

            // CHOOSE FROM A LIST-----------------------------------
            ActionRegistry.ActionIds.launchApp(),
            ActionRegistry.ActionIds.startActivity(),
            ActionRegistry.ActionIds.closeApp() -> {

                val xmlFileId = when (actionId) {
                    ActionRegistry.ActionIds.launchApp() -> R.layout.dialog_action_launch_app
                    ActionRegistry.ActionIds.startActivity() -> R.layout.dialog_action_launch_activity
                    ActionRegistry.ActionIds.closeApp() -> R.layout.dialog_action_close_app
                    else -> 0
                }
                // The layout is inflated with a null parent, so layout params on the XML root are
                // not applied until the view is added to a container.
                configView = activity.layoutInflater.inflate(xmlFileId, null)

                val pm = activity.packageManager
                // Lists every installed application, sorted by display label so the picker is
                // alphabetical.
                val packageList = pm.getInstalledApplications(PackageManager.GET_META_DATA)
                // Filtrar lista entre launch/close actions y activities actions
                val fullList: List<ApplicationInfo> = packageList.sortedWith(compareBy({
                        it.loadLabel(pm).toString()
                }))
                val filteredList = arrayListOf<ApplicationInfo>()
                // Makes one extra package query per installed app to count its activities. The
                // count filters the list only in startActivity mode, but it is logged in every
                // mode.
                for (i in fullList.indices) {
                    val activitiesCount = activity.packageManager.getPackageInfo(
                        fullList[i].packageName, PackageManager.GET_ACTIVITIES).activities?.size ?: 0
                    // For startActivity, only packages with more than one activity are listed. A
                    // package whose activities array is null counts as 0 and is left out.
                    if (activitiesCount > 1 && actionId == ActionRegistry.ActionIds.startActivity()) {
                        filteredList.add(fullList[i])
                    } else if (actionId != ActionRegistry.ActionIds.startActivity()) {
                        filteredList.add(fullList[i])
                    }
                    Log.d(TAG, "Launch app llenando lista con packageName=" + fullList[i].packageName +
                            " y ${activitiesCount} activities")
                }

                // Assigned only inside the config branches below, as the (package name, label)
                // pair handed to the adapter.
                var currentPair: Pair<String, String>
                val recyclerView = configView.findViewById<RecyclerView>(R.id.app_recycler)
                // la seleccion actual se guarda como pair
                val adapter = AppPickerAdapter(filteredList, activity,
                    (actionId == ActionRegistry.ActionIds.startActivity()), recyclerView)
                // With no config nothing is preselected: selectedPosition stays NO_POSITION and
                // the selected pair keeps its initial value.
                if (config != null) {
                    if (actionId != ActionRegistry.ActionIds.startActivity()) {
                        // Indices into fullList are used as adapter positions. That holds only
                        // here: for every action except startActivity, filteredList keeps every
                        // fullList entry in the same order, so index i is the same row in both.
                        for (i in fullList.indices) {
                            if (fullList[i].packageName ==
                                (config.getString(C.valueKey))) { // valueKey guarda el package
                                // The position is set before the adapter is attached, so the first
                                // bind already highlights this row.
                                adapter.selectedPosition = i
                                currentPair = Pair<String,String>(
                                    config.getString(C.valueKey),
                                    config.getString(C.labelKey))
                                adapter.setSelectedPair(currentPair)
                                // Stops at the first package match; if none matches, no row is
                                // highlighted and no pair is passed to the adapter.
                                break
                            }
                        }
                    } else { // si es launch activity
                        // In activity mode the package is still stored in valueKey. The
                        // activity is matched by name when rows bind, not by position.
                        val activityName = config.getString(C.classKey) // si hay activity, classKey guarda el activityName
                        // Neither selectedPosition nor expandedPosition is set here, so no app row
                        // is highlighted or expanded. The name match only shows once the user
                        // opens that package's row.
                        adapter.setSelectedActivityName(activityName)
                        currentPair = Pair<String,String>(
                            config.getString(C.valueKey),
                            config.getString(C.labelKey))
                        adapter.setSelectedPair(currentPair)
                    }
                }
                // Fixed size tells the RecyclerView that item changes do not alter its own size,
                // so it can skip relayout of the container.
                recyclerView.setHasFixedSize(true)
                recyclerView.layoutManager = LinearLayoutManager(activity)
                recyclerView.adapter = adapter
            }

            ActionRegistry.ActionIds.callContact(),
            ActionRegistry.ActionIds.sendSms() -> {

                val xmlFileId = when (actionId) {
                    ActionRegistry.ActionIds.callContact() -> R.layout.dialog_action_call_contact
                    ActionRegistry.ActionIds.sendSms() -> R.layout.dialog_action_send_sms
                    else -> 0
                }
                configView = activity.layoutInflater.inflate(xmlFileId, null)

                // The tag list is built by position: index 0 is the contact name, 1 the number
                // and, for SMS only, 2 the message. An SMS tag therefore has three entries and a
                // call tag has two.
                if (config != null) {
                    val configData = ArrayList<String>()
                    configData.add(0, config.getString(C.labelKey)) // nombre contacto
                    configData.add(1, config.getString(C.valueKey)) // numero contacto
                    if (actionId == ActionRegistry.ActionIds.sendSms()) {
                        val msgContents = configView.findViewById(R.id.message_contents) as TextView
                        msgContents.text = config.getString(C.messageKey)
                        configData.add(2, config.getString(C.messageKey)) // texto sms
                    }
                    // current contact stores the contact name and number (for tag array)
                    val currentContact = configView.findViewById(R.id.current_contact) as TextView
                    currentContact.text = CommonFuncs.formatNameNumber(
                        config.getString(C.labelKey), config.getString(C.valueKey))
                    currentContact.tag = configData
                } else {
                    // Only the placeholder text is shown; no tag is assigned in this case.
                    val currentContact = configView.findViewById(R.id.current_contact) as TextView
                    currentContact.text = activity.getString(R.string.none)
                }
            }

            // TIMERS-----------------------------------------
            ActionRegistry.ActionIds.countdown(),
            ActionRegistry.ActionIds.timer() -> {

                val xmlFileId = when (actionId) {
                    ActionRegistry.ActionIds.countdown() -> R.layout.dialog_action_countdown
                    ActionRegistry.ActionIds.timer() -> R.layout.dialog_action_timer
                    else -> 0
                }
                configView = activity.layoutInflater.inflate(xmlFileId, null)
                // The pickers below are bounded to 0-23 hours and 0-59 minutes and seconds, so the
                // largest duration is 23:59:59.
                val hoursPicker = configView.findViewById<NumberPicker>(R.id.number_picker_hours)
                val minutesPicker = configView.findViewById<NumberPicker>(R.id.number_picker_minutes)
                val secondsPicker = configView.findViewById<NumberPicker>(R.id.number_picker_seconds)

                // Hours
                hoursPicker.maxValue = 23
                hoursPicker.minValue = 0
                // Minutes
                minutesPicker.maxValue = 59
                minutesPicker.minValue = 0
                // Seconds
                secondsPicker.maxValue = 59
                secondsPicker.minValue = 0

                // Formatters: zero-padding to all and default values
                hoursPicker.setFormatter(ZeroPadFormatter())
                minutesPicker.setFormatter(ZeroPadFormatter())
                secondsPicker.setFormatter(ZeroPadFormatter())

                // Ranges are set before the values, so restored values are applied against the
                // final bounds. All three keys must exist in the config, or getInt throws
                // JSONException.
                if (config != null) {
                    hoursPicker.value = config.getInt(C.hoursKey)
                    minutesPicker.value = config.getInt(C.minutesKey)
                    secondsPicker.value = config.getInt(C.secondsKey)
                } else {
                    hoursPicker.value = 0
                    minutesPicker.value = 0
                    secondsPicker.value = 0
                }
            }

            ActionRegistry.ActionIds.showToast() -> {
                // Only the message is restored; with no config the text field keeps what the
                // layout gives it.
                configView = activity.layoutInflater.inflate(R.layout.dialog_action_toast, null)
                if (config != null) {
                    val msgContents = configView.findViewById(R.id.message_contents) as TextView
                    msgContents.text = config.getString(C.messageKey)
                }
            }

            // PICK FROM RINGTONES
            ActionRegistry.ActionIds.playSound() -> {

                // Shares its layout with defaultNotification below.
                val xmlFileId = R.layout.dialog_action_sound_notification
                configView = activity.layoutInflater.inflate(xmlFileId, null)

                if (config != null) {
                    val soundLabel = configView.findViewById(R.id.current_sound) as TextView
                    soundLabel.text = (config.getString(C.labelKey))
                    // The tag holds the config's (value, label) pair, and the label is also shown
                    // as the visible text.
                    soundLabel.tag = Pair<String, String>(config.getString(C.valueKey),
                            config.getString(C.labelKey))
                } else {
                    val soundLabel = configView.findViewById(R.id.current_sound) as TextView
                    soundLabel.text = activity.getString(R.string.none)
                }

            }

            // SOUND PICKERS--------------
            ActionRegistry.ActionIds.defaultRingtone(),
            ActionRegistry.ActionIds.defaultNotification(),
            ActionRegistry.ActionIds.defaultAlarm() -> {

                val xmlFileId = when (actionId) {
                    ActionRegistry.ActionIds.defaultRingtone() -> R.layout.dialog_action_sound_ringtone
                    ActionRegistry.ActionIds.defaultNotification() -> R.layout.dialog_action_sound_notification
                    ActionRegistry.ActionIds.defaultAlarm() -> R.layout.dialog_action_sound_alarm
                    else -> 0
                }
                configView = activity.layoutInflater.inflate(xmlFileId, null)

                // Same restore pattern as playSound: the visible label plus a (value, label) tag.
                // With no config no tag is assigned.
                if (config != null) {
                    val soundLabel = configView.findViewById(R.id.current_sound) as TextView
                    soundLabel.text = (config.getString(C.labelKey))
                    soundLabel.tag = Pair<String, String>(config.getString(C.valueKey),
                        config.getString(C.labelKey))
                } else {
                    val soundLabel = configView.findViewById(R.id.current_sound) as TextView
                    soundLabel.text = activity.getString(R.string.none)
                }

            }

            ActionRegistry.ActionIds.vibrate() -> {

                val xmlFileId = R.layout.dialog_action_vibrate
                configView = activity.layoutInflater.inflate(xmlFileId, null)

                val vibrationRadioGroup =
                    configView.findViewById<RadioGroup>(R.id.vibration_radiogroup)

                val vibrationService = activity.getSystemService(
                    Context.VIBRATOR_SERVICE) as Vibrator

                // Each check change plays a preview of the matching pattern once, because a repeat
                // index of -1 tells Vibrator not to loop. A checked id outside these four does
                // nothing.
                vibrationRadioGroup.setOnCheckedChangeListener(
                    { group, checkedId -> when (checkedId) {

                        R.id.vibration_radio_short ->
                            vibrationService.vibrate(C.shortPattern, -1)

                        R.id.vibration_radio_long ->
                            vibrationService.vibrate(C.mediumPattern, -1)

                        R.id.vibration_radio_progressive ->
                            vibrationService.vibrate(C.longPattern, -1)

                        R.id.vibration_radio_crazy ->
                            vibrationService.vibrate(C.complexPattern, -1)

                    }

                    })

                if (config != null) {
                    // the group tag stores the R.id of the checked RadioButton
                    vibrationRadioGroup.tag = config.getInt(C.valueKey)
                    // The button is found inside the group by the stored id, so the stored int
                    // must be the id of one of the group's radio buttons.
                    vibrationRadioGroup.findViewById<RadioButton>(vibrationRadioGroup.tag as Int).isChecked = true
                }

            }

            ActionRegistry.ActionIds.bluetoothDiscoverable() -> {

                val xmlFileId = R.layout.dialog_action_bt_discover
                configView = activity.layoutInflater.inflate(xmlFileId, null)

                // Without a config the spinner is left at its layout default.
                if (config != null) {


                    val durationSpinner = configView.findViewById<Spinner>(R.id.timeout)
                    // the stored value is used directly as the spinner position
                        var selectionValue = config.getInt(C.valueKey)
                        durationSpinner.setSelection(selectionValue)

                }

            }

            ActionRegistry.ActionIds.volumeRing(),
            ActionRegistry.ActionIds.volumeMusic(),
            ActionRegistry.ActionIds.volumeAlarm() -> {

                val xmlFileId = R.layout.dialog_action_volume
                configView = activity.layoutInflater.inflate(xmlFileId, null)

                val audioManager = activity.getSystemService(
                    Context.AUDIO_SERVICE) as AudioManager

                val targetPercentageView =
                    configView.findViewById<IndicatorSeekBar>(R.id.volume_percent)

                // Maximum level of the stream that matches the action, used as the bar's upper
                // bound.
                var maxVolume: Int = when (actionId) {
                    ActionRegistry.ActionIds.volumeRing() ->
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)
                    ActionRegistry.ActionIds.volumeMusic() ->
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    ActionRegistry.ActionIds.volumeAlarm() ->
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)
                    else -> 0
                }

                // the seekbar from the xml is replaced by one built with the stream's max volume
                val newSeekBar = IndicatorSeekBar.Builder(activity)
                    .setMin(0f)
                    .setMax(maxVolume.toFloat())
                    .setSeekBarType(4)
                    .setTickNum(maxVolume + 1)
                    .setLeftEndText(activity.getString(R.string.mute_volume))
                    .setRightEndText(activity.getString(R.string.full_volume))
                    .setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryLight))
                    .showIndicator(true)
                    .setIndicatorType(2)
                    .setIndicatorCustomLayout(R.layout.seekbar_indicator)
                    .setBackgroundTrackColor(ContextCompat.getColor(activity, R.color.colorAccent))
                    .setThumbColor(ContextCompat.getColor(activity, R.color.colorAccent))
                    .thumbProgressStay(false)
                    .clearPadding(true)

                // The saved value is a raw stream level on the 0..max scale, not a percentage.
                // With a stream maximum of 7, the builder makes 8 ticks (0 to 7), and a stored 4
                // lands on the fifth tick.
                if (config != null) { // if modify action
                    newSeekBar.setProgress(config.getInt(C.valueKey).toFloat())

                }

                val seekBar = newSeekBar.build()
                // Reusing the XML id keeps lookups of R.id.volume_percent working against the
                // replacement bar.
                seekBar.id = (R.id.volume_percent)
                val viewContainer = targetPercentageView.parent as ViewGroup
                // The index is read before removal, so the new bar takes the same slot among its
                // siblings.
                val oldViewIndex = viewContainer.indexOfChild(targetPercentageView)
                viewContainer.removeView(targetPercentageView)
                viewContainer.addView(seekBar, oldViewIndex)
            }

             ActionRegistry.ActionIds.brightnessLevel() -> {

                val xmlFileId = R.layout.dialog_action_brightness
                configView = activity.layoutInflater.inflate(xmlFileId, null)

                 val brightnessBar = configView.findViewById<IndicatorSeekBar>(R.id.brightness_percent)

                // The saved value is applied as raw progress on the range the layout gives the
                // bar; without a config the layout's default progress stays.
                if (config != null) {
                    val brightnessLevel = config.getInt(C.valueKey)
                    brightnessBar.setProgress(brightnessLevel.toFloat())
                }

            }

            else -> {
                // acciones sin vista de configuracion
                return configView
            }

        }

        return configView

    }

    /**
     * actionId goes to the resource-id overload of Toast.makeText, so it must be a string resource
     * id. runOnUiThread runs the block at once when called on the main thread and posts it
     * otherwise.
     */
    @JvmStatic
    fun showToast(actionId: Int, activity: Activity) {

        // tambien puede llamarse desde hilo secundario
        activity.runOnUiThread {
            Toast.makeText(activity, actionId, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Lists the given apps in order. showActivities switches both the row layout and whether each
     * row carries a nested activity list. masterRecycler is the outer list, kept so that clicks
     * can scroll it.
     */
    class AppPickerAdapter(

        private val items: ArrayList<ApplicationInfo>,
        private val context: Context,
        val showActivities: Boolean,
        val masterRecycler: RecyclerView
        ) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Row highlighted in launch/close mode; NO_POSITION means none.
         */
        var selectedPosition = RecyclerView.NO_POSITION
        /**
         * The only row whose nested activity list is shown on bind, or NO_POSITION when all rows
         * are collapsed.
         */
        var expandedPosition = RecyclerView.NO_POSITION

        // reference to selected item data
        internal var selectedPair = Pair<String,String>("", "")

        /**
         * Class name of the chosen activity. Nested adapters compare against it on every bind, so
         * the highlight survives when they are recreated.
         */
        internal var selectedActivityName = ""

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layoutId = if (showActivities) {
                R.layout.item_launch_activity_chooser
            } else {
                R.layout.item_launch_close_app_chooser
            }
            val view: View = LayoutInflater.from(parent.context)
                .inflate(layoutId, parent, false)
            // The holder keeps this adapter so its click handler can update the selection fields.
            return AppPickerViewHolder(view, context, this)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val itemToBind = items[position]
            val nameToSet: String = itemToBind.loadLabel(
                (holder as AppPickerViewHolder).context.packageManager).toString()

            // Selected state is recomputed on every bind, so a recycled view never keeps an old
            // highlight.
            holder.itemView.setSelected(position == holder.adapter.selectedPosition)
            // The click handler reads this (package, label) pair back from the tag.
            holder.itemView.tag = Pair<String,String>(itemToBind.packageName.toString(), nameToSet)

            val titleView = holder.itemView.findViewById<TextView>(R.id.app_item_name)
            titleView.text = nameToSet

            val iconView = holder.itemView.findViewById<ImageView>(R.id.app_item_icon)
            iconView.setImageDrawable(
                holder.context.packageManager.getApplicationIcon(itemToBind))

            if (holder.adapter.showActivities) {
                Log.d(ActionsConfig.getTag(), "AppPickerViewHolder.bind package=${itemToBind.packageName} debe mostrar activities")
                // A new ActivityPickerAdapter is built on each bind from the package's activities,
                // so its own selectedPosition restarts at NO_POSITION. Highlighting then relies on
                // the name kept in this adapter.
                val pInfo = holder.context.packageManager.getPackageInfo(
                    itemToBind.packageName, PackageManager.GET_ACTIVITIES)
                val acs: Array<ActivityInfo> = pInfo.activities
                val recycler = holder.itemView.findViewById<RecyclerView>(R.id.activities_recycler)
                val adapter = ActivityPickerAdapter(acs, holder.context, holder.adapter)
                recycler.setHasFixedSize(true)
                recycler.layoutManager = LinearLayoutManager(holder.context)
                recycler.adapter = adapter
                // Visibility comes from expandedPosition, not from whatever state the recycled
                // view had.
                val isExpanded = holder.adapter.expandedPosition == position
                recycler.visibility = if (isExpanded ) View.VISIBLE else View.GONE
            }

            Log.d(FragmentActions.logTag, "AppPickerAdapter.onBindViewHolder position=${position} " +
                    "y packageName=${items[position].packageName} con selectedPos=${selectedPosition}")

        }

        override fun getItemCount(): Int {
            return items.size
        }

        fun setSelectedPair(pair: Pair<String,String>) {
            selectedPair = pair
        }

        fun setSelectedActivityName(activityName: String) {
            selectedActivityName = activityName
        }
    }

    // holder can access the view itemView from its superclass
    class AppPickerViewHolder(
        itemView: View,
        val context: Context,
        val adapter: AppPickerAdapter
    ) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        /**
         * The listener is registered once, when the holder is created. The row it serves changes
         * with rebinding, so the clicked app is read from the view tag at click time.
         */
        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            val app = view.tag as Pair<String,String>
            Log.d(ActionsConfig.getTag(), "AppPickerViewHolder click en posicion $adapterPosition " +
                    "y tag/packageName ${app.first} con nombre ${app.second}")
            // In activity mode a click toggles the nested list in place and records the row in
            // expandedPosition, so later binds keep that state. The package becomes the selected
            // pair even before an activity is chosen.
            if (adapter.showActivities) {
                val recycler = view.findViewById<RecyclerView>(R.id.activities_recycler)
                recycler.visibility = if (recycler.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                adapter.expandedPosition = if (recycler.visibility == View.VISIBLE) adapterPosition else RecyclerView.NO_POSITION
                // Scrolls the outer list to the clicked row.
                adapter.masterRecycler.layoutManager!!.scrollToPosition(layoutPosition)
                adapter.setSelectedPair(app)

            } else {
                // FOR LAUNCH / CLOSE APP
                // updating old as well as new positions
                if (adapter.selectedPosition >= 0) {
                    // Rebinding the old row clears its highlight, and rebinding the new one sets
                    // it. For example, with row 3 selected, clicking row 7 rebinds row 3 as
                    // unselected and row 7 as selected.
                    adapter.notifyItemChanged(adapter.selectedPosition)
                }
                view.isSelected = true
                // The position is stored before notifyItemChanged, so the rebind sees the new
                // value.
                adapter.selectedPosition = layoutPosition // update member
                adapter.setSelectedPair(app)
                adapter.notifyItemChanged(layoutPosition)
            }
        }

    }

    /**
     * Lists one package's activities inside an app row. It holds the parent adapter so the chosen
     * activity name outlives this adapter.
     */
    class ActivityPickerAdapter(
        private val activities: Array<ActivityInfo>,
        private val context: Context,
        private val parentAdapter: AppPickerAdapter
    ) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        var selectedPosition = RecyclerView.NO_POSITION

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_launch_activity_item, parent, false)
            return ActivityPickerViewHolder(view, context, this, parentAdapter)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            val actToSet = activities.get(position)
            val nameToSet: String = actToSet.name
            // A row is highlighted if it is this adapter's clicked position or its class name
            // equals the name held by the parent. The name match is how a saved choice shows up
            // after the list is rebuilt.
            holder.itemView.isSelected =
                (position == (holder as ActivityPickerViewHolder).adapter.selectedPosition)
                        || actToSet.name ==
                holder.parentAdapter.selectedActivityName
            // The tag holds the class name that the click handler passes up. The row root is cast
            // to TextView, so the item layout's root must be one.
            holder.itemView.tag = nameToSet
            (holder.itemView as TextView).text = nameToSet
            Log.d(FragmentActions.logTag, "AppPickerAdapter.onBindViewHolder position=${position} " +
                    "y packageName=${activities[position].packageName} con selectedPos=${selectedPosition}")
        }

        override fun getItemCount(): Int {
            return activities.size
        }
    }

    class ActivityPickerViewHolder(
        itemView: View,
        private val context: Context,
        val adapter: ActivityPickerAdapter,
        val parentAdapter: AppPickerAdapter
    ) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {

            val activityName = (view.tag as String)
            Log.d(ActionsConfig.getTag(), "ActivityPickerViewHolder click en posicion $adapterPosition " +
                    "y tag/activityName ${activityName}")

            // The name goes to the parent adapter, so it survives when this nested adapter is
            // recreated on the next parent bind.
            parentAdapter.setSelectedActivityName(activityName)

            // Same old/new rebind as the app picker: the previously clicked activity row loses its
            // highlight and the clicked one gains it.
            if (adapter.selectedPosition >= 0) {
                adapter.notifyItemChanged(adapter.selectedPosition)
            }
            view.isSelected = true
            adapter.selectedPosition = layoutPosition
            parentAdapter.setSelectedActivityName(activityName)
            adapter.notifyItemChanged(layoutPosition)

        }
    }

    /**
     * Pads single digits with a leading zero so the pickers show two-digit fields: 5 becomes "05",
     * while 12 stays "12".
     */
    class ZeroPadFormatter : NumberPicker.Formatter {
        override fun format(value: Int): String {
            return if (value < 10) {
                "0$value"
            }
            else {
                value.toString()
            }
        }
    }

}
