/*
 * Stand-in for the Flurry analytics SDK (the served one has no init(Context, String)): it keeps the
 * key and the events it is given and writes them to the log; nothing is sent anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";
    private static String sApiKey;
    private static final List<String> sEvents = new ArrayList<>();

    public static void init(Context context, String apiKey) {
        sApiKey = apiKey;
        Log.i(TAG, "init " + apiKey);
    }

    public static void setVersionName(String versionName) {
        Log.i(TAG, "version " + versionName);
    }

    public static void logEvent(String event) {
        sEvents.add(event);
        Log.i(TAG, event);
    }

    public static String getApiKey() {
        return sApiKey;
    }

    public static List<String> getEvents() {
        return sEvents;
    }
}
