/*
 * Answers Box-style JSON for the current user, folder listings, item get, rename, share and
 * delete, uploads, folder creation and token refresh, reading and writing the files under root.
 * Every call except the token endpoint and the /s/ shared-link downloads needs the current bearer
 * token.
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
 * Local replacement of the Box v2 REST service (api, upload and OAuth token calls under
 * {@code url()}), answering the calls of the Box REST stand-ins on the files of a folder. Ids are
 * made from the paths; the root folder is "0". The token endpoint hands out a new access token
 * for the refresh token.
 */
public class BoxServer extends FolderServer {
    public volatile String refreshToken;
    /** The user's upload limit; null reports none. */
    public volatile Long maxUploadSize = 1L << 30;
    private int refreshes;

    public BoxServer(File root, String token, String refreshToken, String userName) {
        super(root, token, userName);
        this.refreshToken = refreshToken;
    }

    @Override
    protected String error(int code, String message) {
        return "{\"type\":\"error\",\"status\":" + code + ",\"code\":" + quote(message) + ",\"message\":" + quote(message) + "}";
    }

    private String user() {
        return "{\"type\":\"user\",\"id\":\"1\",\"name\":" + quote(userName) + ",\"login\":" + quote(userName) + "}";
    }

    private String item(File f, String sharedLink) {
        boolean dir = f.isDirectory();
        String id = idOf(f, "0");
        StringBuilder sb = new StringBuilder("{\"type\":\"").append(dir ? "folder" : "file").append("\",\"id\":").append(quote(id))
                .append(",\"name\":").append(quote(rel(f).isEmpty() ? "All Files" : f.getName()))
                .append(",\"size\":").append(dir ? 0 : f.length())
                .append(",\"created_at\":").append(quote(iso(f.lastModified())))
                .append(",\"modified_at\":").append(quote(iso(f.lastModified())))
                .append(dir ? "" : ",\"content_modified_at\":" + quote(iso(f.lastModified())))
                .append(",\"created_by\":").append(user()).append(",\"owned_by\":").append(user())
                .append(",\"permissions\":{\"can_download\":true,\"can_upload\":true,\"can_rename\":true,\"can_delete\":true,"
                        + "\"can_share\":true,\"can_set_share_access\":true,\"can_preview\":true,\"can_comment\":true}");
        if (sharedLink != null) {
            sb.append(",\"shared_link\":{\"url\":").append(quote(url() + "/s/" + id))
                    .append(",\"download_url\":").append(quote(url() + "/s/" + id + "/content"))
                    .append(",\"access\":").append(quote(sharedLink)).append('}');
        }
        return sb.append('}').toString();
    }

    private String update(File f, HttpExchange ex) throws Exception {
        JSONObject body = new JSONObject(new String(body(ex), StandardCharsets.UTF_8));
        if (body.has("name")) {
            File to = new File(f.getParentFile(), body.getString("name"));
            if (to.exists()) {
                throw new HttpError(409, "Item with the same name already exists");
            }
            f.renameTo(to);
            f = to;
        }
        JSONObject link = body.optJSONObject("shared_link");
        return item(f, link == null ? null : link.optString("access", "open"));
    }

    @Override
    protected void serve(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        String method = ex.getRequestMethod();
        if (path.equals("/oauth2/token")) {
            String form = new String(body(ex), StandardCharsets.UTF_8);
            if (!form.contains("refresh_token=" + java.net.URLEncoder.encode(refreshToken, "UTF-8"))) {
                throw new HttpError(400, "invalid_grant");
            }
            token = "refreshed" + (++refreshes);
            refreshToken = "refresh" + refreshes;
            send(ex, 200, "{\"access_token\":" + quote(token) + ",\"refresh_token\":" + quote(refreshToken)
                    + ",\"expires_in\":3600,\"token_type\":\"bearer\"}");
            return;
        }
        if (path.startsWith("/s/")) {
            sendFile(ex, fileOf(path.substring(3).replace("/content", ""), "0"));
            return;
        }
        checkBearer(ex);
        String[] seg = path.split("/");
        if (path.equals("/2.0/users/me")) {
            send(ex, 200, maxUploadSize == null ? user() : user().replace("}", ",\"max_upload_size\":" + maxUploadSize + "}"));
        } else if (path.equals("/api/2.0/files/content") && method.equals("POST")) {
            Map<String, String> parts = multipart(ex);
            JSONObject attributes = new JSONObject(parts.get("attributes"));
            File parent = fileOf(attributes.getJSONObject("parent").getString("id"), "0");
            File f = new File(parent, attributes.getString("name"));
            if (f.exists()) {
                throw new HttpError(409, "Item with the same name already exists");
            }
            try (OutputStream out = new FileOutputStream(f)) {
                out.write(parts.get("file").getBytes(StandardCharsets.ISO_8859_1));
            }
            send(ex, 201, "{\"total_count\":1,\"entries\":[" + item(f, null) + "]}");
        } else if (path.equals("/2.0/folders") && method.equals("POST")) {
            JSONObject body = new JSONObject(new String(body(ex), StandardCharsets.UTF_8));
            File f = new File(fileOf(body.getJSONObject("parent").getString("id"), "0"), body.getString("name"));
            if (f.exists()) {
                throw new HttpError(409, "Item with the same name already exists");
            }
            f.mkdir();
            send(ex, 201, item(f, null));
        } else if (seg.length >= 4 && (seg[2].equals("folders") || seg[2].equals("files"))) {
            File f = fileOf(seg[3], "0");
            if (seg.length == 5 && seg[4].equals("items")) {
                // All children come back in one reply and any limit or offset parameter is
                // ignored, whereas Box pages folder items.
                StringBuilder sb = new StringBuilder();
                File[] children = f.listFiles();
                for (File c : children) {
                    sb.append(sb.length() > 0 ? "," : "").append(item(c, null));
                }
                send(ex, 200, "{\"total_count\":" + children.length + ",\"entries\":[" + sb + "]}");
            } else if (seg.length == 5 && seg[4].equals("content")) {
                sendFile(ex, f);
            } else if (method.equals("GET")) {
                send(ex, 200, item(f, null));
            } else if (method.equals("PUT")) {
                send(ex, 200, update(f, ex));
            } else if (method.equals("DELETE")) {
                if (f.isDirectory() && !"true".equals(q.get("recursive")) && f.list().length > 0) {
                    throw new HttpError(400, "folder_not_empty");
                }
                deleteTree(f);
                send(ex, 204, "");
            }
        } else {
            throw new HttpError(404, "not_found");
        }
    }
}
