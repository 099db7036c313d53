package com.solvanor.autotiles

import android.app.Activity
import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.provider.ContactsContract
import android.support.v4.app.ActivityCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import com.solvanor.autotiles.ActionRegistry.ActionIds
import com.solvanor.autotiles.ActionRegistry.ActionItem
import com.solvanor.autotiles.ActionRegistry.TileAction
import com.solvanor.autotiles.AppConstants as C
import com.solvanor.root.RootShell
import com.warkiz.widget.IndicatorSeekBar
import org.json.JSONObject

/**
 * Adds or edits one action of a tile state: checks what the action needs, shows its config view
 * from ActionsConfig and reads it back into the config ActionExecutor reads. The contact and sound
 * pickers answer through the activity's onActivityResult, which hands them to onActivityResult
 * here, so the activity keeps this flow in actionCreationFlow while its dialog is open.
 */
class ActionCreationFlow(val activity: ActivityCreateEdit, val actionId: Int, val resultHandler: ResultHandler) {

    interface ResultHandler {
        fun onActionReady(action: TileAction, edited: Boolean)
    }

    companion object {
        private const val requestContact = 0x7a01
        private const val requestSound = 0x7a02
        private const val requestPermission = 0x7a03
        private const val requestAdmin = 0x7a04

        /**
         * Lists every action with its title and icon. Tapping one closes the list and starts its
         * flow.
         */
        @JvmStatic
        fun pickAction(activity: ActivityCreateEdit, resultHandler: ResultHandler) {
            val view = activity.layoutInflater.inflate(R.layout.dialog_pick_action, null)
            val dialog = AlertDialog.Builder(activity)
                    .setTitle(R.string.action_pick_title)
                    .setView(view)
                    .setNegativeButton(android.R.string.cancel, DismissListener)
                    .create()

            val recycler = view.findViewById<RecyclerView>(R.id.actions_recycler)
            recycler.layoutManager = LinearLayoutManager(activity)
            recycler.adapter = PickAdapter(ActionRegistry.items) { item ->
                dialog.dismiss()
                val flow = ActionCreationFlow(activity, item.actionId, resultHandler)
                activity.actionCreationFlow = flow
                flow.begin()
            }

            dialog.window!!.attributes.windowAnimations = R.style.DialogAnimations
            dialog.show()
        }
    }

    private val item = ActionRegistry.findItem(actionId)

    /**
     * The config view of the open dialog, where the pickers' results are written.
     */
    private var configView: View? = null

    /**
     * A root action is refused on a device without root. A missing permission or device admin is
     * asked for, and the action is added all the same.
     */
    fun begin() {
        if (item.needsRoot && !RootShell.isRooted()) {
            CommonFuncs.showErrorDialog(activity, activity.getString(R.string.action_root_required_title),
                    activity.getString(R.string.action_root_required_message), CommonFuncs.modeNone)
            return
        }
        val permission = item.permission
        if (permission != null && !CommonFuncs.checkPermission(permission, activity)) {
            ActivityCompat.requestPermissions(activity, arrayOf(permission), requestPermission)
        }
        if (item.needsAdmin) {
            val admin = ComponentName(activity, DeviceAdminHelper::class.java)
            val dpm = activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            if (!dpm.isAdminActive(admin)) {
                val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin)
                activity.startActivityForResult(intent, requestAdmin)
            }
        }

