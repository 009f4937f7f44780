/*
 * Every URL is built at call time from the server addresses GeneralHelper holds, so a newly stored
 * server applies from the next request. withSlash makes sure each base ends in a slash before
 * Constants.API_PREFIX or a path is added. The group name goes with every request made through
 * groupParams, and the firmware requests and statistics add the connected model. GeneralHelper is
 * reached with the context stored by setContext.
 */
package com.brirafen.gd.Helper;

import android.content.Context;

import com.brirafen.gd.Base.Constants;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * The app server's REST client. The front server request goes to Constants.ROOT_SERVER, the
 * schedule list to the front server, everything else to the main (stadium) server of the chosen
 * concert; each falls back to ROOT_SERVER while none is stored. Files are served under
 * Constants.DOWNLOAD of the main server.
 */
public class APIClient {

    /**
     * A single client sends all the app's requests.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient();

    private static Context mContext;

    public static void setContext(Context context) {
        mContext = context;
    }

    private static GeneralHelper helper() {
        return GeneralHelper.getInstance(mContext);
    }

    private static String withSlash(String url) {
        // A null or empty address falls back to Constants.ROOT_SERVER; a slash is added only when
        // missing, so "abc" becomes "abc/" and "abc/" stays as it is.
        if (url == null || url.length() == 0) {
            url = Constants.ROOT_SERVER;
        }
        return url.endsWith("/") ? url : url + "/";
    }

    private static String frontApi() {
        return withSlash(helper().getFrontServerUrl()) + Constants.API_PREFIX;
    }

    private static String mainApi() {
        return withSlash(helper().getMainServerUrl()) + Constants.API_PREFIX;
    }

    private static String downloads() {
        String main = withSlash(helper().getMainServerUrl());
        // Drops the slash withSlash added, so the result is the main address joined directly to
        // Constants.DOWNLOAD.
        return main.substring(0, main.length() - 1) + Constants.DOWNLOAD;
    }

    private static RequestParams groupParams() {
        RequestParams params = new RequestParams();
        params.put("group", helper().getKPOPGroupName());
        return params;
    }

    private static RequestParams modelParams() {
        RequestParams params = groupParams();
        GeneralHelper.DeviceModelName model = helper().connectedModelName;
        // With no connected model the parameter is sent as an empty string rather than left out.
        params.put("model", model == null ? "" : model.valueOf());
        return params;
    }

    //===================================
    // Requests
    //===================================
    public static void frontServerUrl(JsonHttpResponseHandler handler, int productIndex) {
        RequestParams params = new RequestParams();
        params.put("productIndex", productIndex);
        // Built from ROOT_SERVER alone, never from a stored front or main server address.
        client.get(withSlash(Constants.ROOT_SERVER) + Constants.API_PREFIX + "front", params, handler);
    }

    public static void concertSchedules(JsonHttpResponseHandler handler) {
        // The only request sent to the front server; the others below go to the main server.
        client.get(frontApi() + "schedules", groupParams(), handler);
    }

    public static void appSettingVersion(JsonHttpResponseHandler handler) {
        client.get(mainApi() + "appSetting", groupParams(), handler);
    }

    public static void posterVersion(JsonHttpResponseHandler handler) {
        client.get(mainApi() + "poster", groupParams(), handler);
    }

    public static void skinVersion(JsonHttpResponseHandler handler) {
        client.get(mainApi() + "skin", groupParams(), handler);
    }

    public static void mainImageVersion(JsonHttpResponseHandler handler) {
        client.get(mainApi() + "mainImage", groupParams(), handler);
    }

    public static void firmwareVersion(JsonHttpResponseHandler handler) {
        client.get(mainApi() + "firmware", modelParams(), handler);
    }

    public static void firmwareInitializeVersion(JsonHttpResponseHandler handler) {
        client.get(mainApi() + "firmwareInitialize", modelParams(), handler);
    }

    public static void firmwareStatistics(JsonHttpResponseHandler handler, String oldVersion, String newVersion, boolean success) {
        client.post(mainApi() + "statistics/firmware", firmwareParams(oldVersion, newVersion, success), handler);
    }

    public static void factoryfirmwareStatistics(JsonHttpResponseHandler handler, String oldVersion, String newVersion, boolean success) {
        client.post(mainApi() + "statistics/factoryFirmware", firmwareParams(oldVersion, newVersion, success), handler);
    }

    /**
     * Adds both version strings and the result to the group and model parameters that every
     * firmware statistics post carries.
     */
    private static RequestParams firmwareParams(String oldVersion, String newVersion, boolean success) {
        RequestParams params = modelParams();
        params.put("oldVersion", oldVersion);
        params.put("newVersion", newVersion);
        params.put("success", success);
        return params;
    }

    public static void seatStatistics(JsonHttpResponseHandler handler, String seatIndex, String seat, String controlData,
                                      String date, String appVersion) {
        RequestParams params = groupParams();
        params.put("seatIndex", seatIndex);
        params.put("seat", seat);
        params.put("controlData", controlData);
        params.put("date", date);
        params.put("appVersion", appVersion);
        // Posted to the main server, with the group parameter plus the seat details exactly as
        // given.
        client.post(mainApi() + "statistics/seat", params, handler);
    }

    //===================================
    // URLs
    //===================================
    public static String getPosterUrl() {
        return downloads() + "poster.html";
    }

    public static String getMainSideImageUrl() {
        // Several getters return the bare download base; callers append the file name or path
        // themselves.
        return downloads();
    }

    public static String getMainBackgroundImageUrl() {
        return downloads();
    }

    public static String getProfileImageUrl() {
        return downloads();
    }

    public static String getBackgroundImageUrl() {
        return downloads();
    }

    public static String getFirmwareUrlV1() {
        return downloads();
    }

    public static String getFactoryFirmwareUrlV1() {
        return downloads();
    }

    public static String getConcertSeatUrlLink() {
        // Builds the full link with the group already in its query string, for opening the link
        // directly instead of sending a request through the client.
        return mainApi() + "seatLink?group=" + helper().getKPOPGroupName();
    }

    public static String getConcertAniUrlLink() {
        return mainApi() + "animationLink?group=" + helper().getKPOPGroupName();
    }
}
