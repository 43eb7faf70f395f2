/*
 * Answers Dropbox-style JSON for metadata, download, move, delete, folder creation, links, account
 * info, plain and chunked uploads on the files under root. Chunks build up in temp files keyed by
 * upload id until commit renames one into place.
 */
package cloudserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Local replacement of the Dropbox v1 REST service (api + content hosts under one address
 * {@code url() + "/1"}), answering the calls of the ApiClient stand-in on the files of a folder.
 */
public class DropboxServer extends FolderServer {
    private final Map<String, File> chunks = new HashMap<>();
    private int uploads;

    public DropboxServer(File root, String token, String userName) {
        super(root, token, userName);
    }

    public String apiUrl() {
        return url() + "/1";
    }

    private String metadata(File f, boolean list) {
        String rel = rel(f);
        StringBuilder sb = new StringBuilder("{\"path\":").append(quote(rel.isEmpty() ? "/" : rel))
                .append(",\"is_dir\":").append(f.isDirectory())
                .append(",\"bytes\":").append(f.isDirectory() ? 0 : f.length())
                .append(",\"modified\":").append(quote(new SimpleDateFormat("E, dd LLL yyyy HH:mm:ss Z", Locale.ENGLISH)
                        .format(new Date(f.lastModified()))));
        if (list && f.isDirectory()) {
            sb.append(",\"contents\":[");
            File[] children = f.listFiles();
            for (int i = 0; i < children.length; i++) {
                sb.append(i > 0 ? "," : "").append(metadata(children[i], false));
            }
            sb.append(']');
        }
        return sb.append('}').toString();
    }

    private static String rest(String path, String prefix) {
        return path.substring(prefix.length());
    }

    @Override
    protected void serve(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        if (path.startsWith("/dl/")) {
            sendFile(ex, file(rest(path, "/dl")));
            return;
        }
        checkBearer(ex);
        if (path.startsWith("/1/metadata/dropbox")) {
            send(ex, 200, metadata(existing(file(rest(path, "/1/metadata/dropbox"))), true));
        } else if (path.startsWith("/1/files/dropbox")) {
            sendFile(ex, file(rest(path, "/1/files/dropbox")));
        } else if (path.equals("/1/fileops/move")) {
            File to = file(q.get("to_path"));
            if (to.exists()) {
                throw new HttpError(403, "exists");
            }
            if (!existing(file(q.get("from_path"))).renameTo(to)) {
                throw new HttpError(500, "move failed");
            }
            send(ex, 200, metadata(to, false));
        } else if (path.equals("/1/fileops/delete")) {
            File f = existing(file(q.get("path")));
            String reply = metadata(f, false);
            deleteTree(f);
            send(ex, 200, reply);
        } else if (path.equals("/1/fileops/create_folder")) {
            File f = file(q.get("path"));
            if (f.exists()) {
                throw new HttpError(403, "exists");
            }
            if (!f.mkdirs()) {
                throw new HttpError(404, "no parent");
            }
            send(ex, 200, metadata(f, false));
        } else if (path.startsWith("/1/media/dropbox")) {
            String rel = rest(path, "/1/media/dropbox");
            existing(file(rel));
            send(ex, 200, "{\"url\":" + quote(url() + "/dl" + rel) + "}");
        } else if (path.startsWith("/1/shares/dropbox")) {
            String rel = rest(path, "/1/shares/dropbox");
            existing(file(rel));
            send(ex, 200, "{\"url\":" + quote(url() + "/dl" + rel) + "}");
        } else if (path.equals("/1/account/info")) {
            send(ex, 200, "{\"display_name\":" + quote(userName) + "}");
        } else if (path.startsWith("/1/files_put/dropbox")) {
            File f = file(rest(path, "/1/files_put/dropbox"));
            try (OutputStream out = new FileOutputStream(f)) {
                out.write(body(ex));
            }
            send(ex, 200, metadata(f, false));
        } else if (path.equals("/1/chunked_upload")) {
            String id = q.containsKey("upload_id") ? q.get("upload_id") : "u" + (++uploads);
            File part = chunks.get(id);
            if (part == null) {
                part = File.createTempFile("chunk", ".part");
                chunks.put(id, part);
            }
            if (Long.parseLong(q.get("offset")) != part.length()) {
                throw new HttpError(400, "offset");
            }
            try (OutputStream out = new FileOutputStream(part, true)) {
                out.write(body(ex));
            }
            send(ex, 200, "{\"upload_id\":" + quote(id) + ",\"offset\":" + part.length() + "}");
        } else if (path.startsWith("/1/commit_chunked_upload/dropbox")) {
            File part = chunks.remove(q.get("upload_id"));
            if (part == null) {
                throw new HttpError(400, "upload_id");
            }
            File f = file(rest(path, "/1/commit_chunked_upload/dropbox"));
            if (!part.renameTo(f)) {
                throw new IOException("commit failed");
            }
            send(ex, 200, metadata(f, false));
        } else {
            throw new HttpError(404, "no call " + path);
        }
    }
}
