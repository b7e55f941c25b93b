/*
 * One name/value option of a single-choice property, filled through setters only and Serializable
 * so it can travel in serialized form.
 */
package cc.dorledex.major.entity;

import java.io.Serializable;

/**
 * 单选属性的一个选项
 */
public class SelectProperty implements Serializable {

    private String name;

    private String value;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
