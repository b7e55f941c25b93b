/*
 * Runs the real start in Robolectric: builds SplashActivity, waits for its asynchronous requests
 * to land, advances the main looper so it starts the next screen, then builds MainActivity from
 * that intent and opens the line sheet. The sheet is laid out by hand so its rows exist, and
 * collectTexts gathers the visible texts both for printing and for the row checks.
 */
package cc.dorledex.major;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.testsupport.TestServer;
import cc.dorledex.major.ui.main.MainActivity;
import cc.dorledex.major.ui.vpnline.VpnLineManager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the launcher, SplashActivity, against the replacement server (its client
 * configuration from the fixed https host, its modules), then
 * MainActivity with the server's lines in its sheet; prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Port 443 because the client configuration comes from a fixed https host; as a ClassRule one
     * server serves the whole class.
     */
    @ClassRule
    public static final TestServer server = new TestServer(443);

    @Test
    public void splashOpensMainWithTheServersLinesInTheSheet() throws Exception {
        // Must come before the splash is built so its very first requests reach the test server.
        server.useIn(RuntimeEnvironment.getApplication());
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestServer.await(() -> VpnLineManager.getInstance().isLinesAvailable());
        // the client configuration came from the fixed https host
        TestServer.await(() -> !Utils.getStringPreference(splash, "pay_way_order", "").isEmpty());
        // and the modules switched on for this client (the rating prompt among them)
        TestServer.await(() -> Utils.getBooleanPreference(splash, "module_app_vpn_praise", false));
        // Advances the main looper 300 ms and runs what falls due, so a delayed start of the next
        // screen has happened before it is read.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Built from the captured intent so any extras the splash set arrive as in a real start.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        main.findViewById(R.id.id_rl_line_switch).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView sheet = main.findViewById(R.id.id_recycler_line);
        // Measuring and laying out gives the RecyclerView a size so it binds rows; 4000 AT_MOST
        // leaves room for every line.
        sheet.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        sheet.layout(0, 0, 1080, 4000);

        List<String> shown = new ArrayList<>();
        collectTexts(main.getWindow().getDecorView(), shown);
        System.out.println("Main screen shows: " + shown);
        List<String> sheetTexts = new ArrayList<>();
        collectTexts(sheet, sheetTexts);
        // the header "fast line" row, then one row per line from the server
        assertEquals(main.getString(R.string.line_fast), sheetTexts.get(0));
        // With three lines from the server the sheet has four children, the header included, as
        // long as every row fits the laid-out height.
        assertEquals(1 + VpnLineManager.getInstance().getLines("fragmentB").size(), sheet.getChildCount());
    }

    /**
     * Depth-first in child order, skipping invisible views with their whole subtree and empty
     * texts, so the first row's text comes first.
     */
    private static void collectTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
