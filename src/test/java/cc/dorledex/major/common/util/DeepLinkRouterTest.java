/*
 * Drives DeepLinkRouter through its three entry points: a URL opened in UrlAty, a clicked push
 * notification and an app-flat entry. Each test starts logged out with a fixed server host. Screen
 * links start their activity with the link attached, account links send a logged-out user to
 * LogInActivity carrying the link, and shop pages load real data only once useIn is called. open
 * builds UrlAty only through onCreate and returns whatever it started.
 */
package cc.dorledex.major.common.util;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.widget.GridView;

import cc.dorledex.major.R;
import cc.dorledex.major.UrlAty;
import cc.dorledex.major.entity.AppFlat;
import cc.dorledex.major.ui.MyVipActivity;
import cc.dorledex.major.ui.SettingsActivity;
import cc.dorledex.major.ui.WebActivity;
import cc.dorledex.major.ui.intelligentmodel.EditAccelerateAppsAty;
import cc.dorledex.major.ui.intelligentmodel.IntelligentModelMainAty;
import cc.dorledex.major.ui.main.MainActivity;
import cc.dorledex.major.ui.mytickets.MyTicketsActivity;
import cc.dorledex.major.testsupport.TestServer;
import cc.dorledex.major.ui.shop.CategoryListAty;
import cc.dorledex.major.ui.shop.GoodsDetailAty;
import cc.dorledex.major.ui.shop.OrderDetailAty;
import cc.dorledex.major.ui.shop.OrderListAty;
import cc.dorledex.major.ui.shop.SecondCategoryListAty;
import cc.dorledex.major.ui.shop.TagGoodsAty;
import cc.dorledex.major.ui.shop.cart.ShopCartAty;
import cc.dorledex.major.ui.user.AccountActivity;
import cc.dorledex.major.ui.user.ChangeMailActivity;
import cc.dorledex.major.ui.user.ChangePasswordActivity;
import cc.dorledex.major.ui.user.InviteFriendWebActivity;
import cc.dorledex.major.ui.user.LogInActivity;
import cc.dorledex.major.ui.user.RegisterActivity;
import cc.dorledex.major.ui.vpnline.SelectServiceActivity;

