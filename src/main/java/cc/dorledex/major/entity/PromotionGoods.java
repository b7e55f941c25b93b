/*
 * Read-only gift item of a promotion: goods id, category, name, count, property list and selection
 * flag.
 */
package cc.dorledex.major.entity;

import java.util.List;

/**
 * 促销活动的赠品
 */
public class PromotionGoods {

    private long goodsId;

    private long categoryId;

    private String name;

    private int count;

    /**
     * This field is named props, not properties as in Goods and CartGoods.
     */
    private List<Property> props;

    private boolean selected;

    public long getGoodsId() {
        return goodsId;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public List<Property> getProps() {
        return props;
    }

    public boolean isSelected() {
        return selected;
    }
}
