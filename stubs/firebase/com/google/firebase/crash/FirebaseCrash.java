// Stand-in for Firebase Crash Reporting (a Google service that can't be had here): logs the message locally.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    public static void log(String message) {
        // Writes to logcat only, unlike Firebase, whose log keeps the message for a later crash
        // report.
        Log.i("FirebaseCrash", message);
    }
}
