/*
 * Covers WebActivity's title and link handling, the invite page's address and the two dialogs of
 * TestFuncActivity. Links the page's client accepts stay in the WebView, while others go out as
 * ACTION_VIEW intents. Without a given title, the title comes from the HTML passed to the
 * "HtmlViewer" bridge.
 */
package cc.dorledex.major.ui;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import cc.dorledex.major.R;
import cc.dorledex.major.common.util.ServicePath;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.ui.user.InviteFriendWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The in-app web pages and the test screen's dialogs. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the action bar title that these pages share.
     */
    private static String title(android.app.Activity a) {
        return ((TextView) a.findViewById(R.id.actionbar_title)).getText().toString();
    }

    @Test
    public void aWebPageShowsItsTitleAndHandsOtherLinksToTheSystem() throws Exception {
        // Title and address come from the web_title and web_url extras.
        Intent intent = new Intent(app, WebActivity.class).putExtra("web_title", "Help").putExtra("web_url", "http://www.app.example/help.html");
        WebActivity a = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView web = a.findViewById(R.id.web_activity_wb);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("Help", title(a));
        assertEquals("http://www.app.example/help.html", shadow.getLastLoadedUrl());

        // An https link is handled in place: the client returns true and loads it in the same
        // view.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://www.app.example/next.html"));
        assertEquals("https://www.app.example/next.html", shadow.getLastLoadedUrl());
        // A mailto link is handed to the system as ACTION_VIEW with the link as its data.
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, "mailto:help@app.example");
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(Uri.parse("mailto:help@app.example"), out.getData());

        // without a given title the page's own title is shown
        intent.removeExtra("web_title");
        // A second activity is built from the same intent without the title extra.
        a = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        Object bridge = shadowOf((WebView) a.findViewById(R.id.web_activity_wb)).getJavascriptInterface("HtmlViewer");
        Method show = bridge.getClass().getMethod("showHTML", String.class);
        show.setAccessible(true);
        // The bridge gets the page HTML as its script would pass it; the title element's text,
        // Help centre, becomes the action bar title.
        show.invoke(bridge, "<html><head><title>Help centre</title></head><body></body></html>");
        // Idled so work the bridge posts to the main thread runs before the title is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Help centre", title(a));
    }

    @Test
    public void theInvitePageCarriesTheUser() {
        UserSession.getInstance().setUserId(app, 10001L);
        UserSession.getInstance().setToken(app, "token123");
        InviteFriendWebActivity a = Robolectric.buildActivity(InviteFriendWebActivity.class).setup().get();
        assertEquals(app.getString(R.string.invite_friend_title), title(a));
        // The address is inviteFriendsUrl plus userId, token and lang query parameters; with user
        // 10001 and token token123 it reads ?userId=10001&token=token123&lang= followed by the
        // app's language code.
        assertEquals(ServicePath.inviteFriendsUrl + "?userId=10001&token=token123&lang=" + Utils.getLanguageCode(app),
                shadowOf((WebView) a.findViewById(R.id.web_activity_wb)).getLastLoadedUrl());
    }

    @Test
    public void theTestScreenShowsItsTwoDialogs() {
        TestFuncActivity a = Robolectric.buildActivity(TestFuncActivity.class).setup().get();
        // Button a opens a dialog titled tab_dlg_line_title whose sure button closes it.
        a.findViewById(R.id.id_test_a).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.tab_dlg_line_title), ((TextView) prompt.findViewById(R.id.id_tab_dlg_title)).getText().toString());
        prompt.findViewById(R.id.id_tab_dlg_sure).performClick();
        assertTrue(!prompt.isShowing());

        // Button b opens an update dialog; its ignore button stores the asserted value under
        // ignore_check_update.
        a.findViewById(R.id.id_test_b).performClick();
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("更新内容", ((TextView) update.findViewById(R.id.id_tab_dlg_content)).getText().toString());
        update.findViewById(R.id.id_tab_dlg_ignore).performClick();
        assertEquals("ffe.es", Utils.getStringPreference(app, "ignore_check_update", ""));
    }
}
