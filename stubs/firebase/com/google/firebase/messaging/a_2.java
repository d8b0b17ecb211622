// Stand-in for Firebase Cloud Messaging's received message (a Google service that can't be had here):
// a() returns the message's data.
package com.google.firebase.messaging;

import java.util.Map;

public class a_2 {

    private final Map<String, String> data;

    public a_2(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> a() {
        return data;
    }
}
