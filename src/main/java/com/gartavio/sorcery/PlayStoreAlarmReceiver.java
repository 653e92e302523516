/*
 * Handles the downloader library's alarm broadcast by asking it to start PlayStoreDownloadService
 * if a download is still required. A NameNotFoundException is rethrown unchecked.
 */
package com.gartavio.sorcery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class PlayStoreAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, PlayStoreDownloadService.class);
        }
        catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
