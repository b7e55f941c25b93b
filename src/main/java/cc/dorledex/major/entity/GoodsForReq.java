/*
 * Write-only order-request item: setters fill the goods id, count, category and property choices,
 * and the class has no getters.
 */
package cc.dorledex.major.entity;

import java.util.List;

/**
 * 下单请求中的商品
 */
public class GoodsForReq {

    private long goodsId;

    private int count;

    private long categoryId;

    // 单选属性ID
    private List<Long> propertyIds;

    // 属性ID拼接的字符串
    private String propIds;

    // 输入的属性
    private List<PropertyForReq> properties;

    public void setGoodsId(long goodsId) {
        this.goodsId = goodsId;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * propertyIds and propIds are set independently. Setting one never derives or updates the
     * other, so a caller that needs both must fill both.
     */
    public void setPropertyIds(List<Long> propertyIds) {
        this.propertyIds = propertyIds;
    }

    public void setPropIds(String propIds) {
        this.propIds = propIds;
    }

    public void setProperties(List<PropertyForReq> properties) {
        this.properties = properties;
    }
}
