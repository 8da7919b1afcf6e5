// Stand-in for Firebase Analytics' com.google.firebase.analytics.FirebaseAnalytics (firebase-analytics is not served):
// records and logs the events it is given.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseAnalytics {
    private static final String TAG = "FA";
    private static volatile FirebaseAnalytics instance;

    /** One logged event: its name and parameters. */
    public static final class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params == null ? null : new Bundle(params);
        }
    }

    public final List<LoggedEvent> loggedEvents = new CopyOnWriteArrayList<>();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            synchronized (FirebaseAnalytics.class) {
                if (instance == null) {
                    instance = new FirebaseAnalytics();
                }
            }
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        loggedEvents.add(new LoggedEvent(name, params));
        Log.i(TAG, "logEvent " + name + " " + params);
    }
}
