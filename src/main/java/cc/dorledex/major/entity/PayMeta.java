/*
 * Fee data for one payment platform, with the rate and the extra charge held as strings. Only the
 * rate has a setter, so it can be overwritten after loading.
 */
package cc.dorledex.major.entity;

/**
 * 支付方式的手续费信息
 */
public class PayMeta {

    private String payPlatform;

    // 费率
    private String ratio;

    // 额外费用
    private String extra;

    public String getPayPlatform() {
        return payPlatform;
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
}
