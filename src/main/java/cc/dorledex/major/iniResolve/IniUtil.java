/*
 * Turns rule-file text into an IneRule by reading it line by line and tracking the current
 * section. A header line starts a new Leaf for each of the five known sections and switches off
 * collection for any other header. Later lines go to the current Leaf as key=value pairs, URL
 * Rewrite lines or validated Rule lines. Lines that fit no form are dropped silently, and any
 * exception turns the whole result into null.
 */
package cc.dorledex.major.iniResolve;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IniUtil {

    private static String TAG = "IniUtil";

    public static IneRule parse(String content) {

        IneRule spdRule = null;
        // Null or empty text yields null rather than an empty IneRule.
        if (content == null || content.length() <= 0) {
            return spdRule;
        }

        try {
            StringReader sr = new StringReader(content);
            BufferedReader br = new BufferedReader(sr);

            // Set to 0 once the first valid FINAL line is taken, so every later two-field Rule
            // line is skipped.
            int finalCount = 1; //（只能有一条）
            String line;

            spdRule = new IneRule();
            Pattern pattern = Pattern.compile("^\\[.*\\]$");
            Matcher matcher;

            Leaf leaf = null;
            while ((line = br.readLine()) != null) {

                String tmp = line.trim();
                // 如果该行是段落的名称
                matcher = pattern.matcher(tmp);
                if (matcher.find()) {
                    String key = matcher.group();
                    if (key.equals(IneRule.SECTION_GENERAL) || key.equals(IneRule.SECTION_PROXY)
                            || key.equals(IneRule.SECTION_PROXY_GROUP) || key.equals(IneRule.SECTION_RULE)
                            || key.equals(IneRule.SECTION_URL_REWRITE)) {
                        // A repeated header starts a fresh Leaf that replaces the earlier one, so
                        // only the last copy of a section survives.
                        leaf = new Leaf(key);
                        spdRule.putLeaf(leaf.getName(), leaf);
                    } else {
                        leaf = null;
                    }

                } else {
                    // Lines before any header, or under an unknown header, are ignored.
                    if (leaf == null) {
                        continue;
                    } else {
                        // 去掉非法字符
                        tmp = line.trim();
                        if (tmp.startsWith("#") || tmp.length() <= 0) {
                            continue;
                        }

                        if (IneRule.SECTION_URL_REWRITE.equals(leaf.getName())) {
                            // URL Rewrite lines are kept whole; because the next if sends every
                            // non-Rule section to the key=value branch, such a line that contains
                            // '=' also lands in values.
                            leaf.rules.add(tmp);
                        }

                        if (IneRule.SECTION_RULE.equals(leaf.getName())) {

                            // Fields are compared trimmed, but the line is stored as written, so
                            // 'DOMAIN-SUFFIX, host, PROXY' is kept with its spaces; a line with
                            // four fields, or with an unknown type or policy, is dropped.
                            String[] tmps = tmp.split(",");

                            if (tmps != null && tmps.length == 3) {
                                if ((tmps[0].trim().equals(Leaf.TYPE_DOMAIN)
                                        || tmps[0].trim().equals(Leaf.TYPE_DOMAIN_SUFFIX)
                                        || tmps[0].trim().equals(Leaf.TYPE_DOMAIN_KEYWORD)
                                        || tmps[0].trim().equals(Leaf.TYPE_GEOIP) || tmps[0].trim().equals(Leaf.TYPE_IP_CIDR))
                                        && (tmps[2].trim().equals(Leaf.POLICY_PROXY)
                                        || tmps[2].trim().equals(Leaf.POLICY_DIRECT) || tmps[2].trim().equals(Leaf.POLICY_REJECT))) {

                                    leaf.rules.add(tmp);
                                    continue;
                                }

                            } else if (tmps != null && tmps.length == 2) {
                                // 找到第一个FINAL就不找了，把它视作有效的
                                // 使用PROXY、DIRECT、REJECT，其余使用则忽略
                                if (finalCount != 1) {
                                    continue;
                                }

                                if (tmps[0].trim().equals(Leaf.TYPE_FINAL)
                                        && (tmps[1].trim().equals(Leaf.POLICY_PROXY)
                                        || tmps[1].trim().equals(Leaf.POLICY_DIRECT)
                                        || tmps[1].trim().equals(Leaf.POLICY_REJECT))) {

                                    leaf.finalRule = tmp;
                                    finalCount = 0;
                                    continue;
                                }

                            }
                        } else {
                            if (tmp.contains("=")) {
                                // Splits at the first '=' only, so 'dns-server = a, b' gives key
                                // 'dns-server' and value 'a, b'; a repeated key keeps the last
                                // value.
                                String[] tmps = tmp.split("=", 2);
                                leaf.values.put(tmps[0].trim(), tmps[1].trim());
                                continue;
                            }
                        }
                    }
                }
            }

            br.close();

        } catch (Exception e) {
            spdRule = null;
            e.printStackTrace();
        }

        return spdRule;
    }
}