import com.google.gson.Gson;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Links from outside (UrlAty), push messages and app-flat entries, routed by DeepLinkRouter. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkRouterTest {

    /**
     * One server for the class; only the category and tag test points the app at it with useIn.
     */
    @ClassRule
    public static final TestServer server = new TestServer();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AccountUtil.clearLoginData(app);
        // A fixed host so the app-flat page URL asserted at the end is predictable.
        UserSession.getInstance().setServerHost(app, "http://127.0.0.1:8/");
    }

    /** opens the link as a browser would; what UrlAty started, or null */
    private static Intent open(String url) {
        // Only create runs, so UrlAty must route and finish inside onCreate for this to see its
        // start.
        Activity a = Robolectric.buildActivity(UrlAty.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).create().get();
        assertTrue(a.isFinishing());
        // null when UrlAty started nothing, which the unknown-link loop relies on.
        return shadowOf(a).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> screen, String url, Intent started) {
        // The URL doubles as the assertion message, so a failure names the link that routed wrong.
        assertEquals(url, screen.getName(), started.getComponent().getClassName());
    }

    @Test
    public void screenLinksOpenTheirScreen() {
        // Insertion order keeps failures reported in the order listed.
        Map<String, Class<?>> routes = new LinkedHashMap<>();
        routes.put("speedin://home", MainActivity.class);
        routes.put("speedin://lines", SelectServiceActivity.class);
        routes.put("speedin://proxyMode", IntelligentModelMainAty.class);
        routes.put("speedin://editAccelerationApp", EditAccelerateAppsAty.class);
        routes.put("speedin://myVip", MyVipActivity.class);
        routes.put("speedin://Invite", InviteFriendWebActivity.class);
        routes.put("speedin://setting", SettingsActivity.class);
        routes.put("speedin://login", LogInActivity.class);
        routes.put("speedin://signup", RegisterActivity.class);
        // A query string does not change which screen opens.
        routes.put("speedin://goodsdetail?goodsId=7", GoodsDetailAty.class);
        routes.put("speedin://shop", CategoryListAty.class);
        // Two hosts may lead to the same screen.
        routes.put("speedin://allCategory", CategoryListAty.class);
        for (Map.Entry<String, Class<?>> r : routes.entrySet()) {
            Intent started = open(r.getKey());
            assertOpens(r.getValue(), r.getKey(), started);
            // Every started screen gets the full link, query string included, under
            // EXTRA_MESSAGE_INFO.
            assertEquals(r.getKey(), started.getStringExtra(DeepLinkRouter.EXTRA_MESSAGE_INFO));
        }
        // links the router knows but leaves alone, and unknown ones
        for (String url : new String[]{"speedin://video", "speedin://collect", "speedin://nowhere"}) {
            // Known-but-ignored and unknown links alike start nothing, and UrlAty still finishes.
            assertNull(url, open(url));
        }
    }

    @Test
    public void accountLinksAskForLoginFirst() {
        Map<String, Class<?>> routes = new LinkedHashMap<>();
        routes.put("speedin://changeMail", ChangeMailActivity.class);
        routes.put("speedin://changePwd", ChangePasswordActivity.class);
        routes.put("speedin://myCoupons", MyTicketsActivity.class);
        routes.put("speedin://personal", AccountActivity.class);
        routes.put("speedin://orderdetail?orderId=3", OrderDetailAty.class);
        routes.put("speedin://cart", ShopCartAty.class);
        routes.put("speedin://myOrder", OrderListAty.class);
        for (String url : routes.keySet()) {
            Intent started = open(url);
            // While logged out, each link goes to LogInActivity with the link under "point"
            // instead of opening its screen.
            assertOpens(LogInActivity.class, url, started);
            assertEquals(url, started.getStringExtra("point"));
        }
        // A user id and token are enough for the session to count as logged in, so the same links
        // now open their screens.
        UserSession.getInstance().setUserId(app, 10001L);
        UserSession.getInstance().setToken(app, "token123");
        for (Map.Entry<String, Class<?>> r : routes.entrySet()) {
            assertOpens(r.getValue(), r.getKey(), open(r.getKey()));
        }
    }

    @Test
    public void categoryAndTagLinksShowTheirGoodsFromTheServer() throws Exception {
        // Only this test needs server data, so only it points the app at the server.
        server.useIn(app);
        Intent started = open("speedin://category?categoryId=11");
        assertOpens(SecondCategoryListAty.class, "category", started);
        TabLayout tabs = Robolectric.buildActivity(SecondCategoryListAty.class, started).setup().get()
                .findViewById(R.id.id_second_c_tablayout);
        // Tabs fill in asynchronously from the server, two for category 11, with "Home routers"
        // first.
        TestServer.await(() -> tabs.getTabCount() == 2);
        assertEquals("Home routers", tabs.getTabAt(0).getText().toString());

        started = open("speedin://tag?tagId=2");
        assertOpens(TagGoodsAty.class, "tag", started);
        GridView grid = Robolectric.buildActivity(TagGoodsAty.class, started).setup().get().findViewById(R.id.id_grid_tag_goods);
        // The grid for tag 2 likewise waits for its two goods to arrive.
        TestServer.await(() -> grid.getAdapter().getCount() == 2);
    }

    @Test
    public void webLinksOpenTheWebScreen() {
        Intent started = open("speedin://web?url=http://www.app.example/news.html");
        assertOpens(WebActivity.class, "web", started);
        // The url query value is passed on as-is, and the title comes out as "SpeedIn" though the
        // link gives none.
        assertEquals("http://www.app.example/news.html", started.getStringExtra("web_url"));
        assertEquals("SpeedIn", started.getStringExtra("web_title"));

        // A plain https link needs no speedin host and opens the web screen directly, with itself
        // as the URL.
        started = open("https://www.app.example/help.html");
        assertOpens(WebActivity.class, "https", started);
        assertEquals("https://www.app.example/help.html", started.getStringExtra("web_url"));
    }

    @Test
    public void aPushMessageFollowsItsUrl() throws Exception {
        // The push "url" extra is routed like a link from outside: a speedin link opens its screen
        // and an https one opens the web screen.
        PushAgent.getInstance(app).clickNotification(new UMessage(new JSONObject(
                "{\"title\":\"Offer\",\"text\":\"VIP at half price\",\"extra\":{\"url\":\"speedin://myVip\"}}")));
        // Started from the application context, so it is read from the application shadow rather
        // than from an activity.
        assertOpens(MyVipActivity.class, "push", shadowOf(app).getNextStartedActivity());
        PushAgent.getInstance(app).clickNotification(new UMessage(new JSONObject(
                "{\"title\":\"News\",\"text\":\"New lines\",\"extra\":{\"url\":\"https://www.app.example/news.html\"}}")));
        assertEquals("https://www.app.example/news.html", shadowOf(app).getNextStartedActivity().getStringExtra("web_url"));
    }

    @Test
    public void anAppFlatEntryOpensItsLinkOrItsPage() {
        Gson gson = new Gson();
        // A bare Activity is enough as host, since only the intent it starts is checked.
        Activity screen = Robolectric.buildActivity(Activity.class).create().get();
        // An entry with a url follows it like a link, here with no login.
        DeepLinkRouter.openAppFlat(gson.fromJson("{\"appId\":\"5\",\"name\":\"Lines\",\"url\":\"speedin://lines\"}", AppFlat.class), screen);
        assertOpens(SelectServiceActivity.class, "flat link", shadowOf(screen).getNextStartedActivity());

        // Logged in first, since the page URL carries the user id and token.
        UserSession.getInstance().setUserId(app, 10001L);
        UserSession.getInstance().setToken(app, "token123");
        DeepLinkRouter.openAppFlat(gson.fromJson("{\"appId\":\"5\",\"name\":\"Game\",\"url\":\"\"}", AppFlat.class), screen);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertOpens(WebActivity.class, "flat page", started);
        assertEquals("Game", started.getStringExtra("web_title"));
        // With an empty url the page is built from the stored host plus appflat/notifySelf.do with
        // userId 10001, token token123 and appId 5, and the entry name becomes the title.
        assertEquals("http://127.0.0.1:8/appflat/notifySelf.do?userId=10001&token=token123&appId=5", started.getStringExtra("web_url"));
    }
}
