/*
 * Runs a blocking HTTP/1.1 server on one thread. ListenerRunnable accepts each connection and
 * passes it to serve, which parses one request, asks the subclass for a Response, writes it, and
 * always closes the socket. Request and Response do the parsing and the writing on the wire.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Minimal HTTP/1.1 server: one thread accepts and serves the connections in turn, one request per
 * connection. Subclasses bind {@link #serverSocket}, start
 * {@link #listenerThread} and answer in {@link #handleRequest(Request)}.
 */
public abstract class BaseHttpServer {
    protected final String hostname;
    protected int listenPort;
    protected ServerSocket serverSocket;
    protected Thread listenerThread;

    protected BaseHttpServer(String hostname) {
        this.hostname = hostname;
    }

    public abstract Response handleRequest(Request request);

    /**
     * Accepts connections until the server socket is closed.
     */
    public static class ListenerRunnable implements Runnable {
        private final BaseHttpServer server;

        public ListenerRunnable(BaseHttpServer server) {
            this.server = server;
        }

        @Override
        public void run() {
            // Once the socket is closed, accept throws, and the next check ends the loop.
            while (!server.serverSocket.isClosed()) {
                try {
                    // One connection at a time: the answers share the one remote session.
                    server.serve(server.serverSocket.accept());
                } catch (IOException e) {
                    // closed or failed accept
                }
            }
        }
    }

    final void serve(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            Request request = Request.read(in);
            // A connection that sends nothing gets no answer and is just closed.
            if (request != null) {
                Response response = handleRequest(request);
                // For HEAD the headers are still written, but no body is sent.
                response.send(socket.getOutputStream(), "HEAD".equals(request.method));
            }
        } catch (IOException e) {
            // connection dropped before a request was read
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * A parsed request: method, target and headers (names in lower case).
     */
    public static class Request {
        public final String method;
        public final String uri;
        private final Map<String, String> headers;

        Request(String method, String uri, Map<String, String> headers) {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
        }

        public Map<String, String> headers() {
            return headers;
        }

        /**
         * Returns null for an empty first line or immediate EOF. "GET /a.txt HTTP/1.1" gives
         * method GET and uri /a.txt; with no target, the uri is "/".
         */
        static Request read(InputStream in) throws IOException {
            String line = readLine(in);
            if (line == null || line.isEmpty()) {
                return null;
            }
            String[] parts = line.split(" ");
            Map<String, String> headers = new HashMap<>();
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                // Lines with no colon, or with one at position 0, are skipped; a repeated name
                // keeps the last value.
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                }
            }
            return new Request(parts[0], parts.length > 1 ? parts[1] : "/", headers);
        }

        private static String readLine(InputStream in) throws IOException {
            StringBuilder sb = new StringBuilder();
            int c;
            // Each byte is taken as one char, so header text is read as ISO-8859-1; a CR is
            // dropped and an LF ends the line.
            while ((c = in.read()) != -1 && c != '\n') {
                if (c != '\r') {
                    sb.append((char) c);
                }
            }
            // Null only when EOF comes before any char, so a final line without LF is still
            // returned.
            return c == -1 && sb.length() == 0 ? null : sb.toString();
        }
    }

    /**
     * A response: status, headers, MIME type and a body read from {@link #data}.
     */
    public static class Response {
        public enum Status {
            OK(200, "OK"),
            PARTIAL_CONTENT(206, "Partial Content"),
            NOT_MODIFIED(304, "Not Modified"),
            NOT_FOUND(404, "Not Found"),
            PRECONDITION_FAILED(412, "Precondition Failed"),
            RANGE_NOT_SATISFIABLE(416, "Requested Range Not Satisfiable");

            public final int code;
            public final String description;

            Status(int code, String description) {
                this.code = code;
                this.description = description;
            }
        }

        public Status status = Status.OK;
        public String mimeType = "text/html";
        public InputStream data;
        /**
         * Header pairs are kept in order and written as given, so repeats are allowed.
         */
        private final List<String[]> headers = new ArrayList<>();

        public Response(String text) {
            data = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        }

        public void addHeader(String name, String value) {
            headers.add(new String[]{name, value});
        }

        private boolean hasHeader(String name) {
            for (String[] h : headers) {
                if (h[0].equalsIgnoreCase(name)) {
                    return true;
                }
            }
            return false;
        }

        final void send(OutputStream out, boolean headOnly) {
            try {
                StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status.code).append(' ')
                        .append(status.description).append("\r\n");
                if (mimeType != null) {
                    sb.append("Content-Type: ").append(mimeType).append("\r\n");
                }
                // A 304 never carries a body, just like HEAD.
                boolean bodyless = headOnly || status == Status.NOT_MODIFIED;
                // Only a ByteArrayInputStream reports its exact remaining length through
                // available(), so other bodies are sent without a Content-Length.
                if (!bodyless && !hasHeader("Content-Length") && data != null && data instanceof ByteArrayInputStream) {
                    addHeader("Content-Length", String.valueOf(data.available()));
                }
                for (String[] h : headers) {
                    sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
                }
                // Every response closes the connection, which matches serving one request per
                // socket.
                sb.append("Connection: close\r\n\r\n");
                out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
                if (!bodyless) {
                    sendBody(out);
                }
                out.flush();
            } catch (Exception e) {
                // Catches the UncheckedIOException from sendBody as well, so a dropped client only
                // closes the body stream.
                onFailure(e);
            }
        }

        /**
         * Copies {@link #data} to the stream and closes it.
         */
        protected void sendBody(OutputStream out) {
            if (data == null) {
                return;
            }
            try {
                try {
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = data.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    // The body is closed even when the copy stops partway.
                    data.close();
                }
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }

        protected void onFailure(Exception exception) {
            if (data != null) {
                try {
                    data.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
