/*
 * Drives app screens under Robolectric as a user would, and reads back what they show. start
 * builds an activity through its lifecycle, and each click idles the main looper so work posted by
 * the click runs before the next step. waitUntil polls a condition while background tasks finish;
 * nextStarted, follow and waitForToast are built on it. Started activities are never launched on
 * their own: follow takes the next started intent from the shadow and builds the target itself.
 * assertSentOverHttps and sms read the log file named by the backend.log system property, newest
 * line first.
 */
package com.tellaza.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests do as a user does: type, click, wait for the server's answer, follow the app. */
final class Ui {

    private Ui() {
    }

    /** Runs the main looper until the condition holds; AsyncTasks run on real threads meanwhile. */
    static void waitUntil(BooleanSupplier condition) {
        // The deadline is 30 seconds. Each pass idles the looper, checks the condition, then
        // sleeps 20 ms so worker threads can progress. If the condition never holds, fail throws
        // an AssertionError.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Idling before the check delivers results that background threads posted to the main
            // thread, so the condition sees them.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting");
    }

    static <T extends Activity> T start(Class<T> type) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views can be found right away.
        return Robolectric.buildActivity(type).setup().get();
    }

    /**
     * The given intent becomes the new activity's getIntent(), so the extras a previous screen put
     * in it reach it.
     */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * There is no null check here: an unknown id ends in a NullPointerException on setText.
     */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A wrong id fails as an assertion, not as a NullPointerException.
        assertNotNull(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the activity starts another one and returns the intent it started with. */
    static Intent nextStarted(Activity from) {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand the intent out. getNextStartedActivity
        // removes the intent from the shadow's queue, so a second call waits for the next start.
        waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for the activity to start another one and starts that one, as the platform would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = nextStarted(from);
        // An intent without a component throws a NullPointerException here instead of failing with
        // this message.
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName() + ", not " + expected.getName());
        }
        return start(expected, intent);
    }

    /** A pull at the list's end: the library hands the layout's direction (bottom) to the screen's listener. */
    static SwipyRefreshLayout pull(SwipyRefreshLayout layout) throws Exception {
        assertEquals(SwipyRefreshLayoutDirection.BOTTOM, layout.getDirection());
        // Reads the listener the screen registered, through reflection, and calls it directly
        // rather than simulating a drag. A missing field name throws NoSuchFieldException.
        Field listener = SwipyRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipyRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh(layout.getDirection());
        return layout;
    }

    static String toast() {
        // This is null if no toast has been shown yet.
        return ShadowToast.getTextOfLatestToast();
    }

    static void waitForToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Fails unless the app's latest request of that type reached the stub backend over https. */
    static void assertSentOverHttps(String type) throws Exception {
        // Needs -Dbackend.log. The space appended to each line makes " type=X " match a type at
        // the end of a line, while type=X2 does not match X.
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("backend.log")), StandardCharsets.UTF_8);
        for (int i = lines.size() - 1; i >= 0; i--) {
            if ((lines.get(i) + " ").contains(" type=" + type + " ")) {
                // The whole log line is the failure message, so a plain-http request shows which
                // URL was used.
                assertTrue(lines.get(i), lines.get(i).startsWith("POST https://"));
                return;
            }
        }
        fail("no request of type " + type);
    }

    /** The last word of the stub backend's latest SMS line to that mobile: the code it sends. */
    static String sms(String mobile) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("backend.log")), StandardCharsets.UTF_8);
        for (int i = lines.size() - 1; i >= 0; i--) {
            String line = lines.get(i).trim();
            if (line.startsWith("SMS to " + mobile + ":")) {
                // Takes the text after the last space, e.g. "SMS to 555: code 1234" gives "1234".
                return line.substring(line.lastIndexOf(' ') + 1);
            }
        }
        fail("no SMS to " + mobile);
        // Never reached, because fail throws; the return satisfies the compiler.
        return null;
    }
}
