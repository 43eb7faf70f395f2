/*
 * Routes each request by path. /oauth swaps the current refresh token for a new pair
 * ("refreshed1"/"refresh1", counting up), so the old bearer token then gets 401. /content/<id>
 * sends the file without sign-in. Every other call needs "Bearer " plus the current token. resolve
 * maps "me/skydrive" to the root and otherwise keeps only what follows the first dot. On an item,
 * POST makes a subfolder named in the JSON body and PUT renames it. A PUT to .../files/<name>
 * refuses an existing file only when overwrite=false.
 */
package cloudserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Local replacement of the Live Connect (OneDrive) v5.0 REST service ({@code url() + "/v5.0"})
 * and its OAuth token address ({@code url() + "/oauth"}) on the files of a folder. Ids are
 * "folder." or "file." plus an id made from the path; "me/skydrive" is the root. Errors come as
 * {"error": {"code", "message"}}; a stale token gets "request_token_expired".
 */
public class OneDriveServer extends FolderServer {
    public volatile String refreshToken;
    private int refreshes;

    public OneDriveServer(File root, String token, String refreshToken, String userName) {
        super(root, token, userName);
        this.refreshToken = refreshToken;
    }

    public String apiUrl() {
        return url() + "/v5.0";
    }

    public String authUrl() {
        return url() + "/oauth";
    }

    @Override
    protected String error(int code, String message) {
        return "{\"error\":{\"code\":" + quote(message) + ",\"message\":" + quote(message) + "}}";
    }

    private String id(File f) {
        return (f.isDirectory() ? "folder." : "file.") + idOf(f, "root");
    }

    private File resolve(String id) {
        if (id.equals("me/skydrive")) {
            return root;
        }
        int dot = id.indexOf('.');
        if (dot < 0) {
            throw new HttpError(404, "resource_not_found");
        }
        return fileOf(id.substring(dot + 1), "root");
    }

    private String item(File f) {
        return "{\"id\":" + quote(id(f)) + ",\"name\":" + quote(f.getName()) + ",\"type\":\"" + (f.isDirectory() ? "folder" : "file")
                + "\",\"size\":" + (f.isDirectory() ? 0 : f.length()) + ",\"updated_time\":" + quote(iso(f.lastModified()))
                + ",\"client_updated_time\":" + quote(iso(f.lastModified())) + ",\"is_embeddable\":true}";
    }

    @Override
    protected void serve(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        String method = ex.getRequestMethod();
        if (path.equals("/oauth")) {
            String form = new String(body(ex), StandardCharsets.UTF_8);
            if (!form.contains("refresh_token=" + java.net.URLEncoder.encode(refreshToken, "UTF-8"))) {
                throw new HttpError(400, "invalid_grant");
            }
            token = "refreshed" + (++refreshes);
            refreshToken = "refresh" + refreshes;
            send(ex, 200, "{\"access_token\":" + quote(token) + ",\"refresh_token\":" + quote(refreshToken) + "}");
            return;
        }
        if (path.startsWith("/content/")) {
            sendFile(ex, resolve(path.substring(9)));
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.equals("Bearer " + token)) {
            throw new HttpError(401, "request_token_expired");
        }
        String call = path.substring("/v5.0/".length());
        if (call.equals("me")) {
            send(ex, 200, "{\"id\":\"u1\",\"name\":" + quote(userName) + "}");
        } else if (call.equals("me/skydrive/shared")) {
            send(ex, 200, "{\"data\":[]}");
        } else if (call.endsWith("/files") && method.equals("GET")) {
            StringBuilder sb = new StringBuilder();
            for (File c : resolve(call.substring(0, call.length() - 6)).listFiles()) {
                sb.append(sb.length() > 0 ? "," : "").append(item(c));
            }
            send(ex, 200, "{\"data\":[" + sb + "]}");
        } else if (call.contains("/files/") && method.equals("PUT")) {
            int at = call.indexOf("/files/");
            File f = new File(resolve(call.substring(0, at)), call.substring(at + 7));
            if (f.exists() && "false".equals(q.get("overwrite"))) {
                throw new HttpError(400, "resource_already_exists");
            }
            try (OutputStream out = new FileOutputStream(f)) {
                out.write(body(ex));
            }
            send(ex, 201, "{\"id\":" + quote(id(f)) + ",\"name\":" + quote(f.getName()) + "}");
        } else if (call.endsWith("/content")) {
            redirect(ex, url() + "/content/" + call.substring(0, call.length() - 8));
        } else if (call.endsWith("/shared_read_link")) {
            String id = call.substring(0, call.length() - 17);
            resolve(id);
            send(ex, 200, "{\"link\":" + quote(url() + "/content/" + id) + "}");
        } else {
            File f = resolve(call);
            if (method.equals("GET")) {
                send(ex, 200, item(f));
            } else if (method.equals("DELETE")) {
                deleteTree(f);
                ex.sendResponseHeaders(204, -1);
            } else {
                JSONObject body = new JSONObject(new String(body(ex), StandardCharsets.UTF_8));
                File to = new File(method.equals("POST") ? f : f.getParentFile(), body.getString("name"));
                if (to.exists()) {
                    throw new HttpError(400, "resource_already_exists");
                }
                if (method.equals("POST")) {
                    to.mkdir();
                } else {
                    f.renameTo(to);
                }
                send(ex, method.equals("POST") ? 201 : 200, item(to));
            }
        }
    }
}
