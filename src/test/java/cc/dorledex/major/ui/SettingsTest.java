/*
 * Checks where each row of SettingsActivity leads and what choosing a language in
 * MoreLanguageActivity changes. setUp clears login data so the account row starts signed out, and
 * next reads the class of the next started activity from the shadow. The language test follows one
 * choice into the stored preference, the resources' locale, a broadcast with VpnNotifyService's
 * language action and a relaunch of MainActivity.
 */
package cc.dorledex.major.ui;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.widget.ListView;

import cc.dorledex.major.R;
import cc.dorledex.major.common.util.AccountUtil;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.service.VpnNotifyService;
import cc.dorledex.major.ui.main.MainActivity;
import cc.dorledex.major.ui.user.AccountActivity;
import cc.dorledex.major.ui.user.LogInActivity;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen and the language choice. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AccountUtil.clearLoginData(app);
    }

    /**
     * Each call takes the next intent off the shadow's queue, so successive calls see successive
     * launches.
     */
    private static String next(ShadowActivity shadow) {
        return shadow.getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void eachSettingOpensItsPage() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(a);

        // The same row leads to LogInActivity while no user id is stored and to AccountActivity
        // once one is, so the session is read on every click.
        a.findViewById(R.id.settings_user_account).performClick();
        assertEquals(LogInActivity.class.getName(), next(shadow));
        UserSession.getInstance().setUserId(app, 10001L);
        a.findViewById(R.id.settings_user_account).performClick();
        assertEquals(AccountActivity.class.getName(), next(shadow));

        a.findViewById(R.id.settings_more_language).performClick();
        assertEquals(MoreLanguageActivity.class.getName(), next(shadow));

        a.findViewById(R.id.settings_connect_us).performClick();
        // The contact row starts a chooser whose target, under EXTRA_INTENT, is a multi-part send
        // to the support address.
        Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertArrayEquals(new String[]{"support@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The body ends with the app version, the OS release, the device model and the default
        // locale's country named in English, each separated by a blank line.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("Version: 2.0.0.20\n\nOS: Android " + Build.VERSION.RELEASE
                + "\n\nDevice: " + Build.MODEL + "\n\nLocation: " + Locale.getDefault().getDisplayCountry(Locale.ENGLISH)));

        // Both legal rows open a page whose address is passed under "web_url".
        a.findViewById(R.id.id_terms_service).performClick();
        assertEquals("http://www.vendor.example/termsofservices.html", shadow.getNextStartedActivity().getStringExtra("web_url"));
        a.findViewById(R.id.id_privacy_policy).performClick();
        assertEquals("http://www.vendor.example/privacypolicy.html", shadow.getNextStartedActivity().getStringExtra("web_url"));
    }

    @Test
    public void aChosenLanguageIsStoredAppliedAndTheMainScreenRelaunched() {
        MoreLanguageActivity a = Robolectric.buildActivity(MoreLanguageActivity.class).setup().get();
        ListView list = a.findViewById(R.id.language_list);
        // Ten languages are offered; row 9, the last, stands for "ja".
        assertEquals(10, list.getAdapter().getCount());

        list.performItemClick(null, 9, 9);
        // The choice is applied on the action bar's right button.
        a.findViewById(R.id.actionbar_right_btn).performClick();

        assertEquals("ja", Utils.getStringPreference(app, "language", ""));
        // Stored, applied to the activity's configuration, announced through VpnNotifyService's
        // language action, and MainActivity relaunched with CLEAR_TOP set.
        assertEquals("ja", a.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> VpnNotifyService.ACTION_CHANGE_SERVICE_LANGUAGE.equals(i.getAction())));
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
