/*
 * Read-only, serializable goods record: ids, category name, names and descriptions, image
 * addresses, discounted price as text, accepted pay platforms, store goods code, count, virtual
 * and gift flags, plus tags, properties and SKUs. Its natural ordering sorts by numeric price, so
 * sorting a goods list with no comparator puts the cheapest first.
 */
package cc.dorledex.major.entity;

import cc.dorledex.major.common.util.NumberUtil;

import java.io.Serializable;
import java.util.List;

/**
 * 商品
 * 排序按折扣价从低到高
 */
public class Goods implements Serializable, Comparable<Goods> {

    private long goodsId;

    private long categoryId;

    private String categoryName;

    private String name;

    private String desc;

    // 详情网页
    private String descUrl;

    private String imageUrl;

    private String bigImageUrl;

    private String discountPrice;

    // 支持的支付平台，如 GOOGLE 或 ALIPAY|PAYPAL
    private String payPlatform;

    // Google商品ID
    private String goodsCode;

    private int count;

    // 虚拟商品
    private boolean virtual;

    // 赠品
    private boolean present;

    private List<GoodsTag> tags;

    private List<Property> properties;

    private List<Sku> skues;

    public long getGoodsId() {
        return goodsId;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getDescUrl() {
        return descUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getBigImageUrl() {
        return bigImageUrl;
    }

    public String getDiscountPrice() {
        return discountPrice;
    }

    public String getPayPlatform() {
        return payPlatform;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public int getCount() {
        return count;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public boolean isPresent() {
        return present;
    }

    public List<GoodsTag> getTags() {
        return tags;
    }

    public List<Property> getProperties() {
        return properties;
    }

    public List<Sku> getSkues() {
        return skues;
    }

    /**
     * Converts both discountPrice strings with NumberUtil.parseDoubleSafe and compares them with
     * Double.compare. So "9.9" sorts before "19.9", because 9.9 < 19.9 gives a negative result,
     * whereas a plain string sort would put "19.9" first. Goods with equal prices compare as 0
     * even when their ids differ, and List.sort keeps such ties in their prior order. A null
     * argument throws NullPointerException when another.discountPrice is read.
     */
    @Override
    public int compareTo(Goods another) {
        return Double.compare(NumberUtil.parseDoubleSafe(discountPrice),
                NumberUtil.parseDoubleSafe(another.discountPrice));
    }
}
