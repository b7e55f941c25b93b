/*
 * Two Robolectric tests of DbUtils, each on its own database name so neither sees the other's
 * rows: the rule-file cache keyed by URL together with syncLineRules, and the store of failed
 * purchase verifications, read by user, read by user and order, and then deleted.
 */
package cc.dorledex.major.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import cc.dorledex.major.entity.VerifyParams;
import cc.dorledex.major.entity.VpnLine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A plain Application replaces the app's own, so the app's startup code does not run under these
 * tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DbUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void ruleFileCachePerLine() {
        DbUtils db = new DbUtils(context, "rules.db");
        db.saveRuleFile("http://rules/a.conf", "[Rule]\nFINAL,DIRECT\n");
        // A second save for the same URL replaces the first, as the next assertion reads PROXY
        // back.
        db.saveRuleFile("http://rules/a.conf", "[Rule]\nFINAL,PROXY\n");
        db.saveRuleFile("http://rules/old.conf", "[Rule]\n");
        assertEquals("[Rule]\nFINAL,PROXY\n", db.getLineRuleFile("http://rules/a.conf").getRuleFile());

        Map<String, VpnLine> lines = new HashMap<>();
        lines.put("http://rules/a.conf", new VpnLine());
        lines.put("http://rules/b.conf", new VpnLine());
        // Given lines keyed by rule URL, returns the ones whose rules must be fetched and drops
        // stored URLs that no line uses.
        Map<String, VpnLine> refetch = db.syncLineRules(lines);

        // a is stored and fresh, b is new; old is no line's any more and goes
        assertEquals(1, refetch.size());
        assertTrue(refetch.containsKey("http://rules/b.conf"));
        // A dropped URL still returns an object whose rule file is null, not null itself.
        assertNull(db.getLineRuleFile("http://rules/old.conf").getRuleFile());
        assertEquals("[Rule]\nFINAL,PROXY\n", db.getLineRuleFile("http://rules/a.conf").getRuleFile());
    }

    @Test
    public void failedVerificationsAreKeptUntilDeleted() {
        DbUtils db = new DbUtils(context, "verify.db");
        VerifyParams params = new VerifyParams();
        params.setUserId(7);
        params.setOrderId(9);
        params.setOrderCode("O-9");
        params.setPayPlatform("google");
        params.setVerification("purchase-data");
        params.setSign("signature");
        db.saveVerifyFail(params);

        List<VerifyParams> fails = db.getVerifyFailsByUser(7);
        assertEquals(1, fails.size());
        assertEquals("O-9", fails.get(0).getOrderCode());
        // Looked up by user 7 and order 9; user 8 has nothing stored.
        assertEquals("signature", db.getVerifyFail(context, 7, 9).getSign());
        assertTrue(db.getVerifyFailsByUser(8).isEmpty());

        db.deleteVerifyFail(7, 9);
        // After deletion the lookup returns null, not an empty object.
        assertNull(db.getVerifyFail(context, 7, 9));
    }
}
