/*
 * Stand-in backend (see ApiServer): the account endpoints - register, sign in, refresh, sign out.
 * Status codes as the app reads them: 1 success, -1 refused (msg shown), -5 token no longer valid.
 */
package stubserver;

import static stubserver.ApiServer.map;

import stubserver.ApiServer.Call;
import stubserver.ApiServer.Reply;
import stubserver.Store.User;

import java.util.Map;

public class UserApis {

    static final int EMAIL = 4;

    static void register(ApiServer s) {
        Store store = s.store;

        s.endpoints.put("v4/user/regist.do", c -> {
            String mail = c.str("openId").trim();
            if (c.num("loginType") != EMAIL || !mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return Reply.fail(-1, "Please enter a valid e-mail address");
            }
            if (c.str("password").length() < 6) {
                return Reply.fail(-1, "The password needs at least 6 characters");
            }
            if (store.byOpenId(mail) != null) {
                return Reply.fail(-1, "This e-mail is already registered");
            }
            User u = store.addUser(mail, c.str("password"));
            return Reply.ok("Registered", map("userId", u.id, "openId", u.openId));
        });

        s.endpoints.put("v4/user/login.do", c -> {
            if (!c.str("verify").equals(ApiServer.codec.getVerifyCode(c.str("mac"), c.str("time")))) {
                return Reply.fail(-1, "Verification failed, please try again");
            }
            int type = (int) c.num("loginType");
            User u;
            if (type == EMAIL) {
                u = store.byOpenId(c.str("openId"));
                if (u == null || !u.password.equals(c.str("password"))) {
                    return Reply.fail(-1, "Wrong e-mail or password");
                }
            } else {
                // a third-party sign-in: known only when an account is bound to that id
                u = store.byBound(type, c.str("openId"));
                if (u == null) {
                    return Reply.fail(-1, "No account for this sign-in");
                }
            }
            u.token = store.newToken();
            u.loginType = type;
            Map<String, Object> fields = userFields(u);
            fields.put("loginType", type);
            fields.put("openId", type == EMAIL ? u.openId : c.str("openId"));
            return AccountApis.signedIn(u, fields);
        });

        s.endpoints.put("v4/user/refresh.do", c -> {
            User u = store.session(c);
            return u == null ? Reply.fail(-5, "Please sign in again") : Reply.ok(userFields(u));
        });

        s.endpoints.put("v4/user/logout.do", c -> {
            User u = store.session(c);
            if (u == null) {
                return Reply.fail(-5, "Please sign in again");
            }
            u.token = null;
            return Reply.ok("Signed out", null);
        });
    }

    /** what the app stores of a signed-in user */
    static Map<String, Object> userFields(User u) {
        return map("userId", u.id, "token", u.token, "vip", u.isVip(), "vipEndTime", u.vipEndTime);
    }
}
