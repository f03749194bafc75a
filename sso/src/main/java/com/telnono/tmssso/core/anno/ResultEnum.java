/*
 * Lists the two forms, HTML or JSON, in which a denied permission check answers.
 */
package com.telnono.tmssso.core.anno;

/**
 * 无权限时的返回形式
 */
public enum ResultEnum {
    HTML, JSON
}
