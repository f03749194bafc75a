/*
 * The session user built at sign-in: id, name, photo and manager flag.
 */
package com.telnono.tmssso.core.pojo;

import java.io.Serializable;

/**
 * 当前登录用户
 */
public class ApiUserDto implements Serializable {

    /**
     * A String so that it can hold either sys_user.id or uac_id; localSignIn chooses by
     * client.env.
     */
    private String id;
    private String userName;
    private String photo;
    /**
     * SSORealm grants the * permission only when this is Boolean.TRUE, so null behaves like false.
     */
    private Boolean mgr;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public Boolean getMgr() {
        return mgr;
    }

    public void setMgr(Boolean mgr) {
        this.mgr = mgr;
    }
}
