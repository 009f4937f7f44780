/*
 * Listener that receives each MQTT message the handler decodes as text.
 */
package com.brirafen.gd.AWS;

public interface AWSIOTEventCallback {
    public void onEvent(String message);
}
