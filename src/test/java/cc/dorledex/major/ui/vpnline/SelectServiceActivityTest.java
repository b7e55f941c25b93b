/*
 * Exercises the VPN line picker, SelectServiceActivity with its two VpnLineFragment tabs keyed
 * "fragmentA" and "fragmentB", under Robolectric against the shared TestServer. Before each test
 * the singleton VpnLineManager loses its lines and reloads its cache, the session is cleared and
 * the static tunnel flag is reset; after each test the open activity is torn down through the
 * controller field. Most tests fetch lines first, then open the picker with open, which blocks
 * until the loading dialog closes. Rows are reached through row, so click listeners are the
 * adapter's own. The checks cover the login and VIP gates, stored choices, the notification, stick
 * and ping, retry after a failed load, the top ad and the help guide.
 */
package cc.dorledex.major.ui.vpnline;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cc.dorledex.major.InVpnApplication;
import cc.dorledex.major.R;
import cc.dorledex.major.common.util.AccountUtil;
import cc.dorledex.major.common.util.ThreadUtil;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.VpnLine;
import cc.dorledex.major.service.VpnNotifyService;
import cc.dorledex.major.testsupport.Payments;
import cc.dorledex.major.testsupport.TestServer;
import cc.dorledex.major.ui.MyVipActivity;
import cc.dorledex.major.ui.main.MainActivity;
import cc.dorledex.major.ui.user.RegisterActivity;
import cc.dorledex.major.ui.user.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The line picker (SelectServiceActivity, VpnLineFragment) against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class SelectServiceActivityTest {

    @ClassRule
    public static final TestServer server = new TestServer();
    private Application app;
    /**
     * Kept in a field so tearDown can destroy the activity even when a test fails; tests that
     * destroy it themselves set it to null so it is not destroyed twice.
     */
    private ActivityController<SelectServiceActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server.useIn(app);
        AccountUtil.clearLoginData(app);
        // vpnConnected is static, so a value set by one test would otherwise carry into the next.
        InVpnApplication.vpnConnected = false;
        // the line store outlives a test: start each one without lines
        VpnLineManager.getInstance().getLines("fragmentA").clear();
        VpnLineManager.getInstance().getLines("fragmentB").clear();
        // Runs after both clears, so the tab lists hold exactly what loadCachedLines puts back.
        VpnLineManager.getInstance().loadCachedLines(app);
    }

    @After
    public void tearDown() {
        // Runs the rest of the lifecycle in order, so an activity left open does not outlive its
        // test.
        if (controller != null) controller.pause().stop().destroy();
        InVpnApplication.vpnConnected = false;
    }

    private SelectServiceActivity open(String position) throws InterruptedException {
        // position travels as an extra; with "notify" the pager opens on item 1, as the first test
        // checks.
        controller = Robolectric.buildActivity(SelectServiceActivity.class,
                new Intent(app, SelectServiceActivity.class).putExtra("position", position)).setup();
        // the loading message is up until the lines are loaded or failed to load
        TestServer.awaitWithClock(() -> !ShadowDialog.getLatestDialog().isShowing());
        return controller.get();
    }

    private static Fragment tab(SelectServiceActivity a, String argument) {
        // Finds a tab by the argument it was created with rather than by pager index, and throws
        // AssertionError so an absent tab fails clearly.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (argument.equals(f.getArguments().getString(VpnLineFragment.ARGUMENT))) return f;
        }
        throw new AssertionError("no tab " + argument);
    }

    private static ListView lines(SelectServiceActivity a, String argument) {
        return tab(a, argument).getView().findViewById(R.id.lines_list);
    }

    /** a fresh row of the line adapter (its listeners as the list gets them) */
    private static View row(SelectServiceActivity a, String argument, int position) {
        ListAdapter adapter = lines(a, argument).getAdapter();
        // Unwraps a header adapter so that position 0 means the first line, and passes no
        // convertView so a fresh row is built with its listeners attached.
        if (adapter instanceof HeaderViewListAdapter) adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        return adapter.getView(position, null, lines(a, argument));
    }

    private static String rowName(View row) {
        return ((TextView) row.findViewById(R.id.select_service_item_address)).getText().toString();
    }


    private void login(String mail, String password) throws InterruptedException {
        Payments.login(app, mail, password);
        // The id check makes a failed sign-in stop the test here rather than at a later gate.
        assertTrue(UserSession.getInstance().getUserId(app) > 0);
    }

    @Test
    public void aPickedLinePassesTheLoginAndVipGatesAndFromTheNotificationStartsTheVpn() throws Exception {
        assertTrue(VpnLineManager.getInstance().fetchLinesFromServer(app));
        SelectServiceActivity a = open("notify");
        assertEquals(1, ((android.support.v4.view.ViewPager) a.findViewById(R.id.lines_viewpager)).getCurrentItem());
        assertEquals("Singapore VIP", rowName(row(a, "fragmentB", 1)));

        row(a, "fragmentB", 1).findViewById(R.id.id_item_ll_lines).performClick();
        // Without a session, the VIP line sends the user to sign in first.
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        login("free@mail.example", "free123456");
        row(a, "fragmentB", 1).findViewById(R.id.id_item_ll_lines).performClick();
        // A free account reaching a VIP line is sent to MyVipActivity instead; the picker stays
        // open and no line is stored.
        assertEquals(MyVipActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(a.isFinishing());
        assertNull(Utils.getSelectedLine(app));

        // a free line: stored as the user's choice, the picker closes and the main screen starts the VPN
        row(a, "fragmentB", 0).findViewById(R.id.id_item_ll_lines).performClick();
        TestServer.awaitWithClock(a::isFinishing);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Tokyo", Utils.getSelectedLine(app).getLineName().get(0).getName());
        // A pick from a row stores "TabUser", unlike the "TabChina" that the home tab's automatic
        // row stores.
        assertEquals("TabUser", Utils.getStringPreference(app, "auto_select_tab", ""));
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("start_vpn", main.getStringExtra("cmd"));
    }

    @Test
    public void aSwitchStillResetsTheSmartModeWhenThePickerClosesFirst() throws Exception {
        assertTrue(VpnLineManager.getInstance().fetchLinesFromServer(app));
        // Reads ThreadUtil's static pool by reflection so the test can hold back the background
        // task that follows a pick.
        ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(ThreadUtil.class, "pool");
        ThreadFactory plain = pool.getThreadFactory();
        // directly, then (a tunnel up) through the confirm dialog
        for (boolean tunnelUp : new boolean[]{false, true}) {
            // Each round starts with no stored line and smart mode on, so the final wait shows
            // that this round's pick turned it off.
            Utils.setStringPreference(app, "selected_line_obj", "");
            Utils.setBooleanPreference(app, "smartmodels_switch_b", true);
            SelectServiceActivity a = open(null);
            InVpnApplication.vpnConnected = tunnelUp;
            // the next background task waits on a new worker until the picker is gone
            CountDownLatch gate = new CountDownLatch(1);
            // New workers wait on the gate before running their task, so the task queued by the
            // pick cannot run until the picker has been destroyed.
            pool.setThreadFactory(r -> plain.newThread(() -> {
                try { gate.await(); } catch (InterruptedException e) { }
                r.run();
            }));
            // Idle workers time out almost at once, and the wait below holds until none is idle,
            // so the next task must start on a new, gated worker.
            pool.setKeepAliveTime(1, TimeUnit.NANOSECONDS);
            try {
                TestServer.awaitWithClock(() -> pool.getPoolSize() == pool.getActiveCount());
                row(a, "fragmentB", 0).findViewById(R.id.id_item_ll_lines).performClick();
                // With a tunnel up, the pick asks for confirmation first, so the dialog's confirm
                // button is tapped.
                if (tunnelUp) ShadowDialog.getLatestDialog().findViewById(R.id.id_dlg_confirm).performClick();
                // The picker is destroyed before the gate opens, which is the order this test
                // covers.
                controller.pause().stop().destroy();
                controller = null;
            } finally {
                // Always reopens the gate and restores the factory and a 60-second keep-alive, so
                // a failure cannot stall later tasks on the shared pool.
                gate.countDown();
                pool.setThreadFactory(plain);
                pool.setKeepAliveTime(60, TimeUnit.SECONDS);
            }
            // The default of true makes a missing preference count as still on, so the wait only
            // ends once smart mode reads off.
            TestServer.awaitWithClock(() -> !Utils.getBooleanPreference(app, "smartmodels_switch_b", true));
            assertEquals("Tokyo", Utils.getSelectedLine(app).getLineName().get(0).getName());
        }
    }

    @Test
    public void aPickedLineShowsInTheNotification() throws Exception {
        assertTrue(VpnLineManager.getInstance().fetchLinesFromServer(app));
        // Starts the notification service with cmd "startVpn", so it posts notification 1, which
        // the pick then updates.
        Robolectric.buildService(VpnNotifyService.class, new Intent(app, VpnNotifyService.class).putExtra("cmd", "startVpn")).create().startCommand(0, 1);
        login("free@mail.example", "free123456");
        SelectServiceActivity a = open(null);
        row(a, "fragmentB", 0).findViewById(R.id.id_item_ll_lines).performClick();
        TestServer.awaitWithClock(a::isFinishing);
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        // Inflates the notification's RemoteViews to read the line name shown there.
        View views = shown.contentView.apply(app, null);
        assertEquals("Tokyo", ((TextView) views.findViewById(R.id.id_notify_line_name)).getText().toString());
    }

    @Test
    public void theHomeTabListsHomeLinesUnderTheAutomaticChoice() throws Exception {
        assertTrue(VpnLineManager.getInstance().fetchLinesFromServer(app));
        SelectServiceActivity a = open(null);

        ((android.support.v4.view.ViewPager) a.findViewById(R.id.lines_viewpager)).setCurrentItem(0);
        // Selecting pager item 0 also saves 0 as the selected tab preference.
        assertEquals(0, Utils.getIntPreference(app, "line_selected_tab", -1));
        ListView home = lines(a, "fragmentA");
        // Row 0 is the automatic choice, followed by the two home lines.
        assertEquals(1 + 2, home.getAdapter().getCount());
        assertEquals("Smart line", rowName(row(a, "fragmentA", 0)));

        // performItemClick goes through the list's item listener, unlike the row clicks elsewhere;
        // the automatic row stores an empty line and finishes at once, and the default "x" shows
        // the empty value was actually written.
        home.performItemClick(home.getAdapter().getView(0, null, home), 0, 0);
        assertTrue(a.isFinishing());
        assertEquals("TabChina", Utils.getStringPreference(app, "auto_select_tab", ""));
        assertEquals("", Utils.getStringPreference(app, "selected_line_obj", "x"));
    }

    @Test
    public void stickAndUnstickALineAndPullToRefreshItsPing() throws Exception {
        assertTrue(VpnLineManager.getInstance().fetchLinesFromServer(app));
        SelectServiceActivity a = open(null);
        List<VpnLine> other = VpnLineManager.getInstance().getLines("fragmentB");

        // Sticking row 2 moves Los Angeles VIP to the top and turns its button into unstick;
        // unsticking puts Tokyo back first.
        row(a, "fragmentB", 2).findViewById(R.id.line_stick_btn).performClick();
        assertEquals(a.getString(R.string.line_stick_success), ShadowToast.getTextOfLatestToast());
        assertEquals("Los Angeles VIP", rowName(row(a, "fragmentB", 0)));
        assertEquals(a.getString(R.string.line_unstick), ((TextView) row(a, "fragmentB", 0).findViewById(R.id.line_stick_btn)).getText().toString());
        row(a, "fragmentB", 0).findViewById(R.id.line_stick_btn).performClick();
        assertEquals(a.getString(R.string.line_unstick_success), ShadowToast.getTextOfLatestToast());
        assertEquals("Tokyo", rowName(row(a, "fragmentB", 0)));

        // pull down on the list: every line pinged again (a refused port still answers), the spinner stops
        for (VpnLine l : other) l.setClientTestSpeed("");
        SwipeRefreshLayout swipe = tab(a, "fragmentB").getView().findViewById(R.id.id_swipe_lines);
        pull(swipe);
        TestServer.awaitWithClock(() -> !swipe.isRefreshing() && other.stream().allMatch(l -> l.getClientTestSpeed().endsWith("P")));
        assertFalse(other.get(0).getClientTestSpeed().startsWith("超时"));

        // not while a tunnel is up
        InVpnApplication.vpnConnected = true;
        pull(swipe);
        TestServer.awaitWithClock(() -> a.getString(R.string.line_online_cannotrefresh).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(swipe.isRefreshing());
    }

    /** what the layout does once a pull settles (Robolectric draws no frames, so its spinner animation never ends) */
    private static void pull(SwipeRefreshLayout swipe) {
        // Sets the spinner first, as the layout would, then calls the listener read from the
        // private field mListener by reflection.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    }

    @Test
    public void aFailedLoadOffersRetry() throws Exception {
        // Makes the next getLines reply unreadable, so the first load fails and tab B shows the
        // empty layout with retry text.
        server.garbleNextReply("v4/invpn/getLines.do");
        SelectServiceActivity a = open(null);
        View tabB = tab(a, "fragmentB").getView();
        TextView text = tabB.findViewById(R.id.no_lines_datas_txt);
        assertEquals(View.VISIBLE, tabB.findViewById(R.id.layout_empty).getVisibility());
        assertEquals(a.getString(R.string.common_retry), text.getText().toString());

        tabB.findViewById(R.id.id_btn_bad_net_retry).performClick();
        // The text switches to loading during the tap itself, before any request returns.
        assertEquals(a.getString(R.string.invpn_loading), text.getText().toString());
        // the list comes back with the first ping result
        TestServer.awaitWithClock(() -> tabB.findViewById(R.id.id_swipe_lines).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tabB.findViewById(R.id.layout_empty).getVisibility());
        // Three lines are listed once the retry succeeds.
        assertEquals(3, lines(a, "fragmentB").getAdapter().getCount());
    }

    @Test
    public void theTopAdShowsForGuestsAndNotForVip() throws Exception {
        assertTrue(VpnLineManager.getInstance().fetchLinesFromServer(app));
        // Turns on the module flag for the top ad before the picker opens.
        Utils.setBooleanPreference(app, "module_control_lines_top_ads", true);
        SelectServiceActivity a = open(null);
        ImageView ad = tab(a, "fragmentB").getView().findViewById(R.id.id_iv_line_ads);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // the guests' placement, kept for the next time the picker opens
        TestServer.awaitWithClock(() -> Utils.getStringPreference(app, "lines_top_unLogin_ad", "").contains("sign-up.bmp"));
        // once its image is in, a tap follows the ad's link
        TestServer.awaitWithClock(ad::hasOnClickListeners);
        // The guests' ad links to registration.
        ad.performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Closed before signing in so the second picker is a fresh activity; controller is nulled
        // so tearDown skips it.
        controller.pause().stop().destroy();
        controller = null;

        login("vip@mail.example", "vip123456");
        SelectServiceActivity b = open(null);
        // A VIP session hides the ad image.
        assertEquals(View.GONE, tab(b, "fragmentB").getView().findViewById(R.id.id_iv_line_ads).getVisibility());
    }

    @Test
    public void theHelpOverlayClosesIntoTheStickGuideOnce() throws Exception {
        assertTrue(VpnLineManager.getInstance().fetchLinesFromServer(app));
        SelectServiceActivity a = open(null);

        a.showHelp();
        // showHelp marks the help as seen straight away by writing first_show_help as false.
        assertFalse(Utils.getBooleanPreference(app, "first_show_help", true));
        a.findViewById(R.id.id_close_helper).performClick();
        // Closing the help sets is_show_stick_function and shows the stick guide popup, which then
        // closes by itself.
        TestServer.awaitWithClock(() -> Utils.getBooleanPreference(app, "is_show_stick_function", false));
        PopupWindow guide = shadowOf(a.getApplication()).getLatestPopupWindow();
        assertTrue(guide.isShowing());
        TestServer.awaitWithClock(() -> !guide.isShowing());

        a.sendBroadcast(new Intent("cc.speedin.international.global.show_stick"));
        TestServer.awaitWithClock(() -> true);
        // After the broadcast and one pass of the clock, the latest popup is still the same
        // object, so no second guide was shown.
        assertSame(guide, shadowOf(a.getApplication()).getLatestPopupWindow());
    }
}
