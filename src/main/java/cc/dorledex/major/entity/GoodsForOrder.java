/*
 * Couples a Goods with the buyer's chosen quantity and Sku. The setters store each value as given.
 */
package cc.dorledex.major.entity;

import java.io.Serializable;

/**
 * 商品详情页提交订单的参数
 */
public class GoodsForOrder implements Serializable {

    private Goods goods;

    /**
     * This count is independent of goods.getCount(), and nothing here bounds it.
     */
    private int selectedCount;

    private Sku selectedSku;

    public Goods getGoods() {
        return goods;
    }

    public void setGoods(Goods goods) {
        this.goods = goods;
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public void setSelectedCount(int selectedCount) {
        this.selectedCount = selectedCount;
    }

    public Sku getSelectedSku() {
        return selectedSku;
    }

    public void setSelectedSku(Sku selectedSku) {
        this.selectedSku = selectedSku;
    }
}
