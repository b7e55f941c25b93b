/*
 * Mutable description of one selectable payment method: internal name, display name, logo resource
 * id, and a rate and extra fee as strings. Every field has a plain setter with no checks, so
 * values are stored exactly as passed.
 */
package cc.dorledex.major.entity;

/**
 * 可选的支付方式
 */
public class PayWay {

    // ALIPAY、PAYPAL、WEIXIN、PAYPAL_CREDIT、STRIPE、GOOGLE
    private String name;

    private String displayName;

    /**
     * An int id that stays 0 when no logo has been set.
     */
    private int logoResId;

    private String ratio;

    private String extra;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getLogoResId() {
        return logoResId;
    }

    public void setLogoResId(int logoResId) {
        this.logoResId = logoResId;
    }

    public String getRatio() {
        return ratio;
    }

    public void setRatio(String ratio) {
        this.ratio = ratio;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
