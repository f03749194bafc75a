package com.telnono.tmssso.core.mqtt;

import com.jfinal.aop.Aop;
import com.jfinal.plugin.activerecord.Db;
import com.telnono.tmssso.ServerTestSupport;
import com.telnono.tmssso.core.pojo.ApiUserDto;
import com.telnono.tmssso.core.security.shiro.RedisCache;
import com.telnono.tmssso.core.security.shiro.RedisSessionDao;
import com.telnono.tmssso.core.shiro.token.SSOToken;
import com.telnono.tmssso.core.shiro.utils.PropUtils;

import io.jboot.Jboot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.SimpleSession;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.support.DefaultSubjectContext;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MqttConsumerTest extends ServerTestSupport {

    /**
     * One-slot holder for the act to send: the send lambda can only capture an effectively final
     * variable, so each step swaps the act here.
     */
    private final String[] act = new String[1];

    /**
     * Polls done up to 50 times 200 ms apart (about 10 s) and fails with the message what if it
     * never holds. A retry runs on tries 0, 5, 10 and so on, which resends a message the consumer
     * may have missed before subscribing.
     */
    private static void await(String what, BooleanSupplier done, Runnable retry) throws Exception {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            if (retry != null && i % 5 == 0) {
                retry.run();
            }
            Thread.sleep(200);
        }
        assertTrue(what, done.getAsBoolean());
    }

    @Test
    public void eachActChangesTheUsersSessionsAndCaches() throws Exception {
        // The nanoTime suffix keeps the user name unique across runs, and its letters and digits
        // need no escaping in the hand-built JSON payload.
        String user = "mq" + System.nanoTime();
        Db.update("insert into sys_user(user_name, nick_name, area_id, user_type) values(?,?,?,?)", user, "MQ", "3301", 1);
        int id = Db.queryInt("select id from sys_user where user_name=?", user);
        SSOToken token = new SSOToken("p-mq", "tk-" + user, user);
        ApiUserDto dto = new ApiUserDto();
        dto.setId(String.valueOf(id));
        token.setUserDto(dto);
        token.setObject(new HashMap<>(Collections.singletonMap("permissions", new ArrayList<>(Collections.singletonList("model_project")))));
        PrincipalCollection principals = new SimplePrincipalCollection(token, "ssoRealm");
        SimpleSession session = new SimpleSession();
        session.setAttribute(DefaultSubjectContext.PRINCIPALS_SESSION_KEY, principals);
        RedisSessionDao dao = Aop.get(RedisSessionDao.class);
        Serializable sid = dao.create(session);
        RedisCache<Object, Object> cache = new RedisCache<>();
        // RedisCache stores each entry under shiro_cache_prefix plus the key's string form;
        // authentication data is keyed by the token and authorization data by the principal
        // collection.
        String authcKey = RedisCache.shiro_cache_prefix + token, authzKey = RedisCache.shiro_cache_prefix + principals;

        MqttClient pub = new MqttClient("tcp://127.0.0.1:1883", "pub-" + user, new MemoryPersistence());
        pub.connect();
        String topic = PropUtils.getValFromPropMap("mqtt.config.topic");
        Runnable send = () -> {
            try {
                // QoS 1 and not retained, so a message sent before the consumer subscribes reaches
                // nobody, hence the retries for the first act, LOGIN.
                pub.publish(topic, ("{\"act\":\"" + act[0] + "\",\"userName\":\"" + user + "\"}").getBytes(), 1, false);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };

        act[0] = "LOGIN";
        await("LOGIN refreshes the user map", () -> {
            Session s = dao.readSession(sid);
            Object info = ((SSOToken) ((PrincipalCollection) s.getAttribute(DefaultSubjectContext.PRINCIPALS_SESSION_KEY)).getPrimaryPrincipal()).getObject();
            return info != null && "3301".equals(((Map) info).get("areaId"));
        }, send);
        assertEquals("LOGIN keeps the granted permissions", Collections.singletonList("model_project"), ((Map) ((SSOToken)
                ((PrincipalCollection) dao.readSession(sid).getAttribute(DefaultSubjectContext.PRINCIPALS_SESSION_KEY)).getPrimaryPrincipal()).getObject()).get("permissions"));

        // Both caches are filled first so the step shows them removed, while the session under its
        // id must survive.
        cache.put(token, "authc");
        cache.put(principals, "authz");
        act[0] = "CLEAR_AUTHC";
        send.run();
        await("CLEAR_AUTHC drops the caches", () -> !Jboot.getRedis().exists(authcKey) && !Jboot.getRedis().exists(authzKey), null);
        assertTrue(Jboot.getRedis().exists(sid));

        cache.put(token, "authc");
        cache.put(principals, "authz");
        act[0] = "LOGOUT";
        send.run();
        await("LOGOUT drops the session", () -> !Jboot.getRedis().exists(sid), null);
        assertFalse(Jboot.getRedis().exists(authcKey) || Jboot.getRedis().exists(authzKey));
        pub.disconnect();
        Db.update("delete from sys_user where id=?", id);
    }

    @Test
    public void emptyIpTriesNoConnection() {
        // Map.put returns the previous values, which the finally block puts back for later tests;
        // "no-port" cannot serve as a port, so reaching the connect step would throw.
        String ip = PropUtils.propMap.put("mqtt.config.ip", "");
        String port = PropUtils.propMap.put("mqtt.config.port", "no-port");
        try {
            // returns at once: going on to connect would throw on the port
            new MQTTConsumerManager().doCreateMqConsumer(null);
        } finally {
            PropUtils.propMap.put("mqtt.config.ip", ip);
            PropUtils.propMap.put("mqtt.config.port", port);
        }
    }
}
