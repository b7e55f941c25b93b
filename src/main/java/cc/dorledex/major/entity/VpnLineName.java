/*
 * One language's display name for a line; a VpnLine carries a list of these, one per language
 * code.
 */
package cc.dorledex.major.entity;

/**
 * 线路名称，每种语言一个
 */
public class VpnLineName {

    // 语言，如 en
    private String language;

    private String name;

    public String getLanguage() {
        return language;
    }

    public String getName() {
        return name;
    }
}
