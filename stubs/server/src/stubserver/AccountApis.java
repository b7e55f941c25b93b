/*
 * Stand-in backend (see ApiServer): what the account screens ask for besides register, sign in,
 * refresh and sign out (UserApis) - the password reset by a mailed code, change of password and
 * e-mail, a real e-mail for a guest account, and the third-party accounts bound to an account
 * (bind, list, unbind). Mailed codes are not sent: the server keeps them and logs the mail.
 * The new-user gift: while a gift is on offer (_stub/gift?msg=TEXT, an empty msg ends it), the
 * first sign-in of an account made here answers 119 with the gift text.
 * Status codes as the app reads them: 1 success, -1 refused (msg shown), -5 token no longer
 * valid, -130 the third-party account is bound to another account.
 */
package stubserver;

import static stubserver.ApiServer.map;

import stubserver.ApiServer.Call;
import stubserver.ApiServer.Reply;
import stubserver.Store.User;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class AccountApis {

    static final String MAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
    /** third-party login types: QQ, WeChat, Google, Facebook */
    static final Set<Integer> PLATFORMS = Set.of(2, 5, 6, 7);

    /** reset codes by e-mail (lower case), the last one mailed */
    static final Map<String, String> resetCodes = new HashMap<>();
    /** accounts that have signed in at least once (the seeded ones count as old) */
    static final Set<Long> signedIn = new HashSet<>();
    /** the new-user gift text, null when none is on offer */
    static String gift;
    private static final SecureRandom random = new SecureRandom();

    static void register(ApiServer s) {
        Store store = s.store;
        signedIn.addAll(store.users.keySet());

        s.controls.put("gift", q -> {
            String msg = q.getOrDefault("msg", "");
            gift = msg.isEmpty() ? null : msg;
            return "ok";
        });

        // mails a 4-digit code to an account's e-mail; a new request replaces the old code
        s.endpoints.put("v4/user/forgetPassword.do", c -> {
            User u = store.byOpenId(c.str("openId").trim());
            if (u == null) {
                return Reply.fail(-1, "No account with this e-mail");
            }
            String code = String.format("%04d", random.nextInt(10000));
            resetCodes.put(u.openId.toLowerCase(), code);
            ApiServer.log("mail to " + u.openId + ": password reset code " + code);
            return Reply.ok("The code has been sent to your e-mail", null);
        });

        s.endpoints.put("v4/user/forgetUpdatePassword.do", c -> {
            User u = store.byOpenId(c.str("openId").trim());
            String code = u == null ? null : resetCodes.get(u.openId.toLowerCase());
            if (code == null || !code.equals(c.str("verificationCode").trim())) {
                return Reply.fail(-1, "Wrong or expired verification code");
            }
            Reply bad = checkPassword(c.str("newPassword"));
            if (bad != null) return bad;
            resetCodes.remove(u.openId.toLowerCase());
            u.password = c.str("newPassword");
            return Reply.ok("Password reset", null);
        });

        s.endpoints.put("v4/user/updatePassword.do", c -> {
            User u = store.session(c);
            if (u == null) return Reply.fail(-5, "Please sign in again");
            if (!u.password.equals(c.str("password"))) {
                return Reply.fail(-1, "The current password is wrong");
            }
            Reply bad = checkPassword(c.str("newPassword"));
            if (bad != null) return bad;
            u.password = c.str("newPassword");
            return Reply.ok("Password changed", null);
        });

        s.endpoints.put("v4/user/changeAccount.do", c -> {
            User u = store.session(c);
            if (u == null) return Reply.fail(-5, "Please sign in again");
            if (!u.password.equals(c.str("password"))) {
                return Reply.fail(-1, "The password is wrong");
            }
            Reply bad = checkNewMail(store, u, c.str("newAccount").trim());
            if (bad != null) return bad;
            u.openId = c.str("newAccount").trim();
            return Reply.ok("E-mail changed", null);
        });

        // a guest account (or any e-mail account) takes a real e-mail and its own password
        s.endpoints.put("v4/user/account/bindEmail.do", c -> {
            User u = store.session(c);
            if (u == null) return Reply.fail(-5, "Please sign in again");
            if (!u.openId.equalsIgnoreCase(c.str("openId").trim()) || !u.password.equals(c.str("password"))) {
                return Reply.fail(-1, "The account's e-mail or password is wrong");
            }
            Reply bad = checkNewMail(store, u, c.str("newAccount").trim());
            if (bad == null) bad = checkPassword(c.str("newPassword"));
            if (bad != null) return bad;
            u.openId = c.str("newAccount").trim();
            u.password = c.str("newPassword");
            return Reply.ok("E-mail bound", null);
        });

        s.endpoints.put("v4/user/account/bind.do", c -> {
            User u = store.session(c);
            if (u == null) return Reply.fail(-5, "Please sign in again");
            int type = (int) c.num("loginType");
            String openId = c.str("openId");
            if (!PLATFORMS.contains(type) || openId.isEmpty()) {
                return Reply.fail(-1, "Unknown sign-in platform");
            }
            User owner = store.byBound(type, openId);
            if (owner != null && owner != u) {
                return Reply.fail(-130, "This account is bound to another account");
            }
            u.bound.put(type, openId);
            return Reply.ok("Bound", null);
        });

        // the e-mail first, then the platforms by login type
        s.endpoints.put("v4/user/account/bound/list.do", c -> {
            User u = store.session(c);
            if (u == null) return Reply.fail(-5, "Please sign in again");
            List<Object> bound = new ArrayList<>();
            bound.add(map("loginType", UserApis.EMAIL, "account", u.openId));
            for (Map.Entry<Integer, String> b : new TreeMap<>(u.bound).entrySet()) {
                bound.add(map("loginType", b.getKey(), "account", b.getValue()));
            }
            return Reply.ok(map("bound", bound));
        });

        s.endpoints.put("v4/user/account/unbind.do", c -> {
            User u = store.session(c);
            if (u == null) return Reply.fail(-5, "Please sign in again");
            int type = (int) c.num("loginType");
            if (!c.str("openId").equals(u.bound.get(type))) {
                return Reply.fail(-1, "This platform is not bound to the account");
            }
            // a guest account is reached only through its platforms: the last one stays
            if (u.openId.endsWith("-guest@mail.example") && u.bound.size() == 1) {
                return Reply.fail(-1, "Bind an e-mail before unbinding the last platform");
            }
            u.bound.remove(type);
            return Reply.ok("Unbound", null);
        });
    }

    /** the reply to a sign-in of u: 119 with the gift text on its first sign-in while a gift is on offer */
    static Reply signedIn(User u, Map<String, Object> fields) {
        boolean first = signedIn.add(u.id);
        return first && gift != null ? new Reply(119, gift, fields) : Reply.ok("Signed in", fields);
    }

    private static Reply checkPassword(String password) {
        return password.length() < 6 || password.length() > 50
                ? Reply.fail(-1, "The password needs 6 to 50 characters") : null;
    }

    private static Reply checkNewMail(Store store, User u, String mail) {
        if (!mail.matches(MAIL)) {
            return Reply.fail(-1, "Please enter a valid e-mail address");
        }
        User other = store.byOpenId(mail);
        if (other != null && other != u) {
            return Reply.fail(-1, "This e-mail is already registered");
        }
        return null;
    }
}
