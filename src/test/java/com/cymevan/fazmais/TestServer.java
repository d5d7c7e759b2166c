package com.cymevan.fazmais;

import com.cymevan.fazmais.services.CymevanService;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test helper: the server's side, a local HTTP server on this machine (a free port of
 * 127.0.0.1) that the app's setting "fazmais.server" points at. Each path answers the text
 * given with answer(), with status 200 unless another is given; any other path answers 404. It
 * records the request URIs.
 */
public final class TestServer {

    private final HttpServer server;
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    private final List<String> requests = new ArrayList<>();

    private TestServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            synchronized (requests) {
                requests.add(exchange.getRequestURI().toString());
            }
            String body = answers.get(exchange.getRequestURI().getPath());
            byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : statuses.get(exchange.getRequestURI().getPath()),
                    bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    /** Starts a server and points the app at it (CymevanService is built again on next use). */
    public static TestServer start() throws Exception {
        TestServer testServer = new TestServer();
        System.setProperty("fazmais.server", "http://127.0.0.1:" + testServer.server.getAddress().getPort() + "/");
        Field instance = CymevanService.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        return testServer;
    }

    public TestServer answer(String path, String body) {
        return answer(path, 200, body);
    }

    public TestServer answer(String path, int status, String body) {
        statuses.put(path, status);
        answers.put(path, body);
        return this;
    }

    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
