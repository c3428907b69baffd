// Stand-in for the Adjust attribution SDK: it sends nothing, and logs each call under the tag "Adjust".
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
    private static final String TAG = "Adjust";

    public static void onCreate(AdjustConfig config) {
        Log.i(TAG, "onCreate appToken=" + config.appToken + " environment=" + config.environment + " logLevel=" + config.logLevel);
    }

    public static void trackEvent(AdjustEvent event) {
        Log.i(TAG, "trackEvent eventToken=" + event.eventToken + " revenue=" + event.revenue + " currency=" + event.currency);
    }

    public static void onResume() {
        Log.i(TAG, "onResume");
    }

    public static void onPause() {
        Log.i(TAG, "onPause");
    }
}
