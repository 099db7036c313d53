/*
 * Logs each device-admin lifecycle and password event under one tag, and leaves the actual
 * behaviour to DeviceAdminReceiver's own methods. For the system to deliver these events, the
 * class has to be declared as an admin receiver. The Companion instance carries no state.
 */
package com.solvanor.autotiles;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.util.Log;

/**
 * Receives the events of the Device Admin API and logs them.
 */
public final class DeviceAdminHelper extends DeviceAdminReceiver {

    // Static companion object
    public static final Companion COMPANION = new Companion((byte) 0);
    private static String TAG = "DeviceAdminHelper";

    @Override
    public final void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);

        Log.d(TAG, "onEnabled()");
    }

    @Override
    public final CharSequence onDisableRequested(Context context, Intent intent) {
        Log.d(TAG, "onDisableRequested()");
        // Returning the base result keeps the default, which shows no extra warning text when the
        // user asks to disable the admin.
        return super.onDisableRequested(context, intent);
    }

    @Override
    public final void onDisabled(Context context, Intent intent) {
        Log.d(TAG, "onDisabled()");
        super.onDisabled(context, intent);
    }

    @Override
    public final void onPasswordChanged(Context context, Intent intent, UserHandle user) {
        // These overloads receive the UserHandle of the user whose password event fired; each one
        // logs and then defers to the base implementation.
        Log.d(TAG, "onPasswordChanged()");
        super.onPasswordChanged(context, intent, user);
    }

    @Override
    public final void onPasswordFailed(Context context, Intent intent, UserHandle user) {
        Log.d(TAG, "onPasswordFailed()");
        super.onPasswordFailed(context, intent, user);
    }

    @Override
    public final void onPasswordSucceeded(Context context, Intent intent, UserHandle user) {
        Log.d(TAG, "onPasswordSucceeded()");
        super.onPasswordSucceeded(context, intent, user);
    }

    // Static companion object
    public static final class Companion {
        // Private constructor
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }
}
