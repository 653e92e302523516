// Stand-in for the APK expansion downloader library, which no registry serves: each state's text.
package com.google.android.vending.expansion.downloader;

public class Helpers {
    // Indexed by IDownloaderClient's STATE_ numbers.
    private static final int[] STATE_TEXTS = {
        R.string.state_unknown, R.string.state_idle, R.string.state_fetching_url,
        R.string.state_connecting, R.string.state_downloading, R.string.state_completed,
        R.string.state_paused_network_unavailable, R.string.state_paused_by_request,
        R.string.state_paused_wifi_disabled, R.string.state_paused_wifi_disabled,
        R.string.state_paused_wifi_disabled, R.string.state_paused_wifi_unavailable,
        R.string.state_paused_roaming, R.string.state_paused_sdcard_unavailable,
        R.string.state_failed_unlicensed, R.string.state_failed_fetching_url,
        R.string.state_failed_sdcard_full, R.string.state_failed_cancelled, R.string.state_failed,
    };

    public static int getDownloaderStringResourceIDFromState(int state) {
        return state > 0 && state < STATE_TEXTS.length ? STATE_TEXTS[state] : R.string.state_unknown;
    }
}
