/*
 * Turns a list of configured tile actions into device changes. Each TileAction is wrapped in an
 * ActionRunnable and submitted, in list order, to a single-thread executor. On that thread a when
 * over the action's type id toggles radios, writes system or secure settings, starts activities or
 * services, or runs root shell commands. DeviceSwitches holds the toggles shared by paired on/off
 * ids and is driven with STATE_ON and STATE_OFF. execute submits the whole list, shuts the
 * executor down and waits up to timeoutMillis before calling callbacks.onAllFinished. Failures
 * inside an action become a toast through showToast, and cancelAction cancels the futures recorded
 * by the last execute.
 */
package com.solvanor.autotiles

import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.location.LocationManager
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import android.telephony.SmsManager
import android.util.Log
import android.view.Surface
import com.solvanor.autotiles.ActionRegistry.ActionIds
import com.solvanor.autotiles.ActionRegistry.TileAction
import com.solvanor.autotiles.AppConstants as C
import com.solvanor.autotiles.services.TileRunner
import com.solvanor.autotiles.services.TimerNotification
import com.solvanor.autotiles.services.WakelockNotification
import com.solvanor.root.RootShell
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * Runs every action in actionList on one background thread. execute blocks the caller until the
 * queue drains or the timeout passes, then reports through callbacks.
 */
class ActionExecutor(internal val context: Context, private val actionList: ArrayList<TileAction>, internal val runner: TileRunner) {

  /**
   * DeviceSwitches compares states only against STATE_ON and STATE_OFF, and every log line in this
   * class uses tag.
   */
  companion object {
    val tag = "ActionsExecutor"
    val STATE_OFF = 0
    val STATE_ON = 1
  }

