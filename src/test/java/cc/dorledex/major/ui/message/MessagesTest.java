/*
 * Checks the message centre for the VIP account: how many messages count as unread and how the
 * list rows look. setUp signs out, points the app at the server and signs in through
 * ServerApi.login, waiting until the reply reaches a main-looper handler. The count test mixes a
 * read mark stored on the device with the server's own read flag. The row test fetches the list
 * with requestService directly and builds a MessageAdapter from it, so it does not depend on any
 * screen.
 */
package cc.dorledex.major.ui.message;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cc.dorledex.major.R;
import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.AccountUtil;
import cc.dorledex.major.common.util.ServicePath;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.ServiceData;
import cc.dorledex.major.testsupport.TestServer;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The message centre from stubs/server (misc.json: two messages to all, two to vip@, one of them read). */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @ClassRule
    public static final TestServer server = new TestServer();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AccountUtil.clearLoginData(app);
        server.useIn(app);
        // A one-element array, so the handler lambda can change a value the wait can see.
        final boolean[] done = {false};
        new ServerApi().login(app, "vip@mail.example", "vip123456", 4, new Handler(Looper.getMainLooper(), m -> done[0] = true));
        // Tests read the user id and token saved by this login, so they must not start before it
        // ends.
        TestServer.await(() -> done[0]);
    }

    @Test
    public void theUnreadCountLeavesOutMessagesReadHereOrThere() throws Exception {
        // One message is recorded as read on the device only; the server still has it as unread.
        Utils.setStringPreference(app, "read_msg_list", "[2]");
        new ServerApi().fetchMessages(app);
        // fetchMessages reports its result with the msg_count broadcast, so the saved count can
        // only be read after that broadcast has gone out.
        TestServer.await(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "cc.speedin.international.global.msg_count".equals(i.getAction())));
        // Four messages reach this account; one is read on the server and one on the device, so 4
        // − 1 − 1 = 2 remain unread.
        assertEquals(2, Utils.getIntPreference(app, "unread_count", -1));
    }

    @Test
    public void messageRowsShowTitleTimeAndWhetherRead() {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", UserSession.getInstance().getUserId(app));
        params.put("token", UserSession.getInstance().getToken(app));
        params.put("type", 2);
        // The same request the screen sends, made directly, so the adapter gets the server's raw
        // list.
        ServiceData data = new ServerApi().requestService(app, ServicePath.UrlTypeEnum.MyMessage, params);
        MessageAdapter adapter = new MessageAdapter(app, data.getFields().getList());
        // The two messages to all plus the two to this account give four rows.
        assertEquals(4, adapter.getCount());

        View unread = adapter.getView(0, null, null);
        assertEquals("A coupon is waiting for you", ((TextView) unread.findViewById(R.id.messagecenter_listitem_title)).getText().toString());
        assertEquals("2024-06-02 12:00", ((TextView) unread.findViewById(R.id.messagecenter_listitem_time)).getText().toString());
        assertEquals(R.drawable.my_message_pic_normal, icon(unread));
        // The first row's view is passed back in for reuse, which checks that a recycled row
        // switches to the grey icon for a read message.
        assertEquals(R.drawable.my_message_pic_gray, icon(adapter.getView(1, unread, null)));
    }

    private static int icon(View row) {
        // getCreatedFromResId gives the drawable resource the icon was loaded from, so tests
        // compare resource ids instead of pixels.
        return shadowOf(((ImageView) row.findViewById(R.id.messagecenter_listitem_logo)).getDrawable()).getCreatedFromResId();
    }
}
