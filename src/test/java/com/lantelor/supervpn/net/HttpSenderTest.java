/*
 * Plain JUnit tests of HttpSender against a MockWebServer that each test instance owns and shuts
 * down afterwards. They pin down form and raw posts, the status handling of send, the encoded
 * transport, and file download with progress and cancelling. Responses are queued in order, one
 * per request, so each enqueue pairs with the next call made.
 */
package com.lantelor.supervpn.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class HttpSenderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    final MockWebServer server = new MockWebServer();

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    String url(String path) {
        return server.url(path).toString();
    }

    @Test
    public void formPostSendsUtf8Form() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        HttpSender sender = HttpSender.create(url("/form"));
        // "ë" is two UTF-8 bytes, C3 and AB, so it must go out as %C3%AB, and the params must keep
        // the order in which they were added.
        sender.addParam("name", "Zoë");
        sender.addParam("count", "2");
        assertEquals("ok", sender.send());
        RecordedRequest request = server.takeRequest();
        assertEquals("POST /form HTTP/1.1", request.getRequestLine());
        assertTrue(request.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
        assertEquals("name=Zo%C3%AB&count=2", request.getBody().readUtf8());

        server.enqueue(new MockResponse().setBody("done"));
        // postRequest sends the body and content type exactly as given, with no form encoding.
        assertEquals("done", HttpSender.create(url("/json")).postRequest("application/json", "{\"a\":1}"));
        request = server.takeRequest();
        assertEquals("application/json", request.getHeader("Content-Type"));
        assertEquals("{\"a\":1}", request.getBody().readUtf8());
    }

    @Test
    public void statusRules() {
        server.enqueue(new MockResponse().setResponseCode(201).setBody("created"));
        server.enqueue(new MockResponse().setStatus("HTTP/1.1 401 Unauthorized").setBody("no"));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("broken"));
        // 201 counts as success and returns its body, while 401 and 500 make send return null, not
        // throw, even though a body came.
        assertEquals("created", HttpSender.create(url("/a")).send());
        assertNull(HttpSender.create(url("/a")).send());
        assertNull(HttpSender.create(url("/a")).send());
    }

    @Test
    public void encodedPostGoesToBaseAndDecodesAnswer() throws Exception {
        // The answer is itself encoded, and send is expected to return it decoded.
        server.enqueue(new MockResponse().setBody(PayloadCodec.encode("{\"result\":\"fine\"}")));
        HttpSender sender = HttpSender.create(url("/api/login"));
        sender.setEncrypted(true);
        sender.addParam("user", "ana");
        assertEquals("{\"result\":\"fine\"}", sender.send());
        RecordedRequest request = server.takeRequest();
        // With encoding on, the request goes to the server's root, and the original path travels
        // as the "path" key of the decoded JSON body, next to the params.
        assertEquals("POST / HTTP/1.1", request.getRequestLine());
        JSONObject body = new JSONObject(PayloadCodec.decode(request.getBody().readUtf8()));
        assertEquals("/api/login", body.getString("path"));
        assertEquals("ana", body.getString("user"));
    }

    /**
     * Records every reported total and the latest current size; with cancelAfterFirst set, it asks
     * to cancel as soon as any bytes have been reported.
     */
    static class Progress implements HttpSender.ProgressListener {
        final List<Integer> totals = new ArrayList<>();
        int current;
        boolean cancelAfterFirst;

        public void onProgress(int currentSize, int totalSize) {
            current = currentSize;
            totals.add(totalSize);
        }

        public boolean isCancelled() {
            return cancelAfterFirst && current > 0;
        }
    }

    @Test
    public void downloadWritesFileWithProgressCancelsAndFailsOnStatus() throws Exception {
        // Each byte is the low byte of its index, so a reordered or lost chunk shows up in the
        // array compare.
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        server.enqueue(new MockResponse().setBody(new Buffer().write(data)));
        server.enqueue(new MockResponse().setBody(new Buffer().write(data)));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        File file = folder.newFile();
        Progress progress = new Progress();
        assertTrue(HttpSender.create(url("/f")).downloadFile(file, progress));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        assertEquals(5000, progress.current);
        // Every progress call must report the full 5000 as its total.
        assertTrue(progress.totals.stream().allMatch(total -> total == 5000));

        Progress cancelling = new Progress();
        cancelling.cancelAfterFirst = true;
        // A cancelled download still returns true, after exactly one progress call. The file held
        // all 5000 bytes before, so the shorter length shows that the download overwrites it
        // rather than appending.
        assertTrue(HttpSender.create(url("/f")).downloadFile(file, cancelling));
        assertEquals(1, cancelling.totals.size());
        assertTrue(file.length() < 5000);

        Progress failing = new Progress();
        // A 404 must return false before any progress is reported.
        assertFalse(HttpSender.create(url("/f")).downloadFile(folder.newFile(), failing));
        assertTrue(failing.totals.isEmpty());
    }
}
