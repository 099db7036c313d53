package com.solvanor.autotiles

import android.Manifest
import android.content.Context
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import com.solvanor.autotiles.AppConstants as C
import org.json.JSONObject

/**
 * Every action a tile state can run: its id, title, icon, whether it has a config view, and what it
 * needs before it can run.
 */
object ActionRegistry {

    /**
     * Stored tiles hold these numbers, so a value must never change once given.
     */
    object ActionIds {
        @JvmStatic fun wifiOn() = 1
        @JvmStatic fun wifiOff() = 2
        @JvmStatic fun hotspotOn() = 3
        @JvmStatic fun hotspotOff() = 4
        @JvmStatic fun bluetoothOn() = 5
        @JvmStatic fun bluetoothOff() = 6
        @JvmStatic fun bluetoothDiscoverable() = 7
        @JvmStatic fun mobileDataOn() = 8
        @JvmStatic fun mobileDataOff() = 9
        @JvmStatic fun airplaneOn() = 10
        @JvmStatic fun airplaneOff() = 11
        @JvmStatic fun nfcOn() = 12
        @JvmStatic fun nfcOff() = 13
        @JvmStatic fun brightnessLevel() = 14
        @JvmStatic fun brightnessAuto() = 15
        @JvmStatic fun rotationFixed() = 16
        @JvmStatic fun rotationFixedNatural() = 17
        @JvmStatic fun rotationAuto() = 18
        @JvmStatic fun syncOn() = 19
        @JvmStatic fun syncOff() = 20
        @JvmStatic fun launchApp() = 21
        @JvmStatic fun startActivity() = 22
        @JvmStatic fun closeApp() = 23
        @JvmStatic fun callContact() = 24
        @JvmStatic fun sendSms() = 25
        @JvmStatic fun lockScreen() = 26
        @JvmStatic fun stayAwake() = 27
        @JvmStatic fun showToast() = 28
        @JvmStatic fun playSound() = 29
        @JvmStatic fun vibrate() = 30
        @JvmStatic fun ledLights() = 31
        @JvmStatic fun showHomescreen() = 32
        @JvmStatic fun rebootNow() = 33
        @JvmStatic fun rebootPowerOff() = 34
        @JvmStatic fun countdown() = 35
        /** The timer that counts up (TimerNotification tells it from the countdown by this id). */
        @JvmStatic fun timer() = 36
        @JvmStatic fun defaultRingtone() = 37
        @JvmStatic fun defaultAlarm() = 38
        @JvmStatic fun defaultNotification() = 39
        @JvmStatic fun volumeAlarm() = 40
        @JvmStatic fun volumeMusic() = 41
        @JvmStatic fun volumeRing() = 42
        @JvmStatic fun locationHighAccuracy() = 43
        @JvmStatic fun locationBattery() = 44
        @JvmStatic fun locationSensorsOnly() = 45
        @JvmStatic fun locationOff() = 46
        @JvmStatic fun ringerNormal() = 47
        @JvmStatic fun ringerVibrate() = 48
        @JvmStatic fun dndPriorityOnly() = 49
    }

    /**
     * One kind of action. editable means ActionsConfig has a config view for it; permission is a
     * dangerous permission to ask for at run time; needsRoot and needsAdmin tell that it only works
     * on a rooted device or while the app is a device admin.
     */
    class ActionItem(val actionId: Int, val name: String, @StringRes val titleRes: Int, @DrawableRes val iconRes: Int,
                     val editable: Boolean, val permission: String? = null, val needsRoot: Boolean = false,
                     val needsAdmin: Boolean = false)

    /**
     * A saved action of a tile: itemId is unique within the tile, type is an ActionIds value and
     * config holds what the action's config view set.
     */
    class TileAction(val itemId: Int, val type: Int, val config: JSONObject)

