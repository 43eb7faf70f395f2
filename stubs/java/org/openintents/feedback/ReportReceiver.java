/*
 * Listens on a free loopback port from construction until stop(), and url() names that port. Each
 * accepted POST adds one map of decoded fields to reports. A repeated name keeps its last value,
 * and pairs without '=' are dropped.
 */
package org.openintents.feedback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the report server that FeedbackTask posts to: a small HTTP receiver on loopback.
 * It takes the url-encoded form posted to /rest/feedback/post, keeps its fields and answers
 * {"ok":true}; anything else gets 404. Point the "feedback_url" setting at {@link #url()}.
 */
public final class ReportReceiver implements HttpHandler {
    private final HttpServer server;
    public final List<Map<String, String>> reports =
        Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public ReportReceiver() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/rest/feedback/post";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int status;
        if ("POST".equals(exchange.getRequestMethod())
            && "/rest/feedback/post".equals(exchange.getRequestURI().getPath())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> fields = new LinkedHashMap<>();
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) continue;
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                    URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            reports.add(fields);
            answer = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            status = HttpURLConnection.HTTP_OK;
        } else {
            answer = new byte[0];
            status = HttpURLConnection.HTTP_NOT_FOUND;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
