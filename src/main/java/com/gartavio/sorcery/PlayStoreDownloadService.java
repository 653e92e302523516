/*
 * Configures the downloader library's service with the licensing public key from
 * SorceryApplication, the SALT bytes, and PlayStoreAlarmReceiver as the receiver for its alarms.
 */
package com.gartavio.sorcery;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class PlayStoreDownloadService extends DownloaderService {
    // Replace with the app's own random salt
    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    @Override
    public String getPublicKey() {
        return SorceryApplication.get(this).getPublicKey();
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        return PlayStoreAlarmReceiver.class.getName();
    }
}
