/*
 * Carries one sys_user row as typed fields plus an open map of extra attributes. It has plain
 * getters and setters and does no validation.
 */
package com.telnono.tmssso.core.pojo;

import java.io.Serializable;
import java.util.Map;

/**
 * sys_user 表中的用户
 */
public class ApiSysUserDTO implements Serializable {

    /**
     * An Integer here, while ApiUserDto keeps the user id as a String.
     */
    private Integer id;
    private String userName;
    /**
     * Holds the stored user_pwd value, which LOCAL login compares with an MD5 hex string.
     */
    private String userPwd;
    private String nickName;
    private String trueName;
    private String mobile;
    private String areaId;
    private Integer userLevel;
    /**
     * Boxed Boolean, so null means unset. Test it with Boolean.TRUE.equals rather than unboxing.
     */
    private Boolean mgr;
    /**
     * Free-form attributes without fixed keys.
     */
    private Map<String, Object> extAttr;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPwd() {
        return userPwd;
    }

    public void setUserPwd(String userPwd) {
        this.userPwd = userPwd;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getTrueName() {
        return trueName;
    }

    public void setTrueName(String trueName) {
        this.trueName = trueName;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public Integer getUserLevel() {
        return userLevel;
    }

    public void setUserLevel(Integer userLevel) {
        this.userLevel = userLevel;
    }

    public Boolean getMgr() {
        return mgr;
    }

    public void setMgr(Boolean mgr) {
        this.mgr = mgr;
    }

    public Map<String, Object> getExtAttr() {
        return extAttr;
    }

    public void setExtAttr(Map<String, Object> extAttr) {
        this.extAttr = extAttr;
    }
}
