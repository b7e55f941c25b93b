/*
 * Same status and msg shape as ServiceData, but fields is typed as a single Goods object for the
 * goods detail response.
 */
package cc.dorledex.major.entity;

/**
 * 商品详情接口返回的数据：fields为商品
 */
public class ServiceDataGoods {

    private int status;

    private String msg;

    private Goods fields;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public Goods getFields() {
        return fields;
    }
}
