/* Stand-in for the AWS IoT MQTT client's connection status callback (see AWSIotMqttManager). */
package com.amazonaws.mobileconnectors.iot;

public interface AWSIotMqttClientStatusCallback {

    enum AWSIotMqttClientStatus {
        Connecting, Connected, ConnectionLost, Reconnecting
    }

    void onStatusChanged(AWSIotMqttClientStatus status, Throwable throwable);
}
