/*
 * Covers sign-in, stored sessions, password recovery, logout and push messages against the
 * backend, using the app's real activities. signIn() is the shared entry point and is also used by
 * the other test classes: it fills LoginActivity and returns the intent of the screen that sign-in
 * starts, which the caller then starts itself. The default shared preferences returned by prefs()
 * hold the session the app keeps. Tests read the tokens, user type and balance from it, and clear
 * it before a second sign-in, because a stored session makes LoginActivity skip its form.
 */
package com.tellaza.app;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in, stored sessions, forgotten password, logout and push notifications. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * The toast text the app shows when the server refuses a session.
     */
    static final String EXPIRED = "Your session has expired. Please login again.";

    /**
     * The preferences where sign-in stores usertype, userid, token1, token2 and balance, and where
     * the push token is stored.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Signs in through LoginActivity and returns the intent of the home screen it opens. */
    static Intent signIn(String user, String password) {
        // A new login screen on each call; if a session is already stored it forwards home instead
        // of signing in, so callers clear prefs() before signing in a second time.
        LoginActivity login = Ui.start(LoginActivity.class);
        Ui.type(login, R.id.username_editText, user);
        Ui.type(login, R.id.password_editText, password);
        Ui.click(login, R.id.login_button);
        return Ui.nextStarted(login);
    }

    /** Signs in as a retailer and opens MainActivity as the app does. */
    static MainActivity signInRetailer(String user, String password) {
        // The intent from signIn() is started as MainActivity, so the account passed in must be
        // one whose sign-in opens that screen.
        return Ui.start(MainActivity.class, signIn(user, password));
    }

    @Test
    public void eachUserTypeLandsOnItsHomeWithTheServersBalance() {
        // Only the target class of the intent for sdist is checked; that screen is never started.
        assertEquals(Distributor.class.getName(), signIn("sdist", "sdist@123").getComponent().getClassName());
        // Cleared so the next sign-in shows its form instead of reusing the stored session.
        prefs().edit().clear().commit();
        Distributor distributor = Ui.start(Distributor.class, signIn("dist1", "dist1@123"));
        // Sign-in stores the user type as a string; dist1 receives 2.
        assertEquals("2", prefs().getString("usertype", null));
        assertEquals("My Agents", Ui.text(distributor, R.id.tv_my_agent));
        // Any amount with exactly two decimal places, such as 1250.00, passes.
        assertTrue(Ui.text(distributor, R.id.balance_textView).matches("\\d+\\.\\d\\d"));
        prefs().edit().clear().commit();
        MainActivity main = signInRetailer("ret2", "ret2@123");
        // The home screen shows the same balance text that sign-in stored.
        assertEquals(prefs().getString("balance", null), Ui.text(main, R.id.main_balance_textView));
        assertTrue(Ui.toast().startsWith("Welcome"));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        LoginActivity login = Ui.start(LoginActivity.class);
        Ui.type(login, R.id.username_editText, "ret2");
        Ui.type(login, R.id.password_editText, "wrong");
        Ui.click(login, R.id.login_button);
        // Waits for the server's refusal, then checks that no screen was started and that the
        // login request went over HTTPS.
        Ui.waitForToast("Invalid username or password.");
        assertNull(shadowOf(login).getNextStartedActivity());
        Ui.assertSentOverHttps("login");
    }

    @Test
    public void aStoredSessionSkipsTheLoginScreen() {
        // The session stays in prefs, so the next login screen forwards to MainActivity and
        // finishes itself.
        signIn("ret2", "ret2@123");
        LoginActivity again = Ui.start(LoginActivity.class);
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void aForgottenPasswordIsReplacedAndTheNewOneSignsIn() throws Exception {
        LoginActivity login = Ui.start(LoginActivity.class);
        Ui.click(login, R.id.forgot_password_button);
        Dialog dialog = Ui.dialog();
        Ui.click(dialog, R.id.send_email_button);
        // An empty field is refused with a toast.
        assertEquals("please fill the field", Ui.toast());

        ((android.widget.EditText) dialog.findViewById(R.id.forgot_email_editText)).setText("9811111111");
        Ui.click(dialog, R.id.send_email_button);
        // An unregistered number gets the server's refusal in the result dialog that alertText()
        // reads.
        assertEquals("The mobile number 9811111111 is not registered.", alertText());

        Ui.click(login, R.id.forgot_password_button);
        // A second recovery dialog is opened for a registered number.
        Dialog second = Ui.dialog();
        ((android.widget.EditText) second.findViewById(R.id.forgot_email_editText)).setText("9800000010");
        Ui.click(second, R.id.send_email_button);
        // Waits for a result dialog other than the recovery one; the recovery dialog lacks the
        // description view.
        Ui.waitUntil(() -> Ui.dialog() != second && Ui.dialog().findViewById(R.id.description_response_textView) != null);
        assertTrue(Ui.text(Ui.dialog(), R.id.description_response_textView).startsWith("A new password has been sent"));
        // The new password arrives by SMS at the account's number, and signing in with it as ret8
        // opens MainActivity.
        Intent home = signIn("ret8", Ui.sms("9800000010"));
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
    }

    /** The text of the result dialog that the login screen shows once the server answers. */
    static String alertText() {
        // The answer comes some time after the click, so the wait continues until the shown dialog
        // has the description view.
        Ui.waitUntil(() -> Ui.dialog().findViewById(R.id.description_response_textView) != null);
        return Ui.text(Ui.dialog(), R.id.description_response_textView);
    }

    @Test
    public void logoutEndsTheSessionOnTheServer() {
        // Repeated for a distributor and a retailer, whose home screens use different logout
        // buttons.
        for (String[] user : new String[][]{{"dist1", "dist1@123"}, {"ret2", "ret2@123"}}) {
            Intent homeIntent = signIn(user[0], user[1]);
            // A MainActivity target means a retailer; the instanceof below then picks that
            // screen's logout button.
            Distributor home = homeIntent.getComponent().getClassName().endsWith("MainActivity")
                    ? Ui.start(MainActivity.class, homeIntent) : Ui.start(Distributor.class, homeIntent);
            // The session is copied out before logout clears it.
            String token1 = prefs().getString("token1", null), token2 = prefs().getString("token2", null);
            String userId = prefs().getString("userid", null), type = prefs().getString("usertype", null);
            Ui.click(home, home instanceof MainActivity ? R.id.main_logout_button : R.id.lv_logout);
            Intent next = Ui.nextStarted(home);
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("Logout Successfully !!!", Ui.toast());
            // Logout removes the stored token as well as opening the login screen.
            assertNull(prefs().getString("token1", null));

            // The old session, put back as it was, is refused by the server.
            prefs().edit().putString("token1", token1).putString("token2", token2).putString("userid", userId)
                    .putString("usertype", type).commit();
            Distributor stale = Ui.start(Distributor.class);
            Ui.click(stale, R.id.lv_logout);
            Ui.nextStarted(stale);
            assertEquals(EXPIRED, Ui.toast());
        }
    }

    @Test
    public void pushTokenIsStoredAndSentAndAMessageOpensItsScreen() throws Exception {
        // Runs the token service once, as the platform would, and the service stores the device
        // token in prefs.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
        String token = prefs().getString("deviceToken", null);
        assertNotNull(token);
        Distributor home = Ui.start(Distributor.class, signIn("dist1", "dist1@123"));
        Ui.click(home, R.id.lv_logout);
        Ui.nextStarted(home);
        // The file named by the backend.log system property must hold the backend's request log;
        // finding nid= followed by the token shows that the token reached the server during the
        // sign-in and logout above.
        assertTrue(new String(Files.readAllBytes(Paths.get(System.getProperty("backend.log"))), StandardCharsets.UTF_8)
                .contains("nid=" + token));

        // With user type 3 stored, the done button on the notification screen leads to
        // MainActivity.
        prefs().edit().putString("usertype", "3").commit();
        Intent message = new Intent().putExtra("title", "Offer").putExtra("desc", "Double cashback today");
        // The message travels as the extras title and desc. The service posts notification 0 and
        // stores desc under notification_message.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Offer", shadowOf(notification).getContentTitle().toString());
        assertEquals("Double cashback today", prefs().getString("notification_message", null));
        // The notification's tap intent is started directly, which shows that it opens
        // NotificationActivity with the stored message.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        NotificationActivity screen = Ui.start(NotificationActivity.class, tap);
        assertEquals("Double cashback today", Ui.text(screen, R.id.notification_textView));
        Ui.click(screen, R.id.notification_done_button);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Signed out (no user type stored), Back still leaves the screen.
        prefs().edit().remove("usertype").commit();
        NotificationActivity signedOut = Ui.start(NotificationActivity.class, tap);
        signedOut.onBackPressed();
        assertTrue(signedOut.isFinishing());
    }
}
