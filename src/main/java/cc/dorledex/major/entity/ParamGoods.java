/*
 * Write-only goods entry sent when querying promotions and coupons. It holds the id, count,
 * selection flag, price text, SKU id, and property ids both as a list and as a string.
 */
package cc.dorledex.major.entity;

import java.util.List;

/**
 * 查询促销活动和优惠券时提交的商品
 */
public class ParamGoods {

    private long goodsId;

    private int count;

    private boolean selected;

    private String price;

    private long skuId;

    private List<Long> goodsPropIds;

    private String propIds;

    public void setGoodsId(long goodsId) {
        this.goodsId = goodsId;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setSkuId(long skuId) {
        this.skuId = skuId;
    }

    /**
     * The id list and the propIds string are stored separately, and nothing here keeps them
     * consistent.
     */
    public void setGoodsPropIds(List<Long> goodsPropIds) {
        this.goodsPropIds = goodsPropIds;
    }

    public void setPropIds(String propIds) {
        this.propIds = propIds;
    }
}
