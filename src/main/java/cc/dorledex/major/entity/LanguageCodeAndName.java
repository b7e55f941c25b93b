/*
 * Pairs a display name with a language code. Both are set once in the constructor, since the class
 * has no setters.
 */
package cc.dorledex.major.entity;

/**
 * 可选的语言
 */
public class LanguageCodeAndName {

    private String name;

    private String code;

    public LanguageCodeAndName(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
