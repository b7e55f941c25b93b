/*
 * Drives the signed-in user's screens under Robolectric against the test server: changing the
 * password and the e-mail, the e-mail page, the account page with its platform bindings and
 * sign-out, and the Mine page. Accounts come from the server's data or are registered in the test,
 * and sign-in goes through Payments.signIn. SignInTest supplies typing, the latest toast, and a
 * check for a password kept readable on the device. Each test types or clicks, waits for the
 * reply, then checks the started activity, the window flags, the stored session or the server's
 * request log.
 */
package cc.dorledex.major.ui.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cc.dorledex.major.R;
import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.AccountUtil;
import cc.dorledex.major.common.util.ServicePath;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.testsupport.Payments;
import cc.dorledex.major.testsupport.TestServer;
import cc.dorledex.major.ui.MyVipActivity;
import cc.dorledex.major.ui.SettingsActivity;

import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import static cc.dorledex.major.ui.user.SignInTest.toast;
import static cc.dorledex.major.ui.user.SignInTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The signed-in user's screens: change password and e-mail, the e-mail page, the account page, the Mine page. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @ClassRule
    public static final TestServer server = new TestServer();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        server.useIn(context);
        // Login data is cleared after useIn, so every test starts signed out; the Mine test relies
        // on this for its guest step.
        AccountUtil.clearLoginData(context);
    }

    /**
     * Class name of the next activity the screen started. It is taken off the queue, so later
     * calls see only newer starts.
     */
    private static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * True when the window's flags lack FLAG_NOT_TOUCHABLE, so the screen takes touches; used
     * after a refused request.
     */
    private static boolean touchable(Activity a) {
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    @Test
    public void changePasswordThenChangeEmailFromTheEmailPage() throws Exception {
        Payments.signIn(context, "vip@mail.example", "vip123456");
        assertFalse("the password is not kept readable on the device", SignInTest.stored(context, "vip123456"));
        ChangePasswordActivity pwd = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(pwd, R.id.change_old_pass_edt, "vip123456");
        type(pwd, R.id.change_new_pass_edt, "vip654321");
        // The confirmation differs from the new password in its last digit, so the screen refuses
        // with a toast before any request.
        type(pwd, R.id.change_new_pass2_edt, "vip654320");
        pwd.findViewById(R.id.id_rl_change_pwd).performClick();
        assertEquals(context.getString(R.string.change_pass_input_differ), toast());
        type(pwd, R.id.change_new_pass2_edt, "vip654321");
        pwd.findViewById(R.id.id_rl_change_pwd).performClick();
        TestServer.await(pwd::isFinishing);
        // After the change, the session recognises only the new password, and the new password is
        // not stored readable either.
        assertTrue(UserSession.getInstance().isPassword(context, "vip654321"));
        assertFalse(UserSession.getInstance().isPassword(context, "vip123456") || SignInTest.stored(context, "vip654321"));

        EmailAty page = Robolectric.buildActivity(EmailAty.class).setup().get();
        // The e-mail page shows the account's mail and opens both change screens.
        assertEquals("vip@mail.example", ((TextView) page.findViewById(R.id.account_user_mail)).getText().toString());
        page.findViewById(R.id.account_modify_password).performClick();
        assertEquals(ChangePasswordActivity.class.getName(), started(page));
        page.findViewById(R.id.account_mail_rl).performClick();
        assertEquals(ChangeMailActivity.class.getName(), started(page));

        ChangeMailActivity mail = Robolectric.buildActivity(ChangeMailActivity.class).setup().get();
        type(mail, R.id.change_mail_account1, "vera@mail.example");
        type(mail, R.id.change_mail_account2, "vera@mail.example");
        // The old password must now be refused by the server, which proves the change above
        // reached it.
        type(mail, R.id.change_mail_pass_et, "vip123456");
        mail.findViewById(R.id.change_mail_ok_btn).performClick();
        TestServer.await(() -> "The password is wrong".equals(toast()));
        assertTrue("the screen takes touches again after a refusal", touchable(mail));
        type(mail, R.id.change_mail_pass_et, "vip654321");
        mail.findViewById(R.id.change_mail_ok_btn).performClick();
        TestServer.await(mail::isFinishing);
        assertEquals("vera@mail.example", UserSession.getInstance().getUserName(context));

        // Signing in with the new mail and the new password reaches the same account, id 10001.
        Payments.signIn(context, "vera@mail.example", "vip654321");
        assertEquals(10001L, (long) UserSession.getInstance().getUserId(context));
    }

    @Test
    public void accountPageShowsTheUserBindsAndUnbindsPlatformsAndSignsOut() throws Exception {
        Payments.signIn(context, "free@mail.example", "free123456");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        View google = account.findViewById(R.id.id_ac_item_google), facebook = account.findViewById(R.id.id_ac_item_facebook);
        // This account starts with Google bound and Facebook not. The bound mark is the item's
        // selected state, which is set once the bindings load.
        TestServer.await(() -> google.findViewById(R.id.id_tv_ac_item_bound).isSelected());
        assertFalse(facebook.findViewById(R.id.id_tv_ac_item_bound).isSelected());
        assertEquals("10002", ((TextView) account.findViewById(R.id.id_tv_user_id)).getText().toString());
        assertEquals("free@mail.example", ((TextView) account.findViewById(R.id.id_tv_email_name)).getText().toString());
        account.findViewById(R.id.id_ac_item_e_mail).performClick();
        assertEquals(EmailAty.class.getName(), started(account));

        // Counts bind requests in the server's log, so the test can show that the second click
        // made exactly one more.
        long binds = server.lines().stream().filter(l -> l.contains("account/bind.do")).count();
        facebook.performClick();   // no Facebook account: the sign-in cancels, nothing is bound
        // Once the share API has a Facebook account, the next click signs in and binds.
        UMShareAPI.get(context).setAccount(SHARE_MEDIA.FACEBOOK, "fb-3003", "Fred");
        facebook.performClick();
        TestServer.await(() -> facebook.findViewById(R.id.id_tv_ac_item_bound).isSelected());
        assertEquals(binds + 1, server.lines().stream().filter(l -> l.contains("account/bind.do")).count());

        google.performClick();   // bound: unbind it once confirmed
        ShadowDialog.getLatestDialog().findViewById(R.id.id_dlg_confirm).performClick();
        TestServer.await(() -> !google.findViewById(R.id.id_tv_ac_item_bound).isSelected());
        google.performClick();   // unbound: Google sign-in, then bind
        // Google sign-in runs as an activity for a result. Feeding it a successful result binds
        // Google again and leaves Facebook bound as well.
        ShadowActivity.IntentForResult signIn = shadowOf(account).getNextStartedActivityForResult();
        shadowOf(account).receiveResult(signIn.intent, Activity.RESULT_OK, SocialSignInTest.googleResult("google-uid-1001"));
        TestServer.await(() -> google.findViewById(R.id.id_tv_ac_item_bound).isSelected());
        assertTrue(facebook.findViewById(R.id.id_tv_ac_item_bound).isSelected());

        // Signing out asks for confirmation, then finishes with RESULT_OK and leaves the session
        // with user id 0.
        account.findViewById(R.id.id_account_logout).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.id_dlg_confirm).performClick();
        TestServer.await(account::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
        assertEquals(0L, (long) UserSession.getInstance().getUserId(context));
    }

    @Test
    public void aGuestWithOnePlatformIsOfferedToBindAnEmail() throws Exception {
        // A new e-mail account, signed in and then given a Facebook account, which the first click
        // binds.
        Map<String, Object> register = new HashMap<>();
        register.put("openId", "gil-guest@mail.example");
        register.put("password", "111111");
        register.put("loginType", "4");
        new ServerApi().requestService(context, ServicePath.UrlTypeEnum.Register, register);
        Payments.signIn(context, "gil-guest@mail.example", "111111");
        UMShareAPI.get(context).setAccount(SHARE_MEDIA.FACEBOOK, "fb-4004", "Gil");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        View facebook = account.findViewById(R.id.id_ac_item_facebook);
        facebook.performClick();
        TestServer.await(() -> facebook.findViewById(R.id.id_tv_ac_item_bound).isSelected());

        facebook.performClick();   // its only platform: the dialog offers an e-mail instead
        // Confirming starts BindEmailAty for a result, with the signed-in mail as origin_mail.
        ShadowDialog.getLatestDialog().findViewById(R.id.id_dlg_confirm).performClick();
        Intent bind = shadowOf(account).getNextStartedActivityForResult().intent;
        assertEquals(BindEmailAty.class.getName(), bind.getComponent().getClassName());
        assertEquals("gil-guest@mail.example", bind.getStringExtra("origin_mail"));
    }

    @Test
    public void minePageRefreshesTheProfileSharesRatesAndOpensItsScreens() throws Exception {
        MineAty guest = Robolectric.buildActivity(MineAty.class).setup().get();
        // While signed out, the profile image opens the log-in screen.
        guest.findViewById(R.id.user_profile_iv).performClick();
        assertEquals(LogInActivity.class.getName(), started(guest));

        Payments.signIn(context, "free@mail.example", "free123456");
        // VIP is set to true locally first, so the page's profile refresh from the server can be
        // seen turning it false.
        UserSession.getInstance().setVip(context, true);
        MineAty mine = Robolectric.buildActivity(MineAty.class).setup().get();
        TestServer.await(() -> !UserSession.getInstance().isVip(context));   // the refreshed profile: not VIP
        assertEquals("10002", ((TextView) mine.findViewById(R.id.user_account_tv)).getText().toString());
        assertEquals("free@mail.example", ((TextView) mine.findViewById(R.id.id_tv_user_mail)).getText().toString());
        mine.findViewById(R.id.user_profile_iv).performClick();
        assertEquals(AccountActivity.class.getName(), started(mine));
        mine.findViewById(R.id.id_sv_myvip).performClick();
        assertEquals(MyVipActivity.class.getName(), started(mine));
        mine.findViewById(R.id.id_sv_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), started(mine));
        mine.findViewById(R.id.id_sv_rate).performClick();
        // Rate opens a store page for the app's package.
        assertTrue(shadowOf(mine).getNextStartedActivity().getDataString().endsWith("details?id=cc.dorledex.major"));
        mine.findViewById(R.id.id_sv_share).performClick();
        // Share starts a chooser after a reply; the text of the wrapped intent ends with an invite
        // parameter carrying user id 10002.
        TestServer.await(() -> shadowOf(mine).peekNextStartedActivity() != null);
        Intent share = shadowOf(mine).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("share.html?inviter=10002"));

        // With a token the server refuses, the page shows the token error toast and sends the user
        // to log in.
        UserSession.getInstance().setToken(context, "stale-token-0000");
        MineAty stale = Robolectric.buildActivity(MineAty.class).setup().get();
        TestServer.await(() -> context.getString(R.string.common_token_error).equals(toast()));
        assertEquals(LogInActivity.class.getName(), started(stale));
    }
}
