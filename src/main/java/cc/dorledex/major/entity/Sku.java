/*
 * One goods SKU: its id, comma-separated prop ids, prices as strings and inventory.
 * getClientPropIdsZ returns null until convertPropIdArr has run.
 */
package cc.dorledex.major.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 商品的SKU
 */
public class Sku implements Serializable {

    private long id;

    // 属性ID，以逗号分隔
    private String propIds;

    private String discountPrice;

    private String originalPrice;

    // 库存
    private int inventory;

    // 客户端字段：convertPropIdArr 解析出的属性ID
    private List<Long> clientPropIdsZ;

    public long getId() {
        return id;
    }

    public String getPropIds() {
        return propIds;
    }

    public String getDiscountPrice() {
        return discountPrice;
    }

    public String getOriginalPrice() {
        return originalPrice;
    }

    public int getInventory() {
        return inventory;
    }

    public List<Long> getClientPropIdsZ() {
        return clientPropIdsZ;
    }

    /**
     * 将propIds解析为属性ID的集合，放在clientPropIdsZ
     */
    public void convertPropIdArr() {
        // A fresh list on every call, so calling twice does not duplicate ids; a null propIds
        // leaves an empty list rather than null.
        clientPropIdsZ = new ArrayList<>();
        if (propIds != null) {
            for (String id : propIds.split(",")) {
                // Blank pieces are skipped, so "3,,5, " yields [3, 5]; a non-numeric piece makes
                // Long.valueOf throw NumberFormatException.
                if (id.trim().length() > 0) {
                    clientPropIdsZ.add(Long.valueOf(id.trim()));
                }
            }
        }
    }
}
