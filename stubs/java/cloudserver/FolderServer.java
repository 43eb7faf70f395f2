/*
 * Runs a JDK HttpServer on a free loopback port, so start must come before url or stop. Its
 * handler decodes the path and query and passes them to the subclass's serve. An HttpError thrown
 * there becomes that status with the subclass's error body, and any other exception becomes a 500.
 * The exchange is always closed. Helpers map relative paths and hex ids to files under root, check
 * the bearer token, read bodies, split multipart data and stream files.
 */
package cloudserver;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the local replacement servers for the cloud services: a JDK HTTP server on 127.0.0.1
 * keeping the account's files in a folder. Subclasses answer the calls of one service.
 */
public abstract class FolderServer implements HttpHandler {
    public final File root;
    public volatile String token;
    public final String userName;
    private HttpServer server;

    protected FolderServer(File root, String token, String userName) {
        this.root = root;
        this.token = token;
        this.userName = userName;
    }

    public FolderServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The address the clients are pointed at, without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public final void handle(HttpExchange ex) throws IOException {
        try {
            serve(ex, URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8"), query(ex));
        } catch (HttpError e) {
            send(ex, e.code, error(e.code, e.getMessage()));
        } catch (Exception e) {
            send(ex, 500, error(500, String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    protected abstract void serve(HttpExchange ex, String path, Map<String, String> query) throws Exception;

    /** The body of an error reply. */
    protected String error(int code, String message) {
        return "{\"error\":\"" + message.replace("\"", "'") + "\"}";
    }

    public static class HttpError extends RuntimeException {
        public final int code;

        public HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    protected static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> map = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    /** Fails with 401 unless the request carries "Bearer token". */
    protected void checkBearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.equals("Bearer " + token)) {
            throw new HttpError(401, "invalid_token");
        }
    }

    /** The file under the root for a relative path; ".." is refused. */
    protected File file(String rel) {
        if (rel.contains("..")) {
            throw new HttpError(400, "bad path");
        }
        return new File(root, rel);
    }

    protected static File existing(File f) {
        if (!f.exists()) {
            throw new HttpError(404, "not_found");
        }
        return f;
    }

    protected static byte[] body(HttpExchange ex) throws IOException {
        return readAll(ex.getRequestBody());
    }

    protected static byte[] readAll(InputStream in) throws IOException {
        return ByteStreams.toByteArray(in);
    }

    protected static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            ex.getResponseBody().write(data);
        }
    }

    protected static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    /** Sends a file's content, honouring a single "Range: bytes=a-b" header with 206. */
    protected static void sendFile(HttpExchange ex, File f) throws IOException {
        existing(f);
        long size = f.length(), start = 0, end = size;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        int code = 200;
        // Only a single range is recognised; a multi-range or other header fails this match and
        // the whole file comes back with 200, as HTTP lets a server do.
        if (m != null && m.matches()) {
            if (m.group(1).isEmpty()) {
                start = Math.max(0, size - Long.parseLong(m.group(2)));
            } else {
                start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) {
                    end = Math.min(size, Long.parseLong(m.group(2)) + 1);
                }
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (end - 1) + "/" + size);
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(code, end - start == 0 ? -1 : end - start);
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            raf.seek(start);
            OutputStream out = ex.getResponseBody();
            byte[] buf = new byte[8192];
            long left = end - start;
            while (left > 0) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }

    /** Relative path of a file under the root, "" for the root itself. */
    protected String rel(File f) {
        return f.getAbsolutePath().substring(root.getAbsolutePath().length()).replace(File.separatorChar, '/');
    }

    /** Stable id of a file: the hex of its relative path; rootId for the root. */
    protected String idOf(File f, String rootId) {
        String rel = rel(f);
        if (rel.isEmpty()) {
            return rootId;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : rel.getBytes(StandardCharsets.UTF_8)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** The file of an id made by idOf (404 when it does not exist). */
    protected File fileOf(String id, String rootId) {
        if (id.equals(rootId)) {
            return root;
        }
        try {
            byte[] bytes = new byte[id.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(id.substring(2 * i, 2 * i + 2), 16);
            }
            return existing(file(new String(bytes, StandardCharsets.UTF_8)));
        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
            throw new HttpError(404, "not_found");
        }
    }

    protected static String iso(long time) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", java.util.Locale.ENGLISH).format(new java.util.Date(time));
    }

    /** The parts of a multipart/form-data body: name -> raw content (ISO-8859-1 chars). */
    protected static Map<String, String> multipart(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String body = new String(body(ex), StandardCharsets.ISO_8859_1);
        Map<String, String> parts = new HashMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headerEnd > 0 && m.find() && m.start() < headerEnd) {
                parts.put(m.group(1), part.substring(headerEnd + 4, part.length() - 2));
            }
        }
        return parts;
    }

    protected static boolean deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        return f.delete();
    }

    protected static String quote(String s) {
        return org.json.JSONObject.quote(s);
    }

    protected static InputStream open(File f) throws IOException {
        return new FileInputStream(f);
    }
}
