/*
 * One promotion group of the cart. It holds the goods in the group, whether the promotion applies,
 * and the promotion's id, title, mode code and cut amount, all exposed through getters only.
 */
package cc.dorledex.major.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 购物车：按促销活动分组的商品
 */
public class Cart implements Serializable {

    /**
     * The getter returns this same list reference, so callers share it and do not get a copy.
     */
    private List<CartGoods> goods;

    // 是否满足促销条件
    private boolean triggered;

    private long promotionId;

    private String promotionTitle;

    // 1 立减，2 打折，3 满赠
    private int promotionMode;

    // 减免的金额
    private String promotionCut;

    public List<CartGoods> getGoods() {
        return goods;
    }

    public boolean isTriggered() {
        return triggered;
    }

    public long getPromotionId() {
        return promotionId;
    }

    public String getPromotionTitle() {
        return promotionTitle;
    }

    public int getPromotionMode() {
        return promotionMode;
    }

    public String getPromotionCut() {
        return promotionCut;
    }
}
