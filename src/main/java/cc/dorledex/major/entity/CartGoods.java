/*
 * Mutable, serializable record of one cart line: goods and SKU ids, name, count, price text,
 * chosen properties, category, image, and the gift and selection flags. Every field has a plain
 * getter and setter with no checks, so any value is stored exactly as given, including a negative
 * count or a null list.
 */
package cc.dorledex.major.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 购物车中的商品
 */
public class CartGoods implements Serializable {

    private long goodsId;

    private String name;

    private int count;

    /**
     * The price is kept as text rather than as a number, and nothing in this class parses or
     * validates it.
     */
    private String price;

    private long skuId;

    /**
     * The setter stores the caller's list reference, so later changes to that list show through
     * getProperties.
     */
    private List<Property> properties;

    private long categoryId;

    private String imageUrl;

    // 是否赠品
    private boolean present;

    /**
     * The selection flag is false until setSelected is called.
     */
    private boolean selected;

    public long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(long goodsId) {
        this.goodsId = goodsId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public long getSkuId() {
        return skuId;
    }

    public void setSkuId(long skuId) {
        this.skuId = skuId;
    }

    public List<Property> getProperties() {
        return properties;
    }

    public void setProperties(List<Property> properties) {
        this.properties = properties;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isPresent() {
        return present;
    }

    public void setPresent(boolean present) {
        this.present = present;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
