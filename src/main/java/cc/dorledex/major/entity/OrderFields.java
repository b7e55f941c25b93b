/*
 * Serializable order data used for payment: ids, sale price, preferential amount, payment
 * platforms, goods code, goods name and count, and a discount way. It is either built empty and
 * filled through setters, or built from a Fields reply. goodsCode can come only from that second
 * constructor, since it has no setter.
 */
package cc.dorledex.major.entity;

import java.io.Serializable;

/**
 * 去支付的订单信息
 */
public class OrderFields implements Serializable {

    private long orderId;

    private String orderCode;

    private String salePrice;

    // 优惠金额
    private String preferential;

    // 可用的支付平台，以|分隔
    private String payPlatform;

    // Google商品ID
    private String goodsCode;

    private String goodsName;

    private int goodsCount;

    // 优惠方式
    private int discountWay;

    /**
     * Leaves every field at its default, with null strings and 0 numbers, for callers that fill it
     * through setters.
     */
    public OrderFields() {
    }

    /**
     * 由下单接口返回的数据生成
     */
    public OrderFields(Fields fields) {
        // Copies six order fields from the reply. goodsName, goodsCount and discountWay stay null
        // or 0 until their setters run, and a null fields argument throws NullPointerException
        // here.
        this.orderId = fields.getOrderId();
        this.orderCode = fields.getOrderCode();
        this.salePrice = fields.getSalePrice();
        this.preferential = fields.getPreferential();
        this.payPlatform = fields.getPayPlatform();
        this.goodsCode = fields.getGoodsCode();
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

    public String getSalePrice() {
        return salePrice;
    }

    public void setSalePrice(String salePrice) {
        this.salePrice = salePrice;
    }

    public String getPreferential() {
        return preferential;
    }

    public void setPreferential(String preferential) {
        this.preferential = preferential;
    }

    public String getPayPlatform() {
        return payPlatform;
    }

    public void setPayPlatform(String payPlatform) {
        this.payPlatform = payPlatform;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public int getGoodsCount() {
        return goodsCount;
    }

    public void setGoodsCount(int goodsCount) {
        this.goodsCount = goodsCount;
    }

    public int getDiscountWay() {
        return discountWay;
    }

    public void setDiscountWay(int discountWay) {
        this.discountWay = discountWay;
    }
}
