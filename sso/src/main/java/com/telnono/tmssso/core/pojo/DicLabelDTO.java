/*
 * Dictionary entry for option lists, holding an id, label, value, authValue and disabled flag.
 * items holds nested entries of the same type.
 */
package com.telnono.tmssso.core.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * 数据字典项
 */
public class DicLabelDTO implements Serializable {

    private Integer id;
    private String label;
    private String value;
    private String authValue;
    /**
     * A primitive boolean, so it defaults to false and is never null; its getter uses the
     * isDisabled form.
     */
    private boolean disabled;
    /**
     * Child entries of the same type, forming a tree of any depth.
     */
    private List<DicLabelDTO> items;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getAuthValue() {
        return authValue;
    }

    public void setAuthValue(String authValue) {
        this.authValue = authValue;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public List<DicLabelDTO> getItems() {
        return items;
    }

    public void setItems(List<DicLabelDTO> items) {
        this.items = items;
    }
}
