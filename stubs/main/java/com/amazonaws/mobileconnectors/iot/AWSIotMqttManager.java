/*
 * Stand-in for the AWS IoT MQTT client and its broker (AWS IoT is a server that commands the sticks, and it can't be
 * had here): a broker inside this process. Connecting reports Connected; a message published on a topic reaches every
 * connected subscriber of that topic, so a run can publish what a concert's operator would.
 */
package com.amazonaws.mobileconnectors.iot;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

public class AWSIotMqttManager {

    private static final List<AWSIotMqttManager> CONNECTED = new ArrayList<>();

    private final String clientId;
    private final String endpoint;
    private final List<String> topics = new ArrayList<>();
    private final List<AWSIotMqttNewMessageCallback> callbacks = new ArrayList<>();
    private int keepAlive;

    public AWSIotMqttManager(String clientId, String endpoint) {
        this.clientId = clientId;
        this.endpoint = endpoint;
    }

    public void setKeepAlive(int seconds) {
        keepAlive = seconds;
    }

    public void connect(CognitoCachingCredentialsProvider credentialsProvider, AWSIotMqttClientStatusCallback callback) {
        connected(callback);
    }

    public void connect(KeyStore keyStore, AWSIotMqttClientStatusCallback callback) {
        connected(callback);
    }

    private void connected(AWSIotMqttClientStatusCallback callback) {
        synchronized (CONNECTED) {
            if (!CONNECTED.contains(this)) {
                CONNECTED.add(this);
            }
        }
        callback.onStatusChanged(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connecting, null);
        callback.onStatusChanged(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connected, null);
    }

    public void subscribeToTopic(String topic, AWSIotMqttQos qos, AWSIotMqttNewMessageCallback callback) {
        synchronized (CONNECTED) {
            topics.add(topic);
            callbacks.add(callback);
        }
    }

    public void publishString(String message, String topic, AWSIotMqttQos qos) {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        List<AWSIotMqttNewMessageCallback> receivers = new ArrayList<>();
        synchronized (CONNECTED) {
            for (AWSIotMqttManager client : CONNECTED) {
                for (int i = 0; i < client.topics.size(); i++) {
                    if (client.topics.get(i).equals(topic)) {
                        receivers.add(client.callbacks.get(i));
                    }
                }
            }
        }
        for (AWSIotMqttNewMessageCallback receiver : receivers) {
            receiver.onMessageArrived(topic, data);
        }
    }

    public boolean disconnect() {
        synchronized (CONNECTED) {
            topics.clear();
            callbacks.clear();
            return CONNECTED.remove(this);
        }
    }
}
