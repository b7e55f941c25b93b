/*
 * Bean carrying everything needed to run a payment verification again: user and order ids, order
 * code, pay platform, the verification and sign strings, paypalId, category and an extra string.
 * Every field has a plain getter and setter with no validation, so unset ids read as 0 and unset
 * strings as null.
 */
package cc.dorledex.major.entity;

/**
 * 验签失败后保存在数据库中的订单信息，稍后重新验签
 */
public class VerifyParams {

    /**
     * userId and orderId are primitives, so an id of 0 can't be told apart from one that was never
     * set.
     */
    private long userId;

    private long orderId;

    private String orderCode;

    private String payPlatform;

    private String verification;

    private String sign;

    private String paypalId;

    private String category;

    private String extra;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public String getPayPlatform() {
        return payPlatform;
    }

    public void setPayPlatform(String payPlatform) {
        this.payPlatform = payPlatform;
    }

    public String getVerification() {
        return verification;
    }

    public void setVerification(String verification) {
        this.verification = verification;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getPaypalId() {
        return paypalId;
    }

    public void setPaypalId(String paypalId) {
        this.paypalId = paypalId;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
