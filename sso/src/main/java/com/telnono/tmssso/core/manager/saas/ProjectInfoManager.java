/*
 * Keeps project (app) configuration in step with the platform. loadAll turns each active
 * saas_project_info row into an AppConfigDto keyed by app_code. active upserts one project's
 * status and fields, then caches its config in Redis when status is 1 and removes its enabled key
 * otherwise. userSynch upserts sys_user rows matched by uac_id. Inside their try blocks, both push
 * handlers turn parse and database errors into a response with code 1 instead of letting them
 * propagate.
 */
package com.telnono.tmssso.core.manager.saas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jfinal.plugin.activerecord.Db;
import com.jfinal.plugin.activerecord.Record;
import com.telnono.tmssso.core.dbrecord.SaaSProjectInfoRecord;
import com.telnono.tmssso.core.pojo.AppConfigDto;
import com.telnono.tmssso.core.pojo.RespJsonData;
import com.telnono.tmssso.core.security.shiro.RedisCacheManager;
import com.telnono.tmssso.core.shiro.utils.CacheUtils;
import com.telnono.tmssso.core.utils.LogUtils;
import com.telnono.tmssso.core.utils.RequestUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * 项目配置管理：启动时加载已激活项目，接收平台推送的激活状态与用户
 */
public class ProjectInfoManager {
    private static final ProjectInfoManager instance = new ProjectInfoManager();
    /** 平台可同步的 sys_user 字段 */
    private static final String[] USER_COLUMNS = {"uac_id", "user_name", "nick_name", "true_name", "mobile",
            "email", "avatar", "area_id", "user_type", "user_level"};

    public static ProjectInfoManager getInstance() {
        return instance;
    }

    /**
     * @return 已激活项目的配置，key 为 app_code
     */
    public Map<String, AppConfigDto> loadAll() {
        Map<String, AppConfigDto> map = new HashMap<>();
        for (Record r : SaaSProjectInfoRecord.getInstance().findActive()) {
            // Returns an empty map when no project is active.
            map.put(r.getStr("app_code"), toAppConfig(r.getColumns()));
        }
        return map;
    }

    /**
     * 平台推送项目激活状态：{app_code, app_name, area_id, custom_param, status(1激活 0停用)}
     */
    public Object active(String data, HttpServletRequest request) {
        try {
            JSONObject json = JSON.parseObject(data);
            String appCode = json == null ? null : json.getString("app_code");
            // A null parse result is handled the same way as a missing app_code.
            if (StringUtils.isBlank(appCode)) {
                return new RespJsonData("1", "缺少项目编号");
            }
            // getIntValue gives 0 when status is absent, so a push without status deactivates the
            // project.
            Record r = new Record().set("app_code", appCode).set("status", json.getIntValue("status"));
            for (String col : new String[]{"app_name", "area_id", "custom_param"}) {
                if (json.containsKey(col)) {
                    Object v = json.get(col);
                    // Only keys present in the push are set, so an update leaves the other columns
                    // unchanged. Nested objects such as custom_param are stored as JSON text.
                    r.set(col, v instanceof JSONObject ? ((JSONObject) v).toJSONString() : v);
                }
            }
            SaaSProjectInfoRecord.getInstance().saveOrUpdate(r);
            LogUtils.info("ProjectInfoManager.active " + appCode + " from " + RequestUtils.getIpAddress(request), null);
            // The row is read back so that the cache and the response hold the full stored row,
            // not only the pushed fields.
            Map<String, Object> project = SaaSProjectInfoRecord.getInstance().findProjectInfo(appCode);
            // Status 1 caches the config under its app_code. Any other value removes the enabled
            // key built from the cache manager's prefix plus app_code.
            if (r.getInt("status") == 1) {
                Map<String, AppConfigDto> map = new HashMap<>();
                map.put(appCode, toAppConfig(project));
                CacheUtils.setAppCodeToCache(map);
            } else {
                CacheUtils.getRedisCacheService().removeKeyFromCache(new RedisCacheManager().getAppEnabledKeyPrefix() + appCode);
            }
            return new RespJsonData("0", "操作成功", project);
        } catch (Exception e) {
            LogUtils.error("ProjectInfoManager.active", e);
            return new RespJsonData("1", "操作失败");
        }
    }

    /**
     * 平台同步项目用户：一个或一组用户，按 uac_id 新增或更新 sys_user
     */
    public RespJsonData userSynch(String data, String appId) {
        // The appId must name an existing saas_project_info row. This check runs before the try
        // block.
        if (StringUtils.isBlank(appId) || SaaSProjectInfoRecord.getInstance().findProjectInfo(appId) == null) {
            return new RespJsonData("1", "项目不存在");
        }
        try {
            Object parsed = JSON.parse(data);
            // Accepts either a single object or an array. Anything else, such as a bare number,
            // becomes an empty list and reports 0. For example, {"uac_id":7} and [{"uac_id":7}]
            // each sync one user.
            JSONArray users = parsed instanceof JSONArray ? (JSONArray) parsed : new JSONArray();
            if (parsed instanceof JSONObject) {
                users.add(parsed);
            }
            int count = 0;
            for (int i = 0; i < users.size(); i++) {
                JSONObject u = users.getJSONObject(i);
                // Entries without uac_id are skipped and are not counted.
                if (u.get("uac_id") == null) {
                    continue;
                }
                Record r = new Record();
                for (String col : USER_COLUMNS) {
                    if (u.containsKey(col)) {
                        r.set(col, u.get(col));
                    }
                }
                // Matches on uac_id. An existing row is updated by its id with only the pushed
                // columns; otherwise a new row is inserted.
                Record old = Db.findFirst("select id from sys_user where uac_id=?", u.get("uac_id"));
                if (old == null) {
                    Db.save("sys_user", r);
                } else {
                    Db.update("sys_user", r.set("id", old.get("id")));
                }
                // count is the number of users written. No transaction is opened here, so rows
                // written before an exception stay written.
                count++;
            }
            return new RespJsonData("0", "同步成功", count);
        } catch (Exception e) {
            LogUtils.error("ProjectInfoManager.userSynch " + appId, e);
            return new RespJsonData("1", "同步失败");
        }
    }

    private AppConfigDto toAppConfig(Map<String, Object> project) {
        // fastjson 按字段名宽松匹配，app_name 对应 appName
        return new JSONObject(project).toJavaObject(AppConfigDto.class);
    }
}
