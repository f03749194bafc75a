/*
 * Response envelope with a string code, a message and an optional payload. The shown callers use
 * "0" for success and "1" for failure, and toString renders the whole object as JSON through
 * fastjson.
 */
package com.telnono.tmssso.core.pojo;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * 统一响应：code / message / data
 */
public class RespJsonData implements Serializable {

    private String code;
    private String message;
    private Object data;

    /**
     * The no-argument constructor lets JSON libraries create an instance and fill it through the
     * setters.
     */
    public RespJsonData() {
    }

    public RespJsonData(String code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * With the two-argument constructor, data stays null.
     */
    public RespJsonData(String code, String message, Object data) {
        this(code, message);
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
