/*
 * Keeps Shiro sessions in Redis under keys built from the app_name property, the shiro-session-
 * marker and a random UUID. The full key doubles as the session id, so read, update and delete
 * pass the id straight to Redis without adding any prefix. Every write sets an expiry from
 * timeout, in seconds.
 */
package com.telnono.tmssso.core.security.shiro;

import com.jfinal.aop.Singleton;
import com.telnono.tmssso.core.shiro.utils.PropUtils;

import io.jboot.Jboot;
import io.jboot.aop.annotation.Bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.shiro.session.Session;
import org.apache.shiro.session.UnknownSessionException;
import org.apache.shiro.session.mgt.eis.AbstractSessionDAO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton(true)
@Bean
public class RedisSessionDao extends AbstractSessionDAO {
	private static final String sessionIdPrefix = "shiro-session-";
    private transient static Logger log = LoggerFactory.getLogger(RedisSessionDao.class);
    /**
     * 超时时间
     */
    private transient long timeout = 30*24*60*60L;

    @Override
    protected Serializable doCreate(Session session) {
        // app_name is read on every call, so created ids and the active-session scan only agree
        // while the property stays the same.
        String prefixSessionId = getKeyPrefix()+ UUID.randomUUID().toString();
        assignSessionId(session, prefixSessionId);
        // With the default timeout of 2592000 seconds, a new session expires after thirty days
        // unless it is updated.
        Jboot.getRedis().setex(prefixSessionId, (int) timeout, session);
        log.info("create shiro session ,sessionId is :{}", prefixSessionId);
        return prefixSessionId;
    }

    @Override
    protected Session doReadSession(Serializable sessionId) {
        log.info("read shiro session ,sessionId is :{}", sessionId.toString());
        return Jboot.getRedis().get(sessionId);
    }

    @Override
    public void update(Session session) throws UnknownSessionException {
        log.info("update shiro session ,sessionId is :{}", session.getId().toString());
        // Rewriting the session on each update restarts its expiry, so sessions in use stay alive
        // while idle ones lapse.
        Jboot.getRedis().setex(session.getId(), (int) timeout, session);
    }

    @Override
    public void delete(Session session) {
        log.info("delete shiro session ,sessionId is :{}", session.getId().toString());
        Jboot.getRedis().del(session.getId());
    }

    @Override
    public Collection<Session> getActiveSessions() {
        // A key can expire between this scan and the get below, which is why null sessions are
        // skipped.
        Set<String> keys = Jboot.getRedis().keys(getKeyPrefix() +"*");
        if (keys.size() == 0) {
            return Collections.emptySet();
        }
        List<Session> sList = new ArrayList();
        for (String k : keys) {
            Session session = Jboot.getRedis().get(k);
            if (session == null) {
                continue;
            }
            sList.add(session);
        }
        // The list is returned read-only; an empty scan returns an empty set instead.
        return Collections.unmodifiableCollection(sList);
    }
    
    public String getKeyPrefix() {
        String appName = PropUtils.getValFromPropMap("app_name");
        return appName + sessionIdPrefix;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
