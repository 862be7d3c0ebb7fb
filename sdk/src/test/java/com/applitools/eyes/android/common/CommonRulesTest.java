/*
 * Exercises RestClient against an HttpServer started on loopback for each test: a test registers
 * answers keyed by method and path, drives the client, then checks the parsed result or the log of
 * requests the server saw. The server's handler runs on its own threads, so the answers map and
 * the request log are built to be shared with the test thread. The masking test uses only Logger
 * and a handler that collects the lines it receives.
 */
package com.applitools.eyes.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.applitools.eyes.android.common.exceptions.EyesException;
import com.applitools.eyes.android.common.logger.LogHandler;
import com.applitools.eyes.android.common.logger.Logger;
import com.applitools.eyes.android.common.network.CompleteListener;
import com.applitools.eyes.android.common.network.RestClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Rules of the common layer that every session rests on: how the session start is read, the
 * long-request protocol, the settings lookup and the log masking.
 */
public class CommonRulesTest {
    private HttpServer http;
    private String base;
    /** Path to the status and body the throwaway server answers with. */
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    /**
     * Records the method plus the full URI, query included, so tests can check the apiKey
     * parameter.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::answer);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @After
    public void stopServer() {
        http.stop(0);
        // Clears the property set by the fallback test so it cannot leak into later tests.
        System.clearProperty("APPLITOOLS_API_KEY");
    }

    private void answer(HttpExchange ex) throws IOException {
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
        // Looked up by path without the query, so the apiKey parameter the client appends does not
        // stop a match.
        Object[] a = answers.get(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
        // Unregistered requests get 404 with an empty JSON object.
        if (a == null) {
            a = new Object[]{404, "{}", null};
        }
        // The third element is a path, made absolute because the client follows the Location
        // header.
        if (a[2] != null) {
            ex.getResponseHeaders().set("Location", base + a[2]);
        }
        byte[] body = ((String) a[1]).getBytes(StandardCharsets.UTF_8);
        // For HttpServer a length of -1 means no body, while 0 would mean chunked, so an empty
        // answer is sent without one.
        ex.sendResponseHeaders((int) a[0], body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    private void onStart(int status, String body) {
        answers.put("POST /api/sessions/running", new Object[]{status, body, null});
    }

    private RunningSession start(RestClient client) {
        SessionStartInfo info = new SessionStartInfo("agent", null, "App", null, "Test", new BatchInfo(),
                null, new AppEnvironment(), null, null, null, null, null, new ArrayList<>(), null);
        return client.startSession(info);
    }

    private RestClient client() {
        RestClient client = new RestClient(URI.create(base), new Logger());
        // Every request from this client then carries "?apiKey=key".
        client.setApiKey("key");
        return client;
    }

    @Test
    public void statusMarksANewSessionUnlessTheBodySays() {
        // 201 marks the session new and 200 does not, unless the body's isNew says otherwise; the
        // four cases cover each status with and without that field.
        onStart(201, "{\"id\":\"s1\"}");
        assertTrue(start(client()).getIsNewSession());
        onStart(200, "{\"id\":\"s1\"}");
        assertFalse(start(client()).getIsNewSession());
        onStart(201, "{\"id\":\"s1\",\"isNew\":false}");
        assertFalse(start(client()).getIsNewSession());
        onStart(200, "{\"id\":\"s1\",\"isNew\":true}");
        assertTrue(start(client()).getIsNewSession());
    }

    @Test
    public void longRequestIsFollowedToItsResult() {
        // 202 with a Location starts polling; the status page answers 201 pointing at the result,
        // which the client fetches with DELETE.
        answers.put("POST /api/sessions/running", new Object[]{202, "", "/status/1"});
        answers.put("GET /status/1", new Object[]{201, "", "/result/1"});
        answers.put("DELETE /result/1", new Object[]{200, "{\"id\":\"late\",\"isNew\":true}", null});
        RunningSession session = start(client());
        assertEquals("late", session.getId());
        assertTrue(session.getIsNewSession());
        assertTrue(requests.contains("DELETE /result/1?apiKey=key"));
    }

    @Test
    public void rejectedKeyAtStartNamesTheApiKey() {
        onStart(401, "{\"message\":\"Unauthorized\"}");
        try {
            start(client());
            fail("a 401 must fail the start");
        } catch (EyesException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("API_KEY"));
        }
    }

    @Test
    public void apiKeyFallsBackToTheSystemPropertyAndAnEmptyValueCountsAsMissing() {
        onStart(200, "{\"id\":\"s1\"}");
        RestClient client = new RestClient(URI.create(base), new Logger());
        // No key is set on this client, so the property is read when the request is sent.
        System.setProperty("APPLITOOLS_API_KEY", "from-property");
        start(client);
        assertEquals("POST /api/sessions/running?apiKey=from-property", requests.get(0));
        // An empty property counts as no key, so getApiKey returns null.
        System.setProperty("APPLITOOLS_API_KEY", "");
        // Assumes the build environment does not set the variable.
        assertNull(client.getApiKey());
        client.setApiKey("explicit");
        // A key set on the client wins over the property.
        System.setProperty("APPLITOOLS_API_KEY", "from-property");
        assertEquals("explicit", client.getApiKey());
    }

    @Test
    public void aRequestFailingOnItsWorkerThreadIsReported() throws Exception {
        // The service URL points back at this server under /r, so the render calls land on answers
        // registered here.
        answers.put("GET /api/sessions/renderinfo", new Object[]{200, "{\"serviceUrl\":\"" + base + "/r\",\"accessToken\":\"t\","
                + "\"resultsUrl\":\"" + base + "/res/__random__\"}", null});
        for (String request : new String[]{"DELETE /api/sessions/running/s1", "POST /api/sessions/running/s1", "POST /r/job-info", "POST /r/render"}) {
            // Status 200 with a body that is not JSON, so each of the four calls fails while
            // reading its response.
            answers.put(request, new Object[]{200, "not json", null});
        }
        RestClient client = client();
        RenderingInfo renderingInfo = client.getRenderingInfo();
        RunningSession session = new RunningSession();
        session.setId("s1");
        BlockingQueue<String> failures = new LinkedBlockingQueue<>();
        client.stopSession(session, false, false, failingInto(failures));
        client.matchWindow(session, new MatchWindowData(new AppOutput("stored"), "tag", false, null), failingInto(failures));
        client.getJobInfo(new ArrayList<>(List.of(new RenderRequest(new AndroidDeviceInfo("Phone A")))), failingInto(failures));
        client.render(new RenderRequestInfo(new AndroidDeviceInfo("Phone A"), false, renderingInfo, "agent", "t1"), failingInto(failures));
        Set<String> failed = new TreeSet<>();
        // Each poll waits up to 10 seconds; null means a listener was never called.
        for (int i = 0; i < 4; i++) {
            String failure = failures.poll(10, TimeUnit.SECONDS);
            assertNotNull("every request reports its failure", failure);
            // Keeps the first word of the error; a "success" entry has no space, so substring
            // throws and the test fails with it.
            failed.add(failure.substring(0, failure.indexOf(' ')));
        }
        // Four polls giving four distinct names means each of the four operations reported a
        // failure.
        assertEquals(Set.of("GetJobInfo", "Match", "Render", "Stop"), failed);
        // The form that waits throws the failure to its caller.
        assertThrows(EyesException.class, () -> client.matchWindow(session, new MatchData("tag", false, new AppOutput("stored"))));
    }

    private static <T> CompleteListener<T> failingInto(BlockingQueue<String> failures) {
        return new CompleteListener<T>() {
            public void onSuccess(T result) { failures.add("success"); }
            public void onFail(String error) { failures.add(error); }
        };
    }

    @Test
    public void loggerMasksTheLoadedValuesTrimmedAndSkipsEmptyOnes() {
        List<String> lines = new ArrayList<>();
        Logger logger = new Logger();
        logger.setLogHandler(new LogHandler() {
            public void onMessage(boolean verbose, String message) { lines.add(message); }
            public void open() { }
            public void close() { }
            public boolean isOpen() { return true; }
        });
        // Values are trimmed and the empty one between the commas is skipped, leaving secret1 and
        // token2.
        logger.loadApplitoolsMaskValues(" secret1 ,, token2");
        logger.verbose("key=secret1&t=token2");
        // Null clears the masks, so the next line passes through unchanged.
        logger.loadApplitoolsMaskValues(null);
        logger.log("key=secret1");
        assertEquals(List.of("key=***&t=***", "key=secret1"), lines);
    }
}
