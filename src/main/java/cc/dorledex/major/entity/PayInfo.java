/*
 * Mutable order summary for a PayPal payment: order id and code, price, currency and description,
 * all held as strings.
 */
package cc.dorledex.major.entity;

/**
 * PayPal支付的订单信息
 */
public class PayInfo {

    /**
     * orderId is a String here, unlike the long orderId in Order and OrderFields, so callers must
     * convert when copying between them.
     */
    private String orderId;

    private String orderCode;

    private String price;

    private String currency;

    private String desc;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
