package com.telnono.tmssso.core.mqtt;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MQTT 订阅客户端(断线自动重连，重连后重新订阅)
 */
public class SubMqttClient {

    private static final SubMqttClient me = new SubMqttClient();

    private final Logger logger = LoggerFactory.getLogger(SubMqttClient.class);

    /**
     * Set by init, and null until init has been called.
     */
    private MqttClient client;

    public static SubMqttClient me() {
        return me;
    }

    /**
     * Synchronized, so concurrent init calls do not interleave building and assigning the client.
     */
    public synchronized void init(String ip, int port, String userName, String password, String clientId, String topic,
                                  OnMessageListener listener) {
        try {
            client = new MqttClient("tcp://" + ip + ":" + port, clientId, new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            options.setAutomaticReconnect(true);
            options.setCleanSession(true);
            if (StringUtils.isNotBlank(userName)) {
                options.setUserName(userName);
                // Credentials are sent only when a user name is given, and a null password becomes
                // an empty char array.
                options.setPassword(password == null ? new char[0] : password.toCharArray());
            }
            client.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    try {
                        // QoS 1 gives at-least-once delivery, so the listener may receive the same
                        // message more than once.
                        client.subscribe(topic, 1);
                        logger.info("mqtt subscribed {} on {}", topic, serverURI);
                    } catch (MqttException e) {
                        logger.error("mqtt subscribe failed", e);
                    }
                }

                @Override
                public void connectionLost(Throwable cause) {
                    logger.warn("mqtt connection lost", cause);
                }

                @Override
                public void messageArrived(String t, MqttMessage message) {
                    // Runs on the client's callback thread, so a slow listener holds up the
                    // messages after it.
                    listener.handleMessage(t, message.getPayload());
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            client.connect(options);
        } catch (MqttException e) {
            // A failed connect is only logged, and init returns normally.
            logger.error("mqtt connect failed: " + ip + ":" + port, e);
        }
    }
}
