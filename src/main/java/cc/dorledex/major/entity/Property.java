/*
 * Read-only, serializable goods property. It holds an id, type and propertyType, a name, a shown
 * value, a PropertyValue with the actual value or options, and a compute value.
 */
package cc.dorledex.major.entity;

import java.io.Serializable;

/**
 * 商品属性
 */
public class Property implements Serializable {

    private long id;

    // SINGLE_SELECT 单选，INPUT 输入
    private String type;

    // 同type
    private String propertyType;

    private String propertyName;

    // 显示的值
    private String showValue;

    private PropertyValue propertyValue;

    // 以 subscription 开头的为订阅
    private String computeValue;

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getPropertyType() {
        return propertyType;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getShowValue() {
        return showValue;
    }

    public PropertyValue getPropertyValue() {
        return propertyValue;
    }

    /**
     * Returns the raw text. Checking it for the subscription prefix is left to callers, for
     * example with startsWith.
     */
    public String getComputeValue() {
        return computeValue;
    }
}
