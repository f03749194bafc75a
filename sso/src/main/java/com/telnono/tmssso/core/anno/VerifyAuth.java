/*
 * Runtime-visible method annotation carrying the authority expression and the denial answer form,
 * which defaults to JSON.
 */
package com.telnono.tmssso.core.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 权限校验：a&amp;b 全部满足，a|b 满足其一
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface VerifyAuth {

    String value();

    ResultEnum rt() default ResultEnum.JSON;
}
