package com.telnono.tmssso.core.consts;

/**
 * 运行环境(client.env)：LOCAL 本地用户，SSO_LOCAL 统一认证+本地用户，CO_CONTROL 协同环境
 */
public enum ClientEnvEnum {
    LOCAL, SSO_LOCAL, CO_CONTROL
}
