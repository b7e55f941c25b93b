/*
 * Serializable property value, holding text in valueA or single-select options in vauleList.
 */
package cc.dorledex.major.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 属性值：字符串放在valueA，数组为单选的选项
 */
public class PropertyValue implements Serializable {

    private String valueA;

    private List<SelectProperty> vauleList;

    public String getValueA() {
        return valueA;
    }

    public void setValueA(String valueA) {
        this.valueA = valueA;
    }

    /**
     * vauleList has a setter only, so the options cannot be read back through this class.
     */
    public void setVauleList(List<SelectProperty> vauleList) {
        this.vauleList = vauleList;
    }
}
