/*
 * Runs a foreground service whose ongoing notification shows a count-up timer or a countdown, with
 * a cancel button. onCreate builds the notification and enters the foreground under id 1. Each
 * start intent then either stops the service (actionClear in resultKey, as the cancel button
 * sends) or reads an action id, notification id and duration in seconds. In that case it starts a
 * one-second CountDownTimer that rewrites the notification's text and progress. On finish, the
 * ongoing notification gives way to an alerting one on the attention channel and the service stops
 * itself. onDestroy cancels the timer and leaves the foreground.
 */
package com.solvanor.autotiles.services

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.CountDownTimer
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.text.format.DateUtils
import android.util.Log
import com.solvanor.autotiles.ActionRegistry
import com.solvanor.autotiles.AppConstants
import com.solvanor.autotiles.NotificationHelper
import com.solvanor.autotiles.R

class TimerNotification: Service() {

    /**
     * One builder is reused by onStartCommand and every tick. Each startForeground call rebuilds
     * from it, so earlier setters stay in effect.
     */
    lateinit var notification: NotificationCompat.Builder
    lateinit var cancelAction: NotificationCompat.Action.Builder
    lateinit var manager: NotificationManager
    /**
     * Set from the start intent. Its actionId decides count-up versus countdown for the title,
     * subtext, start text, tick values and finish text.
     */
    lateinit var action: ActionRegistry.ActionItem
    lateinit var helper: NotificationHelper

    lateinit var timer:CountDownTimer

    private var elapsedMillis:Long = 0
    private var elapsedSeconds:Long = 0
    /**
     * The intent gives seconds. They are kept here as milliseconds and, below, as whole seconds
     * for the progress maximum.
     */
    private var durationMillis:Long = 0
    private var durationSeconds = 0
    /**
     * Id 1 is used only by onCreate before any intent arrives. onStartCommand replaces it with the
     * item id, so the ticks and the final alert share that id.
     */
    private var notifId = 1

    /**
     * A string resource id, not text. It defaults to the timer title so onCreate has one before
     * any intent is read.
     */
    private var title = R.string.notification_title_timer
    /**
     * Holds the full duration formatted, e.g. 90 s gives "01:30". It is used in the subtext and in
     * the timer's finish text.
     */
    private var elapsedText:String = ""

    private val self = this

