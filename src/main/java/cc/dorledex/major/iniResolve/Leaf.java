/*
 * Stores one section of a rule file. General, Proxy and Proxy Group use key=value pairs, while
 * Rule and URL Rewrite use an ordered list of rules plus one FINAL line. IniUtil fills it while
 * parsing, and IneRule prints it through toString, which picks the form by section name.
 */
package cc.dorledex.major.iniResolve;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Leaf {
    // key:value，key为等号前面的字符串（包括General、Proxy等），value为等号后面的字符串
    public Map<String, String> values = new HashMap<>();

    // 如需修改，请看[Rule]段落的使用说明
    public List<String> rules = new ArrayList<>();
    /**
     * Kept apart from rules so that toString always prints it last; it is printed only when it
     * starts with FINAL.
     */
    public String finalRule = null;

    // 固定的section名称为：[General]、[Proxy]、[Proxy Group]、[Rule]、[URL Rewrite]
    public String name;

    public Leaf(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static final String DNS_SERVER_KEY = "dns-server";
    public static final String BYPASS_TUN_KEY = "bypass-tun";

    public static final String TYPE_DOMAIN = "DOMAIN";
    public static final String TYPE_DOMAIN_SUFFIX = "DOMAIN-SUFFIX";
    public static final String TYPE_DOMAIN_KEYWORD = "DOMAIN-KEYWORD";
    public static final String TYPE_GEOIP = "GEOIP";
    public static final String TYPE_IP_CIDR = "IP-CIDR";
    public static final String TYPE_FINAL = "FINAL";

    public static final String POLICY_PROXY = "PROXY";
    public static final String POLICY_DIRECT = "DIRECT";
    public static final String POLICY_REJECT = "REJECT";

    /**
     * 仅在[General]的区域下有用
     *
     * 如果有多个，以第一个为准
     * @return
     */
    public String getDnsServer() {
        // Returns the first comma-separated entry of dns-server, trimmed, so ' a , b ' gives 'a';
        // returns null when the key is absent or the map is empty.
        String dns = null;

        if (values != null && values.size() > 0) {
            dns = values.get(DNS_SERVER_KEY);
            if (dns != null) {
                dns = dns.trim();
                if (dns.contains(",")) {
                    String[] tmps = dns.split(",");
                    dns = tmps[0].trim();
                }
            }
        }

        return dns;
    }

    /**
     * [Rule]内容的组成:<br>
     * (DOMAIN | DOMAIN-SUFFIX | DOMAIN-KEYWORD | IP-CIDR | GEOIP ) ,domain, policy <br>
     * 或者 <br>
     * FINAL，policy; (只能有一条)<br>
     * <br>
     * ##################################################################### <br>
     * policy只能是PROXY、DIRECT、REJECT三种之一，其余的为非法
     * @return
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        
        // The header is written as stored, so a Leaf built by the parser prints its bracketed
        // name.
        sb.append(name).append('\n');
        
        // Rule and URL Rewrite print only rules and finalRule; any values they hold are not
        // written.
        if (name.equals(IneRule.SECTION_RULE) || name.equals(IneRule.SECTION_URL_REWRITE)) {
            if (rules != null && rules.size() > 0) {
                for (String rule : rules) {
                    sb.append(rule).append('\n');
                }
            }

            if (finalRule != null && finalRule.startsWith(TYPE_FINAL)) {
                sb.append(finalRule).append('\n');
            }
        } else {
            if (values != null && values.size() > 0) {
                // HashMap order is used, so key=value lines may come out in a different order from
                // the input.
                Iterator iterator = values.keySet().iterator();

                while (iterator.hasNext()) {
                    String key = (String)iterator.next();
                    sb.append(key + " = " + values.get(key)).append('\n');
                }
            }
        }
        
        
        return sb.toString();
    }
}
