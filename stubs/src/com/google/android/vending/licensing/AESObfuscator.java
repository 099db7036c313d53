// Stand-in for the Play licensing library: the AES obfuscator; keeps salt, package and device id, caches nothing.
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
    private final byte[] salt;
    private final String applicationId;
    private final String deviceId;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        this.salt = salt;
        this.applicationId = applicationId;
        this.deviceId = deviceId;
    }
}
