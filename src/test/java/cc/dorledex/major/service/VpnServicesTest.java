/*
 * Runs the notification service, the widget switch screen, the authority refresh service and the
 * connectivity receiver under Robolectric, against a test server started once for the class. setUp
 * points the app at that server, clears the login and resets the static vpnConnected flag;
 * tearDown resets the flag again so no state carries into the next test. Broadcasts drive the
 * service's switch, and awaitWithClock advances the main looper until the controller state changes
 * or an activity has started. Started activities are read back as "class cmd position" strings.
 */
package cc.dorledex.major.service;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.support.v7.widget.SwitchCompat;

import cc.dorledex.major.InVpnApplication;
import cc.dorledex.major.R;
import cc.dorledex.major.common.util.AccountUtil;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.VpnLine;
import cc.dorledex.major.receiver.ConnectionChangeReceiver;
import cc.dorledex.major.testsupport.Payments;
import cc.dorledex.major.testsupport.TestServer;
import cc.dorledex.major.ui.WidgetSwitchAty;
import cc.dorledex.major.ui.main.MainActivity;
import cc.dorledex.major.ui.vpnline.SelectServiceActivity;
import cc.dorledex.major.ui.vpnline.VpnLineManager;

import com.wifiin.inesdk.INEControler;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notification's VPN switch, the widget switch screen, the background authority refresh and the network-lost callback. */
@RunWith(RobolectricTestRunner.class)
public class VpnServicesTest {

    /**
     * The action the notification's switch broadcasts. In the first test it sends a guest to the
     * main screen, then starts and stops the VPN for a VIP.
     */
    private static final String SWITCH = "cc.speedin.international.global.notification.vpn";

