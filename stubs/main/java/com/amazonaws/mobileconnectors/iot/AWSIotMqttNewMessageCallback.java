/* Stand-in for the AWS IoT MQTT client's message callback (see AWSIotMqttManager). */
package com.amazonaws.mobileconnectors.iot;

public interface AWSIotMqttNewMessageCallback {
    void onMessageArrived(String topic, byte[] data);
}
