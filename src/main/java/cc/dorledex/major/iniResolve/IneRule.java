/*
 * Holds a parsed rule file as a map from section header to Leaf, filled by IniUtil.parse and read
 * back by header. It can also replace the single FINAL rule, and it writes the sections back out
 * in a fixed order: General, Proxy, Proxy Group, Rule, URL Rewrite, skipping any that are absent.
 */
package cc.dorledex.major.iniResolve;

import java.util.HashMap;
import java.util.Map;

public class IneRule {
    public static String SECTION_GENERAL = "[General]";
    public static String SECTION_PROXY = "[Proxy]";
    public static String SECTION_PROXY_GROUP = "[Proxy Group]";
    public static String SECTION_RULE = "[Rule]";
    public static String SECTION_URL_REWRITE = "[URL Rewrite]";

    // section name和content的映射
    Map<String, Leaf> leaves = new HashMap<>();

    /**
     * Replaces any Leaf already stored under the same name.
     */
    public void putLeaf(String name, Leaf leaf) {
        leaves.put(name, leaf);
    }

    /**
     *
     * @param id :section的名称，SECTION_GENERAL、SECTION_PROXY、SECTION_PROXY_GROUP、SECTION_RULE、SECTION_URL_REWRITE
     * @return
     */
    public Leaf getLeaf(String id) {
        // Returns null both when the map is empty and when the header is absent.
        if (leaves != null && leaves.size() > 0) {
            return leaves.get(id);
        }
        return null;
    }

    /**
     * rule中是否包含final
     * @return
     */
    public boolean hasFinalRule() {
        boolean result = false;
        Leaf rule = leaves.get(SECTION_RULE);
        if (rule != null) {
            // Looks only at finalRule, so a FINAL line kept in the rules list does not count.
            result = rule.finalRule != null;
        }

        return result;
    }

    /**
     * 设置FINAL的policy， <br>
     * 只能使用PROXY、DIRECT、REJECT，其余使用返回false
     * @param policy
     * @return
     */
    public boolean setFinalPolicy(String policy) {
        boolean set = false;

        // Any other value returns false and changes nothing; policy must not be null, since equals
        // is called on it.
        if (policy.equals(Leaf.POLICY_PROXY) || policy.equals(Leaf.POLICY_DIRECT) || policy.equals(Leaf.POLICY_REJECT)) {
            Leaf leaf = getLeaf(SECTION_RULE);
            if (leaf != null) {
                // Drops FINAL entries held as plain rules, because toString prints rules and then
                // finalRule and would otherwise emit more than one FINAL line.
                leaf.rules.remove("FINAL,PROXY");
                leaf.rules.remove("FINAL,DIRECT");
                leaf.rules.remove("FINAL,REJECT");

                leaf.finalRule = "FINAL," + policy;
            } else {
                // Without a [Rule] section, one is created holding only the FINAL line, so
                // toString will print it.
                leaf = new Leaf(SECTION_RULE);
                leaf.finalRule = "FINAL," + policy;
                putLeaf(SECTION_RULE, leaf);
            }

            set = true;
        }

        
        return set;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        
        // Keys outside the five known headers are never written.
        Leaf general = leaves.get(SECTION_GENERAL);
        if (general != null) {
            sb.append(general.toString());
        }
        
        Leaf proxy = leaves.get(SECTION_PROXY);
        if (proxy != null) {
            sb.append(proxy.toString());
        }
        
        Leaf proxyGroup = leaves.get(SECTION_PROXY_GROUP);
        if (proxyGroup != null) {
            sb.append(proxyGroup.toString());
        }
        
        Leaf rule = leaves.get(SECTION_RULE);
        if (rule != null) {
            sb.append(rule.toString());
        }
        
        Leaf urlRewrite = leaves.get(SECTION_URL_REWRITE);
        if (urlRewrite != null) {
            sb.append(urlRewrite.toString());
        }
        
        return sb.toString();
    }
}
