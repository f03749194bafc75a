/*
 * Builds the profile map for the signed-in user. It loads the sys_user row, copies selected fields
 * and extension attributes into a result map, and attaches a sysConf block of display settings.
 * The client.env property decides how the user is found and where the settings come from. Under
 * SSO_LOCAL the user is matched by uac_id and settings come from the project's custom_param JSON.
 * Otherwise the user is matched by id and defaults are built from app.sys.name. An optional
 * LocalSysInfoExtendService, taken once in the constructor from DecorateContext, can add settings
 * and a department.
 */
package com.telnono.tmssso.core.service.impl;

import cn.hutool.core.bean.BeanUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jfinal.plugin.activerecord.Db;
import com.jfinal.plugin.activerecord.Record;
import com.telnono.tmssso.core.client.enums.UserTypeEnum;
import com.telnono.tmssso.core.consts.ClientEnvEnum;
import com.telnono.tmssso.core.context.DecorateContext;
import com.telnono.tmssso.core.dbrecord.SaaSProjectInfoRecord;
import com.telnono.tmssso.core.pojo.ApiSysUserDTO;
import com.telnono.tmssso.core.pojo.ApiUserDto;
import com.telnono.tmssso.core.service.LocalSysInfoExtendService;
import com.telnono.tmssso.core.service.UserExtendService;
import com.telnono.tmssso.core.shiro.utils.PropUtils;

import io.jboot.aop.annotation.Bean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

@Bean
public class LocalUserExtendServiceImpl implements UserExtendService {

    /**
     * Stays null when DecorateContext supplies no implementation, and getProjectUserInfo checks
     * for that.
     */
    private LocalSysInfoExtendService localSysInfoExtendService;

    public LocalUserExtendServiceImpl(){
        List<LocalSysInfoExtendService> localSysInfoExtendServices = DecorateContext.getInstance(LocalSysInfoExtendService.class);
        if(localSysInfoExtendServices != null && localSysInfoExtendServices.size()>0){
            // Only the first registered implementation is used.
            localSysInfoExtendService = localSysInfoExtendServices.get(0);
        }
    }

    @Override
    public Map<String,Object> getProjectUserInfo(final String appCode, final ApiUserDto apiUser){
        // If no user row is found, an empty map is returned.
        Map<String,Object> result=new HashMap<>();
        ApiSysUserDTO user=getUserById(apiUser.getId());
        if(user != null){
            // Extension attributes go in first, so the named fields below overwrite any extAttr
            // key with the same name.
            result.putAll(user.getExtAttr());
            result.put("id",user.getId());
            result.put("userName",user.getUserName());
            result.put("nickName",user.getNickName());
            result.put("trueName",user.getTrueName());
            result.put("mobile",user.getMobile());
            result.put("areaId",user.getAreaId());
            result.put("userLevel",user.getUserLevel());
            // The photo comes from the caller's ApiUserDto, not from the database row.
            result.put("photo",apiUser.getPhoto());
            result.put("mgr",user.getMgr());//是否强平管理员

            Map<String,Object> sysConf=new HashMap<>(16);
            String sysName = PropUtils.getValFromPropMap("app.sys.name");
            // ClientEnvEnum.valueOf throws IllegalArgumentException when client.env is not a
            // constant name, and NullPointerException when it is unset.
            if(ClientEnvEnum.SSO_LOCAL == ClientEnvEnum.valueOf(PropUtils.getValFromPropMap("client.env"))) {
                // Under SSO_LOCAL the caller's ApiUserDto also receives the admin flag, a side
                // effect the caller can see.
                apiUser.setMgr(user.getMgr());

                Map<String,Object> project=SaaSProjectInfoRecord.getInstance().findProjectInfo(appCode);
                // When the project or its custom_param is missing, sysConf holds only what the
                // extension adds later.
                if(project!= null ){
                    //通用的配置
                    String appName = (String)project.get("app_name");
                    Object sysJson = project.get("custom_param");
                    if(sysJson != null){
                        JSONObject sysConfjson = JSON.parseObject(sysJson.toString());
                        String platform_name = sysConfjson.getString("platform_name");
                        sysConf.put("ico", sysConfjson.getString("ico"));
                        sysConf.put("loginbg", sysConfjson.getString("loginbg"));
                        sysConf.put("logo", sysConfjson.getString("logo"));
                        // sysName and platform_name share one fallback chain: platform_name, then
                        // app_name, then app.sys.name. For example, a blank platform_name and
                        // app_name "CRM" give "CRM" for both keys.
                        sysConf.put("sysName", StringUtils.isNotBlank(platform_name)?platform_name: StringUtils.isNotBlank(appName) ? appName: sysName);
                        sysConf.put("platform_name", StringUtils.isNotBlank(platform_name)?platform_name: StringUtils.isNotBlank(appName) ? appName: sysName);
                        sysConf.put("skillSupport", sysConfjson.getString("skillSupport"));
                        String language = sysConfjson.getString("language");
                        sysConf.put("language", StringUtils.isNotBlank(language)?language:"zhCN");
                    }
                }
            }else{
                sysConf.put("sysName", sysName);
                sysConf.put("platform_name", sysName);
                sysConf.put("logo", "");
                sysConf.put("language", "zhCN");
            }

            if(localSysInfoExtendService != null) {
                // Extension settings are merged last, so they override the keys set above.
                Optional.ofNullable(localSysInfoExtendService.getSysInfo(user.getId())).ifPresent(map->{
                    sysConf.putAll(map);
                });
                Optional.ofNullable(localSysInfoExtendService.getDept(user.getId())).ifPresent(dept->{
                    result.put("dept",dept.getSet());
                });
            }

            result.put("sysConf", sysConf);
        }
        return result;
    }


    /**
     * 根据ID查询当前登录用户信息
     * @param id
     * @return
     */
    public ApiSysUserDTO getUserById(Object id){
        String sqlTemPlate="select * from sys_user";
        String sysType = PropUtils.getValFromPropMap("client.env");
        // The given id is matched against uac_id under SSO_LOCAL and against id otherwise;
        // getProjectUserInfo passes apiUser.getId().
        if( ClientEnvEnum.SSO_LOCAL == ClientEnvEnum.valueOf(sysType)) {
            sqlTemPlate+=" where uac_id=?";
        }else{
            sqlTemPlate+=" where id=?";
        }

        Record record=Db.findFirst(sqlTemPlate,id);
        if (record != null) {
            // Columns are mapped with camel-case conversion, and conversion errors are not
            // ignored.
            ApiSysUserDTO userDto = BeanUtil.fillBeanWithMap(record.getColumns(), new ApiSysUserDTO(), true, false);

            Integer user_type = record.getInt("user_type");
            // mgr is true only when user_type equals the ADMIN type, so a null user_type gives
            // false.
            userDto.setMgr(UserTypeEnum.ADMIN.getType().equals(user_type));

            // The password is cleared so the returned DTO never carries it.
            userDto.setUserPwd(null);

            /*处理扩展数据模型*/
            Map<String,Object> extAttrMap=new HashMap<>(8);
            extAttrMap.put("current_user_type",user_type);
            extAttrMap.put("email",record.getStr("email"));
            extAttrMap.put("avatar",record.getStr("avatar"));
            userDto.setExtAttr(extAttrMap);
            return userDto;
        }
        return null;
    }

}
