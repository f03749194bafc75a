/*
 * Shiro realm that accepts only SSOToken and does no credential check of its own. Authentication
 * returns the token itself as principal, with the token's own credentials as the stored ones.
 * Authorization reads a permissions collection from the token's object map when one is present,
 * grants three fixed module permissions otherwise, and adds the wildcard for managers.
 */
package com.telnono.tmssso.core.security.shiro;

import com.telnono.tmssso.core.shiro.token.SSOToken;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * 认证已校验过凭证的 SSOToken；登录用户拥有各模块权限，管理员拥有全部权限
 */
public class SSORealm extends AuthorizingRealm {

    public SSORealm() {
        // Shiro's supports() check rejects tokens of any other class, leaving them to other
        // realms.
        setAuthenticationTokenClass(SSOToken.class);
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
        return new SimpleAuthenticationInfo(token, token.getCredentials(), getName());
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        SSOToken token = (SSOToken) principals.getPrimaryPrincipal();
        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
        // 认证中心登录的用户按其授予的权限，本地登录的用户拥有各模块权限
        Object granted = token.getObject() instanceof Map ? ((Map<?, ?>) token.getObject()).get("permissions") : null;
        // The cast is unchecked, and the elements are used as permission strings. For example, a
        // permissions value of ["a"] grants only a, while a missing or non-collection value grants
        // model_project, model_data_mgr and model_system.
        info.addStringPermissions(granted instanceof Collection ? (Collection<String>) granted
                : Arrays.asList("model_project", "model_data_mgr", "model_system"));
        if (token.getUserDto() != null && Boolean.TRUE.equals(token.getUserDto().getMgr())) {
            // In Shiro's wildcard model, * implies every permission.
            info.addStringPermission("*");
        }
        return info;
    }
}
