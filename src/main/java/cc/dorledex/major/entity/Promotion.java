/*
 * The result of a promotion: the cut amount as text and the list of gift goods. Only the amount
 * has a setter.
 */
package cc.dorledex.major.entity;

import java.util.List;

/**
 * 促销活动的内容
 */
public class Promotion {

    // 减免的金额
    private String discountPrice;

    // 满赠的赠品
    private List<PromotionGoods> goodsList;

    public String getDiscountPrice() {
        return discountPrice;
    }

    public void setDiscountPrice(String discountPrice) {
        this.discountPrice = discountPrice;
    }

    public List<PromotionGoods> getGoodsList() {
        return goodsList;
    }
}
