// Stand-in for the Play licensing library: the policy type, with the "not licensed" answer code.
package com.google.android.vending.licensing;

public interface Policy {
    /** The answer code for "this app is not licensed to this user". */
    int NOT_LICENSED = 1;
}
