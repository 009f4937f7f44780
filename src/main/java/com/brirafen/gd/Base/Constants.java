/*
 * Holds app-wide settings as static fields: server base URLs and path pieces, request and result
 * codes for activities and permissions, timing values for BLE scans, AWS IoT connection parameters
 * and names of JSON files. Final fields are fixed constants. The non-final ones (the server
 * strings, group name and product index) are shared mutable values that any code can reassign at
 * runtime, so readers see the latest write.
 */
package com.brirafen.gd.Base;

import com.amazonaws.regions.Regions;

public class Constants {

    public static final boolean DEBUG = false;

    public static String ROOT_SERVER = "http://app.example:16000/";
    public static String ROOT_TEST_SERVER = "http://app.example:9999/";

    /**
     * Both base URLs end with a slash and this prefix does not start with one, so joining a base
     * URL and this prefix leaves exactly one slash between the port and the api path.
     */
    public static String API_PREFIX = "api/v1/";
    public static String DOWNLOAD = "/downloads/";

    public static String KPOP_GROUP_NAME = "GD";

    public static final String PERCENTAGE_CHARACTER = "%";

    public static final String FACTORY_FIRMWARE_INITIALIZING = "";


    public static final Integer BATTERY_LOW_VALUE = 30;
    public static final int APP_PERMISSIONS = 3;

    // Permission
    public static final int RESULT_ACTIVITY_PERMISSION_GUIDE = 112;
    public static final int RESULT_ACTIVITY_PERMISSION_BLUETOOTH = 113;
    public static final int RESULT_ACTIVITY_PERMISSION_LOCATION = 114;
    public static final int RESULT_ACTIVITY_PERMISSION_CAMERA = 115;

    // 시스템으로 부터 권한 요청에 대한 결과 값 반환
    public static final int SYSTEM_PERMISSIONS_BLUETOOTH = 1;
    public static final int SYSTEM_PERMISSIONS_LOCATION = 2;

    //===================================
    // MAIN
    //===================================
    public static final int RESULT_ACTIVITY_CONNECT = 10;
    public static final int RESULT_ACTIVITY_QNA = 11;
    public static final int RESULT_BLE_CONNECTION_TIMEOVER = 5;
    public static final int RESULT_NEED_FIRMWARE_INITIALIZE_UPDATE = 3;

    //===================================
    // BLE Connect Activity
    //===================================
    public static final String REQUEST_DEVICE_ADDRESS = "REQUEST_DEVICE_ADDRESS";
    //===================================
    // BLE Settings
    // BLE Scan Time, WAIT Period
    //===================================
    public static final long  SCAN_DURATION             = 5000L ;
    public static final long SCAN_PERIOD               = 5000L;
    public static final long DFU_SCAN_DURATION                     = 5000L;
    public static final long WAIT_PERIOD                           = 500L;
    public static final long WAIT_PERIOD_BATTERY                   = 1000L;


    //===================================
    // BLE Permission Request
    //===================================
    public static final int REQUEST_PERMISSION_REQ_CODE = 34; // any value < 256
    public static final int ACTION_REQUEST_ENABLE_BLUETOOTH = 101;
    public static final int ACTION_REQUEST_PERMISSIONS = 102;
    public static final String PARAM_UUID = "param_uuid";



    /**
     * AWSIOTHandler uses this one topic both to subscribe and to publish.
     */
    public static final String AWS_TOPIC = "lightstick/gd/online";
    /**
     * Passed with MY_REGION to each CognitoCachingCredentialsProvider in AWSIOTHandler; MY_REGION
     * also sets the region of the IoT client.
     */
    public static final String COGNITO_POOL_ID = "YOUR_COGNITO_IDENTITY_POOL_ID";
    public static final Regions MY_REGION = Regions.AP_NORTHEAST_2;

    /**
     * Host given to AWSIotMqttManager together with a random client ID.
     */
    public static final String MY_ENDPOINT = "iot-endpoint.example";
    public static final String AWS_IOT_POLICY_NAME = "lightstick-gd-policy";

    public static final String MAINSKIN_JSON_NAME = "main_skin_version.json";
    public static final String MEMBERSKIN_JSON_NAME = "members_skin_version.json";
    public static final String CONCERT_JSON_NAME = "seat.json";
    public static final String CONCERT_ANI_NAME = "animation.json";


    public static final int REQ_CODE_VERSION_UPDATE = 530;
    /**
     * Not final, so any code can change it at runtime and every reader sees the new value.
     */
    public static int PRODUCT_INDEX = 16;
}
