/*
 * Callback that receives each arrived MQTT message as its topic and raw payload bytes.
 */
package com.telnono.tmssso.core.mqtt;

/**
 * MQTT 消息回调
 */
public interface OnMessageListener {

    void handleMessage(String topic, byte[] message);
}
