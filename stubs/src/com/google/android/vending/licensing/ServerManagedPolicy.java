// Stand-in for the Play licensing library: the server-managed policy; the checker refuses without asking it.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    private final Context context;
    private final Obfuscator obfuscator;

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
        this.context = context;
        this.obfuscator = obfuscator;
    }
}