    /**
     * A class rule, so one server process serves every test here. It starts before the first test
     * and stops after the last.
     */
    @ClassRule
    public static final TestServer server = new TestServer();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server.useIn(app);
        // Each test starts signed out and calls login() for whatever session it needs.
        AccountUtil.clearLoginData(app);
        InVpnApplication.vpnConnected = false;
    }

    @After
    public void tearDown() {
        InVpnApplication.vpnConnected = false;
    }

    /**
     * The controller comes from the application singleton, so the tests read the same state the
     * service changes.
     */
    private static INEControler vpn() {
        return InVpnApplication.getInstance().getVpnController();
    }


    private void login(String mail, String password) throws InterruptedException {
        Payments.login(app, mail, password);
        // A positive user id shows that login stored a session, so a failed login fails here and
        // not in a later assertion.
        assertTrue(UserSession.getInstance().getUserId(app) > 0);
    }

    private String nextStarted() {
        Intent i = shadowOf(app).getNextStartedActivity();
        // Consumes the next started intent and joins its class with its cmd and position extras,
        // so a missing extra prints as "null". Returns null when nothing was started.
        return i == null ? null : i.getComponent().getClassName() + " " + i.getStringExtra("cmd") + " " + i.getStringExtra("position");
    }

    @Test
    public void notificationSwitchStartsTheVpnForVipOnlyStopsItAndOpensThePickerAndTheApp() throws Exception {
        // the switch checks for the phone's network address first
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties link = new LinkProperties();
        // Gives the active network's link properties one address with a 24-bit prefix, so that
        // address check finds something.
        link.addLinkAddress(new LinkAddress(InetAddress.getByName("192.0.2.15"), 24));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
        // Fetches the line list from the test server before the service starts; the assertion
        // fails if the fetch fails.
        assertTrue(VpnLineManager.getInstance().fetchLinesFromServer(app));
        ServiceController<VpnNotifyService> service = Robolectric.buildService(VpnNotifyService.class,
                new Intent(app, VpnNotifyService.class).putExtra("cmd", "startVpn")).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        // a guest is sent to the main screen, which starts the VPN there
        app.sendBroadcast(new Intent(SWITCH));
        // peek leaves the intent in place, so nextStarted() can consume and describe it.
        TestServer.awaitWithClock(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName() + " start_vpn null", nextStarted());
        // A guest's press leaves the controller in state 4, the state the VIP's second press
        // returns it to.
        assertEquals(4, vpn().getINEState());

        login("vip@mail.example", "vip123456");
        app.sendBroadcast(new Intent(SWITCH));
        // Signed in as VIP, the same broadcast moves the controller to state 2.
        TestServer.awaitWithClock(() -> vpn().getINEState() == 2);
        VpnLine chosen = Utils.getSelectedLine(app);
        // The line the service picked has abroad set to 1.
        assertEquals(1, chosen.getAbroad());
        app.sendBroadcast(new Intent(SWITCH));
        TestServer.awaitWithClock(() -> vpn().getINEState() == 4);

        app.sendBroadcast(new Intent("cc.speedin.international.global.change_line"));
        TestServer.awaitWithClock(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The change-line broadcast opens the line picker with position "notify" and no cmd.
        assertEquals(SelectServiceActivity.class.getName() + " null notify", nextStarted());
        app.sendBroadcast(new Intent(VpnNotifyService.ACTION_WIDGET_TO_MAIN));
        TestServer.awaitWithClock(() -> shadowOf(app).peekNextStartedActivity() != null);
        // This action opens the main screen with neither extra.
        assertEquals(MainActivity.class.getName() + " null null", nextStarted());
        service.destroy();
    }

    @Test
    public void widgetSwitchClosesTheNotificationAndShowsItAgain() throws Exception {
        // The service is created but not started. Its binder is then registered, so the widget
        // screen binds to this very instance.
        ServiceController<VpnNotifyService> service = Robolectric.buildService(VpnNotifyService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VpnNotifyService.class),
                service.get().onBind(null));
        WidgetSwitchAty widget = Robolectric.buildActivity(WidgetSwitchAty.class).setup().get();
        // A single pass with the clock running, which lets the screen's posted work finish.
        TestServer.awaitWithClock(() -> true);
        SwitchCompat toggle = widget.findViewById(R.id.id_notify_switch);
        assertTrue(toggle.isChecked());
        // With the switch shown on, opening the screen starts the notification service by its
        // action.
        assertEquals("cc.speedin.international.global.vpn.notification.service", shadowOf(app).getNextStartedService().getAction());

        toggle.setChecked(false);
        // The read defaults to true, so only a stored false passes this check.
        assertFalse(Utils.getBooleanPreference(app, "notification_use_switch", true));

        toggle.setChecked(true);
        Intent start = shadowOf(app).getNextStartedService();
        // Turning the switch back on sends a start intent with cmd startVpn. Delivering that
        // intent to the service completes the round trip.
        assertEquals("startVpn", start.getStringExtra("cmd"));
        service.withIntent(start).startCommand(0, 2);
        // The read defaults to false, so only a stored true passes this check.
        assertTrue(Utils.getBooleanPreference(app, "notification_use_switch", false));
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    }

    @Test
    public void theSystemsNotificationSettingsOfTheAppOpenTheWidgetSwitch() {
        // An app's notification settings entry is an ACTION_MAIN activity with this category in
        // its own package. Resolving it shows WidgetSwitchAty is the activity declared for it.
        Intent settings = new Intent(Intent.ACTION_MAIN).addCategory(Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES).setPackage(app.getPackageName());
        ResolveInfo found = app.getPackageManager().resolveActivity(settings, 0);
        assertEquals(WidgetSwitchAty.class.getName(), found == null ? null : found.activityInfo.name);
    }

    @Test
    public void backgroundRefreshStoresTheVipAuthorityAndNothingForOthers() throws Exception {
        login("free@mail.example", "free123456");
        Robolectric.buildService(RefreshAuthorityInfoService.class).create().startCommand(0, 1);
        // Waits for the server log line showing the authority request answered with -1 for the
        // free account.
        TestServer.awaitWithClock(() -> server.lines().stream().anyMatch(l -> l.contains("v4/invpn/getAuthority.do") && l.endsWith("-> -1 VIP lines need a VIP membership")));
        assertEquals("", Utils.getStringPreference(app, "vpn_authority_info", ""));

        login("vip@mail.example", "vip123456");
        // Clears the preference first, so the next wait can only succeed through the VIP refresh.
        Utils.setStringPreference(app, "vpn_authority_info", "");
        Robolectric.buildService(RefreshAuthorityInfoService.class).create().startCommand(0, 1);
        // The refresh is done when the stored authority reads back as valid.
        TestServer.awaitWithClock(() -> AccountUtil.isAuthorityValid(AccountUtil.getVpnAuthority(app)));
    }

    @Test
    public void theListenerHearsOnlyWhenTheNetworkIsGone() {
        ConnectionChangeReceiver receiver = new ConnectionChangeReceiver();
        // A one-element array lets the lambda count calls.
        int[] lost = {0};
        receiver.setListener(() -> lost[0]++);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        // Robolectric starts with an active network, so this first broadcast does not reach the
        // listener.
        receiver.onReceive(app, change);
        assertEquals(0, lost[0]);
        // With no active network info, the next broadcast counts as a lost network.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        receiver.onReceive(app, change);
        assertEquals(1, lost[0]);
    }
}
