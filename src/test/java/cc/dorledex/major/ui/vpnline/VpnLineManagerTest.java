/*
 * Robolectric test of the line fetch against the shared TestServer. The fetch must succeed and
 * split its lines into two lists. Then each of three rule files must turn up in the vpn_line_rule
 * table. That table is written in the background, so it is polled rather than read once.
 */
package cc.dorledex.major.ui.vpnline;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cc.dorledex.major.common.util.Constants;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.db.DbHelper;
import cc.dorledex.major.entity.VpnLine;
import cc.dorledex.major.testsupport.TestServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The line list and its rule files, fetched from stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class VpnLineManagerTest {

    /**
     * A class rule, so one server serves every test of the class.
     */
    @ClassRule
    public static final TestServer server = new TestServer();

    @Test
    public void fetchedLinesAreStoredWithTheirRuleFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server.useIn(context);

        assertTrue(VpnLineManager.getInstance().fetchLinesFromServer(context));

        // the iOS line is dropped, the rest split by abroad
        List<VpnLine> china = VpnLineManager.getInstance().getLines("fragmentA");
        // One list is looked up by the literal "fragmentA" and the other by the manager's
        // constant, so both keys must match what the manager stores lines under.
        List<VpnLine> other = VpnLineManager.getInstance().getLines(VpnLineManager.fragmentBTag);
        assertEquals(2, china.size());
        assertEquals(3, other.size());
        // The empty default makes the assertion fail when the preference was never written.
        assertFalse(Utils.getStringPreference(context, "managered_line_ohter", "").isEmpty());

        // the rule files arrive in the background, into the table DbUtils keeps
        SQLiteDatabase db = new DbHelper(context, Constants.dbPathFormat).getReadableDatabase();
        for (String name : new String[]{"smart.conf", "global.conf", "default.conf"}) {
            // A one-element array holding the selection argument bound to the ? in the query.
            String[] url = {server.url() + "rules/" + name};
            TestServer.await(() -> {
                try (Cursor c = db.rawQuery("SELECT rule_file FROM vpn_line_rule WHERE rule_url=?", url)) {
                    // This is false while no row exists yet, or while the stored file lacks
                    // "[Rule]". Each poll opens and closes its own cursor.
                    return c.moveToNext() && c.getString(0).contains("[Rule]");
                }
            });
        }
        db.close();
    }
}
