/*
 * Plain message body with three strings. MqConsts defines the act values LOGOUT, CLEAR_AUTHC and
 * LOGIN, but this class stores any string without checking it.
 */
package com.telnono.tmssso.core.pojo;

import java.io.Serializable;

/**
 * MQ 消息：act 为动作，userName/appId 指定作用的用户（appId 为空时不限项目）
 */
public class MqMessageDto implements Serializable {

    private String act;
    private String userName;
    private String appId;

    public String getAct() {
        return act;
    }

    public void setAct(String act) {
        this.act = act;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
