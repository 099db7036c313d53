// Stand-in for the Play licensing library: the obfuscator type (empty: the stand-in caches no answer).
package com.google.android.vending.licensing;

public interface Obfuscator {
}
