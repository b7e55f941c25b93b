/*
 * One entry in a shop home block, used for categories, goods and activities alike, so not every
 * field applies to every entry. price is kept as the received string; tags is an unordered list
 * that GoodsTagComparator can sort.
 */
package cc.dorledex.major.entity;

import java.util.List;

/**
 * 商城首页区块中的一项(分类、商品或活动)
 */
public class ShopData {

    private long id;

    private String name;

    private String imageUrl;

    private String price;

    private String desc;

    private List<GoodsTag> tags;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getPrice() {
        return price;
    }

    public String getDesc() {
        return desc;
    }

    public List<GoodsTag> getTags() {
        return tags;
    }
}
