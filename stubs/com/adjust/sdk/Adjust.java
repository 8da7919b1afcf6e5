// Stand-in for the Adjust SDK 4.x com.adjust.sdk.Adjust (the SDK is not served): records and logs the events it is given
// once onCreate has run; like the SDK, drops events before that and events without a token.
package com.adjust.sdk;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Adjust {
    private static final String TAG = "Adjust";
    private static volatile AdjustConfig config;

    /** Every event tracked since start. */
    public static final List<AdjustEvent> trackedEvents = new CopyOnWriteArrayList<>();

    private Adjust() {
    }

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.i(TAG, "onCreate: appToken=" + adjustConfig.appToken + ", environment=" + adjustConfig.environment
                + ", logLevel=" + adjustConfig.logLevel);
    }

    public static void onResume() {
        Log.v(TAG, "onResume");
    }

    public static void onPause() {
        Log.v(TAG, "onPause");
    }

    public static void trackEvent(AdjustEvent event) {
        if (config == null) {
            Log.e(TAG, "Adjust not initialized, event dropped: " + event);
            return;
        }
        if (event.eventToken == null || event.eventToken.isEmpty()) {
            Log.e(TAG, "Missing Event Token, event dropped: " + event);
            return;
        }
        trackedEvents.add(event);
        Log.i(TAG, "trackEvent " + event);
    }
}
