/*
 * Starts one MQTT subscriber, configured from the mqtt.config properties, that turns incoming
 * messages into session actions. doCreateMqConsumer builds the client once and registers a
 * listener that parses each payload as an MqMessageDto and dispatches on its act to logout,
 * clear-authentication or login handling. The session DAO used by those handlers comes from
 * setRedisSessionDao, or is created on the first message if none was set.
 */
package com.telnono.tmssso.core.mqtt;

import com.alibaba.fastjson.JSON;
import com.jfinal.aop.Inject;
import com.telnono.tmssso.core.consts.MqConsts;
import com.telnono.tmssso.core.pojo.MqMessageDto;
import com.telnono.tmssso.core.security.shiro.RedisSessionDao;
import com.telnono.tmssso.core.service.UserExtendService;
import com.telnono.tmssso.core.shiro.mq.consumer.DefaultMqConsumerManager;
import com.telnono.tmssso.core.shiro.mq.consumer.MqConsumerManagerAware;
import com.telnono.tmssso.core.shiro.utils.PropUtils;

import io.jboot.aop.annotation.Bean;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.session.mgt.SessionManager;
import org.apache.shiro.session.mgt.eis.SessionDAO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Bean
public class MQTTConsumerManager extends DefaultMqConsumerManager implements MqConsumerManagerAware {
	/**
	 * Set on the first completed setup; while it is non-null, later calls to doCreateMqConsumer do
	 * nothing.
	 */
	private SubMqttClient instance;
	
	private SessionDAO redisSessionDao;
	
	@Inject
	private UserExtendService userExtendService;
	
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

	@Override
	public void doCreateMqConsumer(SessionDAO sessionDao) {
		if(instance != null) {
			return;
		}
		String ip = PropUtils.getValFromPropMap("mqtt.config.ip");
		// An empty ip skips MQTT entirely and leaves instance null, so a later call will try setup
		// again.
		if(StringUtils.isEmpty(ip)){
			return;
		}
		String port = PropUtils.getValFromPropMap("mqtt.config.port");
		String userName = PropUtils.getValFromPropMap("mqtt.config.userName");
		String passwd = PropUtils.getValFromPropMap("mqtt.config.passwd");
		String topic = PropUtils.getValFromPropMap("mqtt.config.topic");
		
		instance = SubMqttClient.me();
		// A port that is missing or non-numeric makes parseInt throw here; each setup connects
		// with a fresh random client id.
		instance.init(ip, Integer.parseInt(port), userName, passwd, UUID.randomUUID().toString(), topic, 
				new OnMessageListener() {
					@Override
					public void handleMessage(String topic, byte[] message) {
						try {
							// The payload bytes are decoded with the platform default charset,
							// both for logging and for parsing.
							logger.info("mqtt监听消息：" + new String(message));
							MqMessageDto dto = JSON.parseObject(new String(message), MqMessageDto.class);
        					if(dto == null) {
        					    return;
        					}
        					if(redisSessionDao == null){
        					    redisSessionDao = new RedisSessionDao();
        					}
        					// Acts that match none of the three constants are ignored without
        					// logging.
        					if(MqConsts.LOGOUT_ACT.equals(dto.getAct())){
        						deleteUserToAuthoricationOrAutherization(redisSessionDao, dto, Boolean.FALSE, Boolean.TRUE, Boolean.TRUE);
        					}else if(MqConsts.CLEAR_AUTHC_ACT.equals(dto.getAct())){
        						deleteUserToAuthoricationAutherizationByLocation(redisSessionDao, dto);
        					}else if(MqConsts.LOGIN_ACT.equals(dto.getAct())) {
        						doLogin(userExtendService, dto);
        					}
        				} catch (Exception e) {
        					// Catching here keeps one malformed or failing message from breaking
        					// the listener for the messages that follow.
        					logger.error("监听异常", e);
        				}
					}
		});
	}
	
    public void setRedisSessionDao(SessionDAO sessionDao) {
        this.redisSessionDao = sessionDao;
    }

	public void invokeMq(SessionManager sessionManager, String key) {
	}

}
