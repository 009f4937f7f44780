/*
 * Connects to an AWS IoT endpoint over MQTT with Cognito credentials, subscribes to one fixed
 * topic, and passes each incoming message as text to the callback given at construction. startIoT
 * must run first: it picks a random client ID, stores the context, builds the MQTT manager and
 * starts the Cognito-based connect straight away. The SDK reports connection status later, and
 * only a Connected status leads to subscribe. The message callback moves to the UI thread, decodes
 * the payload as UTF-8 and calls onEvent. publish and disconnectMqtt act on the same shared
 * manager, and every SDK call is wrapped so failures are logged rather than thrown.
 */
package com.brirafen.gd.AWS;

import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.amazonaws.regions.Region;
import com.amazonaws.services.iot.AWSIotClient;
import com.brirafen.gd.Base.BaseActivity;
import com.brirafen.gd.Base.Constants;

import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.util.UUID;

public class AWSIOTHandler extends BaseActivity
{
    static final String LOG_TAG = AWSIOTHandler.class.getCanonicalName();

    /**
     * Set by startIoT; both credential providers read its application context, so it must be
     * non-null before connecting.
     */
    private Context context = null;

    private AWSIotClient mIotAndroidClient;
    private AWSIotMqttManager mqttManager;
    /**
     * Invoked without a null check inside the UI-thread runnable, where only encoding errors are
     * caught, so it must be non-null.
     */
    private AWSIOTEventCallback mIOTCallBack;

    private String keystorePath;
    private String clientId;
    private KeyStore clientKeyStore = null;
    /**
     * Only stores the callback; nothing connects until startIoT is called.
     */
    public AWSIOTHandler(AWSIOTEventCallback callback)
    {
        this.mIOTCallBack = callback;
    }

    public void startIoT(Context context)
    {
        // MQTT Client ID must be unique
        clientId = UUID.randomUUID().toString();
        this.context = context;
        // Must follow the two assignments above, because the manager is built from clientId and
        // the credentials need context.
        initIoTClient();
    }

    void initIoTClient()
    {
        // Region of AWS IoT
        Region region = Region.getRegion(Constants.MY_REGION);

        // MQTT Client
        mqttManager = new AWSIotMqttManager(clientId, Constants.MY_ENDPOINT);

        // Set keepalive to 10 seconds.  Will recognize disconnects more quickly but will also send
        // MQTT pings every 10 seconds.
        mqttManager.setKeepAlive(10);

        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                context.getApplicationContext(), // context
                Constants.COGNITO_POOL_ID, // Identity Pool ID
                Constants.MY_REGION // Region
        );

        // IoT Client
        mIotAndroidClient = new AWSIotClient(credentialsProvider);
        mIotAndroidClient.setRegion(region);

        connectAwsIotByUnAuth();
    }

    public void connectAwsIotByUnAuth()
    {
        Log.d(LOG_TAG, "clientId = " + clientId);

        // Synchronous failures are caught and only logged, including a null manager or context
        // when startIoT has not run, so the caller gets no sign that connecting failed.
        try
        {
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                    context.getApplicationContext(), // context
                    Constants.COGNITO_POOL_ID, // Identity Pool ID
                    Constants.MY_REGION // Region
            );
            // connect returns before the link is up; the SDK invokes this status callback later,
            // once for each status change.
            mqttManager.connect(credentialsProvider, new AWSIotMqttClientStatusCallback() {
                @Override
                public void onStatusChanged(final AWSIotMqttClientStatus status,
                                            final Throwable throwable) {
                    Log.d(LOG_TAG, "Status = " + String.valueOf(status));

                    // Only Connected is acted on here; other statuses are just logged by name,
                    // while Connected posts subscribe to the UI thread.
                    if (status == AWSIotMqttClientStatus.Connected) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (throwable != null) {
                                    Log.e(LOG_TAG, "Connection error.", throwable);
                                }
                                subscribe();
                            }
                        });
                    }
                }
            });
        }
        catch (final Exception e)
        {
            Log.e(LOG_TAG, "Connection error.", e);
        }
    }


    public void connect() {
        Log.d(LOG_TAG, "clientId = " + clientId);

        try {
            mqttManager.connect(clientKeyStore, new AWSIotMqttClientStatusCallback() {
                @Override
                public void onStatusChanged(final AWSIotMqttClientStatus status,
                                            final Throwable throwable) {
                    Log.d(LOG_TAG, "Status = " + String.valueOf(status));

                    // Every status is posted to the UI thread, so an error is logged whatever the
                    // status, but subscription still happens only on Connected.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (throwable != null) {
                                Log.e(LOG_TAG, "Connection error.", throwable);
                            }
                            if (status == AWSIotMqttClientStatus.Connected) {
                                subscribe();
                            }
                        }
                    });
                }
            });
        }
        catch (final Exception e) {
            Log.e(LOG_TAG, "Connection error.", e);
        }
    }

    /**
     * Runs after each Connected status, so a reconnect subscribes again to the same topic.
     */
    public void subscribe() {
        Log.d(LOG_TAG, "topic = " + Constants.AWS_TOPIC);

        try {
            // QOS0 means at-most-once delivery: a message lost in transit is not resent.
            mqttManager.subscribeToTopic(Constants.AWS_TOPIC, AWSIotMqttQos.QOS0,
                    new AWSIotMqttNewMessageCallback() {
                        @Override
                        public void onMessageArrived(final String topic, final byte[] data) {
                            // Posting makes onEvent run on the main thread, so listeners may
                            // update views.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // An empty payload decodes to an empty string, which is
                                        // still passed to onEvent.
                                        String message = new String(data, "UTF-8");
                                        Log.d(LOG_TAG, "Message arrived:");
                                        Log.d(LOG_TAG, "   Topic: " + topic);
                                        Log.d(LOG_TAG, " Message: " + message);

                                        mIOTCallBack.onEvent(message);

                                    } catch (UnsupportedEncodingException e) {
                                        Log.e(LOG_TAG, "Message encoding error.", e);
                                    }
                                }
                            });
                        }
                    });
        } catch (Exception e) {
            Log.e(LOG_TAG, "Subscription error.", e);
        }
    }


    public void publish(){
        try {
            // Sends an empty string payload with QOS0 to the topic subscribe listens on.
            mqttManager.publishString("", Constants.AWS_TOPIC, AWSIotMqttQos.QOS0);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Publish error.", e);
        }
    }

    public void disconnectMqtt(){
        try {
            // Failures are logged and swallowed, including a null manager before startIoT.
            mqttManager.disconnect();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Disconnect error.", e);
        }
    }



    void initIoTClient2() {
    }


}
