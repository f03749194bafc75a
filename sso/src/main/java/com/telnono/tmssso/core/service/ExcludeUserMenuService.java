/*
 * Implementations receive the menu list and return the filtered list to display.
 */
package com.telnono.tmssso.core.service;

import com.telnono.tmssso.core.pojo.ApiMenuVO;

import java.util.List;

/**
 * 扩展点：对二级菜单做排除
 */
public interface ExcludeUserMenuService {

    List<ApiMenuVO> excludeHandle(List<ApiMenuVO> menus);
}
