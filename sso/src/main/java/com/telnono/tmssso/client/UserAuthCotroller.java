/*
 * Serves the logged-in user's menu tree under /user/auth and lets the user change their password.
 * getMenuList takes menus from UserAuthManager, while getChildMenuList and getAllMenus take them
 * from UserAuthUtils. All three sort the tree in place through menuSort before rendering.
 * getMenuList and getChildMenuList then pass the sorted list to the optional exclusion service
 * chosen in the constructor. childMenuList finds a node by code at any depth of the tree and
 * returns that node's children.
 */
package com.telnono.tmssso.client;

import com.jfinal.aop.Before;
import com.jfinal.ext.interceptor.POST;
import com.telnono.tmssso.core.context.ClientContext;
import com.telnono.tmssso.core.context.DecorateContext;
import com.telnono.tmssso.core.interceptor.RequestLog;
import com.telnono.tmssso.core.manager.UserAuthManager;
import com.telnono.tmssso.core.pojo.ApiMenuVO;
import com.telnono.tmssso.core.pojo.RespJsonData;
import com.telnono.tmssso.core.service.ExcludeUserMenuService;
import com.telnono.tmssso.core.shiro.utils.UserAuthUtils;

import io.jboot.web.controller.JbootController;
import io.jboot.web.controller.annotation.RequestMapping;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresPermissions;

/**
 * 资源管理
 */
@RequestMapping(value = "/user/auth")
public class UserAuthCotroller extends JbootController {

    /**
     * Looked up once per controller instance from ClientContext and used for both the menu lookup
     * and the password change.
     */
    private UserAuthManager userAuthManager = ClientContext.getInstance(UserAuthManager.class);
    private ExcludeUserMenuService excludeUserMenuService;

    /**
     * Only the first registered ExcludeUserMenuService is used; when the lookup gives null or an
     * empty list, the field stays null and menus are returned without exclusion.
     */
    public UserAuthCotroller(){
        List<ExcludeUserMenuService> menuServices = DecorateContext.getInstance(ExcludeUserMenuService.class);
        if (menuServices!=null && menuServices.size()>0) {
            this.excludeUserMenuService = menuServices.get(0);
        }
    }

    @Before(RequestLog.class)
    @RequiresPermissions(value = {"model_project","model_data_mgr","model_system"},logical = Logical.OR)
    public void getMenuList() {
        // The first URL path segment selects the module and defaults to 1 when absent, so
        // /user/auth/getMenuList/2 asks for module 2.
        int module = getParaToInt(0,1);
        RespJsonData resp = userAuthManager.getMenuList(module);
        // A null result from the manager still yields a success response with code "0" and no
        // data.
        if(resp==null){
            resp = new RespJsonData("0", "");
        }
        Object objData = resp.getData();
        if (objData!=null) {
            // The data must be a List of ApiMenuVO, because it is cast without a check.
            List<ApiMenuVO> menuAll = (List<ApiMenuVO>) objData;
            // Sorting happens before exclusion, so the exclusion service receives the ordered
            // tree.
            menuSort(menuAll);
            //对二级节点进行排除处理
            if (this.excludeUserMenuService!=null) {
                menuAll = this.excludeUserMenuService.excludeHandle(menuAll);
            }
            resp.setData(menuAll);
        }
        renderJson(resp);
    }

    /**
     * 根据父节点编号获取子节点(菜单)
     */
    @Before(RequestLog.class)
    @RequiresPermissions(value = {"model_project","model_data_mgr","model_system"},logical = Logical.OR)
    public void getChildMenuList(){
        // The parent code comes from the first path segment; when it is missing it is null, no
        // code equals it, and the response is code "0" with no data.
        String parentMenuCode = getPara(0);
        List<ApiMenuVO> menuAll = UserAuthUtils.getAllAuthMenus();
        List<ApiMenuVO> childMenus = childMenuList(menuAll, parentMenuCode);
        RespJsonData resp = new RespJsonData("0", "");
        // Null means the code was not found or the matched node has no child list; both still give
        // a success response without data.
        if (childMenus!=null) {
            menuSort(childMenus);
            //对二级节点进行排除处理
            if (this.excludeUserMenuService!=null) {
                childMenus = this.excludeUserMenuService.excludeHandle(childMenus);
            }
            resp.setData(childMenus);
        }
        renderJson(resp);
    }

    @Before({POST.class, RequestLog.class})
    public void modpwd() {
        String newPwd = getPara("newpwd");// 新密码
        String userPwd = getPara("userpwd");// 当前密码
        // isAnyBlank rejects a null, empty or whitespace-only value in either field before the
        // manager is called.
        if (StringUtils.isAnyBlank(newPwd, userPwd)) {
            renderJson(new RespJsonData("1", "缺少重要参数"));
        } else {
            // The manager's response is rendered unchanged, whether it reports success or failure.
            RespJsonData result = userAuthManager.altPassword(userPwd, newPwd, null);
            renderJson(result);
        }
    }

    /**
     * 获取全部菜单，按一级菜单编号返回其子菜单
     */
    @Before(RequestLog.class)
    @RequiresPermissions(value = {"model_project","model_data_mgr","model_system"},logical = Logical.OR)
    public void getAllMenus(){
        List<ApiMenuVO> menuAll = UserAuthUtils.getAllAuthMenus();
        menuSort(menuAll);
        Map<String,Object> objMenuMap = new HashMap<>();
        // Only top-level codes become keys, each mapped to its already sorted child list, which
        // may be null; when two top-level entries share a code, the later one overwrites the
        // earlier.
        menuAll.forEach(row -> {
            objMenuMap.put(row.getCode(), row.getChild());
        });
        renderJson(new RespJsonData("0", "获取菜单成功", objMenuMap));
    }

    /**
     * Sorts each level in place by ascending getSort and recurses into every non-null child list,
     * so the lists must be mutable. For example, sort values 3,1,2 become 1,2,3, and ties keep
     * their order because Collections.sort is stable.
     */
    private void menuSort(List<ApiMenuVO> menuList){
        Collections.sort(menuList, Comparator.comparingInt(ApiMenuVO::getSort));
        menuList.stream().forEach(row -> {
            Optional.ofNullable(row.getChild()).ifPresent(childList -> {
                menuSort(childList);
            });
        });
    }

    /**
     * Depth-first search that tests a node's own code before descending into its children, so the
     * first match in that order wins; a match whose child list is null looks the same to callers
     * as no match.
     */
    private List<ApiMenuVO> childMenuList(List<ApiMenuVO> menuAll, String parentMenuCode){
        for (ApiMenuVO apiMenuVO : menuAll){
            if (apiMenuVO.getCode().equals(parentMenuCode)) {
                return apiMenuVO.getChild();
            }
            else {
                if (apiMenuVO.getChild() != null && apiMenuVO.getChild().size() > 0){
                    List<ApiMenuVO> resMenuList = childMenuList(apiMenuVO.getChild(), parentMenuCode);
                    if (resMenuList != null) return resMenuList;
                }
            }
        }
        return null;
    }
}
