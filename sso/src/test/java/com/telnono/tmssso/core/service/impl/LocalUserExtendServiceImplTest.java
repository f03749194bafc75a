/*
 * Tests UserExtendService.getProjectUserInfo in the LOCAL and SSO_LOCAL modes of client.env, which
 * each test sets in PropUtils.propMap and which is restored afterwards. Each test gets its own
 * sys_user row with a password, plus a saas_project_info row whose custom_param holds logo and
 * language. In LOCAL the user is found by sys_user id and sysConf takes the configured
 * app.sys.name. In SSO_LOCAL the user is found by uac_id and sysConf comes from the project row.
 */
package com.telnono.tmssso.core.service.impl;

import com.jfinal.aop.Aop;
import com.jfinal.plugin.activerecord.Db;
import com.telnono.tmssso.ServerTestSupport;
import com.telnono.tmssso.core.pojo.ApiUserDto;
import com.telnono.tmssso.core.service.UserExtendService;
import com.telnono.tmssso.core.shiro.utils.PropUtils;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LocalUserExtendServiceImplTest extends ServerTestSupport {

    private final UserExtendService service = Aop.get(UserExtendService.class);
    private final String name = "lu" + System.nanoTime();
    /**
     * JUnit builds a new instance for each test, so this holds the setting before the test changes
     * it.
     */
    private final String env = PropUtils.getValFromPropMap("client.env");
    private int id;

    @Before
    public void insertUser() {
        Db.update("insert into sys_user(uac_id, user_name, user_pwd, nick_name, true_name, mobile, email, area_id, user_level, user_type)"
                + " values(?,?,?,?,?,?,?,?,?,?)", "uac-" + name, name, "secret", "Nick", "True", "13800000000", "a@b.c", "3302", 2, 1);
        id = Db.queryInt("select id from sys_user where user_name=?", name);
        Db.update("insert into saas_project_info(app_code, app_name, custom_param) values(?,?,?)", "app-" + name, "Project A",
                "{\"logo\":\"l.png\",\"language\":\"enUS\"}");
    }

    @After
    public void deleteUser() {
        // Put back first so the next test starts from the configured mode.
        PropUtils.propMap.put("client.env", env);
        Db.update("delete from sys_user where id=?", id);
        Db.update("delete from saas_project_info where app_code=?", "app-" + name);
    }

    private static ApiUserDto apiUser(String id) {
        ApiUserDto dto = new ApiUserDto();
        dto.setId(id);
        // The photo comes from the passed ApiUserDto, not from the row.
        dto.setPhoto("p.png");
        return dto;
    }

    @Test
    public void localUserInfoBySysUserId() {
        PropUtils.propMap.put("client.env", "LOCAL");
        Map<String, Object> info = service.getProjectUserInfo("app-" + name, apiUser(String.valueOf(id)));
        assertEquals(name, info.get("userName"));
        assertEquals("3302", info.get("areaId"));
        assertEquals(Boolean.TRUE, info.get("mgr"));
        assertEquals("a@b.c", info.get("email"));
        assertEquals("p.png", info.get("photo"));
        Map<?, ?> sysConf = (Map<?, ?>) info.get("sysConf");
        assertEquals(PropUtils.getValFromPropMap("app.sys.name"), sysConf.get("sysName"));
        // The stored password shows up neither as a key nor as a value.
        assertTrue(!info.containsKey("userPwd") && !info.containsValue("secret"));
    }

    @Test
    public void ssoLocalUserInfoByUacIdWithProjectSettings() {
        PropUtils.propMap.put("client.env", "SSO_LOCAL");
        ApiUserDto apiUser = apiUser("uac-" + name);
        Map<String, Object> info = service.getProjectUserInfo("app-" + name, apiUser);
        // The returned id is the sys_user id, although the lookup went by uac_id.
        assertEquals(id, info.get("id"));
        // The mgr flag is also set on the ApiUserDto passed in.
        assertEquals(Boolean.TRUE, apiUser.getMgr());
        Map<?, ?> sysConf = (Map<?, ?>) info.get("sysConf");
        // sysName comes from app_name; logo and language come from the custom_param JSON.
        assertEquals("Project A", sysConf.get("sysName"));
        assertEquals("l.png", sysConf.get("logo"));
        assertEquals("enUS", sysConf.get("language"));
        // the LOCAL id does not match uac_id
        assertTrue(service.getProjectUserInfo("app-" + name, apiUser(String.valueOf(id))).isEmpty());
    }
}
