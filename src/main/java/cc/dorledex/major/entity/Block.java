/*
 * Holds one store home-page block as read-only data: its type, title, "more" target id, items and
 * visibility flag.
 */
package cc.dorledex.major.entity;

import java.util.List;

/**
 * 商城首页的一个区块
 */
public class Block {

    // 1 分类，2 热门商品，3 活动，4 推荐商品，5 更多推荐
    private int type;

    private String name;

    // "更多"打开的标签或分类
    private long viewId;

    private List<ShopData> data;

    // 为1时不显示
    private int clientVisablez;

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public long getViewId() {
        return viewId;
    }

    /**
     * The stored list itself is returned, without a copy.
     */
    public List<ShopData> getData() {
        return data;
    }

    public int getClientVisablez() {
        return clientVisablez;
    }
}
