/*
 * Finds every class on the classpath that extends or implements the given type, and returns one
 * Aop-managed instance of each.
 */
package com.telnono.tmssso.core.context;

import com.jfinal.aop.Aop;

import io.jboot.utils.ClassScanner;

import java.util.List;
import java.util.stream.Collectors;

/**
 * 扩展点：类路径中实现了给定接口的类，没有时为空列表
 */
public class DecorateContext {

    public static <T> List<T> getInstance(Class<T> clazz) {
        return ClassScanner.scanSubClass(clazz, true).stream().map(Aop::get).collect(Collectors.toList());
    }
}