    /**
     * Every action, in the order the picker lists them.
     */
    @JvmStatic
    val items: List<ActionItem> = listOf(
        ActionItem(ActionIds.wifiOn(), "wifiOn", R.string.action_title_wifi_on, R.drawable.ic_wifi_black_24dp, false),
        ActionItem(ActionIds.wifiOff(), "wifiOff", R.string.action_title_wifi_off, R.drawable.ic_wifi_black_24dp, false),
        ActionItem(ActionIds.hotspotOn(), "hotspotOn", R.string.action_title_hotspot_on, R.drawable.ic_wifi_tethering_black_24dp, false,
            permission = Manifest.permission.ACCESS_FINE_LOCATION),
        ActionItem(ActionIds.hotspotOff(), "hotspotOff", R.string.action_title_hotspot_off, R.drawable.ic_wifi_tethering_black_24dp, false),
        ActionItem(ActionIds.bluetoothOn(), "bluetoothOn", R.string.action_title_bluetooth_on, R.drawable.ic_bluetooth_black_24dp, false),
        ActionItem(ActionIds.bluetoothOff(), "bluetoothOff", R.string.action_title_bluetooth_off, R.drawable.ic_bluetooth_black_24dp, false),
        ActionItem(ActionIds.bluetoothDiscoverable(), "bluetoothDiscoverable", R.string.action_title_bluetooth_discoverable, R.drawable.ic_bluetooth_black_24dp, true),
        ActionItem(ActionIds.mobileDataOn(), "mobileDataOn", R.string.action_title_mobile_data_on, R.drawable.ic_network_cell_black_24dp, false,
            needsRoot = true),
        ActionItem(ActionIds.mobileDataOff(), "mobileDataOff", R.string.action_title_mobile_data_off, R.drawable.ic_network_cell_black_24dp, false,
            needsRoot = true),
        ActionItem(ActionIds.airplaneOn(), "airplaneOn", R.string.action_title_airplane_on, R.drawable.ic_airplanemode_active_black_24dp, false,
            needsRoot = true),
        ActionItem(ActionIds.airplaneOff(), "airplaneOff", R.string.action_title_airplane_off, R.drawable.ic_airplanemode_active_black_24dp, false,
            needsRoot = true),
        ActionItem(ActionIds.nfcOn(), "nfcOn", R.string.action_title_nfc_on, R.drawable.ic_nfc_black_24dp, false),
        ActionItem(ActionIds.nfcOff(), "nfcOff", R.string.action_title_nfc_off, R.drawable.ic_nfc_black_24dp, false),
        ActionItem(ActionIds.brightnessLevel(), "brightnessLevel", R.string.action_title_brightness_level, R.drawable.ic_brightness_high_black_24dp, true),
        ActionItem(ActionIds.brightnessAuto(), "brightnessAuto", R.string.action_title_brightness_auto, R.drawable.ic_brightness_high_black_24dp, false),
        ActionItem(ActionIds.rotationFixed(), "rotationFixed", R.string.action_title_rotation_fixed, R.drawable.ic_screen_rotation_black_24dp, false),
        ActionItem(ActionIds.rotationFixedNatural(), "rotationFixedNatural", R.string.action_title_rotation_fixed_natural, R.drawable.ic_screen_rotation_black_24dp, false),
        ActionItem(ActionIds.rotationAuto(), "rotationAuto", R.string.action_title_rotation_auto, R.drawable.ic_screen_rotation_black_24dp, false),
        ActionItem(ActionIds.syncOn(), "syncOn", R.string.action_title_sync_on, R.drawable.ic_sync_black_24dp, false),
        ActionItem(ActionIds.syncOff(), "syncOff", R.string.action_title_sync_off, R.drawable.ic_sync_black_24dp, false),
        ActionItem(ActionIds.launchApp(), "launchApp", R.string.action_title_launch_app, R.drawable.ic_apps_black_24dp, true),
        ActionItem(ActionIds.startActivity(), "startActivity", R.string.action_title_start_activity, R.drawable.ic_layers_black_24dp, true),
        ActionItem(ActionIds.closeApp(), "closeApp", R.string.action_title_close_app, R.drawable.ic_cancel_black_24dp, true,
            needsRoot = true),
        ActionItem(ActionIds.callContact(), "callContact", R.string.action_title_call_contact, R.drawable.ic_call_black_24dp, true,
            permission = Manifest.permission.CALL_PHONE),
        ActionItem(ActionIds.sendSms(), "sendSms", R.string.action_title_send_sms, R.drawable.ic_message_black_24dp, true,
            permission = Manifest.permission.SEND_SMS),
        ActionItem(ActionIds.lockScreen(), "lockScreen", R.string.action_title_lock_screen, R.drawable.ic_lock_black_24dp, false,
            needsAdmin = true),
        ActionItem(ActionIds.stayAwake(), "stayAwake", R.string.action_title_stay_awake, R.drawable.ic_phone_android_black_24dp, false),
        ActionItem(ActionIds.showToast(), "showToast", R.string.action_title_show_toast, R.drawable.ic_mode_edit_black_24dp, true),
        ActionItem(ActionIds.playSound(), "playSound", R.string.action_title_play_sound, R.drawable.ic_play_arrow_black_24dp, true),
        ActionItem(ActionIds.vibrate(), "vibrate", R.string.action_title_vibrate, R.drawable.ic_vibration_black_24dp, true),
        ActionItem(ActionIds.ledLights(), "ledLights", R.string.action_title_led_lights, R.drawable.ic_flash_on_black_24dp, false),
        ActionItem(ActionIds.showHomescreen(), "showHomescreen", R.string.action_title_show_homescreen, R.drawable.ic_home_black_24dp, false),
        ActionItem(ActionIds.rebootNow(), "rebootNow", R.string.action_title_reboot_now, R.drawable.ic_power_settings_new_black_24dp, false,
            needsRoot = true),
        ActionItem(ActionIds.rebootPowerOff(), "rebootPowerOff", R.string.action_title_reboot_power_off, R.drawable.ic_power_settings_new_black_24dp, false,
            needsRoot = true),
        ActionItem(ActionIds.countdown(), "countdown", R.string.action_title_timer_countdown, R.drawable.ic_timer_black_24dp, true),
        ActionItem(ActionIds.timer(), "timer", R.string.action_title_timer_countdown_minutes, R.drawable.ic_timer_black_24dp, true),
        ActionItem(ActionIds.defaultRingtone(), "defaultRingtone", R.string.action_title_default_ringtone, R.drawable.ic_volume_up_black_24dp, true),
        ActionItem(ActionIds.defaultAlarm(), "defaultAlarm", R.string.action_title_default_alarm, R.drawable.ic_alarm_black_24dp, true),
        ActionItem(ActionIds.defaultNotification(), "defaultNotification", R.string.action_title_default_notification, R.drawable.ic_notifications_black_24dp, true),
        ActionItem(ActionIds.volumeAlarm(), "volumeAlarm", R.string.action_title_volume_alarm, R.drawable.ic_volume_up_black_24dp, true),
        ActionItem(ActionIds.volumeMusic(), "volumeMusic", R.string.action_title_volume_music, R.drawable.ic_volume_up_black_24dp, true),
        ActionItem(ActionIds.volumeRing(), "volumeRing", R.string.action_title_volume_ring, R.drawable.ic_volume_up_black_24dp, true),
        ActionItem(ActionIds.locationHighAccuracy(), "locationHighAccuracy", R.string.action_title_location_high_accuracy, R.drawable.ic_location_on_black_24dp, false),
        ActionItem(ActionIds.locationBattery(), "locationBattery", R.string.action_title_location_battery, R.drawable.ic_location_on_black_24dp, false),
        ActionItem(ActionIds.locationSensorsOnly(), "locationSensorsOnly", R.string.action_title_location_sensors_only, R.drawable.ic_location_on_black_24dp, false),
        ActionItem(ActionIds.locationOff(), "locationOff", R.string.action_title_location_off, R.drawable.ic_location_on_black_24dp, false),
        ActionItem(ActionIds.ringerNormal(), "ringerNormal", R.string.action_title_ringer_normal, R.drawable.ic_notifications_black_24dp, false),
        ActionItem(ActionIds.ringerVibrate(), "ringerVibrate", R.string.action_title_ringer_vibrate, R.drawable.ic_vibration_black_24dp, false),
        ActionItem(ActionIds.dndPriorityOnly(), "dndPriorityOnly", R.string.action_title_dnd_priority_only, R.drawable.ic_do_not_disturb_black_24dp, false)
    )

