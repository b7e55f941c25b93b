/*
 * Read-only shop category with an id, name, description and image address. The class offers
 * getters only.
 */
package cc.dorledex.major.entity;

/**
 * 商品分类
 */
public class Category {

    private long categoryId;

    private String name;

    private String desc;

    private String imageUrl;

    public long getCategoryId() {
        return categoryId;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
