// Stand-in for the Google Analytics v3 SDK, an analytics service that is not rebuilt here: a
// tracker keeps the fields set on it and writes each hit, with them, to the log.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private static final String TAG = "GAV3";
    private final String mTrackingId;
    private final Map<String, String> mFields = new TreeMap<String, String>();

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void set(String key, String value) {
        mFields.put(key, value);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<String, String>(mFields);
        hit.putAll(params);
        Log.i(TAG, mTrackingId + " " + hit);
    }
}
