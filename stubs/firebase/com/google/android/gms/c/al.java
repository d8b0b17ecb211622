// Stand-in for the Play services analytics measurement holder behind com.google.firebase.a.a_2
// (Firebase Analytics, a Google service that can't be had here): one per process, records nothing.
package com.google.android.gms.c;

import android.content.Context;

import com.google.firebase.a.a_2;

public class al {

    private static al instance;
    private a_2 analytics;

    public static synchronized al a(Context context) {
        if (instance == null) {
            instance = new al();
        }
        return instance;
    }

    public synchronized a_2 n() {
        if (analytics == null) {
            analytics = new a_2(this);
        }
        return analytics;
    }
}
