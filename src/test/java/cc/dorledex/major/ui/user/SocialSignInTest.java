/*
 * Runs Google and Facebook sign-in on LoginActivity under Robolectric against the shared
 * TestServer, supplying each provider's reply by hand instead of opening the provider. Google
 * replies are built by googleResult and delivered with receiveResult. Facebook's account is set on
 * UMShareAPI before the tap, and facebookStarts waits for the screen that follows. An unknown
 * Facebook account gets a generated guest account and is sent to BindEmailAty with that guest's
 * mail and password. Payments.stub sets what the new-user gift request returns, and requests
 * counts log lines to show that a cancel sends nothing.
 */
package cc.dorledex.major.ui.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cc.dorledex.major.R;
import cc.dorledex.major.common.util.AccountUtil;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.testsupport.Payments;
import cc.dorledex.major.testsupport.TestServer;
import cc.dorledex.major.ui.user.login.LoginActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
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

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Google and Facebook sign-in on LoginActivity: a known account, a guest account for an unknown one, the new-user gift. */
@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest {

    @ClassRule
    public static final TestServer server = new TestServer();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        server.useIn(context);
        AccountUtil.clearLoginData(context);
    }

    private static long requests(String path) {
        // Counts log lines containing "] ", the path and a trailing space, so a longer path that
        // merely begins with this one is not counted; "v4/user/login.do2" would not match
        // "v4/user/login.do".
        return server.lines().stream().filter(l -> l.contains("] " + path + " ")).count();
    }

    /** what the Google sign-in screen hands back: the account, or a cancel */
    static Intent googleResult(String id) throws Exception {
        // A null id stands for a cancel, which carries only a status extra and no account.
        if (id == null) return new Intent().putExtra("googleSignInStatus", new Status(12501));
        // Builds the account from a JSON string through GoogleSignInAccount.zaa, with the given id
        // used for both identifier fields; the display name is not checked by the tests.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"" + id + "\",\"displayName\":\"Fay\","
                + "\"expirationTime\":\"4102444800\",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"" + id + "\"}");
        // A success carries both the account and a success status in its extras.
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    @Test
    public void googleSignsInAKnownAccountAndACancelDoesNothing() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(login);
        // Taken before the clicks, so the cancel is shown to add no sign-in request without
        // relying on a fixed count.
        long logins = requests("v4/user/login.do");

        login.findViewById(R.id.id_google_login).performClick();
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        assertEquals(GoogleSignInHelper.RC_SIGN_IN, signIn.requestCode);
        shadow.receiveResult(signIn.intent, Activity.RESULT_CANCELED, googleResult(null));
        // Runs whatever the result handler posted before checking that nothing was sent and that
        // the screen stays open.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(logins, requests("v4/user/login.do"));
        assertFalse(login.isFinishing());

        login.findViewById(R.id.id_google_login).performClick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, googleResult("google-uid-1001"));
        TestServer.await(login::isFinishing);
        assertEquals(10002L, (long) UserSession.getInstance().getUserId(context));
        assertEquals("free@mail.example", UserSession.getInstance().getUserName(context));
    }

    /** taps Facebook on the login screen and returns the screen that it then starts for a result */
    private static ShadowActivity.IntentForResult facebookStarts(LoginActivity login) throws Exception {
        login.findViewById(R.id.id_facebook_login).performClick();
        ShadowActivity.IntentForResult[] started = {null};
        // The tap may post delayed work before it starts the next screen, so each poll moves the
        // main looper clock 500 ms and then takes the started intent; the one-element array lets
        // the lambda hand the intent out.
        TestServer.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return (started[0] = shadowOf(login).getNextStartedActivityForResult()) != null;
        });
        return started[0];
    }

    @Test
    public void facebookGivesAnUnknownAccountAGuestAccountThenBindEmailAndTheNewUserGift() throws Exception {
        // This gift stub carries a message, which the gift dialog must show later.
        Payments.stub(server, "gift?msg=A%20VIP%20day%20for%20you");
        // Sets the account the share SDK reports for Facebook, so the tap signs in as fb-2002
        // without a real provider login.
        UMShareAPI.get(context).setAccount(SHARE_MEDIA.FACEBOOK, "fb-2002", "Ann");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // register and sign in a guest account, bind Facebook to it, then ask for an e-mail
        ShadowActivity.IntentForResult bind = facebookStarts(login);
        assertEquals(BindEmailAty.class.getName(), bind.intent.getComponent().getClassName());
        String guest = bind.intent.getStringExtra("origin_mail");
        assertTrue(guest, guest.startsWith("user-fb-2002") && guest.endsWith("-guest@mail.example"));

        BindEmailAty bindEmail = Robolectric.buildActivity(BindEmailAty.class, bind.intent).setup().get();
        SignInTest.type(bindEmail, R.id.id_tv_binding_email, "ann.fb@mail");
        SignInTest.type(bindEmail, R.id.id_tv_email_pwd, "ann12345");
        bindEmail.findViewById(R.id.id_btn_binding).performClick();
        // As on the register screen, an address without a dotted domain is refused at once with
        // the same toast.
        assertEquals(context.getString(R.string.user_regist_input_valid_email), SignInTest.toast());
        SignInTest.type(bindEmail, R.id.id_tv_binding_email, "ann.fb@mail.example");
        bindEmail.findViewById(R.id.id_btn_binding).performClick();
        TestServer.await(bindEmail::isFinishing);

        // Delivers the bind screen's outcome to the login screen as a cancel; this return is what
        // brings up the gift dialog checked next.
        shadowOf(login).receiveResult(bind.intent, Activity.RESULT_CANCELED, null);
        Dialog gift = ShadowDialog.getLatestDialog();
        assertTrue(gift.isShowing());
        assertEquals("A VIP day for you", ((TextView) gift.findViewById(R.id.id_invpn_dlg_content)).getText().toString());

        // the Facebook account now signs in to the account with the bound e-mail
        Payments.stub(server, "gift?msg=");
        // With the session cleared and an empty gift message, the same Facebook account must now
        // resolve to the bound address instead of a guest.
        AccountUtil.clearLoginData(context);
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        again.findViewById(R.id.id_facebook_login).performClick();
        TestServer.await(again::isFinishing);
        assertEquals("ann.fb@mail.example", UserSession.getInstance().getUserName(context));
    }

    @Test
    public void aGuestHasItsOwnPasswordAndOnSigningInAgainCanStillBindAnEmail() throws Exception {
        Payments.stub(server, "gift?msg=");
        UMShareAPI.get(context).setAccount(SHARE_MEDIA.FACEBOOK, "fb-2003", "Bea");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowActivity.IntentForResult started = facebookStarts(login);
        String guest = started.intent.getStringExtra("origin_mail"), pass = started.intent.getStringExtra("origin_pwd");
        // Only the single fixed value "111111" is ruled out; the generated password is otherwise
        // unchecked.
        assertFalse("a guest's password is made for it, not one fixed in the app", "111111".equals(pass));
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_CANCELED, null);   // skips the e-mail

        // signed out, the guest signs in again with Facebook and is offered the e-mail with the same password
        AccountUtil.clearLoginData(context);
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        again.findViewById(R.id.id_facebook_login).performClick();
        TestServer.await(again::isFinishing);
        // This time the bind screen arrives as a plain start rather than a start for a result,
        // after the login screen has finished, and it carries the guest's stored mail and
        // password.
        Intent bind = shadowOf(again).getNextStartedActivity();
        assertEquals(guest, bind.getStringExtra("origin_mail"));
        assertEquals(pass, bind.getStringExtra("origin_pwd"));
        BindEmailAty bindEmail = Robolectric.buildActivity(BindEmailAty.class, bind).setup().get();
        SignInTest.type(bindEmail, R.id.id_tv_binding_email, "bea.fb@mail.example");
        SignInTest.type(bindEmail, R.id.id_tv_email_pwd, "bea12345");
        bindEmail.findViewById(R.id.id_btn_binding).performClick();
        TestServer.await(bindEmail::isFinishing);
        // Binding after a second sign-in also saves the new address as the user name.
        assertEquals("bea.fb@mail.example", UserSession.getInstance().getSavedUserName(context));
    }
}
