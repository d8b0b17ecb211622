/*
 * Keeps one al value, which the constructor refuses when null through Preconditions.checkNotNull,
 * and hands out shared instances from al.a(context).n() rather than building any itself; the three
 * nested classes are empty.
 */
package com.google.firebase.analytics;

import android.content.Context;

import com.google.android.gms.c.al;

public final class FirebaseAnalytics {
    private final al measurement;

    public static class c {
    }

    public static class b {
    }

    public static class a_3 {
    }

    public FirebaseAnalytics(al measurement) {
        com.google.android.gms.common.internal.Preconditions.checkNotNull(measurement);
        // Assigned only after the check above has run.
        this.measurement = measurement;
    }

    /**
     * Resolved through al.a(context).n(); this method constructs nothing itself.
     */
    public static FirebaseAnalytics getInstance(Context context) {
        return al.a(context).n();
    }
}
