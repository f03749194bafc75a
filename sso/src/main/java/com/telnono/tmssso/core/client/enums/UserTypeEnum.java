/*
 * Maps user types to numeric user_type codes. Only ADMIN (1) is defined, and it decides the
 * manager flag.
 */
package com.telnono.tmssso.core.client.enums;

/**
 * 用户类型，对应 sys_user.user_type
 */
public enum UserTypeEnum {
    ADMIN(1);

    private final Integer type;

    UserTypeEnum(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }
}
