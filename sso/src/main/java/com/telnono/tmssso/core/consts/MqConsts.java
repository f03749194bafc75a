/*
 * Action strings carried in an MQ message's act field: logout, clear authentication and login.
 */
package com.telnono.tmssso.core.consts;

/**
 * MQ 消息动作
 */
public class MqConsts {
    public static final String LOGOUT_ACT = "LOGOUT";
    public static final String CLEAR_AUTHC_ACT = "CLEAR_AUTHC";
    public static final String LOGIN_ACT = "LOGIN";
}
