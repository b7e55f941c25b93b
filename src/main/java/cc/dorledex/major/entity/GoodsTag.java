/*
 * Read-only, serializable tag attached to goods, with an id, a numeric type code, a name, a title
 * and a title image address.
 */
package cc.dorledex.major.entity;

import java.io.Serializable;

/**
 * 商品标签
 */
public class GoodsTag implements Serializable {

    private long id;

    // 1 图片标签，2 促销
    private int type;

    private String name;

    private String title;

    private String titleImageUrl;

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleImageUrl() {
        return titleImageUrl;
    }
}
