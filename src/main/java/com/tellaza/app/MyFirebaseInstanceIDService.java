/*
 * Stores each refreshed Firebase instance ID token under the "deviceToken" preference, which
 * MoneyTransferActivity reads in onCreate and sends as "nid".
 */
package com.tellaza.app;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit=prefs.edit();
        edit.putString("deviceToken",refreshedToken);
        // commit writes synchronously, so the token is saved before onDeviceTokenSaved runs.
        edit.commit();
        onDeviceTokenSaved(refreshedToken);

    }

    private void onDeviceTokenSaved(String deviceToken) {
    }
}
