/*
 * Calls APIClient.frontServerUrl against an AppServer started for each test: once with the product
 * index, once with an index the server has no data for. The handler's callback stores its result
 * in an AtomicReference, which the test polls, since the answer arrives off the test's own flow.
 * setUp gives APIClient the application context before each call, and tearDown stops the server.
 */
package com.brirafen.gd.Helper;

import static org.junit.Assert.assertEquals;

import com.brirafen.gd.Base.Constants;
import com.brirafen.gd.TestSupport;
import com.brirafen.gd.standin.AppServer;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import cz.msebera.android.httpclient.Header;

@RunWith(RobolectricTestRunner.class)
public class APIClientTest {

    /**
     * A fresh server per test, so no test sees another's requests.
     */
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        APIClient.setContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theFrontServerRequestIsAnsweredFromTheServersData() throws Exception {
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        APIClient.frontServerUrl(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                answer.set(response);
            }
        }, Constants.PRODUCT_INDEX);
        // Polls until onSuccess has stored the response; a failure callback is not overridden and
        // would leave it null.
        TestSupport.waitUntil(() -> answer.get() != null);
        assertEquals("GD", answer.get().getString("name"));
        assertEquals("http://app.example:16000/", answer.get().getString("frontServerUrl"));
    }

    @Test
    public void aPathTheServerDoesNotKnowFails() throws Exception {
        AtomicReference<Integer> status = new AtomicReference<>();
        APIClient.frontServerUrl(new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                status.set(statusCode);
            }
        }, 99);
        TestSupport.waitUntil(() -> status.get() != null);
        assertEquals(404, (int) status.get());
    }
}
