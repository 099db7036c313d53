/*
 * Creates the app's notification channels and builds notifications with the app's icon and accent
 * color. On API 26 and later, the constructor registers three channels in one call: timers, timers
 * attention (with the default notification sound, yellow lights and defaultAlert's vibration
 * pattern) and wakelock, which has high importance and asks to bypass Do Not Disturb.
 * buildNotification is static and needs no instance. On API 26 and later, though, a notification
 * appears only on an existing channel, so a helper should have been constructed before one is
 * posted.
 */
package com.solvanor.autotiles;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public final class NotificationHelper extends ContextWrapper {
	private final Context appContext;
	/**
	 * Marks the attention channel's sound as a notification event of sonification type, and is
	 * used only in the constructor.
	 */
	private AudioAttributes audioAttributes;
	private final NotificationManager notificationManager;

	public static final DefaultMarker Companion;

	/**
	 * Builds the notification but does not post it. Priority ranks it only before API 26; from
	 * then on, the importance of the named channel applies.
	 */
	public static final NotificationCompat.Builder buildNotification(Context context,
			String channel, String title, String content, int priority) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context, channel).setSmallIcon(R.drawable.ic_autotiles_notification)
				.setContentTitle(title)
				.setContentText(content)
				.setPriority(priority)
				.setTicker(title)
				.setColor(ContextCompat.getColor(context, R.color.colorAccent)).setColorized(true);
		return builder;
	}

	static {
		timersChannelId = "com.solvanor.autotiles.channel.timers";
		timersAttentionChannelId = "com.solvanor.autotiles.channel.timers_attention";
		wakelockChannelId = "com.solvanor.autotiles.channel.wakelock";
		Companion = new DefaultMarker((byte)0);
		// The vibration pattern has 6 entries totalling 1700: after a start of 0, vibrations of
		// 250, 250 and 1000 are separated by pauses of 100.
		defaultAlert = new ChannelAlert(Color.YELLOW, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), new long[]{0L, 250L, 100L, 250L, 100L, 1000L});
	}

	public NotificationHelper(Context context, NotificationManager manager) {
		super(context);
		this.appContext = context;
		this.notificationManager = manager;
		this.audioAttributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
		// The system keeps a channel's sound, lights, vibration and importance once the channel
		// exists, so edits to these settings affect only devices where the channel has not yet
		// been created.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel timersChannel = new NotificationChannel(
					timersChannelId, this.appContext.getString(
					R.string.notification_channel_timers), NotificationManager.IMPORTANCE_DEFAULT);
			timersChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			NotificationChannel timersAttentionChannel = new NotificationChannel(
					timersAttentionChannelId,
					this.appContext.getString(
					R.string.notification_channel_timers_comp), NotificationManager.IMPORTANCE_DEFAULT);
			timersAttentionChannel.setSound(defaultAlert.sound,
					this.audioAttributes);
			timersAttentionChannel.enableLights(true);
			timersChannel.enableVibration(true);
			timersAttentionChannel.setVibrationPattern(
					defaultAlert.vibratePattern);
			Integer lightColor = defaultAlert.color;
			timersAttentionChannel.setLightColor(
					lightColor != null ? lightColor.intValue() : 0);
			timersAttentionChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			NotificationChannel wakelockChannel = new NotificationChannel(
					wakelockChannelId,
					this.appContext.getString(
					R.string.notification_channel_wakelock), NotificationManager.IMPORTANCE_HIGH);
			wakelockChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			wakelockChannel.setBypassDnd(true);
			ArrayList<NotificationChannel> channels = new ArrayList<NotificationChannel>();
			channels.add(timersChannel);
			channels.add(timersAttentionChannel);
			channels.add(wakelockChannel);
			this.notificationManager.createNotificationChannels(channels);
		}
	}

	/**
	 * Holds no state, and the byte passed to its public constructor is ignored.
	 */
	public static final class DefaultMarker {
		private DefaultMarker() {}

		public DefaultMarker(byte defaultConstructorMarker) {
			this();
		}
	}

	public static final class ChannelAlert {
		public final Integer color;
		public final Uri sound;
		/**
		 * The constructor stores the array reference it receives, so later writes through the
		 * caller's reference show up here.
		 */
		public final long[] vibratePattern;

		public ChannelAlert(Integer color, Uri sound, long[] vibratePattern) {
			this.vibratePattern = vibratePattern;
			this.color = color;
			this.sound = sound;
		}
	}

	public static final String getTimersChannelId() {
		return timersChannelId;
	}

	public static final String getTimersAttentionChannelId() {
		return timersAttentionChannelId;
	}

	public static final String getWakelockChannelId() {
		return wakelockChannelId;
	}

	public static final ChannelAlert getDefaultAlert() {
		return defaultAlert;
	}

	private static String timersChannelId;
	private static String timersAttentionChannelId;
	private static String wakelockChannelId;
	private static final ChannelAlert defaultAlert;
}
