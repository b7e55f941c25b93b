/*
 * Mutable, serializable order record. It holds ids, a status code with its text, and the price
 * breakdown as strings: sale price, preferential amount, brokage fee and discounted price. It also
 * holds the payment platform, creation and update times, a point value and the ordered goods.
 * Setters store values unchecked, and updateTime and avaiablePoint can be set but have no getter
 * in this class.
 */
package cc.dorledex.major.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 订单
 */
public class Order implements Serializable {

    private long orderId;

    private String orderCode;

    // 1 未支付，2 已支付，3 已取消
    private int orderStatus;

    private String orderStatusInfo;

    /**
     * All money fields are strings, so any arithmetic between salePrice, preferential, brokage and
     * discountPrice needs parsing by the caller. None of them is derived from the others here.
     */
    private String salePrice;

    // 优惠金额
    private String preferential;

    // 手续费
    private String brokage;

    private String discountPrice;

    private String payPlatform;

    // 下单时间
    private long makeTime;

    private long updateTime;

    private int avaiablePoint;

    /**
     * Ordered items reuse Goods, so sorting this list by natural order arranges the items by each
     * one's discountPrice.
     */
    private List<Goods> goods;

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

    public int getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getOrderStatusInfo() {
        return orderStatusInfo;
    }

    public void setOrderStatusInfo(String orderStatusInfo) {
        this.orderStatusInfo = orderStatusInfo;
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

    public String getBrokage() {
        return brokage;
    }

    public void setBrokage(String brokage) {
        this.brokage = brokage;
    }

    public String getDiscountPrice() {
        return discountPrice;
    }

    public void setDiscountPrice(String discountPrice) {
        this.discountPrice = discountPrice;
    }

    public String getPayPlatform() {
        return payPlatform;
    }

    public void setPayPlatform(String payPlatform) {
        this.payPlatform = payPlatform;
    }

    public long getMakeTime() {
        return makeTime;
    }

    public void setMakeTime(long makeTime) {
        this.makeTime = makeTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setAvaiablePoint(int avaiablePoint) {
        this.avaiablePoint = avaiablePoint;
    }

    public List<Goods> getGoods() {
        return goods;
    }

    /**
     * Stores the caller's list reference without copying it, so later changes to that list are
     * visible through getGoods.
     */
    public void setGoods(List<Goods> goods) {
        this.goods = goods;
    }
}
