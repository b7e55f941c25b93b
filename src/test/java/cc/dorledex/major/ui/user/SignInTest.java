/*
 * Exercises e-mail registration and sign-in on three screens under Robolectric against the shared
 * TestServer, and supplies small helpers for the other user tests. type and toast have package
 * access and are imported statically by those tests. setUp clears login data after pointing the
 * app at the server, so every test begins signed out. The checks cover client-side e-mail
 * validation, server error toasts, the result code each screen finishes with, and what UserSession
 * records. They also check that a later visit fills in the e-mail but never the password.
 */
package cc.dorledex.major.ui.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import cc.dorledex.major.R;
import cc.dorledex.major.common.util.AccountUtil;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.testsupport.TestServer;
import cc.dorledex.major.ui.WebActivity;
import cc.dorledex.major.ui.user.login.LoginActivity;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** E-mail register and sign-in on RegisterActivity, LogInActivity and the tabbed LoginActivity, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @ClassRule
    public static final TestServer server = new TestServer();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        server.useIn(context);
        AccountUtil.clearLoginData(context);
    }

    /**
     * The cast means an id that is missing from the activity, or that is not an EditText, fails
     * the test with an exception rather than passing silently.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String toast() {
        // Callers put the expected text first in equals, so a missing toast simply reads as no
        // match.
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /** whether some stored preference holds that text as it is */
    static boolean stored(Context context, String text) {
        // Reads the "config" preferences file and turns every value of any type into a string, so
        // a password embedded inside a longer value is also found; an empty file gives false.
        return context.getSharedPreferences("config", Context.MODE_PRIVATE).getAll().values().stream().anyMatch(v -> String.valueOf(v).contains(text));
    }

    private static Intent next(Activity a) {
        // Consumes the intent from the shadow's queue, so two calls in a row return two different
        // starts in the order they happened.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void registerActivityRegistersThenSignsInAndShowsTermsAndPrivacy() throws Exception {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        reg.findViewById(R.id.id_terms_service).performClick();
        // Terms and privacy open a web screen; only the ending of the URL is checked, so the host
        // is not fixed.
        assertTrue(next(reg).getStringExtra("web_url").endsWith("termsofservices.html"));
        reg.findViewById(R.id.id_privacy_policy).performClick();
        Intent privacy = next(reg);
        assertEquals(WebActivity.class.getName(), privacy.getComponent().getClassName());
        assertTrue(privacy.getStringExtra("web_url").endsWith("privacypolicy.html"));

        type(reg, R.id.id_et_login_email, "ann@mail");
        type(reg, R.id.id_et_login_pwd, "ann12345");
        reg.findViewById(R.id.id_btn_login_submit).performClick();
        // The toast is compared without waiting, so "ann@mail" must be refused during the click
        // itself, before any request is sent.
        assertEquals(context.getString(R.string.user_regist_input_valid_email), toast());

        type(reg, R.id.id_et_login_email, "ann@mail.example");
        reg.findViewById(R.id.id_btn_login_submit).performClick();
        // Registration followed by sign-in ends with the screen finishing with RESULT_OK; the id
        // only has to be positive because the server assigns it to the new account.
        TestServer.await(reg::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        assertTrue(UserSession.getInstance().getUserId(context) > 0);
        assertEquals("ann@mail.example", UserSession.getInstance().getSavedUserName(context));
    }

    @Test
    public void logInActivitySignsInOpensRegisterAndForgotPassword() throws Exception {
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
        login.findViewById(R.id.actionbar_right_btn).performClick();
        // The action bar button opens registration for a result, while forgot password is a plain
        // start, so the two are read from different shadow queues.
        assertEquals(RegisterActivity.class.getName(), shadowOf(login).getNextStartedActivityForResult().intent.getComponent().getClassName());
        login.findViewById(R.id.id_tv_forget_pwd).performClick();
        assertEquals(InputVerifyCodeActivity.class.getName(), next(login).getComponent().getClassName());

        type(login, R.id.id_et_login_email, "free@mail.example");
        type(login, R.id.id_et_login_pwd, "wrong-password");
        login.findViewById(R.id.id_btn_login_submit).performClick();
        TestServer.await(() -> "Wrong e-mail or password".equals(toast()));

        type(login, R.id.id_et_login_pwd, "free123456");
        login.findViewById(R.id.id_btn_login_submit).performClick();
        TestServer.await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(10002L, (long) UserSession.getInstance().getUserId(context));
        // Scans every stored preference, so a plain copy of the password under any key fails the
        // test.
        assertFalse("the password is not kept readable on the device", stored(context, "free123456"));
        LogInActivity back = Robolectric.buildActivity(LogInActivity.class).setup().get();   // the e-mail alone is filled in
        assertEquals("free@mail.example", text(back, R.id.id_et_login_email));
        assertEquals("", text(back, R.id.id_et_login_pwd));
    }

    @Test
    public void loginActivityRegistersOnItsTabSignsInAndOpensForgotPassword() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(context, LoginActivity.class).putExtra(LoginActivity.PARAM_AIM_TAB, LoginActivity.TAB_REGISTER)).setup().get();
        login.findViewById(R.id.login_forget).performClick();
        assertEquals(InputVerifyCodeActivity.class.getName(), next(login).getComponent().getClassName());

        type(login, R.id.id_et_register_email, "vip@mail.example");
        type(login, R.id.id_et_register_pwd, "bob12345");
        login.findViewById(R.id.id_btn_register_submit).performClick();
        TestServer.await(() -> "This e-mail is already registered".equals(toast()));

        type(login, R.id.id_et_register_email, "bob@mail.example");
        login.findViewById(R.id.id_btn_register_submit).performClick();
        TestServer.await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("bob@mail.example", UserSession.getInstance().getSavedUserName(context));

        // The session is cleared, yet the next LoginActivity still fills in bob's address, which
        // shows that the saved e-mail outlives clearLoginData.
        AccountUtil.clearLoginData(context);
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("bob@mail.example", text(again, R.id.id_et_login_email));
        assertEquals("", text(again, R.id.id_et_login_pwd));
        type(again, R.id.id_et_login_email, "bob@mail.example");
        type(again, R.id.id_et_login_pwd, "bob12345");
        again.findViewById(R.id.id_btn_login_submit).performClick();
        TestServer.await(again::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertTrue(UserSession.getInstance().getUserId(context) > 10002);
    }
}
