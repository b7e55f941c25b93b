/*
 * Write-only pair of an order id and an order code kept on the client. The class has no getters.
 */
package cc.dorledex.major.entity;

/**
 * 客户端保存的当前订单
 */
public class OrderClient {

    private long orderId;

    private String orderCode;

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }
}
