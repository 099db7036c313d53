/*
 * Keeps the screen on while an ongoing notification is shown, and ends both when the user taps the
 * notification's cancel action or the screen turns off. onCreate builds the notification, acquires
 * a screen-bright wake lock for at most one hour, moves the service to the foreground and
 * registers a screen-off receiver. The cancel action is a PendingIntent that starts this same
 * service again with the clear code in its extras, and onStartCommand turns that into stopSelf.
 * Each stop path ends in onDestroy, which releases the lock, removes the notification and
 * unregisters the receiver.
 */
package com.solvanor.autotiles.services

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.os.PowerManager
import android.support.v4.app.NotificationCompat
import android.util.Log
import com.solvanor.autotiles.AppConstants
import com.solvanor.autotiles.NotificationHelper
import com.solvanor.autotiles.R

class WakelockNotification : Service() {

    lateinit var powerManager: PowerManager
    lateinit var notificationManager: NotificationManager
    lateinit var notificationHelper: NotificationHelper
    lateinit var notification: NotificationCompat.Builder
    lateinit var cancelAction: NotificationCompat.Action.Builder
    /**
     * Lets the anonymous receiver reach the service, because inside that object `this` is the
     * BroadcastReceiver.
     */
    private val self = this
    private var notificationId = 1
    /**
     * One hour in milliseconds: 1 × 60 × 60 × 1000 = 3,600,000, passed to acquire so the lock
     * expires on its own.
     */
    private val timeout = 1L * 60 * 60 * 1000
    lateinit var wakelock: PowerManager.WakeLock

    companion object {
        private var tag = "WakelockNotification"
        var startMode = Service.START_STICKY
            private set
        /**
         * Value stored under AppConstants.resultKey in the cancel intent, which onStartCommand
         * checks for.
         */
        private var clearAction = 2

        private const val CUSTOM_ACTION = "com.solvanor.autotiles.CUSTOM_ACTION"
    }

    override fun onBind(intent: Intent?): IBinder? {
        Log.d(tag, "onBind")
        return null
    }

    override fun onCreate() {
        Log.d(tag, "onCreate()")
        super.onCreate()
        val receiverIntent = Intent(this, javaClass)
        receiverIntent.putExtra(AppConstants.resultKey, clearAction)
        // The intent targets this service, so tapping cancel is delivered to onStartCommand.
        val pendingIntent = PendingIntent.getService(this, 0, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationHelper = NotificationHelper(this, notificationManager)

        cancelAction = NotificationCompat.Action.Builder(R.drawable.ic_cancel_black_24dp, getString(R.string.cancel), pendingIntent)
        notification = NotificationHelper.buildNotification(this, NotificationHelper.getWakelockChannelId(), getString(R.string.notification_title_wakelock), getString(R.string.notification_wakelock_desc), NotificationManager.IMPORTANCE_LOW)
        notification.setAutoCancel(true)
        notification.addAction(cancelAction.build())
        notification.setOngoing(true)
        notification.setOnlyAlertOnce(true)

        wakelock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "AutotilesWakelock")
        wakelock.acquire(timeout)

        startForeground(notificationId, notification.build())

        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        registerReceiver(screenOffReceiver, filter)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        // With no intent or no extras the ?. chain yields null, which never equals 2, so an
        // ordinary start keeps the service running.
        if(extras?.getInt(AppConstants.resultKey) == clearAction) {
            Log.d(tag, "onStartCommand(): ACTION_CLEAR_NOTIF")
            stopSelf()
        }
        return Service.START_STICKY
    }


    // Stops the service once the screen turns off
    private val screenOffReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            self.stopSelf()
        }
    }

    override fun onDestroy() {
        Log.d(tag, "onDestroy()")
        // A failure here is only logged, so super.onDestroy still runs.
        try {
            // The timed lock may already have expired after an hour, and releasing a lock that is
            // not held throws.
            if (wakelock.isHeld) wakelock.release()
            stopForeground(true)
            unregisterReceiver(screenOffReceiver)
        }
        catch(e: Exception) {
            Log.wtf(tag, "onDestroy() es imposible", e)
        }
        super.onDestroy()
    }

}
