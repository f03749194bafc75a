/*
 * Keeps the parsed client.env value in a static field, and hands out shared instances from the
 * JFinal Aop container.
 */
package com.telnono.tmssso.core.context;

import com.jfinal.aop.Aop;
import com.telnono.tmssso.core.consts.ClientEnvEnum;

/**
 * 按当前运行环境(client.env)提供服务实例
 */
public class ClientContext {

    private static ClientEnvEnum clientEnv;

    public static void setClientEnv(String env) {
        // valueOf throws IllegalArgumentException for any name other than LOCAL, SSO_LOCAL or
        // CO_CONTROL, and a null argument clears the stored value.
        clientEnv = env == null ? null : ClientEnvEnum.valueOf(env);
    }

    public static <T> T getInstance(Class<T> clazz) {
        return Aop.get(clazz);
    }
}
