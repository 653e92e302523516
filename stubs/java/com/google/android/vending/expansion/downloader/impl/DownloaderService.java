// Stand-in for the APK expansion downloader library, which no registry serves: the download
// service. It checks the licence first, and the Play licence server that it stands in for here
// always refuses, so it ends unlicensed and downloads nothing.
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

public abstract class DownloaderService extends Service implements IDownloaderService {
    private static final String TAG = "DownloaderService";
    public static final String ACTION_DOWNLOAD_ALARM = "com.google.android.vending.expansion.downloader.ALARM";
    // While it works, an alarm restarts the service should it die.
    private static final long WATCHDOG_MILLIS = 60 * 1000;

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            DownloaderServiceMarshaller.dispatch(DownloaderService.this, msg);
        }
    });
    private Messenger mClientMessenger;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    public static int getState(Context context) {
        return prefs(context).getInt("state", IDownloaderClient.STATE_IDLE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent alarm = new Intent(ACTION_DOWNLOAD_ALARM).setClassName(this, getAlarmReceiverClassName());
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) getSystemService(ALARM_SERVICE))
                .set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + WATCHDOG_MILLIS, pending);
        checkLicense();
        return START_NOT_STICKY;
    }

    /** The licence check; the licence server's stand-in refuses every key and salt. */
    private void checkLicense() {
        Log.i(TAG, "Licence check for " + getPackageName() + " with key " + getPublicKey()
                + " and a salt of " + getSALT().length + " bytes: refused");
        setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
    }

    private void setState(int state) {
        prefs(this).edit().putInt("state", state).apply();
        if (mClientMessenger == null) {
            return;
        }
        try {
            mClientMessenger.send(Message.obtain(null,
                    DownloaderClientMarshaller.MSG_ON_DOWNLOAD_STATE_CHANGED, state, 0));
        } catch (RemoteException e) {
            Log.e(TAG, "The client is gone", e);
        }
    }

    @Override
    public void requestPauseDownload() {
        setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
    }

    @Override
    public void requestContinueDownload() {
        // Rerunning the refused licence check sets STATE_FAILED_UNLICENSED again, so a download
        // paused by request never resumes, whereas the library's service goes back to downloading.
        checkLicense();
    }

    @Override
    public void setDownloadFlags(int flags) {
        // The flags are only stored and nothing here reads them back, so allowing cellular
        // downloads changes nothing, while the library's service uses FLAGS_DOWNLOAD_OVER_CELLULAR
        // to decide whether to download over mobile data.
        prefs(this).edit().putInt("flags", flags).apply();
    }

    @Override
    public void onClientUpdated(Messenger clientMessenger) {
        mClientMessenger = clientMessenger;
        setState(getState(this));
    }
}
