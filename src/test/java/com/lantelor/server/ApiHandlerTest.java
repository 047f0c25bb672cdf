/*
 * Robolectric creates the real SuperApplication, so the app's start fires checkOptions and, with
 * the flag true, sendNode against this MockWebServer. The tests check what those calls leave in
 * the mainconfig preferences and which activity they start. One static server serves the whole
 * class: its dispatcher answers /getOptions with the options field and every other path with the
 * nodeStatus code. Both fields are volatile because OkHttp's threads read them. Each test first
 * waits out the start calls, and tests that change a field restore it in finally, so later tests
 * see the defaults.
 */
package com.lantelor.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.lantelor.supervpn.model.HistoryUtils;
import com.lantelor.supervpn.view.UpdateActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** ApiHandler against a MockWebServer on the port of the server_url setting, as the app's start calls it. */
@RunWith(RobolectricTestRunner.class)
public class ApiHandlerTest {

    /**
     * One option per type name, and two updates; the first test expects "1" and "0" to be stored
     * as true and false, "42" as int 42, the float option to be left out, and only the first
     * update to be kept.
     */
    static final String OPTIONS = "{\"options\":["
            + "{\"name\":\"String\",\"mKey\":\"title\",\"mValue\":\"Fast\"},"
            + "{\"name\":\"boolean\",\"mKey\":\"on\",\"mValue\":\"1\"},"
            + "{\"name\":\"boolean\",\"mKey\":\"off\",\"mValue\":\"0\"},"
            + "{\"name\":\"integer\",\"mKey\":\"count\",\"mValue\":\"42\"},"
            + "{\"name\":\"float\",\"mKey\":\"ratio\",\"mValue\":\"1.5\"}],"
            + "\"update\":[{\"message\":\"Version 2\",\"apkLink\":\"http://127.0.0.1/a.apk\"},"
            + "{\"message\":\"Version 3\",\"apkLink\":\"http://127.0.0.1/b.apk\"}]}";

    static final MockWebServer server = new MockWebServer();
    static volatile int nodeStatus = 200;
    static volatile String options = OPTIONS;

    Application app;
    SharedPreferences config;

    @BeforeClass
    public static void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/getOptions")) {
                    return new MockResponse().setBody(options);
                }
                return new MockResponse().setResponseCode(nodeStatus);
            }
        });
        // The fixed port must match the one in the server_url setting, because the app's start
        // reaches the server by that URL before any test code runs.
        server.start(8089);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdown();
    }

    @Before
    public void awaitStart() throws Exception {
        app = RuntimeEnvironment.getApplication();
        config = app.getSharedPreferences("mainconfig", Context.MODE_PRIVATE);
        // The app's start has already queued getOptions and node calls, and waiting here lets each
        // test begin after their callbacks have run.
        awaitCalls();
    }

    /** Waits until no call is running on OkHttp's threads, then runs their callbacks on the main thread. */
    static void awaitCalls() throws InterruptedException {
        // The Retrofit client has an OkHttpClient as its call factory, whose dispatcher counts
        // running and queued calls.
        okhttp3.Dispatcher calls = ((OkHttpClient) ApiClient.getClient().callFactory()).dispatcher();
        // Polls at most 500 times 10 ms, about 5 s, then goes on anyway, so a stuck call fails an
        // assert rather than hanging the run.
        for (int i = 0; i < 500 && calls.runningCallsCount() + calls.queuedCallsCount() > 0; i++) {
            Thread.sleep(10);
        }
        // ApiClient's executor posts callbacks to the main looper, and Robolectric's paused looper
        // runs them only when idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startRegistersDeviceStoresOptionsAndOpensUpdate() throws Exception {
        // The two start requests may arrive in either order, so the paths are joined and each is
        // looked for.
        String paths = server.takeRequest(5, TimeUnit.SECONDS).getPath() + server.takeRequest(5, TimeUnit.SECONDS).getPath();
        assertTrue(paths.contains("/node") && paths.contains("/getOptions"));
        assertFalse(config.getBoolean("need_send_node_2", true));

        assertEquals("Fast", config.getString("title", null));
        assertTrue(config.getBoolean("on", false));
        assertFalse(config.getBoolean("off", true));
        assertEquals(42, config.getInt("count", 0));
        assertFalse(config.contains("ratio"));
        assertEquals("Version 2", HistoryUtils.getUpdate().getMessage());
        // The stored update offer is expected to open UpdateActivity.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void emptyUpdateListStoresOptionsAndOpensNothing() throws Exception {
        // Drains the UpdateActivity start left by the app's own start, so the null check below
        // sees only what this checkOptions call starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        // Lowercase "string" as the type name, still expected to be stored as text; the empty
        // update list must start no activity.
        options = "{\"options\":[{\"name\":\"string\",\"mKey\":\"title\",\"mValue\":\"Slow\"}],\"update\":[]}";
        try {
            ApiHandler.getInstance().checkOptions();
            awaitCalls();
        } finally {
            // Restored in finally, since the field is static and the dispatcher serves it to every
            // later test.
            options = OPTIONS;
        }
        assertEquals("Slow", config.getString("title", null));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sendNodePostsFieldsInOrderAndKeepsFlagOnErrorStatus() throws Exception {
        // Sets the ANDROID_ID that the device_id field is expected to carry, as no phone-state
        // permission is granted.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        config.edit().putBoolean("need_send_node_2", true).commit();
        // Drains the start's requests, waiting 100 ms for each, so the next takeRequest returns
        // this test's node call.
        while (server.takeRequest(100, TimeUnit.MILLISECONDS) != null) {
        }
        // A 500 answer must leave need_send_node_2 true, so SuperApplication sends the node again
        // at its next start.
        nodeStatus = 500;
        try {
            ApiHandler.getInstance().sendNode();
            awaitCalls();
        } finally {
            nodeStatus = 200;
        }
        RecordedRequest node = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST /node HTTP/1.1", node.getRequestLine());
        // The body is decoded because form encoding escapes it. Fields come in a fixed order,
        // spaces in the model name are expected as hyphens, app_id is 1 and app_version is 2.
        assertEquals("app_id=1&device_id=a1b2&device_name=" + Build.MODEL.replace(" ", "-")
                + "&android_version=" + Build.VERSION.RELEASE + "&android_name=" + Build.VERSION.BASE_OS
                + "&app_version=2", URLDecoder.decode(node.getBody().readUtf8(), "UTF-8"));
        assertTrue(config.getBoolean("need_send_node_2", false));
    }
}
