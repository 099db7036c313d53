/*
 * Drives ActionExecutor over hand-built action lists, with the Tile1 service as context and a
 * TileRunner for slot 1, just as a tile click would. It checks each effect on Robolectric's
 * shadows: wifi, audio, system settings, the interruption filter, activities and services started
 * from the application, and the su command log file. Runs are synchronous up to execute(). Work
 * posted to the main looper, such as hotspot callbacks and timer ticks, only happens when a test
 * advances the looper through idle. The finished counter and runner.hotspotReservation carry state
 * from one run to the next within a test. Two nested shadows make the hotspot and the screen lock
 * behave as a device does.
 */
package com.solvanor.autotiles;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.bluetooth.BluetoothAdapter;
import android.media.AudioManager;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.solvanor.autotiles.ActionRegistry.ActionIds;
import com.solvanor.autotiles.ActionRegistry.TileAction;
import com.solvanor.autotiles.services.Tile1;
import com.solvanor.autotiles.services.TileRunner;
import com.solvanor.autotiles.services.TimerNotification;
import com.solvanor.autotiles.services.WakelockNotification;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Running a state's actions through ActionExecutor as TileRunner does (the tile service as context),
 * each family seen on the service it reaches, and the services the actions start.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionExecutorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The su stand-in's command log and exit status files (pom.xml gives their paths to the JVM). */
    private final File suLog = new File(System.getenv("SU_LOG"));
    private final File suStatus = new File(System.getenv("SU_STATUS"));
    private Tile1 service;
    private TileRunner runner;
    /**
     * Counts onAllFinished calls over every run in a test; a single run is expected to raise it
     * exactly once, whatever its length.
     */
    private int finished;

    @Before
    public void tileServiceOfSlotOne() throws Exception {
        // Clearing first as well as after each test removes files left behind by an earlier run
        // that aborted before its @After.
        clearSu();
        new TileStorage(app).saveTile(TestTiles.toastTile(1, "A"), null);
        service = Robolectric.setupService(Tile1.class);
        // A runner of its own beside the one TileSlot keeps privately; the hotspot tests read the
        // reservation from this one.
        runner = new TileRunner(1, service);
    }

    @After
    public void clearSu() {
        suLog.delete();
        suStatus.delete();
    }

    /**
     * Arguments alternate key and value, so action(3, type, key, 3) gives a config of {key: 3}; an
     * odd count throws ArrayIndexOutOfBoundsException, and a non-String key throws
     * ClassCastException.
     */
    static TileAction action(int itemId, int type, Object... keysAndValues) throws Exception {
        JSONObject config = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            config.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return new TileAction(itemId, type, config);
    }

    /** Runs the actions as TileRunner.onClick does; returns once execute returns. */
    private void run(TileAction... actions) {
        // Copied into an ArrayList, so the executor gets a resizable list rather than the
        // fixed-size Arrays.asList view.
        ActionExecutor executor = new ActionExecutor(service, new ArrayList<>(Arrays.asList(actions)), runner);
        // The callbacks must be set before execute(); the hotspot ones mirror how TileRunner keeps
        // and drops the reservation.
        executor.callbacks = new ActionExecutor.ExecutorCallbacks() {
            @Override
            public void onAllFinished() {
                finished++;
            }

            @Override
            public void onHotspotStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
                runner.hotspotReservation = reservation; // as TileRunner.RunnerCallbacks
            }

            @Override
            public void onHotspotStopped() {
                runner.hotspotReservation = null;
            }
        };
        executor.execute();
    }

    static void idle(long millis) {
        // Runs main-looper tasks due within the given time; idle(0) runs only tasks already due,
        // such as ones just posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The activities started since the last call, first started first. */
    private List<Intent> started() {
        List<Intent> started = new ArrayList<>();
        // Each call pops the newest start, so inserting at index 0 restores start order: a toast
        // started before a call appears at 0 and the call at 1.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(0, next); // Robolectric hands out the most recent first
        }
        return started;
    }

    /**
     * The intent must start ActivityInvisible asked for a toast: builds it as the system would and
     * returns the toast it showed; it finishes at once.
     */
    private String toast(Intent intent) {
        assertEquals(ActivityInvisible.class.getName(), intent.getComponent().getClassName());
        assertEquals(ActivityInvisible.getShowToastAction(), intent.getIntExtra(ActivityInvisible.getActionKey(), 0));
        int before = ShadowToast.shownToastCount();
        // Only create() is needed, since ActivityInvisible shows the toast and finishes during
        // onCreate.
        ActivityInvisible shown = Robolectric.buildActivity(ActivityInvisible.class, intent).create().get();
        assertTrue(shown.isFinishing());
        assertEquals(before + 1, ShadowToast.shownToastCount());
        assertEquals(intent.getStringExtra(ActivityInvisible.getPayloadKey()), ShadowToast.getTextOfLatestToast());
        return ShadowToast.getTextOfLatestToast();
    }

    private String runError(int titleRes) {
        // The run-error template filled with the action's own title, so each failure names the
        // action that failed.
        return app.getString(R.string.error_toast_run_action, app.getString(titleRes));
    }

    private List<String> suCommands() throws Exception {
        // A missing log means su was not called since the last clear.
        return suLog.exists() ? Files.readAllLines(suLog.toPath(), StandardCharsets.UTF_8) : Collections.<String>emptyList();
    }

    private static String text(Notification n) {
        // String.valueOf turns a missing text into "null", so a bad notification fails the
        // comparison instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // ---- Settings, radios, sound and toast, in one list ----

    @Test
    public void severalActionsReachTheirServicesInListOrderThenFinishOnce() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        wifi.setWifiEnabled(true);
        // Brightness starts in automatic mode so the check below shows that setting a level
        // switched it to manual.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        // The ring volume starts at 1 so that reaching 3 proves the action set it.
        audio.setStreamVolume(AudioManager.STREAM_RING, 1, 0);

        run(action(1, ActionIds.wifiOff()),
                action(2, ActionIds.brightnessLevel(), AppConstants.getValueKey(), 50),
                action(3, ActionIds.volumeRing(), AppConstants.getValueKey(), 3),
                action(4, ActionIds.showToast(), AppConstants.getMessageKey(), "Hello"),
                action(5, ActionIds.dndPriorityOnly()));

        assertFalse(wifi.isWifiEnabled());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications().getCurrentInterruptionFilter());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(app.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE));
        // The level 50 appears as 127 on the 0–255 setting, which matches 50 * 255 / 100
        // truncated.
        assertEquals(127, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
        List<Intent> started = started();
        // Of the five actions only the toast opens an activity.
        assertEquals(1, started.size());
        assertEquals("Hello", toast(started.get(0)));
        assertEquals(1, finished);
    }

    // ---- Screens and the hotspot ----

    @Test
    public void actionsThatOpenAScreenStartItFromTheTileService() throws Exception {
        run(action(1, ActionIds.launchApp(), AppConstants.getValueKey(), app.getPackageName()),
                action(2, ActionIds.startActivity(), AppConstants.getValueKey(), "com.example.mail",
                        AppConstants.getClassKey(), "com.example.mail.Inbox"),
                action(3, ActionIds.callContact(), AppConstants.getValueKey(), "555 123-4567"),
                action(4, ActionIds.bluetoothDiscoverable(), AppConstants.getValueKey(), 1),
                action(5, ActionIds.showHomescreen()));

        List<Intent> started = started();
        assertEquals(5, started.size());
        // Launching this app's own package starts its launcher activity, ActivitySplash.
        assertEquals(ActivitySplash.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals(new ComponentName("com.example.mail", "com.example.mail.Inbox"), started.get(1).getComponent());
        assertEquals(Intent.ACTION_CALL, started.get(2).getAction());
        // The dialled number loses its spaces and hyphen: "555 123-4567" becomes tel:5551234567.
        assertEquals("tel:5551234567", started.get(2).getDataString());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, started.get(3).getAction());
        // The config holds the spinner position: 1 is the second of bluetooth_discoverable_time_values.
        assertEquals(60, started.get(3).getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        assertTrue(started.get(4).hasCategory(Intent.CATEGORY_HOME));
    }

    /** Like the device: a local-only hotspot answers on the given Handler; closing it stops it. */
    @Implements(WifiManager.class)
    public static class LocalHotspot extends ShadowWifiManager {
        /**
         * A static counter, shared by all tests, so the hotspot test resets it before running.
         */
        static int stopped;

        @Implementation
        protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
            WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
            // onStarted is posted to the handler, not called directly, so the reservation arrives
            // only once the looper idles after execute() has returned.
            handler.post(() -> callback.onStarted(wifi.new LocalOnlyHotspotReservation(
                    new SoftApConfiguration.Builder().build())));
        }

        @Implementation
        protected void stopLocalOnlyHotspot() {
            // Counts stops instead of turning anything off.
            stopped++;
        }
    }

    @Test
    @Config(shadows = LocalHotspot.class)
    public void hotspotOnKeepsItsReservationOnTheRunnerAndHotspotOffClosesIt() throws Exception {
        LocalHotspot.stopped = 0;
        run(action(1, ActionIds.hotspotOn()));
        // Lets the posted onStarted run, which stores the reservation on the runner through the
        // callbacks.
        idle(0);
        assertTrue(runner.hotspotReservation != null);

        // Closing the stored reservation is seen as exactly one stopLocalOnlyHotspot call.
        run(action(2, ActionIds.hotspotOff()));
        assertEquals(1, LocalHotspot.stopped);
        assertTrue(started().isEmpty());
    }

    // ---- Root actions ----

    @Test
    public void rootActionsSendTheirCommandsToSuInListOrder() throws Exception {
        run(action(1, ActionIds.mobileDataOn()), action(2, ActionIds.mobileDataOff()),
                action(3, ActionIds.airplaneOn()), action(4, ActionIds.airplaneOff()),
                action(5, ActionIds.closeApp(), AppConstants.getValueKey(), "com.example.mail"),
                action(6, ActionIds.rebootNow()), action(7, ActionIds.rebootPowerOff()));

        // Each root action yields its own commands in list order; airplane on and off each give
        // two commands, a settings write then a broadcast.
        assertEquals(Arrays.asList("svc data enable", "svc data disable",
                "settings put global airplane_mode_on 1",
                "am broadcast -a android.intent.action.AIRPLANE_MODE --ez state true",
                "settings put global airplane_mode_on 0",
                "am broadcast -a android.intent.action.AIRPLANE_MODE --ez state false",
                "am force-stop com.example.mail", "reboot now", "reboot -p now"), suCommands());
        assertTrue(started().isEmpty());
        assertEquals(1, finished);
    }

    @Test
    public void aFailingSuShowsTheRunErrorToastAndTheNextActionStillRuns() throws Exception {
        // Writing 1 to the exit status file makes each su call in this test exit with status 1.
        Files.write(suStatus.toPath(), "1\n".getBytes(StandardCharsets.UTF_8));

        run(action(1, ActionIds.mobileDataOff()),
                action(2, ActionIds.showToast(), AppConstants.getMessageKey(), "After"));

        // The failed command is still logged once and is not retried.
        assertEquals(Collections.singletonList("svc data disable"), suCommands());
        List<Intent> started = started();
        assertEquals(2, started.size());
        // The error toast for the failed action starts first, then the toast of the action after
        // it.
        assertEquals(runError(R.string.action_title_mobile_data_off), toast(started.get(0)));
        assertEquals("After", toast(started.get(1)));
        assertEquals(1, finished);
    }

    // ---- Timers ----

    /** Runs a timer action of 3 s and starts TimerNotification with the intent the action sent. */
    private ServiceController<TimerNotification> startTimer(int type) throws Exception {
        // Item id 7 becomes the notification id checked later; 0 h 0 min 3 s gives a 3-second run.
        run(action(7, type, AppConstants.getHoursKey(), 0, AppConstants.getMinutesKey(), 0,
                AppConstants.getSecondsKey(), 3));
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(TimerNotification.class.getName(), intent.getComponent().getClassName());
        // Start id 1 belongs to this first command; later commands delivered to the same service
        // use 2.
        ServiceController<TimerNotification> timer = Robolectric.buildService(TimerNotification.class, intent)
                .create().startCommand(0, 1);
        // Runs what the first start command posted, before any second has passed.
        idle(0);
        return timer;
    }

    @Test
    public void aTimerCountsUpEachSecondThenPostsTheFinishNotificationAndStops() throws Exception {
        TimerNotification timer = startTimer(ActionIds.timer()).get();
        // After one second the timer reads 00:01, with progress 1 of a maximum of 3.
        idle(1000);

        assertEquals(7, shadowOf(timer).getLastForegroundNotificationId());
        Notification ongoing = shadowOf(timer).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_title_timer),
                String.valueOf(ongoing.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Timer of 00:03", String.valueOf(ongoing.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)));
        assertEquals("00:01", text(ongoing));
        assertEquals(1, ongoing.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(3, ongoing.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertFalse(shadowOf(timer).isStoppedBySelf());

        // Three seconds in total, so the timer ends: it stops itself, leaves the foreground, and
        // posts the finish notification under the same id 7.
        idle(2000);
        assertTrue(shadowOf(timer).isStoppedBySelf());
        assertTrue(shadowOf(timer).isForegroundStopped());
        Notification done = shadowOf(notifications()).getNotification(7);
        assertEquals(app.getString(R.string.timer_completed, "00:03"), text(done));
        assertEquals(app.getString(R.string.notification_title_timer),
                String.valueOf(done.extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    @Test
    public void aCountdownShowsTheTimeLeftAndFinishesAtZero() throws Exception {
        TimerNotification countdown = startTimer(ActionIds.countdown()).get();
        idle(1000);

        Notification ongoing = shadowOf(countdown).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_title_countdown),
                String.valueOf(ongoing.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Countdown from 00:03", String.valueOf(ongoing.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)));
        // A countdown shows the time left, 3 − 1 = 2 seconds, so 00:02.
        assertEquals("00:02", text(ongoing));

        idle(2000);
        assertTrue(shadowOf(countdown).isStoppedBySelf());
        // A countdown's finish text carries its end value 00:00, where a timer's carries 00:03.
        assertEquals(app.getString(R.string.timer_completed, "00:00"),
                text(shadowOf(notifications()).getNotification(7)));
    }

    @Test
    public void theCancelActionStopsTheTimerAtOnceAndNoFinishNotificationFollows() throws Exception {
        ServiceController<TimerNotification> controller = startTimer(ActionIds.timer());
        TimerNotification timer = controller.get();
        idle(1000);

        // The ongoing notification's first action is the Cancel button; its PendingIntent is
        // delivered by hand as start id 2.
        Notification.Action cancel = shadowOf(timer).getLastForegroundNotification().actions[0];
        assertEquals(app.getString(R.string.cancel), String.valueOf(cancel.title));
        Intent sent = shadowOf(cancel.actionIntent).getSavedIntent();
        assertEquals(TimerNotification.class.getName(), sent.getComponent().getClassName());
        timer.onStartCommand(sent, 0, 2);
        assertTrue(shadowOf(timer).isStoppedBySelf());

        controller.destroy();
        // Destroy first, then five idle seconds, which is longer than the 3 s run, so any late
        // tick would have posted by now.
        idle(5000);
        // Neither the ongoing notification (id 7) nor a finish notification in its place.
        assertNull(shadowOf(notifications()).getNotification(7));
    }

    @Test
    public void aSecondTimerTakesOverTheRunningOneWhichNeitherFinishesNorStopsTheService() throws Exception {
        TimerNotification timer = startTimer(ActionIds.timer()).get();
        idle(1000);
        // Item 8, a 5-second countdown, started one second into the first timer.
        run(action(8, ActionIds.countdown(), AppConstants.getHoursKey(), 0, AppConstants.getMinutesKey(), 0,
                AppConstants.getSecondsKey(), 5));
        // The new command goes to the running service instance, so it takes over rather than
        // starting a second service.
        timer.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);

        // Four seconds in total: past the first timer's end, yet the service has not stopped and
        // the foreground notification now uses id 8.
        idle(3000); // the first one's 3 s are over
        assertFalse(shadowOf(timer).isStoppedBySelf());
        assertEquals(8, shadowOf(timer).getLastForegroundNotificationId());
        // 6.5 s in total; the countdown began at 1 s, so it ended at 6 s and posted its finish
        // under id 8.
        idle(2500);
        assertTrue(shadowOf(timer).isStoppedBySelf());
        assertEquals(app.getString(R.string.timer_completed, "00:00"),
                text(shadowOf(notifications()).getNotification(8)));
    }

    // ---- Stay awake ----

    @Test
    public void stayAwakeHoldsAWakeLockWithItsNotificationUntilTheScreenGoesOff() throws Exception {
        run(action(1, ActionIds.stayAwake()));
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(WakelockNotification.class.getName(), intent.getComponent().getClassName());
        ServiceController<WakelockNotification> controller = Robolectric.buildService(WakelockNotification.class, intent)
                .create().startCommand(0, 1);
        WakelockNotification awake = controller.get();

        // The wake lock is already held once the start command has run.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Notification shown = shadowOf(awake).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_title_wakelock),
                String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(app.getString(R.string.notification_wakelock_desc), text(shown));
        assertFalse(shadowOf(awake).isStoppedBySelf());

        // Screen-off is what ends stay-awake: the service stops itself once the broadcast is
        // handled on the looper.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        assertTrue(shadowOf(awake).isStoppedBySelf());
        controller.destroy();
        // The wake lock is released only on destroy, not when the service stops itself.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    // ---- Errors ----

    /**
     * Like the device, DevicePolicyManager.lockNow refuses (SecurityException) while no admin is
     * active; Robolectric's own shadow locks regardless.
     */
    @Implements(DevicePolicyManager.class)
    public static class AdminOnlyLock extends ShadowDevicePolicyManager {
        @Implementation
        @Override
        protected void lockNow() {
            // getActiveAdmins may return null or an empty list; both count as having no admin.
            if (getActiveAdmins() == null || getActiveAdmins().isEmpty()) {
                throw new SecurityException("No active admin owned by uid");
            }
            super.lockNow();
        }
    }

    @Test
    @Config(shadows = AdminOnlyLock.class)
    public void anUnknownAppGivesTheRunErrorAndLockWithoutAdminThePermissionsError() throws Exception {
        // A package that is not installed gives the generic run error, while the refused lock
        // gives the separate permissions error, each naming its action.
        run(action(1, ActionIds.launchApp(), AppConstants.getValueKey(), "com.example.missing"),
                action(2, ActionIds.lockScreen()));

        List<Intent> started = started();
        assertEquals(2, started.size());
        assertEquals(runError(R.string.action_title_launch_app), toast(started.get(0)));
        assertEquals(app.getString(R.string.error_toast_action_permissions,
                app.getString(R.string.action_title_lock_screen)), toast(started.get(1)));
        assertEquals(1, finished);
    }

    @Test
    public void anActionIdNoActionHasShowsNoToastAndTheNextActionStillRuns() throws Exception {
        // 999 matches no action: it is skipped without a toast, and the action after it still
        // runs.
        run(action(1, 999), action(2, ActionIds.showToast(), AppConstants.getMessageKey(), "After"));

        List<Intent> started = started();
        assertEquals(1, started.size());
        assertEquals("After", toast(started.get(0)));
        assertEquals(1, finished);
    }
}
