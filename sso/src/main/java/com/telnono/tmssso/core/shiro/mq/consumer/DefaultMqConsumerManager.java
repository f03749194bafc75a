/*
 * Acts on the shiro sessions a SessionDAO holds for the one user named in an MqMessageDto.
 * userSessions scans every active session and picks those whose primary principal is an SSOToken
 * with the message's user name and, when the message gives an appId, the same app. The other
 * methods loop over that list. deleteUserToAuthoricationOrAutherization removes cache entries and
 * may delete the session. doLogin rebuilds the token's user-info map through UserExtendService and
 * writes the session back.
 */
package com.telnono.tmssso.core.shiro.mq.consumer;

import com.jfinal.aop.Aop;
import com.telnono.tmssso.core.pojo.MqMessageDto;
import com.telnono.tmssso.core.security.shiro.RedisCache;
import com.telnono.tmssso.core.security.shiro.RedisSessionDao;
import com.telnono.tmssso.core.service.UserExtendService;
import com.telnono.tmssso.core.shiro.token.SSOToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.eis.SessionDAO;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.support.DefaultSubjectContext;

/**
 * MQ 消息对用户登录状态的处理：按 userName(及 appId)找到用户的 shiro 会话
 */
public class DefaultMqConsumerManager {

    /**
     * @param keepSession 为 FALSE 时删除用户会话
     * @param clearAuthc  删除认证缓存
     * @param clearAuthz  删除授权缓存
     */
    protected void deleteUserToAuthoricationOrAutherization(SessionDAO dao, MqMessageDto dto, Boolean keepSession,
                                                            Boolean clearAuthc, Boolean clearAuthz) {
        // Entries are removed by two keys: the SSOToken itself for the authentication flag and the
        // whole PrincipalCollection for the authorization flag.
        RedisCache<Object, Object> cache = new RedisCache<>();
        for (Session session : userSessions(dao, dto)) {
            // userSessions only returns sessions whose principals held an SSOToken when scanned,
            // so principals is expected to be non-null here.
            PrincipalCollection principals = principals(session);
            if (Boolean.TRUE.equals(clearAuthc)) {
                cache.remove(principals.getPrimaryPrincipal());
            }
            if (Boolean.TRUE.equals(clearAuthz)) {
                cache.remove(principals);
            }
            // Only an explicit TRUE keeps the session, so null or FALSE deletes it; for the two
            // cache flags, null clears nothing.
            if (!Boolean.TRUE.equals(keepSession)) {
                dao.delete(session);
            }
        }
    }

    /**
     * 保留会话，清除用户的认证及授权缓存
     */
    protected void deleteUserToAuthoricationAutherizationByLocation(SessionDAO dao, MqMessageDto dto) {
        deleteUserToAuthoricationOrAutherization(dao, dto, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE);
    }

    /**
     * 用户信息变更后刷新其会话中的用户信息
     */
    protected void doLogin(UserExtendService userExtendService, MqMessageDto dto) {
        // Uses the RedisSessionDao from the Aop container, so sessions are both found and written
        // back through that one DAO.
        SessionDAO dao = Aop.get(RedisSessionDao.class);
        for (Session session : userSessions(dao, dto)) {
            // The primary principal is the SSOToken itself, because getPrincipal returns this, so
            // changing it changes the object held in the session's principals.
            SSOToken token = (SSOToken) principals(session).getPrimaryPrincipal();
            // Keys of the old map that the service's new map lacks are dropped, except
            // permissions, which is copied over below.
            Map<String, Object> info = userExtendService.getProjectUserInfo(token.getApp(), token.getUserDto());
            // 保留登录时认证中心授予的权限
            Object granted = token.getObject() instanceof Map ? ((Map<?, ?>) token.getObject()).get("permissions") : null;
            // Example: an old map {permissions=[a, b]} and a new map without that key end with
            // permissions=[a, b]. When the old object is no Map, or has no permissions entry, the
            // new map is kept as returned.
            if (granted != null) {
                info.put("permissions", granted);
            }
            token.setObject(info);
            // Persists the session whose token was just changed in place.
            dao.update(session);
        }
    }

    /**
     * Example: a message for admin with a blank appId matches admin's sessions in every app, while
     * appId p1 matches only those whose token app is p1. Sessions without principals, or whose
     * primary principal is not an SSOToken, are skipped.
     */
    private List<Session> userSessions(SessionDAO dao, MqMessageDto dto) {
        List<Session> list = new ArrayList<>();
        for (Session session : dao.getActiveSessions()) {
            PrincipalCollection principals = principals(session);
            Object principal = principals == null ? null : principals.getPrimaryPrincipal();
            if (principal instanceof SSOToken) {
                SSOToken token = (SSOToken) principal;
                // StringUtils.equals is null-safe, so a message without a user name matches tokens
                // whose username is null.
                if (StringUtils.equals(token.getUsername(), dto.getUserName())
                        && (StringUtils.isBlank(dto.getAppId()) || dto.getAppId().equals(token.getApp()))) {
                    list.add(session);
                }
            }
        }
        return list;
    }

    private PrincipalCollection principals(Session session) {
        // Null when the session has no principals attribute.
        return (PrincipalCollection) session.getAttribute(DefaultSubjectContext.PRINCIPALS_SESSION_KEY);
    }
}
