/*
 * Drives MainActivity under Robolectric against the class-wide TestServer and the application's
 * VPN controller, checking the connect button's label, the current-line label, dialogs, started
 * activities and the messages VpnManager sends to a handler registered as "test". VpnLineManager
 * and VpnManager are singletons that outlive a test, so setUp empties the line lists, signs out,
 * clears the static connected flag and fakes a connected Wi-Fi, and tearDown unregisters both
 * handlers and destroys the screen. choose() must run before open(), because it stores the picked
 * line and the prompt flag the screen reads when it starts. tapAndAwait waits until the controller
 * state and the button label agree: state 2 pairs with the disconnect label, 4 with the launch
 * label.
 */
package cc.dorledex.major.ui.main;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cc.dorledex.major.InVpnApplication;
import cc.dorledex.major.R;
import cc.dorledex.major.common.util.AccountUtil;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.VpnLine;
import cc.dorledex.major.receiver.ConnectionChangeReceiver;
import cc.dorledex.major.testsupport.Payments;
import cc.dorledex.major.testsupport.TestServer;
import cc.dorledex.major.ui.MyVipActivity;
import cc.dorledex.major.ui.user.LogInActivity;
import cc.dorledex.major.ui.user.MineAty;
import cc.dorledex.major.ui.vpnline.VpnLineManager;
import cc.dorledex.major.view.sweetalert.CommonDlg;
import cc.dorledex.major.view.sweetalert.MainTabDialog;

