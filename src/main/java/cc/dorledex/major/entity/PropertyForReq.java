/*
 * Mutable name and value pair for a property the buyer entered. Both are strings, stored exactly
 * as the setters receive them.
 */
package cc.dorledex.major.entity;

/**
 * 下单时填写的属性
 */
public class PropertyForReq {

    private String propertyName;

    private String propertyValue;

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }
}
