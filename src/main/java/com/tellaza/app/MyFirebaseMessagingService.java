/*
 * Receives push messages, turns the title and desc entries of their data map into a system
 * notification, and saves desc under notification_message in default preferences. Tapping the
 * notification opens NotificationActivity, which reads its text from those preferences, so the
 * preference write is what carries the message to that screen.
 */
package com.tellaza.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * These hold the values of the most recent message and are overwritten each time a message
     * arrives.
     */
    String title;
    String type;
    String description;
    /**
     * appIconRes is the small icon below Lollipop and the large bitmap on every version;
     * notificationIconRes is the small icon from Lollipop on.
     */
    int appIconRes = R.drawable.app_icon;
    int notificationIconRes = R.mipmap.notification_icon;

    private void showNotification(String title, String body) {
        Intent i = new Intent(this, NotificationActivity.class);
        i.putExtra("descriptionBody", body);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder=new NotificationCompat.Builder(this);
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(appIconRes);
            notificationBuilder.setColor(getResources().getColor(R.color.greenColor));
        }
        else
        {
            notificationBuilder.setSmallIcon(notificationIconRes);
            notificationBuilder.setColor(getResources().getColor(R.color.greenColor));
        }
        // The builder keeps only the last content intent, so setContentIntent(pendingIntent) in
        // the chain below replaces this one.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(),0,new Intent(),0));
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), appIconRes))
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is always 0, so each new message replaces the previous notification instead of
        // adding another.
        notificationManager.notify(0, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String json=remoteMessage.getData().toString();
        boolean hasData=json!=null && json.length()!=0;
        if (hasData) {
            // A key missing from the data map yields null.
            title = remoteMessage.getData().get("title");
            type = remoteMessage.getData().get("type");
            description = remoteMessage.getData().get("desc");
            showNotification(title, description);
            // Only a non-empty description is saved, so a message without desc leaves the earlier
            // saved text for NotificationActivity.
            if (description!=null && description.length()!=0) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("notification_message", description);
                // commit writes synchronously, so the text is stored before this method returns.
                editor.commit();
            }
        }
    }
}
