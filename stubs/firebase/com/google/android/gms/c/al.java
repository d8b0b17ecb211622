// Stand-in for the Play services analytics measurement holder behind com.google.firebase.analytics.FirebaseAnalytics
// (Firebase Analytics, a Google service that can't be had here): one per process, records nothing.
package com.google.android.gms.c;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

public class al {

    private static al instance;
    private FirebaseAnalytics analytics;

    public static synchronized al a(Context context) {
        if (instance == null) {
            instance = new al();
        }
        return instance;
    }

    public synchronized FirebaseAnalytics n() {
        if (analytics == null) {
            analytics = new FirebaseAnalytics(this);
        }
        return analytics;
    }
}