        if (item.editable) {
            showConfigDialog(null)
        } else {
            resultHandler.onActionReady(TileAction(activity.nextActionItemId(), actionId, JSONObject()), false)
        }
    }

    fun beginEdit(saved: TileAction) {
        showConfigDialog(saved)
    }

    /**
     * Returns true when the result was one of this flow's pickers.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != requestContact && requestCode != requestSound) {
            return false
        }
        val view = configView
        if (resultCode != Activity.RESULT_OK || data == null || view == null) {
            return true
        }
        if (requestCode == requestContact) {
            val cursor = activity.contentResolver.query(data.data!!,
                    arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER),
                    null, null, null)
            cursor?.use {
                if (it.moveToFirst()) {
                    val name = it.getString(0)
                    val number = it.getString(1)
                    val currentContact = view.findViewById<TextView>(R.id.current_contact)
                    currentContact.text = CommonFuncs.formatNameNumber(name, number)
                    // Same tag as ActionsConfig sets: 0 is the name, 1 the number
                    currentContact.tag = arrayListOf(name, number)
                }
            }
        } else {
            val uri = data.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            if (uri != null) {
                // getRingtone gives null for a sound it cannot open; the uri then stands for the title
                val title = RingtoneManager.getRingtone(activity, uri)?.getTitle(activity) ?: uri.toString()
                val currentSound = view.findViewById<TextView>(R.id.current_sound)
                currentSound.text = title
                currentSound.tag = Pair(uri.toString(), title)
            }
        }
        return true
    }

    /**
     * saved is null for a new action. OK hands the action on with the config read from the view.
     */
    private fun showConfigDialog(saved: TileAction?) {
        val view = ActionsConfig.getPreconfiguredView(activity, actionId, saved?.config)
        configView = view

        when (actionId) {
            ActionIds.callContact(), ActionIds.sendSms() ->
                view.findViewById<View>(R.id.current_contact).setOnClickListener {
                    val intent = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
                    activity.startActivityForResult(intent, requestContact)
                }
            ActionIds.playSound(), ActionIds.defaultRingtone(), ActionIds.defaultNotification(), ActionIds.defaultAlarm() ->
                view.findViewById<View>(R.id.current_sound).setOnClickListener { soundView ->
                    val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, when (actionId) {
                        ActionIds.defaultRingtone() -> RingtoneManager.TYPE_RINGTONE
                        ActionIds.defaultAlarm() -> RingtoneManager.TYPE_ALARM
                        else -> RingtoneManager.TYPE_NOTIFICATION
                    })
                    // Neither silence nor the "default" entry is a sound to play or to set as default
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false)
                    val current = soundView.tag as Pair<String, String>?
                    if (current != null) {
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(current.first))
                    }
                    activity.startActivityForResult(intent, requestSound)
                }
        }

        val dialog = AlertDialog.Builder(activity)
                .setTitle(item.titleRes)
                .setView(view)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    // Without an answer from the contact or sound picker there is nothing to add
                    val config = readConfig(view) ?: return@setPositiveButton
                    if (saved == null) {
                        resultHandler.onActionReady(TileAction(activity.nextActionItemId(), actionId, config), false)
                    } else {
                        resultHandler.onActionReady(TileAction(saved.itemId, saved.type, config), true)
                    }
                }
                .setNegativeButton(android.R.string.cancel, DismissListener)
                .create()

        dialog.window!!.attributes.windowAnimations = R.style.DialogAnimations
        dialog.show()
    }

    /**
     * Reads the config view back into the keys ActionExecutor and ActionsConfig use; null when no
     * contact or sound has been picked.
     */
    private fun readConfig(view: View): JSONObject? {
        val config = JSONObject()
        when (actionId) {
            ActionIds.launchApp(), ActionIds.startActivity(), ActionIds.closeApp() -> {
                val adapter = view.findViewById<RecyclerView>(R.id.app_recycler).adapter as ActionsConfig.AppPickerAdapter
                config.put(C.valueKey, adapter.selectedPair.first)
                config.put(C.labelKey, adapter.selectedPair.second)
                if (actionId == ActionIds.startActivity()) {
                    config.put(C.classKey, adapter.selectedActivityName)
                }
            }
            ActionIds.callContact(), ActionIds.sendSms() -> {
                val contact = view.findViewById<TextView>(R.id.current_contact).tag as ArrayList<String>? ?: return null
                config.put(C.labelKey, contact[0])
                config.put(C.valueKey, contact[1])
                if (actionId == ActionIds.sendSms()) {
                    config.put(C.messageKey, view.findViewById<TextView>(R.id.message_contents).text.toString())
                }
            }
            ActionIds.countdown(), ActionIds.timer() -> {
                config.put(C.hoursKey, view.findViewById<NumberPicker>(R.id.number_picker_hours).value)
                config.put(C.minutesKey, view.findViewById<NumberPicker>(R.id.number_picker_minutes).value)
                config.put(C.secondsKey, view.findViewById<NumberPicker>(R.id.number_picker_seconds).value)
            }
            ActionIds.showToast() ->
                config.put(C.messageKey, view.findViewById<TextView>(R.id.message_contents).text.toString())
            ActionIds.playSound(), ActionIds.defaultRingtone(), ActionIds.defaultNotification(), ActionIds.defaultAlarm() -> {
                val sound = view.findViewById<TextView>(R.id.current_sound).tag as Pair<String, String>? ?: return null
                config.put(C.valueKey, sound.first)
                config.put(C.labelKey, sound.second)
            }
            ActionIds.vibrate() ->
                config.put(C.valueKey, view.findViewById<RadioGroup>(R.id.vibration_radiogroup).checkedRadioButtonId)
            ActionIds.bluetoothDiscoverable() ->
                config.put(C.valueKey, view.findViewById<Spinner>(R.id.timeout).selectedItemPosition)
            ActionIds.volumeRing(), ActionIds.volumeMusic(), ActionIds.volumeAlarm() ->
                config.put(C.valueKey, view.findViewById<IndicatorSeekBar>(R.id.volume_percent).progress)
            ActionIds.brightnessLevel() ->
                config.put(C.valueKey, view.findViewById<IndicatorSeekBar>(R.id.brightness_percent).progress)
        }
        return config
    }

    private class PickAdapter(val items: List<ActionItem>, val onPick: (ActionItem) -> Unit)
        : RecyclerView.Adapter<PickViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PickViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_action_pick, parent, false)
            return PickViewHolder(view)
        }

        override fun onBindViewHolder(holder: PickViewHolder, position: Int) {
            val item = items[position]
            holder.image.setImageResource(item.iconRes)
            holder.text.setText(item.titleRes)
            holder.itemView.setOnClickListener { onPick(item) }
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    private class PickViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.action_image)
        val text: TextView = itemView.findViewById(R.id.action_text)
    }
}
