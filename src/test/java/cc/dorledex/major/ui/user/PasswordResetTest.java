/*
 * Drives the password reset screens under Robolectric against the shared TestServer, then proves
 * each reset by signing in with the new password. setUp points the app at the server and clears
 * any stored login, so each flow starts signed out. The codes helper reads mailed reset codes back
 * out of the server's log lines, which is how a test gets the code a user would receive. The first
 * test walks InputVerifyCodeActivity through an unknown address, a send, the resend countdown and
 * a mismatched password pair. The second test feeds SetNewPwdActivity a code requested directly
 * through ServerApi.
 */
package cc.dorledex.major.ui.user;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import cc.dorledex.major.R;
import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.AccountUtil;
import cc.dorledex.major.common.util.ServicePath;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.testsupport.Payments;
import cc.dorledex.major.testsupport.TestServer;
import cc.dorledex.major.ui.user.login.LoginActivity;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static cc.dorledex.major.ui.user.SignInTest.toast;
import static cc.dorledex.major.ui.user.SignInTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The password reset by a mailed code: InputVerifyCodeActivity and SetNewPwdActivity, then sign-in with the new password. */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {

    /**
     * As a ClassRule, one server instance serves both tests in the class rather than being
     * restarted for each test.
     */
    @ClassRule
    public static final TestServer server = new TestServer();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        server.useIn(context);
        AccountUtil.clearLoginData(context);
    }

    /** the codes mailed to that address so far (the server's log) */
    private static String[] codes(String mail) {
        Pattern p = Pattern.compile(".*mail to " + Pattern.quote(mail) + ": password reset code (\\d{4})$");
        // matches() needs the whole line to fit, with the leading .* absorbing any prefix; results
        // keep log order, so index 0 is the first code and the highest index the newest.
        return server.lines().stream().map(p::matcher).filter(Matcher::matches).map(m -> m.group(1)).toArray(String[]::new);
    }

    @Test
    public void aResentCodeResetsThePasswordAndTheNewOneSignsIn() throws Exception {
        InputVerifyCodeActivity reset = Robolectric.buildActivity(InputVerifyCodeActivity.class).setup().get();
        // Held before the first send so that its clickability can be checked on both sides of the
        // countdown.
        View resend = reset.findViewById(R.id.id_btn_retrieve_verify_code);
        type(reset, R.id.id_tv_mail_forget, "nobody@mail.example");
        reset.findViewById(R.id.id_btn_submit_code).performClick();
        // An address with no account only gets a toast; await polls until the server's reply has
        // been shown.
        TestServer.await(() -> "No account with this e-mail".equals(toast()));

        type(reset, R.id.id_tv_mail_forget, "free@mail.example");
        reset.findViewById(R.id.id_btn_submit_code).performClick();
        // The code entry section turns visible only after a successful send, which is the sign
        // that the code was mailed.
        TestServer.await(() -> reset.findViewById(R.id.id_verify_layout_a).getVisibility() == View.VISIBLE);
        assertEquals(1, codes("free@mail.example").length);
        assertFalse(resend.isClickable());
        // Advancing the main looper's clock by 60 seconds runs the countdown's posted steps, after
        // which the resend button is clickable again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(resend.isClickable());
        resend.performClick();
        // the reply clears the code field and blocks the resend again: type only after it
        TestServer.await(() -> codes("free@mail.example").length == 2 && !resend.isClickable());

        // Index 1 is the resent code, so this shows that the newest code is accepted.
        type(reset, R.id.id_et_verify_code, codes("free@mail.example")[1]);
        type(reset, R.id.id_et_new_pwd_a, "fresh1234");
        type(reset, R.id.id_et_new_pwd_b, "fresh12345");
        reset.findViewById(R.id.id_btn_submit_code).performClick();
        // The mismatch is compared without waiting, so it must be reported during the click
        // itself, before any request.
        assertEquals(context.getString(R.string.user_set_new_pwd_not_consistent), toast());
        type(reset, R.id.id_et_new_pwd_b, "fresh1234");
        reset.findViewById(R.id.id_btn_submit_code).performClick();
        // peek does not consume the intent, so the next line can still read the same start.
        TestServer.await(() -> shadowOf(reset).peekNextStartedActivity() != null);
        assertEquals(LogInActivity.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());

        // Signing in with the new password shows that it took effect; 10002 is the user id
        // asserted for this address.
        Payments.signIn(context, "free@mail.example", "fresh1234");
        assertEquals(10002L, (long) UserSession.getInstance().getUserId(context));
    }

    @Test
    public void setNewPwdActivitySetsThePasswordWithAMailedCode() throws Exception {
        Map<String, Object> ask = new HashMap<>();
        ask.put("openId", "vip@mail.example");
        // Requests a reset code without going through the first screen; the reply status must be 1
        // before the mailed code is read from the log.
        assertEquals(1, new ServerApi().requestService(context, ServicePath.UrlTypeEnum.ForgetPassword, ask).getStatus());
        Intent intent = new Intent(context, SetNewPwdActivity.class)
                .putExtra("VerifyCode", codes("vip@mail.example")[0]).putExtra("UserEmailName", "vip@mail.example");
        SetNewPwdActivity set = Robolectric.buildActivity(SetNewPwdActivity.class, intent).setup().get();
        type(set, R.id.id_et_set_new_pass_a, "vipnew123");
        type(set, R.id.id_et_set_new_pass_b, "vipnew124");
        set.findViewById(R.id.id_btn_set_new_pwd).performClick();
        assertEquals(context.getString(R.string.user_set_new_pwd_not_consistent), toast());
        type(set, R.id.id_et_set_new_pass_b, "vipnew123");
        set.findViewById(R.id.id_btn_set_new_pwd).performClick();
        TestServer.await(() -> shadowOf(set).peekNextStartedActivity() != null);
        // This screen returns to LoginActivity, while the reset through InputVerifyCodeActivity
        // started LogInActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());

        Payments.signIn(context, "vip@mail.example", "vipnew123");
        assertEquals(10001L, (long) UserSession.getInstance().getUserId(context));
    }
}
