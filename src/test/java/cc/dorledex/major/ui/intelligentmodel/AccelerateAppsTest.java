/*
 * Installs three packages through Robolectric's package manager, then drives
 * EditAccelerateAppsAty's search and selection. It checks that the choice is stored in
 * preferences, sent to the VPN controller's app filter and read back by IntelligentModelMainAty
 * after the in-memory selection is cleared. A second test saves a selected line and its rule file
 * and checks that only the rule lines are listed.
 */
package cc.dorledex.major.ui.intelligentmodel;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cc.dorledex.major.InVpnApplication;
import cc.dorledex.major.R;
import cc.dorledex.major.common.util.Constants;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.db.DbUtils;
import cc.dorledex.major.entity.AppInfo;
import cc.dorledex.major.entity.VpnLine;
import cc.dorledex.major.testsupport.TestServer;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing the apps to accelerate, and the smart-mode rules of the chosen line. */
@RunWith(RobolectricTestRunner.class)
public class AccelerateAppsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // AccelerateAppManager is a singleton that keeps its selection across tests, so it is
        // emptied first.
        AccelerateAppManager.getInstance().clearAll();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        String[][] apps = {{"com.example.maps", "Maps"}, {"com.example.chat", "Chat"}, {"com.example.service", "Service"}};
        for (String[] a : apps) {
            PackageInfo p = new PackageInfo();
            p.packageName = a[0];
            p.applicationInfo = new ApplicationInfo();
            p.applicationInfo.packageName = a[0];
            p.applicationInfo.nonLocalizedLabel = a[1];
            pm.installPackage(p);
            if (a[1].equals("Service")) continue; // no launcher entry: not listed
            // Each listed app needs an activity answering MAIN with the LAUNCHER category.
            ComponentName main = new ComponentName(a[0], a[0] + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
            f.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, f);
        }
    }

    private static String row(ListView list, int i) {
        // The row is built straight from the adapter, so it does not depend on which rows the
        // ListView has created.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.id_tv_app_name)).getText().toString();
    }

    @Test
    public void searchAddAndRemoveAcceleratedApps() throws Exception {
        EditAccelerateAppsAty a = Robolectric.buildActivity(EditAccelerateAppsAty.class).setup().get();
        ListView list = a.findViewById(R.id.id_lv_accelerate_apps);
        // The app list loads asynchronously; it holds two entries, Chat before Maps.
        TestServer.await(() -> list.getAdapter().getCount() == 2);
        assertEquals("Chat", row(list, 0));

        EditText search = a.findViewById(R.id.id_et_search_app);
        // Typing "Ma" filters the list at once, leaving Maps; tapping it stores its package under
        // accelerate_app_list.
        search.setText("Ma");
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertTrue(Utils.getStringPreference(app, "accelerate_app_list", "").contains("com.example.maps"));

        // the chosen ones first
        search.setText("");
        // Maps, now chosen, moves to row 0 and Chat to row 1.
        assertEquals("Maps", row(list, 0));
        list.performItemClick(null, 1, 1);
        assertEquals(2, AccelerateAppManager.getInstance().getSelectedApps().size());
        // Tapping a chosen app again removes it, from the selection and from the stored list
        // alike.
        list.performItemClick(null, 0, 0);
        assertFalse(Utils.getStringPreference(app, "accelerate_app_list", "").contains("com.example.maps"));
        // and the VPN routes just the chosen app
        assertEquals(java.util.Collections.singletonList("com.example.chat"),
                InVpnApplication.getInstance().getVpnController().getAppFilter());

        // a new start reads the choice back from the settings
        AccelerateAppManager.getInstance().clearAll();
        // The manager was just cleared, so the count of 1 and the chat entry must come back from
        // accelerate_app_list.
        IntelligentModelMainAty main = Robolectric.buildActivity(IntelligentModelMainAty.class).setup().get();
        assertEquals("1", ((TextView) main.findViewById(R.id.id_tv_accelerate_count)).getText().toString());
        AppInfo chat = AccelerateAppManager.getInstance().getSelectedApps().get(0);
        assertEquals("com.example.chat", chat.getPackageName());
    }

    @Test
    public void theRulesOfTheChosenLineAreListed() {
        // The line carries only defaultRuleUrl, and the rule file is stored in the database under
        // that same URL.
        Utils.saveSelectedLine(app, new Gson().fromJson("{\"defaultRuleUrl\":\"http://h/default.conf\"}", VpnLine.class));
        new DbUtils(app, Constants.dbPathFormat).saveRuleFile("http://h/default.conf",
                "[General]\ndns-server = 127.0.0.1\n[Rule]\nDOMAIN-SUFFIX,example.com,PROXY\nFINAL,DIRECT\n");
        IntelligentModelMainAty a = Robolectric.buildActivity(IntelligentModelMainAty.class).setup().get();
        ListView rules = a.findViewById(R.id.id_lv_intelli_rules);
        // Only the two lines of the [Rule] section are listed, in file order; the [General] line
        // is not.
        assertEquals(2, rules.getAdapter().getCount());
        assertEquals("DOMAIN-SUFFIX,example.com,PROXY",
                ((TextView) rules.getAdapter().getView(0, null, rules).findViewById(R.id.intelli_rule_item_address)).getText().toString());
    }
}
