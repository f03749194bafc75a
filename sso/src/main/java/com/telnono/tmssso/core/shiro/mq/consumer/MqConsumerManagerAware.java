/*
 * Hook that sets up message consumption using a supplied shiro SessionDAO.
 */
package com.telnono.tmssso.core.shiro.mq.consumer;

import org.apache.shiro.session.mgt.eis.SessionDAO;

/**
 * MQ 消费者的创建
 */
public interface MqConsumerManagerAware {

    void doCreateMqConsumer(SessionDAO sessionDao);
}
