/* Stand-in for the AWS IoT MQTT client's quality-of-service levels (see AWSIotMqttManager). */
package com.amazonaws.mobileconnectors.iot;

public enum AWSIotMqttQos {
    QOS0, QOS1
}
