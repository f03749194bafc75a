/*
 * Menu tree node holding a code, display name, URL and sort order. child holds nested nodes of the
 * same type, so a whole menu tree serializes as one object.
 */
package com.telnono.tmssso.core.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * 菜单节点
 */
public class ApiMenuVO implements Serializable {

    private String code;
    private String name;
    private String url;
    private Integer sort;
    /**
     * Nested nodes of the same type, so the tree can be any depth.
     */
    private List<ApiMenuVO> child;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    public List<ApiMenuVO> getChild() {
        return child;
    }

    public void setChild(List<ApiMenuVO> child) {
        this.child = child;
    }
}