  /**
   * Performs one action on the executor thread. Its parameters come from actionData.config, mostly
   * under C.valueKey. Any Exception thrown inside the try becomes an error toast, so one failing
   * action does not stop the actions queued after it.
   */
  inner class ActionRunnable(private val actionData: TileAction) : Runnable {
    override fun run() {
      val ds = DeviceSwitches()
      // These lookups run outside the try, so anything they throw is not turned into a toast. It
      // ends the runnable and stays in that action's Future. itemLabel is the name used in the
      // error toasts below.
      val item = ActionRegistry.findItem(actionData.type)
      val itemLabel = context.getString(item.titleRes)

      try {
        when (actionData.type) {
          // Each paired on/off id calls the same DeviceSwitches method and differs only in the
          // state it passes.
          ActionIds.wifiOn() -> {
            ds.wifiSwitch(STATE_ON)
          }
          ActionIds.wifiOff() -> {
            ds.wifiSwitch(STATE_OFF)
          }
          ActionIds.hotspotOn() -> {
            ds.hotspotSwitch(STATE_ON)
          }
          ActionIds.hotspotOff() -> {
            ds.hotspotSwitch(STATE_OFF)
          }
          ActionIds.bluetoothOn() -> {
            ds.bluetoothSwitch(STATE_ON)
          }
          ActionIds.bluetoothOff() -> {
            ds.bluetoothSwitch(STATE_OFF)
          }
          ActionIds.bluetoothDiscoverable() -> {
            val config = actionData.config
            Log.d(tag, "##-------------------------- bluetoothDiscoverable($config) --------------------------##")
            val adapter = BluetoothAdapter.getDefaultAdapter()
            val values = context.resources.getIntArray(R.array.bluetooth_discoverable_time_values)
            // valueKey holds an index into the resource array, not a number of seconds; for
            // example, index 2 selects the third entry. An index outside the array throws and ends
            // in the generic error toast.
            val valueIndex = config.getInt(C.valueKey)
            val timeInSeconds = values[valueIndex]

            val currentScanMode = adapter.scanMode
            // The request is made only when the adapter is not already connectable and
            // discoverable. Otherwise nothing happens, so a running discoverable window is not
            // extended.
            if (currentScanMode != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
              val discoverableIntent = Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)
              discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, timeInSeconds)
              // The context is a service: an activity started from it needs NEW_TASK.
              discoverableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
              context.startActivity(discoverableIntent)
            }
          }
          ActionIds.mobileDataOn() -> {
            DeviceSwitches().mobileDataSwitch(STATE_ON)
          }
          ActionIds.mobileDataOff() -> {
            DeviceSwitches().mobileDataSwitch(STATE_OFF)
          }
          ActionIds.airplaneOn() -> {
            DeviceSwitches().airplaneSwitch(STATE_ON)
          }
          ActionIds.airplaneOff() -> {
            DeviceSwitches().airplaneSwitch(STATE_OFF)
          }
          ActionIds.nfcOn() -> {
            ds.nfcSwitch(STATE_ON)
          }
          ActionIds.nfcOff() -> {
            ds.nfcSwitch(STATE_OFF)
          }
          ActionIds.brightnessLevel() -> {
            val config = actionData.config
            Log.d(tag, "##-------------------------- brightnessLevel($config) --------------------------##")
            val brightnessValue = config.getInt(C.valueKey)
            // Manual mode is written first so that the level below is the one in effect. valueKey
            // is a percentage scaled to 0..255 with integer division: 50 gives 50*255/100 = 127,
            // and 100 gives 255.
            Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
            Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, brightnessValue * 255 / 100)
          }
          ActionIds.brightnessAuto() -> {
            Log.d(tag, "##-------------------------- brightnessAuto() --------------------------##")
            Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
          }
          ActionIds.rotationFixed() -> {
            Log.d(tag, "##-------------------------- screenRotationSwitch(${actionData.type}) --------------------------##")
            // Auto-rotate is turned off first so that the fixed USER_ROTATION written next is the
            // one the screen uses. This branch fixes ROTATION_90, while the natural branch below
            // fixes ROTATION_0.
            Settings.System.putInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
            Settings.System.putInt(context.contentResolver, Settings.System.USER_ROTATION, Surface.ROTATION_90)
          }
          ActionIds.rotationFixedNatural() -> {
            Log.d(tag, "##-------------------------- screenRotationSwitch(${actionData.type}) --------------------------##")
            Settings.System.putInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
            Settings.System.putInt(context.contentResolver, Settings.System.USER_ROTATION, Surface.ROTATION_0)
          }
          ActionIds.rotationAuto() -> {
            Log.d(tag, "##-------------------------- screenRotationSwitch(${actionData.type}) --------------------------##")
            // This only re-enables auto-rotate. USER_ROTATION keeps whatever value a fixed branch
            // last wrote.
            Settings.System.putInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
          }
          ActionIds.syncOn() -> {
            DeviceSwitches().syncSwitch(STATE_ON)
          }
          ActionIds.syncOff() -> {
            DeviceSwitches().syncSwitch(STATE_OFF)
          }
          ActionIds.launchApp() -> {
            val config = actionData.config
            Log.d(tag, "##-------------------------- launchApp($config) --------------------------##")
            val pkg = config.getString(C.valueKey)
            // A package with no launcher activity gives null. That case is raised as an exception
            // so the user sees the error toast.
            val startApp = context.packageManager.getLaunchIntentForPackage(pkg)
            if (startApp != null) {
              context.startActivity(startApp)
            } else {
              throw Exception("La actividad principal de [$pkg] no ha sido encontrada")
            }
          }
          ActionIds.startActivity() -> {
            val config = actionData.config
            Log.d(tag, "##-------------------------- startActivity($config) --------------------------##")

            val intent = Intent()
            val pkg = config.getString(C.valueKey)
            val cls = config.getString(C.classKey)
            // Both package and class name come from config. A component that cannot be found or
            // started makes startActivity throw, and the throw lands in one of the catches below.
            intent.component = ComponentName(pkg, cls)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
          }
          ActionIds.closeApp() -> {
            val config = actionData.config
            Log.d(tag, "##-------------------------- closeApp($config) --------------------------##")
            val pkg = config.getString(C.valueKey)
            val commands = ArrayList<String>()
            // RootShell reports a failed command as false. That result is raised as an exception
            // so the user gets the error toast.
            commands.add("am force-stop $pkg")
            val result = RootShell.runAsRoot(commands)
            if (!result) {
              throw Exception("No se puede ejecutar el comando de root")
            }
          }
          ActionIds.callContact() -> {
            val config = actionData.config
            Log.d(tag, "##-------------------------- callContact($config) --------------------------##")

            val phoneNumber = config.getString(C.valueKey)
            val cleanPhoneNumber = phoneNumber.replace(" ", "").replace("-", "")
            // Spaces and dashes are stripped before the tel: URI is built; for example, "600
            // 12-34" becomes "6001234". Other characters, such as parentheses, are kept.
            val callUri = Uri.parse("tel:$cleanPhoneNumber")
            val callIntent = Intent(Intent.ACTION_CALL, callUri)
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(callIntent)
          }
          ActionIds.sendSms() -> {
            val config = actionData.config
            Log.d(tag, "##-------------------------- sendSms($config) --------------------------##")

            var phoneNumber = config.getString(C.valueKey)
            phoneNumber = phoneNumber.replace(" ", "").replace("-", "")
            val message = config.getString(C.messageKey)
            // No sent or delivery PendingIntents are passed, so the outcome of the send is never
            // reported back here.
            SmsManager.getDefault().sendTextMessage(phoneNumber, null, message, null, null)
          }
          ActionIds.lockScreen() -> {
            Log.d(tag, "##-------------------------- lockScreen() --------------------------##")
            val mDevicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            // lockNow only works while the app is an active device admin. Otherwise it throws
            // SecurityException and the permissions toast is shown.
            mDevicePolicyManager.lockNow()
          }
          ActionIds.stayAwake() -> {
            Log.d(tag, "##-------------------------- stayAwake() --------------------------##")
            val intent = Intent(context, WakelockNotification::class.java)
            // The mode extra tells WakelockNotification to start. This branch only starts the
            // service and does not wait for it.
            intent.putExtra(C.resultKey, WakelockNotification.Companion.startMode)
            context.startService(intent)
          }
          ActionIds.showToast() -> {
            val config = actionData.config
            Log.d(tag, "##-------------------------- showToast($config) --------------------------##")
            val message = config.getString(C.messageKey)
            showToast(message)
          }
          ActionIds.playSound() -> {
            val config = actionData.config
            Log.d(tag, "##-------------------------- playSound($config) --------------------------##")
            val soundPath = config.getString(C.valueKey)
            // If the URI cannot be resolved, getRingtone can return null and the play call then
            // throws, ending in the generic error toast. The Ringtone is not kept, so nothing here
            // can stop it later.
            val sound = RingtoneManager.getRingtone(context, Uri.parse(soundPath))
            sound.play()
          }
          ActionIds.vibrate() -> {
            val config = actionData.config
            Log.d(tag, "##-------------------------- vibrate($config) --------------------------##")
            val v = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // The stored value is the id of the radio button picked in the config screen. Any
            // other id matches no branch and nothing vibrates. The repeat index -1 plays each
            // pattern once.
            when (config.getInt(C.valueKey)) {
              R.id.vibration_radio_short -> v.vibrate(C.shortPattern, -1)
              R.id.vibration_radio_long -> v.vibrate(C.mediumPattern, -1)
              R.id.vibration_radio_progressive -> v.vibrate(C.longPattern, -1)
              R.id.vibration_radio_crazy -> v.vibrate(C.complexPattern, -1)
            }
          }
          ActionIds.ledLights() -> {
            Log.d(tag, "##-------------------------- ledLights() --------------------------##")
            val hasLed = context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
            if (!hasLed) {
              Log.i(tag, "No se ha encontrado flash de camara")
              // This return leaves run from inside the try. The finally block still logs the
              // action as completed, and no toast is shown.
              return
            }
            val cm = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // Only the first camera id in the list is used, and TorchBlinker toggles that camera's
            // torch.
            val cameraId = cm.cameraIdList[0]
            // The blinking runs on its own thread, so this queue is not held for the blink time
            // and cancelAction does not stop it.
            val blinkThread = Thread(ds.TorchBlinker(cm, cameraId))
            blinkThread.start()
          }
          ActionIds.showHomescreen() -> {
            Log.d(tag, "##-------------------------- showHomescreen() --------------------------##")
            val goHome = Intent(Intent.ACTION_MAIN)
            goHome.addCategory(Intent.CATEGORY_HOME)
            goHome.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(goHome)
          }
          ActionIds.rebootNow() -> {
            Log.d(tag, "##-------------------------- timerCountdown(${actionData.type}) --------------------------##")
            val commands = ArrayList<String>()
            commands.add("reboot now")
            // On success the device goes down, so actions queued after this one may never run.
            val result = RootShell.runAsRoot(commands)
            if (!result) {
              throw Exception("No se puede ejecutar el comando de root")
            }
          }
          ActionIds.rebootPowerOff() -> {
            Log.d(tag, "##-------------------------- timerCountdown(${actionData.type}) --------------------------##")
            val commands = ArrayList<String>()
            // The -p option powers the device off instead of restarting it.
            commands.add("reboot -p now")
            val result = RootShell.runAsRoot(commands)
            if (!result) {
              throw Exception("No se puede ejecutar el comando de root")
            }
          }
          ActionIds.countdown(), ActionIds.timer() -> {
            Log.d(tag, "##-------------------------- timerCountdown(${actionData.type}, ${actionData.config}) --------------------------##")

            val config = actionData.config
            // Hours and minutes are converted to seconds as Int and the sum is widened afterwards.
            // For example, 1 h 30 min 15 s gives 3600 + 1800 + 15 = 5415.
            val hours = config.getInt(C.hoursKey) * 60 * 60
            val minutes = config.getInt(C.minutesKey) * 60
            val seconds = config.getInt(C.secondsKey)
            val secondsFixed = (hours + minutes + seconds).toLong()

            // Countdown and timer share this branch. The action type and itemId are passed with
            // the start request, so both ids reach TimerNotification unchanged.
            val svcIntent = Intent(context, TimerNotification::class.java)
            svcIntent.putExtra(C.timeKey, secondsFixed)
            svcIntent.putExtra(C.itemIdFieldKey, actionData.itemId)
            svcIntent.putExtra(C.actionIdKey, actionData.type)
            svcIntent.putExtra(C.resultKey, TimerNotification.Companion.actionStart)
            context.startService(svcIntent)
          }
          ActionIds.defaultRingtone(), ActionIds.defaultAlarm(), ActionIds.defaultNotification() -> {
            val actionId = actionData.type
            val config = actionData.config
            Log.d(tag, "##-------------------------- defaultSound($actionId, $config) --------------------------##")
            val soundPath = config.getString(C.valueKey)
            // One URI from config is used, and the action id picks which default is overwritten:
            // ringtone, alarm or notification. setActualDefaultRingtoneUri writes system settings,
            // so without that permission it throws SecurityException.
            when (actionId) {
              ActionIds.defaultRingtone() -> RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, Uri.parse(soundPath))
              ActionIds.defaultAlarm() -> RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, Uri.parse(soundPath))
              ActionIds.defaultNotification() -> RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, Uri.parse(soundPath))
            }
          }
          ActionIds.volumeAlarm(), ActionIds.volumeMusic(), ActionIds.volumeRing() -> {
            val actionId = actionData.type
            val config = actionData.config
            Log.d(tag, "##-------------------------- volumeLevel($actionId, $config) --------------------------##")
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // The value is used directly as the stream's volume index, not as a percentage, so its
            // effect depends on each stream's maximum. FLAG_PLAY_SOUND plays a feedback tone at
            // the new level.
            val volumeLevel = config.getInt(C.valueKey)
            when (actionId) {
              ActionIds.volumeAlarm() -> audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volumeLevel, AudioManager.FLAG_PLAY_SOUND)
              ActionIds.volumeMusic() -> audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, AudioManager.FLAG_PLAY_SOUND)
              ActionIds.volumeRing() -> audioManager.setStreamVolume(AudioManager.STREAM_RING, volumeLevel, AudioManager.FLAG_PLAY_SOUND)
            }
          }
          ActionIds.locationHighAccuracy(), ActionIds.locationBattery(), ActionIds.locationSensorsOnly(), ActionIds.locationOff() -> {
            val actionId = actionData.type
            Log.d(tag, "##-------------------------- locationModeSwitch($actionId) --------------------------##")
            // Verificando proveedor GPS
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // This check only logs. The location mode below is written whether GPS is enabled or
            // not.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
              Log.d(tag, "El proveedor de GPS no está activado")
            }
            // Escribe el modo de localización en los ajustes seguros
            when (actionId) {
              ActionIds.locationHighAccuracy() -> Settings.Secure.putInt(context.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
              ActionIds.locationBattery() -> Settings.Secure.putInt(context.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_BATTERY_SAVING)
              ActionIds.locationSensorsOnly() -> Settings.Secure.putInt(context.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_SENSORS_ONLY)
              ActionIds.locationOff() -> Settings.Secure.putInt(context.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF)
            }
          }
          ActionIds.ringerNormal(), ActionIds.ringerVibrate(), ActionIds.dndPriorityOnly() -> {
            val actionId = actionData.type
            Log.d(tag, "##-------------------------- ringerModeSwitch($actionId) --------------------------##")
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val notifManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Both ringer branches also reset the interruption filter to ALL. The priority branch
            // changes only the filter and leaves the ringer mode as it is. setInterruptionFilter
            // needs notification policy access and throws SecurityException without it.
            when (actionId) {
              ActionIds.ringerNormal() -> {
                audioManager.ringerMode = AudioManager.RINGER_MODE_NORMAL
                // NotificationManager.INTERRUPTION_FILTER_ALL = no se filtra ninguna interrupción (no molestar desactivado)
                notifManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
              }
              ActionIds.ringerVibrate() -> {
                audioManager.ringerMode = AudioManager.RINGER_MODE_VIBRATE
                // NotificationManager.INTERRUPTION_FILTER_ALL = no se filtra ninguna interrupción (no molestar desactivado)
                notifManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
              }
              ActionIds.dndPriorityOnly() -> {
                // NotificationManager.INTERRUPTION_FILTER_PRIORITY = solo pasan las interrupciones prioritarias
                notifManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
              }
            }
          }
        }
      } catch (ex: SecurityException) {
        // SecurityException is caught before Exception because it is a subclass. If the order were
        // swapped, the general handler would take it and the permission toast would never be
        // chosen.
        Log.wtf(tag, "##-------------------------- ActionRunnable.run(): [${item.name}/$itemLabel] no tiene permisos --------------------------##")
        ex.printStackTrace()
        showToast(context.getString(R.string.error_toast_action_permissions).format(itemLabel))
      } catch (ex: Exception) {
        Log.wtf(tag, "##-------------------------- ActionRunnable.run(): [${item.name}/$itemLabel] es imposible --------------------------##")
        ex.printStackTrace()
        showToast(context.getString(R.string.error_toast_run_action).format(itemLabel))
      } finally {
        // The finally block runs on success, after a caught failure and after the early return in
        // ledLights, so each action logs completion once.
        Log.i(tag, "##-------------------------- ActionRunnable.run(): [${item.name}/$itemLabel] completada --------------------------##")
      }
    }
  }

  /**
   * Holds the toggles shared by the paired on/off actions. The root-backed methods throw when
   * RootShell returns false, so the caller's catch shows the error toast.
   */
  inner class DeviceSwitches {
    fun wifiSwitch(state: Int) {
      Log.d(tag, "##-------------------------- wifiSwitch($state) --------------------------##")
      val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
      // Any state other than STATE_ON turns Wi-Fi off.
      wm.isWifiEnabled = state == STATE_ON
    }

    fun hotspotSwitch(state: Int) {
      Log.d(tag, "##-------------------------- hotspotSwitch($state) --------------------------##")
      val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Log.i(tag, "Hotspot: Corriendo en Oreo o mejor...")
        if (state == STATE_ON) {
          // On Oreo and later, a local-only hotspot is used. Its reservation goes to callbacks and
          // is later read back from runner to stop it. The queue's thread has no Looper, so the
          // callbacks are delivered on the main thread.
          wm.startLocalOnlyHotspot(object : WifiManager.LocalOnlyHotspotCallback() {
            override fun onStarted(reservation: WifiManager.LocalOnlyHotspotReservation) {
              super.onStarted(reservation)
              Log.i(tag, "Hotspot: onStarted()")
              callbacks.onHotspotStarted(reservation)
            }

            override fun onStopped() {
              super.onStopped()
              Log.i(tag, "Hotspot: onStopped()")
              callbacks.onHotspotStopped()
            }
          }, Handler(Looper.getMainLooper()))
        } else if (state == STATE_OFF) {
          // Closes the reservation that runner currently holds. If it holds none, nothing is
          // stopped and only a log line is written.
          val hotspotReservation = runner.hotspotReservation
          if (hotspotReservation != null) {
            hotspotReservation.close()
            Log.i(tag, "Hotspot: reservation cerrada correctamente")
          } else {
            Log.wtf(tag, "Hotspot: getApReservation() es nulo")
          }
        }
      } else {
        Log.i(tag, "Hotspot: Corriendo en Nougat o anterior...")
        // Prepara la configuración que se enviará al WifiManager
        val wifiConfiguration = CommonFuncs.createOpenNetworkConfig()
        // setWifiApEnabled is not public API, so it is looked up by reflection and made
        // accessible. If the method is absent, NoSuchMethodException ends in the generic error
        // toast.
        val method = wm.javaClass.getDeclaredMethod("setWifiApEnabled", WifiConfiguration::class.java, java.lang.Boolean.TYPE)
        method.isAccessible = true

        // The open network config from CommonFuncs is added here and then passed to
        // setWifiApEnabled as the hotspot's configuration.
        wm.addNetwork(wifiConfiguration)

        val methodCallResult: Boolean
        if (state == STATE_ON) {
          // Wi-Fi is turned off before the access point is enabled. It is not turned back on when
          // the hotspot is switched off.
          if (wm.isWifiEnabled) {
            wm.isWifiEnabled = false
          }

          methodCallResult = method.invoke(wm, wifiConfiguration, true) as Boolean
        } else if (state == STATE_OFF) {
          methodCallResult = method.invoke(wm, wifiConfiguration, false) as Boolean
        } else {
          // Any other state calls nothing and counts as success, so no warning is logged.
          methodCallResult = true
        }

        if (!methodCallResult) {
          Log.wtf(tag, "Imposible hacer el cambiode hotspot, el método invocado devolvió falso.")
        }
      }
    }

    fun bluetoothSwitch(state: Int) {
      Log.d(tag, "##-------------------------- bluetoothSwitch($state) --------------------------##")
      val adapter = BluetoothAdapter.getDefaultAdapter()
      // The current state is checked first, so repeating the same action does not call enable or
      // disable again. Any other state value does nothing.
      if (state == STATE_ON) {
        if (!adapter.isEnabled) {
          adapter.enable()
        }
      } else if (state == STATE_OFF) {
        if (adapter.isEnabled) {
          adapter.disable()
        }
      }
    }

    fun mobileDataSwitch(state: Int) {
      Log.d(tag, "##-------------------------- mobileDataSwitch($state) --------------------------##")
      val commands = ArrayList<String>()
      // A state other than ON or OFF adds no command, yet the list is still passed to RootShell.
      if (state == STATE_ON) {
        commands.add("svc data enable")
      } else if (state == STATE_OFF) {
        commands.add("svc data disable")
      }
      val result = RootShell.runAsRoot(commands)
      if (!result) {
        throw Exception("No se puede ejecutar el comando de root")
      }
    }

    fun airplaneSwitch(state: Int) {
      Log.d(tag, "##-------------------------- airplaneSwitch($state) --------------------------##")
      val commands = ArrayList<String>()
      if (state == STATE_ON) {
        // The setting and the AIRPLANE_MODE broadcast go out in one root call, in that order, so
        // the broadcast follows the changed value.
        commands.add("settings put global airplane_mode_on 1")
        commands.add("am broadcast -a android.intent.action.AIRPLANE_MODE --ez state true")
      } else if (state == STATE_OFF) {
        commands.add("settings put global airplane_mode_on 0")
        commands.add("am broadcast -a android.intent.action.AIRPLANE_MODE --ez state false")
      }
      val result = RootShell.runAsRoot(commands)
      if (!result) {
        throw Exception("No se puede ejecutar el comando de root")
      }
    }

    fun nfcSwitch(state: Int) {
      Log.d(tag, "##-------------------------- nfcSwitch($state) --------------------------##")
      val adapter = NfcAdapter.getDefaultAdapter(context)
      if (adapter != null) {
        // The method is found on the adapter's runtime class. Any exception raised inside enable
        // or disable, including a SecurityException, arrives wrapped in InvocationTargetException.
        // It therefore reaches the generic error toast rather than the permissions toast.
        val c = Class.forName(adapter.javaClass.name)
        val methodParam = if (state == STATE_ON) "enable" else "disable"
        val setNfcStatus = c.getDeclaredMethod(methodParam)
        setNfcStatus.isAccessible = true

        val result = setNfcStatus.invoke(adapter) as Boolean
        if (!result) {
          Log.wtf(tag, "Imposible cambiar el status de NFC")
        }
      } else {
        Log.i(tag, "NfcAdapter es nulo")
      }
    }

    fun syncSwitch(state: Int) {
      Log.d(tag, "##-------------------------- syncSwitch($state) --------------------------##")
      // This sets the device-wide auto-sync switch, not sync for a single account.
      ContentResolver.setMasterSyncAutomatically(state == STATE_ON)
    }

    /**
     * Makes five toggles starting from off: on 250 ms, off 100 ms, on 250, off 100, on 250, about
     * 950 ms in all, followed by a final off. delayMs and isOn belong to each instance, so every
     * new blinker starts from off.
     */
    inner class TorchBlinker(private val manager: CameraManager, private val cameraId: String) : Runnable {
      private var delayMs: Long = 0
      private var isOn = false

      override fun run() {
        for (x in 0..4) {
          Log.d(tag, "Flash $x: delay=$delayMs e isOn=$isOn")
          if (isOn) {
            manager.setTorchMode(cameraId, false)
            delayMs = 500 / 5
            isOn = false
          } else {
            manager.setTorchMode(cameraId, true)
            delayMs = 1250 / 5
            isOn = true
          }
          Thread.sleep(delayMs)
        }
        // Para asegurarse de que la linterna siempre quede apagada
        manager.setTorchMode(cameraId, false)
      }
    }
  }

  /**
   * Must be assigned before execute runs or a hotspot callback fires. Otherwise an
   * UninitializedPropertyAccessException is thrown.
   */
  internal lateinit var callbacks: ExecutorCallbacks

  /**
   * After this many milliseconds execute stops waiting and calls onAllFinished, even if actions
   * are still running.
   */
  private val timeoutMillis: Long = 15000
  private val pollDelayMillis: Long = 100
  private var executor: ExecutorService? = null
  /**
   * Holds one entry per submitted action, in list order. Entries are nullable because submit is
   * called through the nullable executor.
   */
  private val futures: ArrayList<Future<*>?>

  init {
    Log.d(tag, "Iniciando con ${actionList.size} acciones en lista")
    // A single thread runs the actions one after another in list order, so a slow action delays
    // all later ones.
    executor = Executors.newSingleThreadExecutor()
    this.futures = ArrayList()
  }

  /**
   * onAllFinished runs on the thread that called execute. The hotspot callbacks come later on the
   * main thread, from the local-only hotspot request, and may arrive after execute has returned.
   */
  interface ExecutorCallbacks {
    fun onAllFinished()
    fun onHotspotStarted(reservation: WifiManager.LocalOnlyHotspotReservation)
    fun onHotspotStopped()
  }

  fun execute() {
    Log.d(tag, "execute()")
    // Limpia el contenedor que mantiene las Futures de anteriores ejecuciones
    futures.clear()
    // Bucle principal que ejecuta las acciones.
    for (action in actionList) {
      // submit returns at once. The actions run on the executor thread while this loop goes on
      // submitting.
      val future = executor?.submit(ActionRunnable(action))
      futures.add(future)
      Log.v(tag, "Agregando acción ${action.type} a pool de ejecutores")
    }

    // After shutdown, queued actions still run but no new ones are accepted, so execute can only
    // submit work once per instance.
    executor?.shutdown()
    // The boolean from awaitTermination is ignored. onAllFinished is therefore called the same way
    // whether the queue drained or the timeout passed, and the caller of execute is blocked for up
    // to that long.
    executor?.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS)

    callbacks.onAllFinished()
  }

  /**
   * cancel(true) drops actions still queued and interrupts the running one. An interrupt only
   * stops an action that is blocked in an interruptible call, and finished futures ignore it. The
   * list is cleared afterwards, so a second call only logs.
   */
  fun cancelAction() {
    Log.d(tag, "cancelAction()")
    if (executor != null && futures.size > 0) {
      for (future in futures) {
        try {
          future?.cancel(true)
        } catch (e: Exception) {
          Log.wtf(tag, "cancelAction(): Imposible cancelar un future")
          e.printStackTrace()
        }
      }
    } else {
      Log.wtf(tag, "cancelAction(): Imposible porque executor es nulo o futures.size es menor a 1")
    }
    futures.clear()
  }

  // Muestra el mensaje a través de ActivityInvisible.
  fun showToast(message: String) {
    // Failures are only logged, so a toast raised from an error handler can never throw out of it.
    // The context is the tile service, not an Activity, so the start needs FLAG_ACTIVITY_NEW_TASK.
    try {
      val intent = Intent(context, ActivityInvisible::class.java)
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // The action extra tells ActivityInvisible to show a toast, and the payload extra carries
      // the text. Both key names are read from ActivityInvisible itself.
      intent.putExtra(ActivityInvisible.getActionKey(), ActivityInvisible.getShowToastAction())
      intent.putExtra(ActivityInvisible.getPayloadKey(), message)
      context.startActivity(intent)
    } catch (ex: Exception) {
      Log.wtf(tag, "showToast($message) es imposible:")
      ex.printStackTrace()
    }
  }

}