    /**
     * Binding is not supported; the service is driven only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? {
        Log.d(tag, "onBind")
        return null
    }

    override fun onCreate() {
        // Init notif
        Log.d(tag, "onCreate()")
        super.onCreate()

        // Intent
        val cancelIntent = Intent(this, javaClass)
        // The cancel button sends an intent to this same service with resultKey set to
        // actionClear, which onStartCommand treats as a stop request.
        cancelIntent.putExtra(AppConstants.resultKey, actionClear)
        val cancelPendingIntent = PendingIntent.getService(this, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT)



        // Assign the notification manager and its helper
        manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        helper = NotificationHelper(this, manager)

        // Cancel action
        cancelAction = NotificationCompat.Action.Builder(
                R.drawable.ic_cancel_black_24dp,
                getString(R.string.cancel),
                cancelPendingIntent)


        // Notification
        notification = NotificationHelper.buildNotification(this, NotificationHelper.getTimersChannelId(), getString(title), formatTime(0), 0)
        notification.addAction(cancelAction.build())
        notification.setOngoing(true)
        // Keeps the per-second rebuilds in onTick from alerting again.
        notification.setOnlyAlertOnce(true)

        // Start foreground
        startForeground(notifId, notification.build())
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {

        val data = intent.extras

        // A missing resultKey reads as 0. Any start intent without actionClear, actionStart
        // included, therefore goes to the timer branch.
        if (data.getInt(AppConstants.resultKey) == actionClear) {
            Log.d(tag, "onStartCommand(): ACTION_CLEAR_NOTIF")
            try {
                stopSelf()
            } catch(e:Exception) {
                Log.wtf(tag, "onStartCommand() para matar servicio es imposible", e)
            }

        } else {

            action = ActionRegistry.findItem(data.getInt((AppConstants.actionIdKey)))
            notifId = data.getInt(AppConstants.itemIdFieldKey)
            title = if(action.actionId == ActionRegistry.ActionIds.timer())
                R.string.notification_title_timer else R.string.notification_title_countdown

            // The time extra is in seconds: 90 becomes 90000 ms here and 90 again on the next
            // line.
            durationMillis = data.getLong(AppConstants.timeKey) * 1000
            durationSeconds = (durationMillis / 1000).toInt()
            elapsedText = formatTime(durationSeconds.toLong())

            Log.d(tag, "onStartCommand(): actionId=${action.actionId}, notifId=$notifId, duration=$durationMillis (" +
                    "${elapsedText})")


            val subtext = if (action.actionId == ActionRegistry.ActionIds.timer())
                R.string.notification_subtext_timer else R.string.notification_subtext_countdown
            // A timer counts up from "00:00"; a countdown starts by showing the full duration.
            val timerStart = if (action.actionId == ActionRegistry.ActionIds.timer())
                formatTime(0) else elapsedText


            // onCreate built the notification under the timer title; a countdown gets its own here.
            notification.setContentTitle(getString(title))
            notification.setSubText(String.format(getString(subtext), elapsedText))
            notification.setContentText(timerStart)

            // A timer already running gives way to the new one: it would finish and stop the service
            if (::timer.isInitialized) timer.cancel()
            // Ticks every 1000 ms for durationMillis. For 90 s at millisUntilFinished 60000, a
            // timer shows 30 s ("00:30") and a countdown shows 60 s ("01:00"), with progress 30 or
            // 60 out of 90.
            timer = object : CountDownTimer(durationMillis, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    elapsedMillis = if(action.actionId == ActionRegistry.ActionIds.timer())
                        durationMillis - millisUntilFinished
                    else
                        millisUntilFinished
                    elapsedSeconds = elapsedMillis / 1000
                    notification.setContentText(formatTime(elapsedSeconds))
                    notification.setProgress(durationSeconds, elapsedSeconds.toInt(), false)
                    // Calling startForeground again with the same id replaces the shown
                    // notification with the updated one.
                    startForeground(notifId, notification.build())
                    Log.d(tag, "Tick: $elapsedSeconds seconds")
                }

                override fun onFinish() {
                    Log.d(tag, "Finish")

                    // Finish foreground notif
                    stopForeground(true)

                    // Create the "finish" notification
                    var timerFinishText = getString(R.string.timer_completed)
                    // A timer reports its full duration; a countdown reports "00:00".
                    timerFinishText = String.format(timerFinishText,
                            if (action.actionId == ActionRegistry.ActionIds.timer()) elapsedText else formatTime(0))
                    val builder =  NotificationHelper.buildNotification(this@TimerNotification,
                            NotificationHelper.getTimersAttentionChannelId(),
                            getString(title),
                            timerFinishText,
                            0)
                    builder.setSound(NotificationHelper.getDefaultAlert().sound)
                    builder.setLights(NotificationHelper.getDefaultAlert().color!!, 250, 500)
                    builder.setVibrate(NotificationHelper.getDefaultAlert().vibratePattern)
                    builder.setOngoing(false)

                    // Show the notification
                    manager.notify(notifId, builder.build())

                    // Kill the service
                    stopSelf()

                }
            }
            timer.start()
        }

        // If the process is killed, the last start intent is delivered again and the timer
        // restarts from its full duration.
        return Service.START_REDELIVER_INTENT
    }

    /**
     * Also runs after the cancel button's stopSelf. Cancelling here stops further ticks, so
     * onFinish never posts its alert.
     */
    override fun onDestroy() {
        Log.d(tag, "onDestroy()")
        // Cancel countdown
        try {
            timer.cancel()
            stopForeground(true)
        } catch (e:Exception) {
            Log.wtf(tag, "onDestroy() es imposible", e)
        }


        super.onDestroy()
    }

    companion object {

        private val tag = "TimerNotification"

        /**
         * Values for the resultKey extra; onStartCommand tests only actionClear.
         */
        val actionStart = 1
        val actionClear = 2

        // Format for timer notification
        fun formatTime(seconds: Long): String {
            return DateUtils.formatElapsedTime(seconds)
        }
    }


}
