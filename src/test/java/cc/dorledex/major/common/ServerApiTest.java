/*
 * Each test starts logged out with the app pointed at TestServer, then drives ServerApi: a
 * synchronous register followed by a login through a main-looper handler, a VIP login that must
 * start the authority refresh service, a refused password, and a free authority that must be
 * stored encrypted. One test garbles a single reply to show that a failed decode returns null and
 * stores nothing, and one checks the https fallback when no host is known.
 */
package cc.dorledex.major.common;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cc.dorledex.major.common.util.AccountUtil;
import cc.dorledex.major.common.util.ServicePath;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.ServiceData;
import cc.dorledex.major.service.RefreshAuthorityInfoService;
import cc.dorledex.major.testsupport.TestServer;

import com.wifiin.inesdk.sdkEntity.ConnectParam;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in and VPN authority through ServerApi, the real HttpClient and codec, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {

    /**
     * One server for the whole class; setUp points the app at it again before each test.
     */
    @ClassRule
    public static final TestServer server = new TestServer();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Cleared first so session data left by an earlier test cannot make a login check pass.
        AccountUtil.clearLoginData(context);
        server.useIn(context);
    }

    /** login on a worker thread; the one message it sends to its handler */
    private Message login(String mail, String password) throws Exception {
        final Message[] reply = new Message[1];
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            // Copied because the looper recycles a message once its handler returns; keeping msg
            // itself would leave an emptied object.
            reply[0] = Message.obtain(msg);
            return true;
        });
        // The 4 matches the loginType "4" sent when registering.
        new ServerApi().login(context, mail, password, 4, handler);
        TestServer.await(() -> reply[0] != null);
        return reply[0];
    }

    @Test
    public void withNoStoredHostTheDefaultServerIsReachedOverHttps() throws Exception {
        // Empties the stored host and nulls the cached field on the singleton by reflection, so
        // getFullUrl has neither source and must use its default.
        Utils.setStringPreference(context, "server_dynamic_host", "");
        java.lang.reflect.Field host = UserSession.class.getDeclaredField("serverHost");
        host.setAccessible(true);
        host.set(UserSession.getInstance(), null);
        assertTrue(ServicePath.getFullUrl(context, ServicePath.UrlTypeEnum.UserLogin).startsWith("https://"));
    }

    @Test
    public void registerThenLoginStoresTheSession() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("openId", "new.user@mail.example");
        params.put("password", "secret12");
        params.put("smsCode", "");
        params.put("loginType", "4");
        ServiceData registered = new ServerApi().requestWithState(context, ServicePath.UrlTypeEnum.Register, params, "用户注册");
        // A status of 1 marks success; requestWithState returns its result on the calling thread.
        assertEquals(1, registered.getStatus());

        Message reply = login("new.user@mail.example", "secret12");

        // what 1 is the success reply and -1 the refusal, as the wrong-password test shows.
        assertEquals(1, reply.what);
        UserSession session = UserSession.getInstance();
        assertTrue(session.getUserId(context) > 0);
        assertEquals(32, session.getToken(context).length());
        assertFalse(session.isVip(context));
        assertEquals("new.user@mail.example", Utils.getStringPreference(context, "login_open_id", ""));
    }

    @Test
    public void vipLoginStartsTheAuthorityRefresh() throws Exception {
        Message reply = login("vip@mail.example", "vip123456");

        assertEquals(1, reply.what);
        assertTrue(UserSession.getInstance().isVip(context));
        // The login itself starts the service, so it is the next one recorded by the application
        // shadow.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RefreshAuthorityInfoService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordIsRefusedAndStoresNothing() throws Exception {
        Message reply = login("vip@mail.example", "not-the-password");

        assertEquals(-1, reply.what);
        assertEquals("Wrong e-mail or password", reply.obj);
        // Cast so the long overload compares the stored id with 0.
        assertEquals(0L, (long) UserSession.getInstance().getUserId(context));
        assertEquals("", UserSession.getInstance().getToken(context));
        assertFalse(AccountUtil.hasLoginUser(context));
    }

    @Test
    public void freeAuthorityIsStoredEncrypted() {
        ConnectParam param = new ServerApi().requestFreeAuthority(context);

        assertTrue(AccountUtil.isAuthorityValid(param));
        String stored = Utils.getStringPreference(context, "free_vpn_authority_info", "");
        // The stored string not containing the key shows it is not kept as plain text; reading it
        // back must still give the same key and token.
        assertFalse(stored.contains(param.getAuthKey()));
        ConnectParam read = AccountUtil.getFreeVpnAuthority(context);
        assertEquals(param.getAuthKey(), read.getAuthKey());
        assertEquals(param.getToken(), read.getToken());
    }

    @Test
    public void aReplyThatDoesNotDecodeIsAFailedRequest() throws Exception {
        server.garbleNextReply(ServicePath.getPath(ServicePath.UrlTypeEnum.FreeAuthority));

        // Only the next reply is garbled: the first request returns null and stores nothing, and
        // the second succeeds normally.
        assertNull(new ServerApi().requestFreeAuthority(context));
        assertEquals("", Utils.getStringPreference(context, "free_vpn_authority_info", ""));
        assertNotNull(new ServerApi().requestFreeAuthority(context));
    }
}
