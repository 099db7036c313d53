/*
 * Shows a short splash, then opens the home screen with a flag that says whether ads are hidden.
 * onCreate first makes sure the icon database is copied and closes the screen if that fails. It
 * then starts a 500 ms timer. When the timer ends, a free build goes straight to home, and a full
 * build runs a license check. A success from the last 15 days is reused from shared preferences;
 * otherwise the licensing library is asked, and LicenseCallback picks the flag.
 */
package com.solvanor.autotiles;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class ActivitySplash extends AppCompatActivity {

	public String deviceId;
	public SharedPreferences preferences;
	long startTime;
	public LicenseChecker licenseChecker;
	public CountDownTimer splashTimer;
	final String TAG = "Splash";
	private final int SPLASH_DELAY_MS = 500;
	final ActivitySplash activity = this;

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(TAG, "Inicia con SDK=" + Build.VERSION.SDK_INT + ", debug=false, checkConsistency="
				+ BuildConfig.FULL_VERSION);

		// ***** SETUP GLOBAL VARIABLES
		deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Captured once; both the 15-day test and the timestamp saved after a successful check use
		// this value, not the time the answer arrives.
		startTime = new Date().getTime();

		// ***** CHECK DATABASE COPIED OR TERMINATE
		if (!IconDatabase.INSTANCE.ensureDatabaseCopied(this)) {
			Log.wtf(TAG, "Matando porque no se pudo checkDatabase()");
			this.finish();
			return;
		}

		// The 100 ms ticks are ignored; only onFinish matters, after about 500 ms, and the timer
		// exists only once the database is in place.
		splashTimer = new CountDownTimer(SPLASH_DELAY_MS, 100) {
			@Override
			public void onTick(long millisUntilFinished) {
				// left empty on purpose
			}

			@Override
			public void onFinish() {
				// ***** If Full -> check license
				if (BuildConfig.FULL_VERSION) {
					verifyPurchase();
				} else {
					// If not full -> go straight to main
					Log.i(TAG, "Free Version");
					startMain(false);
				}
			}
		}.start();
	}

	private void verifyPurchase() {
		// Check if more than 15 days have passed after the last
		// successful verification. If so, check the license again.
		long lastPositiveTimestamp = preferences.getLong(AppConstants.INSTANCE.getSystemCheckKey(), 0);
		long timeSpan = TimeUnit.DAYS.toMillis(15); // Half a month
		Log.d(TAG, "verifyPurchase() iniciando con lastPositiveTimestamp=" + lastPositiveTimestamp + ", timeSpan="
				+ timeSpan);

		// With no stored success, the default 0 plus 1,296,000,000 ms (15 days) is far below any
		// current time, so the check runs. If the last success was 10 days before startTime, the
		// sum lies 5 days past it and the check is skipped.
		if (lastPositiveTimestamp + timeSpan > startTime) {
			Log.i(TAG, "vP: Startup ok");
			startMain(true);
		} else {
			// The old timestamp is dropped before asking, so only a new allow() can write one
			// back.
			preferences.edit().remove(AppConstants.INSTANCE.getSystemCheckKey()).apply();
			licenseChecker = new LicenseChecker(
					this,
					new ServerManagedPolicy(
							this,
							new AESObfuscator(AppConstants.INSTANCE.getPayloadBytes(),
									getPackageName(),
									deviceId)),
					AppConstants.INSTANCE.getPublicKey()
			);

			final ActivitySplash.LicenseCallback callback = new ActivitySplash.LicenseCallback();
			licenseChecker.checkAccess(callback);
			Log.i(TAG, "vP: Connecting");
		}
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
		try {
			// A splash left before its delay routes nowhere. splashTimer stays null when the icon
			// database could not be copied, licenseChecker when the check was skipped or never
			// started; the catch absorbs those cases.
			splashTimer.cancel();
			licenseChecker.onDestroy();
		} catch (final Exception ignored) {
		}
	}


	/**
	 * The flag goes under the same key that ActivityAbout reads to choose the full app name;
	 * finishing here keeps the splash off the back stack.
	 */
	public final void startMain(boolean hideAds) {
		Log.d(TAG, "startMain");
		final Intent i = new Intent(this, ActivityHome.class);
		i.putExtra(AppConstants.INSTANCE.getKeepTileConfigurationKey(), hideAds);
		startActivity(i);
		overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
		this.finish();
	}

	public final class LicenseCallback implements LicenseCheckerCallback {
		@Override
		public final void allow(final int response) {
			Log.i(TAG, "lC: go, r=" + response);
			// Skips both saving and routing if the splash is already closing.
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}

			try {
				preferences.edit().putLong(AppConstants.INSTANCE.getSystemCheckKey(), startTime).apply();
				Log.d(TAG, "updateLicenseCache() OK");
			} catch (final Exception ex) {
				Log.wtf(TAG, "updateLicenseCache() Error");
				ex.printStackTrace();
			}

			startMain(true);
		}

		@Override
		public final void dontAllow(final int response) {
			Log.i(TAG, "lC: no, r=" + response);

			// A denial and an error both open home with ads shown; they differ only in the toast
			// text.
			Toast.makeText(activity, R.string.lvl_piracy, Toast.LENGTH_LONG).show();
			startMain(false);
		}

		@Override
		public final void applicationError(final int errorCode) {
			Log.i(TAG, "lC: error, ec=" + errorCode);

			Toast.makeText(activity, R.string.lvl_error, Toast.LENGTH_LONG).show();
			startMain(false);
		}
	}
}
