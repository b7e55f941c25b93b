/*
 * Helpers for tests that sign in and pay. They cover plain GETs of the test server's _stub/ paths,
 * counts of its "paid" log lines, and sign-in through ServerApi with the main looper run until its
 * handler replies. answer() runs a provider activity that was started for a result and feeds its
 * result back to the caller. login and answer both depend on TestServer.await running the main
 * looper, since that is where replies are delivered.
 */
package cc.dorledex.major.testsupport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.AccountUtil;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Payments in tests: the server's _stub/ paths that make a payment (see stubs/server PayApis), and
 * the provider screens (billing, PayPal, Stripe stand-ins and the like) that an activity starts for
 * a result, run and answered back to it as the system would.
 */
public class Payments {

    /** GET url()/_stub/what (path and query): the server's plain-text answer */
    public static String stub(TestServer server, String what) throws IOException {
        // url() ends with a slash, so the path and query are appended directly.
        return get(server.url() + "_stub/" + what);
    }

    /** how many orders the server has marked paid with that way (its log) */
    public static int paid(TestServer server, String way) {
        // The log line must match the whole pattern. The word boundary after the way keeps it from
        // matching a longer name that starts with it, and the way is inserted as regex text.
        return (int) server.lines().stream().filter(l -> l.matches("\\[stub-server\\] order \\S+ paid with " + way + "\\b.*")).count();
    }

    /** a plain GET of a page, as a browser would fetch it */
    public static String get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            // Reads the whole body and decodes it as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    /** signs in through ServerApi.login, as the login screens do */
    public static void signIn(Context context, String mail, String password) throws Exception {
        // Clearing first keeps the new login from running over another account's session.
        AccountUtil.clearLoginData(context);
        login(context, mail, password);
    }

    /** ServerApi.login over whatever session there is */
    public static void login(Context context, String mail, String password) throws InterruptedException {
        // The handler runs on the main looper, so done flips only while await idles that looper.
        final boolean[] done = {false};
        new ServerApi().login(context, mail, password, 4, new Handler(Looper.getMainLooper(), m -> done[0] = true));
        TestServer.await(() -> done[0]);
    }

    /**
     * Waits until {@code from} has started an activity for a result, runs that activity (it must
     * answer in onCreate, as the stand-ins do) and hands its result back to {@code from}.
     * Returns the intent that was started.
     */
    public static Intent answer(Activity from) throws InterruptedException {
        ShadowActivity shadow = shadowOf(from);
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // Polls while running the main looper; the assignment inside the condition keeps the
        // intent once one is found.
        TestServer.await(() -> (started[0] = shadow.getNextStartedActivityForResult()) != null);
        Class<? extends Activity> type = activityClass(started[0].intent);
        // Only create() runs, so the provider must finish in onCreate, or the isFinishing
        // assertion fails with its class name.
        Activity provider = Robolectric.buildActivity(type, started[0].intent).create().get();
        ShadowActivity result = shadowOf(provider);
        assertTrue(type.getName() + " gave no answer", provider.isFinishing());
        // Hands the result code and data back under the same intent that started the request.
        shadow.receiveResult(started[0].intent, result.getResultCode(), result.getResultIntent());
        return started[0].intent;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The intent's component names the class to build; an unknown name fails the test.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
