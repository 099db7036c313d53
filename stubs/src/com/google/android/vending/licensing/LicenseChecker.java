// Stand-in for the Play licensing library: no licence server can be reached, so every check is refused.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Asks for a licence and always gets "not licensed": checkAccess answers dontAllow(Policy.NOT_LICENSED)
 * on the main thread, after the call returns, as a server answer would arrive. onDestroy drops an
 * answer not yet delivered.
 */
public class LicenseChecker {
    private final Context context;
    private final Policy policy;
    private final String publicKey;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.context = context;
        this.policy = policy;
        this.publicKey = encodedPublicKey;
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }

    public synchronized void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
