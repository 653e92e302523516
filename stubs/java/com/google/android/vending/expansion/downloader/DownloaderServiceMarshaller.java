// Stand-in for the APK expansion downloader library, which no registry serves: the client's proxy
// for the download service, each call a message to the service's Messenger.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderServiceMarshaller {
    private static final String TAG = "DownloaderService";
    public static final int MSG_REQUEST_PAUSE_DOWNLOAD = 1;
    public static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
    public static final int MSG_SET_DOWNLOAD_FLAGS = 3;
    public static final int MSG_REQUEST_CLIENT_UPDATE = 4;

    /**
     * Unlike the library's proxy, this one has no requestAbortDownload or requestDownloadStatus,
     * and each argument travels in arg1 or replyTo rather than in the message's Bundle.
     */
    public static IDownloaderService CreateProxy(final Messenger service) {
        return new IDownloaderService() {
            private void send(int what, int arg, Messenger replyTo) {
                Message msg = Message.obtain(null, what, arg, 0);
                msg.replyTo = replyTo;
                try {
                    service.send(msg);
                } catch (RemoteException e) {
                    Log.e(TAG, "The download service is gone", e);
                }
            }

            @Override
            public void requestPauseDownload() {
                send(MSG_REQUEST_PAUSE_DOWNLOAD, 0, null);
            }

            @Override
            public void requestContinueDownload() {
                send(MSG_REQUEST_CONTINUE_DOWNLOAD, 0, null);
            }

            @Override
            public void setDownloadFlags(int flags) {
                send(MSG_SET_DOWNLOAD_FLAGS, flags, null);
            }

            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                send(MSG_REQUEST_CLIENT_UPDATE, 0, clientMessenger);
            }
        };
    }

    /** The service's side: runs the call that a proxy's message stands for. */
    public static void dispatch(IDownloaderService service, Message msg) {
        switch (msg.what) {
            case MSG_REQUEST_PAUSE_DOWNLOAD:
                service.requestPauseDownload();
                break;
            case MSG_REQUEST_CONTINUE_DOWNLOAD:
                service.requestContinueDownload();
                break;
            case MSG_SET_DOWNLOAD_FLAGS:
                service.setDownloadFlags(msg.arg1);
                break;
            case MSG_REQUEST_CLIENT_UPDATE:
                service.onClientUpdated(msg.replyTo);
                break;
        }
    }
}
