/*
 * Reads an integer action code from the starting intent's extras and carries it out without any
 * layout. The home action only closes the activity. The toast action shows the payload string as a
 * long toast when the payload is present and non-empty, and logs an error otherwise. Callers build
 * the intent through the static getters, so the keys and codes live in one place. Every path
 * reaches finish() at the end of onCreate.
 */
package com.solvanor.autotiles;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

/**
 * An activity with no user interface that performs the action received in its intent,
 * such as showing a toast, and then finishes.
 */
public final class ActivityInvisible extends Activity {

    // Static companion object
    public static final Companion COMPANION = new Companion((byte) 0);

    // Private keys used in the intent
    private static String ACTION_KEY = "invisible_action";
    private static String PAYLOAD_KEY = "invisible_payload";

    // Possible actions
    private static int ACTION_SHOW_HOME = 2304;
    private static int ACTION_SHOW_TOAST = 2305;

    /**
     * Gives callers the extra key for the action code; the payload key and both action codes have
     * matching getters.
     */
    public static final String getActionKey() {
        return ACTION_KEY;
    }

    public static final String getPayloadKey() {
        return PAYLOAD_KEY;
    }

    public static final int getShowHomeAction() {
        return ACTION_SHOW_HOME;
    }

    public static final int getShowToastAction() {
        return ACTION_SHOW_TOAST;
    }

    private final String TAG = "ActivityInvisible";


    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null && getIntent().hasExtra(ACTION_KEY)) {

            // A missing extra, or one that is not an int, yields the default 0, which matches
            // neither action, so the activity just closes.
            final int intExtra = getIntent().getExtras().getInt(ACTION_KEY, 0);

            if (intExtra == ACTION_SHOW_HOME) {
                Log.i(TAG, "Acción: Show Homescreen. Terminando actividad.");
                finish();
            } else if (intExtra == ACTION_SHOW_TOAST) {

                if (getIntent().hasExtra(PAYLOAD_KEY)
                        && !TextUtils.isEmpty(getIntent().getExtras()
                        .getString(PAYLOAD_KEY))) {

                    // The toast is queued before finish(), so it stays on screen after the
                    // activity is gone.
                    Toast.makeText(this, getIntent().getExtras()
                            .getString(PAYLOAD_KEY), Toast.LENGTH_LONG).show();
                    Log.i(TAG, "Acción: Show Toast. Mostrando toast.");

                } else {
                    Log.wtf(TAG, "Acción: Show Toast. No hay texto.");
                }
            }

        } else {
            Log.i(TAG, "Terminando actividad porque no se recibió acción");
            finish();
        }

        finish();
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
