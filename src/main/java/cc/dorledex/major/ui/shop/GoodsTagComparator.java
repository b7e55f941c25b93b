/*
 * Orders goods tags by type ascending, then by id ascending, using explicit comparisons rather
 * than subtraction; a type 1 tag with id 9 sorts before a type 2 tag with id 3.
 */
package cc.dorledex.major.ui.shop;

import cc.dorledex.major.entity.GoodsTag;

import java.util.Comparator;

/**
 * 商品标签排序：图片标签(type 1)在前，促销标签(type 2)在后，同类按ID先后
 */
public class GoodsTagComparator implements Comparator<GoodsTag> {

    @Override
    public int compare(GoodsTag a, GoodsTag b) {
        if (a.getType() != b.getType()) {
            return a.getType() < b.getType() ? -1 : 1;
        }
        return a.getId() < b.getId() ? -1 : (a.getId() == b.getId() ? 0 : 1);
    }
}
