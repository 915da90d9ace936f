/*
 * Runs a JDK HttpServer on an ephemeral loopback port that answers every request, on any path,
 * with the next answer queued by then, in first-in first-out order. Before answering, each POST's
 * path and body are recorded in posts. Tests chain then calls before running the client and read
 * posts afterwards. When no queued answer is left, answers.remove throws inside the handler.
 */
package com.velraro.napsigner.cli;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tools.jackson.databind.ObjectMapper;

/** The package server inside a test: answers requests in turn as scripted, and keeps what was posted. */
final class FakeBackend implements AutoCloseable {

    /**
     * Shared mapper, also used by tests to read posted bodies back into records.
     */
    static final ObjectMapper JSON = new ObjectMapper();

    record Post(String path, String body) {}

    private record Answer(int status, String body) {}

    private final Deque<Answer> answers = new ArrayDeque<>();
    /**
     * A copy-on-write list because handler threads add to it while the test thread reads it.
     */
    final List<Post> posts = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    FakeBackend() throws IOException {
        // Port 0 lets the system pick a free port, read back in url(); backlog 0 takes the system
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Closing the exchange in try-with-resources ends the response even when the handler
            // throws.
            try (exchange) {
                // The body is read for every method, so any request body is consumed before
                // answering.
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (exchange.getRequestMethod().equals("POST")) {
                    posts.add(new Post(exchange.getRequestURI().getPath(), body));
                }
                Answer answer;
                // Locked because then runs on the test thread while the handler runs on server
                // threads.
                synchronized (answers) {
                    answer = answers.remove();
                }
                byte[] bytes = answer.body().getBytes(StandardCharsets.UTF_8);
                // The exact byte count is sent as length; an empty body gives 0, which HttpServer
                // treats as chunked output of unknown length, ended with no bytes when the
                // exchange closes.
                exchange.sendResponseHeaders(answer.status(), bytes.length);
                exchange.getResponseBody().write(bytes);
            }
        });
        server.start();
    }

    /** Queues the answer to the next request; {@code body} is JSON text or an object to write as JSON. */
    FakeBackend then(int status, Object body) {
        synchronized (answers) {
            // Strings go out verbatim, so raw JSON or an empty body can be scripted; any other
            // object is written as JSON.
            answers.add(new Answer(status, body instanceof String text ? text : JSON.writeValueAsString(body)));
        }
        return this;
    }

    String url() {
        // Uses the numeric loopback address, matching the address the server is bound to.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        // A delay of 0 stops without waiting for open exchanges to finish.
        server.stop(0);
    }
}
