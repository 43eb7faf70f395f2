/*
 * Answers Drive-style JSON for about, child listing, folder creation, multipart upload, permission
 * grants, media download, metadata, rename and delete, working on the files under root behind a
 * bearer-token check. An X-HTTP-Method-Override header replaces the request method.
 */
package cloudserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Local replacement of the Google Drive v3 REST calls GoogleDriveStorage makes, on the files of a
 * folder. Ids are made from the paths; the root folder is "root".
 */
public class DriveServer extends FolderServer {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private final Set<String> shared = new HashSet<>();

    public DriveServer(File root, String token, String userName) {
        super(root, token, userName);
    }

    @Override
    protected String error(int code, String message) {
        return "{\"error\":{\"code\":" + code + ",\"message\":" + quote(message) + "}}";
    }

    private String item(File f) {
        String id = idOf(f, "root");
        return "{\"id\":" + quote(id) + ",\"name\":" + quote(f.getName()) + ",\"mimeType\":"
                + quote(f.isDirectory() ? FOLDER : "application/octet-stream") + (f.isDirectory() ? "" : ",\"size\":\"" + f.length() + "\"")
                + ",\"modifiedTime\":" + quote(new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", java.util.Locale.ENGLISH)
                .format(new java.util.Date(f.lastModified())))
                + (shared.contains(id) ? ",\"webViewLink\":" + quote(url() + "/view/" + id) : "") + "}";
    }

    private File create(JSONObject meta) throws Exception {
        File f = new File(fileOf(meta.getJSONArray("parents").getString(0), "root"), meta.getString("name"));
        if (f.exists()) {
            throw new HttpError(409, "exists");
        }
        return f;
    }

    @Override
    protected void serve(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        if (path.startsWith("/view/")) {
            sendFile(ex, fileOf(path.substring(6), "root"));
            return;
        }
        checkBearer(ex);
        String method = ex.getRequestMethod();
        String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null) {
            method = override;
        }
        if (path.equals("/drive/v3/about")) {
            send(ex, 200, "{\"user\":{\"displayName\":" + quote(userName) + "}}");
        } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
            // Only the first "'id' in parents" term of q is read and any other terms or paging
            // parameters are ignored, so every child comes back in one reply with no
            // nextPageToken.
            Matcher m = Pattern.compile("'([^']*)' in parents").matcher(q.get("q"));
            m.find();
            StringBuilder sb = new StringBuilder();
            for (File c : fileOf(m.group(1), "root").listFiles()) {
                sb.append(sb.length() > 0 ? "," : "").append(item(c));
            }
            send(ex, 200, "{\"files\":[" + sb + "]}");
        } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
            File f = create(new JSONObject(new String(body(ex), StandardCharsets.UTF_8)));
            f.mkdir();
            send(ex, 200, item(f));
        } else if (path.equals("/upload/drive/v3/files")) {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            String[] parts = new String(body(ex), StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary));
            String meta = parts[1].substring(parts[1].indexOf("\r\n\r\n") + 4).trim();
            String content = parts[2].substring(parts[2].indexOf("\r\n\r\n") + 4, parts[2].length() - 2);
            File f = create(new JSONObject(new String(meta.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)));
            try (OutputStream out = new FileOutputStream(f)) {
                out.write(content.getBytes(StandardCharsets.ISO_8859_1));
            }
            send(ex, 200, item(f));
        } else if (path.startsWith("/drive/v3/files/")) {
            String[] seg = path.substring(16).split("/");
            File f = fileOf(seg[0], "root");
            if (seg.length == 2 && seg[1].equals("permissions")) {
                shared.add(seg[0]);
                send(ex, 200, "{\"role\":\"reader\",\"type\":\"anyone\"}");
            } else if ("media".equals(q.get("alt"))) {
                sendFile(ex, f);
            } else if (method.equals("GET")) {
                send(ex, 200, item(f));
            } else if (method.equals("DELETE")) {
                deleteTree(f);
                ex.sendResponseHeaders(204, -1);
            } else if (method.equals("PATCH")) {
                File to = new File(f.getParentFile(), new JSONObject(new String(body(ex), StandardCharsets.UTF_8)).getString("name"));
                f.renameTo(to);
                send(ex, 200, item(to));
            }
        } else {
            throw new HttpError(404, "notFound");
        }
    }
}
