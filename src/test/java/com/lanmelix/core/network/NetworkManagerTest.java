/*
 * Sends real HTTP requests through the network manager to an in-process JDK HttpServer on a free
 * localhost port. Each path has its own handler: one echoes the request, others return fixed,
 * empty, gzip or non-JSON bodies, a 404, or a reply held back by a latch. Each test builds a
 * request with a Recorder callback, queues it on the manager started in @Before, and blocks on the
 * recorder's latch. @After first releases any held handler, then stops the manager and the server.
 * The two slow latches are shared by the /slow handler and the cancellation test, so the test
 * knows exactly when the request is in flight.
 */
package com.lanmelix.core.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.http.AndroidHttpClient;

import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.lanmelix.core.util.ByteArrayWrapper;
import com.lanmelix.core.util.CompressionLibrary;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    /**
     * Counted down by the /slow handler once the request has reached the server, so the test can
     * cancel a request that is known to be in flight.
     */
    private final CountDownLatch slowReceived = new CountDownLatch(1);
    /**
     * Holds the /slow handler until released; stopAll also counts it down so the held handler
     * thread is freed when the test ends.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final TestManager manager = new TestManager();

    /** The product's manager, with the one method whose reflection names are hidden strings replaced. */
    static class TestManager extends NetworkManager {
        TestManager() {
            super("test");
        }

        @Override
        protected HttpStack createHttpStack(Context context) {
            return new HttpClientStack(AndroidHttpClient.newInstance("test-agent"));
        }
    }

    /**
     * Collects the outcome of one request: whichever of onFinished or onError runs counts the
     * latch down, and result holds either the value or the error, so each test casts it to the
     * type its path should produce.
     */
    static class Recorder<T> implements NetworkCallback<T> {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Object> result = new AtomicReference<>();
        /**
         * onHeaders leaves the latch alone; tests read headers only after await returns, so they
         * assume the headers arrive before the final callback.
         */
        final AtomicReference<Map<String, String>> headers = new AtomicReference<>();
        volatile boolean failed;
        /**
         * Recorded so a test can check that the callback ran off the JUnit thread.
         */
        volatile Thread deliveredOn;

        @Override
        public void onFinished(T value) {
            result.set(value);
            deliveredOn = Thread.currentThread();
            done.countDown();
        }

        @Override
        public void onError(INetworkError error) {
            result.set(error);
            failed = true;
            done.countDown();
        }

        @Override
        public void onHeaders(Map<String, String> map) {
            headers.set(map);
        }

        /**
         * Fails the test after ten seconds instead of hanging; a null return can be a successful
         * null value, so callers check failed separately.
         */
        Object await() throws InterruptedException {
            assertTrue("no response in time", done.await(10, TimeUnit.SECONDS));
            return result.get();
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        // In the JDK server a length of -1 means no body, while 0 would mean chunked output of
        // unknown length, so an empty reply sends -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        // Closing the body stream completes the exchange; writing an empty array does nothing.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Before
    public void startServerAndManager() throws Exception {
        // Port 0 lets the operating system choose a free port, which is read back below to build
        // base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes the method, the X-Custom header and the body as JSON, so tests can see exactly
        // what the manager sent.
        server.createContext("/json", exchange -> {
            exchange.getResponseHeaders().add("X-Reply", "yes");
            String custom = exchange.getRequestHeaders().getFirst("X-Custom");
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            JSONObject json = new JSONObject();
            try {
                json.put("method", method).put("custom", custom).put("body", new String(body, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // JSONObject.put declares the checked JSONException, which the handler lambda
                // cannot throw, so it is wrapped in IOException.
                throw new IOException(e);
            }
            reply(exchange, 200, json.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/empty", exchange -> reply(exchange, 200, new byte[0]));
        server.createContext("/text", exchange -> reply(exchange, 200, "not json".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/bytes", exchange -> reply(exchange, 200, new byte[]{1, 2, 3}));
        // Compressed with the same library the client side uses, so a request that unzips must
        // hand over {4, 5, 6}.
        server.createContext("/gzip", exchange -> reply(exchange, 200, CompressionLibrary.compressGzip(new byte[]{4, 5, 6})));
        server.createContext("/missing", exchange -> {
            exchange.getResponseHeaders().add("X-Reason", "gone");
            reply(exchange, 404, "nope".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/slow", exchange -> {
            slowReceived.countDown();
            try {
                // Blocks this server thread for up to ten seconds, so the reply goes out only
                // after the test releases it or the wait runs out.
                slowRelease.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, then replies anyway.
                Thread.currentThread().interrupt();
            }
            reply(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        CountDownLatch started = new CountDownLatch(1);
        // Only a true result counts the latch down, so a failed start makes the await below fail
        // after five seconds.
        manager.start(context, ok -> {
            if (ok) {
                started.countDown();
            }
        });
        assertTrue(started.await(5, TimeUnit.SECONDS));
        assertTrue(manager.isStarted());
    }

    @After
    public void stopAll() {
        // Released before stopping so a held /slow handler can finish instead of waiting out its
        // ten seconds.
        slowRelease.countDown();
        manager.stop();
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    @Test
    public void getRequestHandsTheJsonAndHeadersToTheCallbackOnTheWorkerThread() throws Exception {
        Recorder<JSONObject> callback = new Recorder<>();
        GetRequestWithJsonResponse request = new GetRequestWithJsonResponse(base + "/json", callback);
        // The value comes first and the name second: "added" is sent under the header X-Custom,
        // which the echo handler reports as "custom".
        request.addRequestHeader("added", "X-Custom");
        manager.addToRequestQueue(request, "tag");

        JSONObject json = (JSONObject) callback.await();
        assertEquals("GET", json.getString("method"));
        assertEquals("added", json.getString("custom"));
        assertEquals("yes", callback.headers.get().get("X-Reply"));
        // The callback must run on a thread other than the test thread, so delivery needs no
        // looper that the test would have to pump.
        assertFalse(callback.deliveredOn == Thread.currentThread());
        assertEquals("tag", request.getRequestTag());
        assertFalse(request.shouldCache());
        // 30000 ms is the current timeout expected on requests queued through the manager.
        assertEquals(30000, request.getRetryPolicy().getPolicy().getCurrentTimeout());

        Recorder<JSONObject> empty = new Recorder<>();
        manager.addToRequestQueue(new GetRequestWithJsonResponse(base + "/empty", empty));
        // An empty 200 body counts as success with a null JSON object, not as a parse error.
        assertNull(empty.await());
        assertFalse(empty.failed);
    }

    @Test
    public void postRequestSendsItsDataAndHeaders() throws Exception {
        Recorder<JSONObject> callback = new Recorder<>();
        PostRequestWithJsonResponse request = new PostRequestWithJsonResponse(base + "/json",
                "{\"k\":1}".getBytes(StandardCharsets.UTF_8), callback);
        // Here the header name is the map key, the reverse of addRequestHeader's value-then-name
        // order.
        request.setRequestHeaders(Collections.singletonMap("X-Custom", "set"));
        manager.addToRequestQueue(request);

        JSONObject json = (JSONObject) callback.await();
        assertEquals("POST", json.getString("method"));
        assertEquals("{\"k\":1}", json.getString("body"));
        assertEquals("set", json.getString("custom"));
    }

    @Test
    public void byteArrayRequestHandsOverTheBodyUnzippedWhenAsked() throws Exception {
        Recorder<ByteArrayWrapper> plain = new Recorder<>();
        GetRequestWithByteArrayResponse request = new GetRequestWithByteArrayResponse(base + "/bytes", plain);
        request.addRequestHeader("v", "X-Custom");
        // Both ways of setting headers are used on one request; the test checks only that the
        // reply and its headers arrive.
        request.setRequestHeaders(Collections.singletonMap("X-Other", "w"));
        manager.addToRequestQueue(request);
        assertArrayEquals(new byte[]{1, 2, 3}, ((ByteArrayWrapper) plain.await()).getBytes());
        assertNotNull(plain.headers.get());

        Recorder<ByteArrayWrapper> unzipped = new Recorder<>();
        // The third argument asks for the body to be gunzipped before it reaches the callback.
        manager.addToRequestQueue(new GetRequestWithByteArrayResponse(base + "/gzip", unzipped, true));
        assertArrayEquals(new byte[]{4, 5, 6}, ((ByteArrayWrapper) unzipped.await()).getBytes());
    }

    @Test
    public void httpErrorsAndBodiesThatAreNotJsonReachOnError() throws Exception {
        Recorder<JSONObject> missing = new Recorder<>();
        manager.addToRequestQueue(new GetRequestWithJsonResponse(base + "/missing", missing));
        // A 404 arrives through onError carrying the status, the body bytes and the response
        // headers of the failed reply.
        INetworkError error = (INetworkError) missing.await();
        assertTrue(missing.failed);
        assertEquals(404, error.getStatusCode());
        assertArrayEquals("nope".getBytes(StandardCharsets.UTF_8), error.getResponseBody());
        assertEquals("gone", error.getResponseHeaders().get("X-Reason"));

        Recorder<JSONObject> text = new Recorder<>();
        manager.addToRequestQueue(new GetRequestWithJsonResponse(base + "/text", text));
        text.await();
        assertTrue(text.failed);
        // A 200 reply whose body is not JSON also goes to onError, keeping the reply's status code
        // 200.
        assertEquals(200, ((INetworkError) text.result.get()).getStatusCode());
    }

    @Test
    public void requestsNeedAUrl() {
        try {
            // An empty URL is refused with IllegalArgumentException, while a null URL is refused
            // with NullPointerException.
            new GetRequestWithJsonResponse("", new Recorder<>());
            throw new AssertionError("built with an empty url");
        } catch (IllegalArgumentException expected) {
        }
        try {
            new GetRequestWithByteArrayResponse(null, new Recorder<>());
            throw new AssertionError("built with a null url");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void cancelledAndStoppedRequestsDeliverNothing() throws Exception {
        Recorder<JSONObject> slow = new Recorder<>();
        manager.addToRequestQueue(new GetRequestWithJsonResponse(base + "/slow", slow), "slow");
        // Cancels only after the server holds the request, so this covers an in-flight request
        // rather than a queued one.
        assertTrue(slowReceived.await(5, TimeUnit.SECONDS));
        manager.cancelPendingRequests("slow");
        slowRelease.countDown();
        Recorder<JSONObject> after = new Recorder<>();
        // A later request still completing shows the queue keeps working; the 300 ms wait
        // afterwards gives a cancelled reply time to arrive if it were delivered.
        manager.addToRequestQueue(new GetRequestWithJsonResponse(base + "/empty", after));
        after.await();
        assertFalse(slow.done.await(300, TimeUnit.MILLISECONDS));

        // After stop, queuing does not throw, but nothing reaches the callback within 300 ms.
        manager.stop();
        assertFalse(manager.isStarted());
        Recorder<JSONObject> stopped = new Recorder<>();
        manager.addToRequestQueue(new GetRequestWithJsonResponse(base + "/empty", stopped));
        assertFalse(stopped.done.await(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void instancesAreKeptByKey() {
        // Instances are kept per key, with null working as a key of its own. removeInstance
        // returns the instance it removed, and getInstance then gives null. Both keys are removed
        // at the end so later tests do not find these instances.
        INetworkManager first = NetworkManager.createInstance("k");
        assertSame(first, NetworkManager.createInstance("k"));
        assertSame(first, NetworkManager.getInstance("k"));
        INetworkManager byDefault = NetworkManager.createInstance(null);
        assertSame(byDefault, NetworkManager.getInstance(null));
        assertFalse(first == byDefault);
        assertSame(first, NetworkManager.removeInstance("k"));
        assertNull(NetworkManager.getInstance("k"));
        assertSame(byDefault, NetworkManager.removeInstance(null));
    }
}
