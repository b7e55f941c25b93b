/*
 * Exercises IniUtil.parse and IneRule.toString as a round trip over a rule file with General, Rule
 * and Proxy sections. The tests show that parsing keeps the first dns-server address, drops a rule
 * with an unknown policy and keeps only the first FINAL line. Writing back emits exactly one
 * FINAL, so a reparse gives the same rules. setFinalPolicy refuses an unknown policy and creates
 * the Rule section when there is none.
 */
package cc.dorledex.major.iniResolve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IniUtilTest {

    private static final String RULES = "# rule file\n"
            + "[General]\n"
            + "dns-server = 127.0.0.53, 127.0.0.54\n"
            + "[Rule]\n"
            + "DOMAIN-SUFFIX,example.com,PROXY\n"
            + "GEOIP,CN,MATCH\n"
            + "IP-CIDR,127.0.0.0/8,DIRECT\n"
            + "FINAL,DIRECT\n"
            + "FINAL,REJECT\n";

    private static int count(String text, String part) {
        // Splits with limit -1 so trailing empty pieces are kept, and pieces minus one is the
        // number of matches. For example "FINAL,PROXY\n" splits into "" and ",PROXY\n", giving 1.
        // The part argument is a regex.
        return text.split(part, -1).length - 1;
    }

    @Test
    public void parseSetFinalAndWriteBack() {
        IneRule rule = IniUtil.parse(RULES);
        assertEquals("127.0.0.53", rule.getLeaf(IneRule.SECTION_GENERAL).getDnsServer());
        Leaf rules = rule.getLeaf(IneRule.SECTION_RULE);
        // an unknown policy is dropped, and the first FINAL is the one kept
        assertEquals(2, rules.rules.size());
        assertEquals("FINAL,DIRECT", rules.finalRule);

        // MATCH is the policy that was dropped with the GEOIP line, and it is refused as a final
        // policy too.
        assertFalse(rule.setFinalPolicy("MATCH"));
        assertTrue(rule.setFinalPolicy(Leaf.POLICY_PROXY));

        String written = rule.toString();
        // The whole written text is the failure message, so a duplicated FINAL shows up in the
        // report.
        assertEquals(written, 1, count(written, "FINAL"));
        IneRule again = IniUtil.parse(written);
        assertEquals("127.0.0.53", again.getLeaf(IneRule.SECTION_GENERAL).getDnsServer());
        // Comparing the rule lists shows the rules survive the write and the reparse in the same
        // order.
        assertEquals(rules.rules, again.getLeaf(IneRule.SECTION_RULE).rules);
        assertEquals("FINAL,PROXY", again.getLeaf(IneRule.SECTION_RULE).finalRule);
    }

    @Test
    public void finalAloneIsWrittenAndSetCreatesRuleSection() {
        String written = IniUtil.parse("[Rule]\nFINAL,REJECT\n").toString();
        // A file holding only a FINAL line writes back exactly, including the section header and
        // the trailing newline.
        assertEquals("[Rule]\nFINAL,REJECT\n", written);

        IneRule rule = IniUtil.parse("[General]\ndns-server = 127.0.0.53\n");
        assertFalse(rule.hasFinalRule());
        assertTrue(rule.setFinalPolicy(Leaf.POLICY_DIRECT));
        assertTrue(rule.hasFinalRule());
        assertEquals("FINAL,DIRECT", IniUtil.parse(rule.toString()).getLeaf(IneRule.SECTION_RULE).finalRule);
    }

    @Test
    public void linesOfAnUnknownSectionStayOutOfTheOneBefore() {
        // Host is not a known section, so its dns-server line must not overwrite the value parsed
        // under General.
        IneRule rule = IniUtil.parse("[General]\ndns-server = 127.0.0.53\n[Host]\ndns-server = 127.0.0.99\n");
        assertEquals("127.0.0.53", rule.getLeaf(IneRule.SECTION_GENERAL).getDnsServer());
    }

    @Test
    public void anEmptyValueAndAValueWithEqualsSignsAreKept() {
        // "skip-proxy =" with nothing after it must give an empty string, not a missing key. The
        // Proxy value splits only at the first equals sign, so "key=a=b" stays whole.
        IneRule rule = IniUtil.parse("[General]\nskip-proxy =\ndns-server = 127.0.0.53\n[Proxy]\nline = custom, 127.0.0.1, 443, key=a=b\n");
        assertEquals("", rule.getLeaf(IneRule.SECTION_GENERAL).values.get("skip-proxy"));
        assertEquals("127.0.0.53", rule.getLeaf(IneRule.SECTION_GENERAL).getDnsServer());
        assertEquals("custom, 127.0.0.1, 443, key=a=b", rule.getLeaf(IneRule.SECTION_PROXY).values.get("line"));
    }
}
