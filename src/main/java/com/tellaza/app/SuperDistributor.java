/*
 * Home screen that loads the stored credentials and user type from default preferences and offers
 * one button, which opens AgentChildUserList. That screen receives every extra this activity was
 * started with.
 */
package com.tellaza.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.tellaza.app.distributor.AgentChildUserList;

public class SuperDistributor extends AppCompatActivity {
    String balance;
    String token1, token2, userId, userType, deviceToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_super_distributor);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SuperDistributor.this);
        deviceToken = sharedPreferences.getString("deviceToken", null);
        token1 = sharedPreferences.getString("token1", null);
        token2 = sharedPreferences.getString("token2", null);
        userId = sharedPreferences.getString("userid", null);
        balance = sharedPreferences.getString("balance", null);

        userType = sharedPreferences.getString("usertype", null);

        Button agentChildButton = (Button) findViewById(R.id.agentChildBtn);
        agentChildButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent childUsersIntent = new Intent(SuperDistributor.this, AgentChildUserList.class);
                // putExtras(Intent) copies all extras from the launching intent, so
                // AgentChildUserList receives the same values this screen was given.
                childUsersIntent.putExtras(getIntent()); // the child picked on AgentListingScreen
                startActivity(childUsersIntent);
            }
        });
    }
}
