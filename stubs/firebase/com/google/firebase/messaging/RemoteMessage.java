// Stand-in for Firebase Cloud Messaging's received message (a Google service that can't be had here):
// getData() returns the message's data.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
