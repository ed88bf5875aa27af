/*
 * Stand-in for Firebase Analytics, which the package registries here do not serve: only the members
 * the app calls. Nothing is sent anywhere; an event is written to the log, and only while
 * collection is enabled.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;

    /**
     * Resets to true in every process; Firebase keeps this setting across app launches.
     */
    private boolean mCollectionEnabled = true;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) sInstance = new FirebaseAnalytics();
        return sInstance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        if (mCollectionEnabled) Log.i("FirebaseAnalytics", name + (params == null ? "" : " " + params));
    }
}