import com.airbnb.lottie.LottieAnimationView;
import com.wifiin.inesdk.INEControler;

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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen against stubs/server and the VPN SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Ports of two lines in the server's line list; line(port) finds each one by port in the
     * "fragmentB" list.
     */
    private static final int TOKYO = 20003, SINGAPORE_VIP = 20004;

    /**
     * One server serves every test in the class; setUp calls useIn(app) so the app sends its
     * requests there.
     */
    @ClassRule
    public static final TestServer server = new TestServer();
    private Application app;
    /**
     * Kept so tearDown can close whatever screen the last open() started; a test that closes the
     * screen itself sets it to null.
     */
    private ActivityController<MainActivity> controller;
    /** what the SDK reports through VpnManager, as the screen gets it */
    private final List<Integer> reports = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server.useIn(app);
        // Each test starts as a guest; tests that need an account sign in through login().
        AccountUtil.clearLoginData(app);
        // The flag is static, so a connection left by an earlier test would otherwise carry over.
        InVpnApplication.vpnConnected = false;
        // a connected Wi-Fi, named as a device names it (Robolectric's default network has no type name)
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        // the line store outlives a test: start each one without lines
        VpnLineManager.getInstance().getLines("fragmentA").clear();
        VpnLineManager.getInstance().getLines("fragmentB").clear();
        // Runs after the two lists are cleared, so only what this call loads is in them when the
        // test starts.
        VpnLineManager.getInstance().loadCachedLines(app);
        // The handler runs on the main looper and records each message's what code in delivery
        // order; tests compare positions and sizes of this list.
        VpnManager.getInstance().registerHandler("test", new Handler(Looper.getMainLooper(), m -> reports.add(m.what)));
    }

    @After
    public void tearDown() {
        VpnManager.getInstance().unregisterHandler("test");
        // controller is null when no screen was opened or the test already destroyed it, which
        // avoids a second destroy.
        if (controller != null) controller.pause().stop().destroy();
        // a closed main screen hears no more results (it never unregisters; a device would have finished it)
        VpnManager.getInstance().unregisterHandler(VpnManager.MAIN_KEY);
        InVpnApplication.vpnConnected = false;
    }

    private MainActivity open(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so views and
        // receivers exist before the test taps anything.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /** lines from the server; this one chosen by hand; the first-tap prompt already seen */
    private void choose(int port) {
        // Loading must succeed, or line(port) below has no list to search.
        assertTrue(VpnLineManager.getInstance().fetchLinesFromServer(app));
        // "TabUser" marks a hand-picked line; the fast-line row stores "TabOther" instead, as the
        // line-sheet test checks.
        Utils.setStringPreference(app, "auto_select_tab", "TabUser");
        Utils.saveSelectedLine(app, line(port));
        // With this flag set, the first tap skips the MainTabDialog prompt that the first test
        // dismisses by hand.
        Utils.setStringPreference(app, "dialog_flag", "true");
    }

    private static VpnLine line(int port) {
        for (VpnLine l : VpnLineManager.getInstance().getLines("fragmentB")) {
            if (l.getPort() == port) return l;
        }
        // Fails the test at once when the server's list lacks the port, instead of saving a null
        // line.
        throw new AssertionError("no line on port " + port);
    }

    private static INEControler vpn() {
        return InVpnApplication.getInstance().getVpnController();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void tapAndAwait(MainActivity a, int state) throws InterruptedException {
        a.findViewById(R.id.id_iv_vpn_btn).performClick();
        // Waiting on both conditions means the caller's next assertion sees a finished switch
        // rather than a controller that changed before the label did.
        TestServer.awaitWithClock(() -> vpn().getINEState() == state
                && text(a, R.id.id_iv_vpn_btn).equals(a.getString(state == 2 ? R.string.disconnect : R.string.launch)));
    }


    private void login(String mail, String password) throws InterruptedException {
        Payments.login(app, mail, password);
        // A user id above zero counts as signed in; the forced-update test expects 0 once the
        // sign-in is dropped.
        assertTrue(UserSession.getInstance().getUserId(app) > 0);
    }

    private boolean served(String path) {
        for (String l : server.lines()) {
            // Matches a server log line for this path whose reply ended in "-> 1 ok", so a request
            // that failed or got another status does not count.
            if (l.startsWith("[stub-server] " + path) && l.endsWith("-> 1 ok")) return true;
        }
        return false;
    }

    private static String nextStarted(MainActivity a) {
        // getNextStartedActivity removes the intent it returns, so two calls in a row report two
        // separate starts.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstTapPromptsThenConnectsOnTheFastFreeLineAndDisconnects() throws Exception {
        // No choose() here: no line is picked and the prompt flag is unset, so the first tap shows
        // the prompt.
        MainActivity a = open(new Intent(app, MainActivity.class));

        a.findViewById(R.id.id_iv_vpn_btn).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof MainTabDialog);
        // Confirming the prompt is what starts the connection; without it the state stays
        // disconnected.
        prompt.findViewById(R.id.id_tab_dlg_sure).performClick();

        // a guest's candidates are the free overseas lines: Tokyo, on the free authority
        TestServer.awaitWithClock(() -> vpn().getINEState() == 2 && text(a, R.id.id_iv_vpn_btn).equals(a.getString(R.string.disconnect)));
        // With no hand pick, the label is the fast-line text followed by a space and the chosen
        // line's name.
        assertEquals(a.getString(R.string.line_fast) + " Tokyo", text(a, R.id.id_tv_current_line));
        assertTrue(served("v4/invpn/getFreeAuthority.do"));
        // the DNS is the dns-server of the line's rule file
        assertEquals("127.0.0.1", vpn().getConnectParam().getDns());
        // The static flag follows the connection, so other code can read it without asking the
        // controller.
        assertTrue(InVpnApplication.vpnConnected);

        // A second tap on the same button disconnects; 4 is the disconnected state.
        tapAndAwait(a, 4);
        assertFalse(InVpnApplication.vpnConnected);
        // The handler must have been told of the connection before the disconnection.
        assertTrue(reports.indexOf(VpnManager.MSG_CONNECTED) < reports.indexOf(VpnManager.MSG_DISCONNECTED));
    }

    @Test
    public void aVipLineAsksForLoginThenForVipThenConnectsOnTheVipAuthority() throws Exception {
        // The VIP line is picked while still a guest, so the tap goes down the sign-in path first.
        choose(SINGAPORE_VIP);
        MainActivity a = open(new Intent(app, MainActivity.class));

        a.findViewById(R.id.id_iv_vpn_btn).performClick();
        assertEquals(LogInActivity.class.getName(), nextStarted(a));
        // The label stays on launch because the tap opened sign-in instead of connecting.
        assertEquals(a.getString(R.string.launch), text(a, R.id.id_iv_vpn_btn));

        // A free account passes the sign-in check but not the VIP check, so the next tap shows the
        // CommonDlg offer.
        login("free@mail.example", "free123456");
        a.findViewById(R.id.id_iv_vpn_btn).performClick();
        Dialog noVip = ShadowDialog.getLatestDialog();
        assertTrue(noVip instanceof CommonDlg && noVip.isShowing());
        noVip.findViewById(R.id.id_dlg_confirm).performClick();
        assertEquals(MyVipActivity.class.getName(), nextStarted(a));
        // Confirming the offer only opens the VIP screen; no connection is attempted.
        assertEquals(4, vpn().getINEState());

        login("vip@mail.example", "vip123456");
        tapAndAwait(a, 2);
        // A VIP account on a VIP line fetches getAuthority.do, not the free authority the guest
        // used in the first test.
        assertTrue(served("v4/invpn/getAuthority.do"));
        assertTrue(text(a, R.id.id_tv_current_line).endsWith("Singapore VIP"));
    }

    @Test
    public void lineSheetRetriesAFailedLoadThenFastLineAndAPickedLineReconnect() throws Exception {
        // Signed in as VIP with the prompt already seen, so a tap on a line connects without any
        // dialog.
        login("vip@mail.example", "vip123456");
        Utils.setStringPreference(app, "dialog_flag", "true");
        MainActivity a = open(new Intent(app, MainActivity.class));
        RecyclerView list = a.findViewById(R.id.id_recycler_line);
        View error = a.findViewById(R.id.id_line_err);
        TextView retry = a.findViewById(R.id.id_tv_err_retry);

        a.findViewById(R.id.id_rl_line_switch).performClick();
        // setUp emptied the line lists, so opening the sheet shows its error view with the retry
        // button.
        assertEquals(View.VISIBLE, error.getVisibility());

        // the first retry fails (a reply the app cannot read) and offers the retry again
        server.garbleNextReply("v4/invpn/getLines.do");
        retry.performClick();
        // The retry button is disabled while its request runs and comes back only when that
        // request ends, which is what the next wait relies on.
        assertFalse(retry.isEnabled());
        TestServer.awaitWithClock(retry::isEnabled);
        assertEquals(View.VISIBLE, error.getVisibility());
        retry.performClick();
        TestServer.awaitWithClock(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, error.getVisibility());
        // One header row for the fast line plus three server lines, so the adapter holds 1 + 3 = 4
        // items.
        assertEquals(1 + 3, list.getAdapter().getItemCount());

        // "fast line": the header row
        TestServer.awaitWithClock(() -> list.findViewHolderForAdapterPosition(0) != null);
        // The header row connects on the fast line and saves the choice as automatic.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestServer.awaitWithClock(() -> vpn().getINEState() == 2 && text(a, R.id.id_iv_vpn_btn).equals(a.getString(R.string.disconnect)));
        assertEquals("TabOther", Utils.getStringPreference(app, "auto_select_tab", ""));
        assertTrue(text(a, R.id.id_tv_current_line).startsWith(a.getString(R.string.line_fast)));

        // pick the VIP line while connected: confirm, then the tunnel goes down and up on it
        a.findViewById(R.id.id_rl_line_switch).performClick();
        // Position 2 is the second line after the header, the Singapore VIP line, as the check on
        // the saved line below confirms.
        TestServer.awaitWithClock(() -> list.findViewHolderForAdapterPosition(2) != null);
        // Cleared so only the two messages from this switch are counted: a disconnect followed by
        // a new connect.
        reports.clear();
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.id_item_ll_line).performClick();
        // Choosing another line while connected asks for confirmation before the tunnel is
        // dropped.
        ShadowDialog.getLatestDialog().findViewById(R.id.id_dlg_confirm).performClick();
        TestServer.awaitWithClock(() -> reports.size() == 2 && vpn().getINEState() == 2);
        assertEquals(VpnManager.MSG_DISCONNECTED, (int) reports.get(0));
        assertEquals(line(SINGAPORE_VIP), Utils.getSelectedLine(app));
        assertEquals("TabUser", Utils.getStringPreference(app, "auto_select_tab", ""));
        // A hand-picked line shows its name after a single space, with no fast-line text in front.
        assertEquals(" Singapore VIP", text(a, R.id.id_tv_current_line));
    }

    @Test
    public void startErrorsAndProxyCodesAreShown() throws Exception {
        choose(TOKYO);
        MainActivity a = open(new Intent(app, MainActivity.class));

        // The next start fails with this code, so the tap ends disconnected and a toast shows the
        // error text formatted with the code.
        vpn().setStartError(3007);
        tapAndAwait(a, 4);
        TestServer.awaitWithClock(() -> String.format(a.getString(R.string.ine_err_3007), "3007").equals(ShadowToast.getTextOfLatestToast()));

        // Zero clears the start error, so the next tap connects normally.
        vpn().setStartError(0);
        tapAndAwait(a, 2);
        // the proxy reports that the account is no VIP: the tunnel goes down and the VIP offer shows
        VpnManager.getInstance().proxyServerStatusChanged(3034, "not vip");
        TestServer.awaitWithClock(() -> vpn().getINEState() == 4 && text(a, R.id.id_iv_vpn_btn).equals(a.getString(R.string.launch)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CommonDlg && dialog.isShowing());
        // The dialog's title is the no-VIP note, which tells it apart from other CommonDlg uses.
        assertEquals(a.getString(R.string.line_switch_no_vip_note), ((TextView) dialog.findViewById(R.id.id_dlg_title)).getText().toString());
    }

    @Test
    public void updateCheckOffersANewVersionAndForcesOneTooOld() throws Exception {
        // The download address the server returns for the newest build; both dialogs must open
        // this same address.
        String apk = server.url() + "download/major-latest.apk";
        // Set before the screen opens, because the update check runs while it starts; this version
        // is older than the server's newest but not below its minimum.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.0.0.10";
        MainActivity a = open(new Intent(app, MainActivity.class));
        // Here the MainTabDialog is the optional update offer, not the first-tap prompt.
        TestServer.awaitWithClock(() -> ShadowDialog.getLatestDialog() instanceof MainTabDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.id_tab_dlg_sure).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        // Accepting opens the download address with ACTION_VIEW, leaving the download to whichever
        // app handles it.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(apk, view.getDataString());
        // The first screen is closed before the second opens, so its dialog and receivers do not
        // interfere.
        controller.pause().stop().destroy();

        // below the server's minimum: the sign-in is dropped and the dialog cannot be cancelled
        login("free@mail.example", "free123456");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9.9";
        MainActivity b = open(new Intent(app, MainActivity.class));
        TestServer.awaitWithClock(() -> ShadowDialog.getLatestDialog() instanceof CommonDlg);
        Dialog forced = ShadowDialog.getLatestDialog();
        // The forced dialog cannot be dismissed with back or a tap outside.
        assertFalse(shadowOf(forced).isCancelable());
        assertEquals(0L, (long) UserSession.getInstance().getUserId(app));
        forced.findViewById(R.id.id_dlg_confirm).performClick();
        assertEquals(apk, shadowOf(b).getNextStartedActivity().getDataString());
    }

    @Test
    public void aLostNetworkIsToldWhileTheMainScreenIsShown() {
        open(new Intent(app, MainActivity.class));
        // With no active network the connectivity broadcast reports a loss; idle() lets the
        // receiver run before the toast is read.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.internet_error), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        // Set to null so tearDown does not destroy the screen a second time.
        controller = null;
        // Destroying the screen must also unregister its ConnectionChangeReceiver, or a closed
        // screen would keep getting network changes.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(r -> r.broadcastReceiver instanceof ConnectionChangeReceiver));
    }

    @Test
    public void everyFourthDisconnectAsksForARating() throws Exception {
        choose(TOKYO);
        // Turns on the rating request, which is counted across disconnects.
        Utils.setBooleanPreference(app, "module_app_vpn_praise", true);
        MainActivity a = open(new Intent(app, MainActivity.class));

        for (int i = 1; i <= 3; i++) {
            tapAndAwait(a, 2);
            tapAndAwait(a, 4);
        }
        // No dialog at all after three connect and disconnect rounds, because choose() had already
        // marked the first-tap prompt as seen.
        assertNull(ShadowDialog.getLatestDialog());
        tapAndAwait(a, 2);
        tapAndAwait(a, 4);
        // The fourth disconnect is the first one to ask for a rating.
        Dialog score = ShadowDialog.getLatestDialog();
        assertTrue(score instanceof MainTabDialog && score.isShowing());
        score.findViewById(R.id.id_tab_dlg_sure).performClick();
        // Accepting the rating opens the store listing page.
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith("https://play.google.com/store/apps/details"));
    }

    @Test
    public void startVpnCommandAndBroadcastsStartAndStopThenMineAndVipOpen() throws Exception {
        choose(TOKYO);
        // The "cmd" extra "start_vpn" makes the screen connect as soon as it opens, without a tap.
        MainActivity a = open(new Intent(app, MainActivity.class).putExtra("cmd", "start_vpn"));
        TestServer.awaitWithClock(() -> vpn().getINEState() == 2 && text(a, R.id.id_iv_vpn_btn).equals(a.getString(R.string.disconnect)));

        // Broadcasts with these actions stop and start the tunnel while the screen is shown.
        app.sendBroadcast(new Intent("cc.speedin.international.global.main.stop_vpn"));
        TestServer.awaitWithClock(() -> vpn().getINEState() == 4 && text(a, R.id.id_iv_vpn_btn).equals(a.getString(R.string.launch)));
        app.sendBroadcast(new Intent("cc.speedin.international.global.main.start_vpn"));
        TestServer.awaitWithClock(() -> vpn().getINEState() == 2 && text(a, R.id.id_iv_vpn_btn).equals(a.getString(R.string.disconnect)));

        a.findViewById(R.id.id_rl_mine).performClick();
        // Each button opens its own screen; each check reads and removes one started intent.
        assertEquals(MineAty.class.getName(), nextStarted(a));
        a.findViewById(R.id.id_rl_go_vip).performClick();
        assertEquals(MyVipActivity.class.getName(), nextStarted(a));
    }

    @Test
    public void theIdleAnimationDrawsItsLastFrame() {
        MainActivity a = open(new Intent(app, MainActivity.class));
        LottieAnimationView anim = a.findViewById(R.id.id_vpn_anim);
        // Right after setup the idle animation is already at frame 130.
        assertEquals(130, anim.getFrame());
        // the sandbox's canvas reports every clip as empty, so Lottie would draw no layer: this one keeps the clip
        anim.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public boolean clipRect(RectF rect) {
                return true;
            }
        });
    }
}
