/*
 * Subclasses inherit the JSON toString, so logging a model prints its property values.
 */
package com.telnono.tmssso.core.pojo;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * 请求参数模型的父类，toString 为 JSON
 */
public class BaseDTO implements Serializable {

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