    /**
     * An id no action has throws NoSuchElementException.
     */
    @JvmStatic
    fun findItem(actionId: Int): ActionItem {
        return items.first { it.actionId == actionId }
    }

    /**
     * The description of a saved action's row, read from its config with the keys ActionExecutor
     * reads. An action without a config describes as an empty string.
     */
    @JvmStatic
    fun describe(context: Context, saved: TileAction, item: ActionItem): String {
        val config = saved.config
        return when (item.actionId) {
            ActionIds.launchApp(), ActionIds.closeApp() -> config.getString(C.labelKey)
            ActionIds.startActivity() -> config.getString(C.labelKey) + "\n" + config.getString(C.classKey)
            ActionIds.callContact() -> CommonFuncs.formatNameNumber(config.getString(C.labelKey), config.getString(C.valueKey))
            ActionIds.sendSms() -> CommonFuncs.formatNameNumber(config.getString(C.labelKey), config.getString(C.valueKey)) +
                    "\n" + config.getString(C.messageKey)
            ActionIds.countdown(), ActionIds.timer() ->
                CommonFuncs.padTwoDigits(config.getInt(C.hoursKey)) + ":" +
                        CommonFuncs.padTwoDigits(config.getInt(C.minutesKey)) + ":" +
                        CommonFuncs.padTwoDigits(config.getInt(C.secondsKey))
            ActionIds.showToast() -> config.getString(C.messageKey)
            ActionIds.playSound(), ActionIds.defaultRingtone(), ActionIds.defaultAlarm(), ActionIds.defaultNotification() ->
                config.getString(C.labelKey)
            // The radio's own label names the pattern
            ActionIds.vibrate() -> when (config.getInt(C.valueKey)) {
                R.id.vibration_radio_short -> context.getString(R.string.vibration_short)
                R.id.vibration_radio_long -> context.getString(R.string.vibration_long)
                R.id.vibration_radio_progressive -> context.getString(R.string.vibration_progressive)
                R.id.vibration_radio_crazy -> context.getString(R.string.vibration_crazy)
                else -> ""
            }
            // The config holds the position in the spinner, the same index ActionExecutor reads
            ActionIds.bluetoothDiscoverable() -> context.getString(R.string.action_desc_seconds,
                    context.resources.getIntArray(R.array.bluetooth_discoverable_time_values)[config.getInt(C.valueKey)])
            ActionIds.volumeRing(), ActionIds.volumeMusic(), ActionIds.volumeAlarm() ->
                context.getString(R.string.action_desc_volume, config.getInt(C.valueKey))
            ActionIds.brightnessLevel() -> context.getString(R.string.action_desc_brightness, config.getInt(C.valueKey))
            else -> ""
        }
    }
}
