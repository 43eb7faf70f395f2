/*
 * Routes each request by its path segments. /download sets a session cookie and redirects to
 * /content. /content and /file send the file itself. None of these three needs sign-in; every
 * other call must carry an OAuth header holding the token. An upload takes two calls. POST /upload
 * creates an empty file and records its declared size in uploadSizes under its id. Each PUT to
 * .../upload/<id> then writes its body at the start of its Content-Range, answering 201 once the
 * file reaches that size, else 308. Listings give folders or files apart, in path order, 100 from
 * the offset.
 */
package cloudserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Local replacement of the 4shared v1 REST service ({@code url() + "/v1"}) on the files of a
 * folder. Requests must carry an OAuth header naming the account's token (the signature itself is
 * not checked: sign-in is a stand-in). Ids are made from the paths; the root folder is "root".
 * Download links redirect to the content, which honours byte ranges. Pages hold 100 entries.
 */
public class FourSharedServer extends FolderServer {
    private final Map<String, Long> uploadSizes = new HashMap<>();

    public FourSharedServer(File root, String token, String userName) {
        super(root, token, userName);
    }

    public String apiUrl() {
        return url() + "/v1";
    }

    @Override
    protected String error(int code, String message) {
        return "{\"code\":" + quote("error." + message) + ",\"message\":" + quote(message) + "}";
    }

    private String date(File f) {
        return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).format(new Date(f.lastModified()));
    }

    private String folder(File f) {
        return "{\"id\":" + quote(idOf(f, "root")) + ",\"name\":" + quote(f.getName()) + ",\"parentId\":"
                + quote(f.equals(root) ? "" : idOf(f.getParentFile(), "root")) + ",\"modified\":" + quote(date(f))
                + ",\"ownerId\":\"u1\",\"folderLink\":" + quote(url() + "/folder/" + idOf(f, "root")) + "}";
    }

    private String file(File f) {
        String id = idOf(f, "root");
        return "{\"id\":" + quote(id) + ",\"name\":" + quote(f.getName()) + ",\"size\":" + f.length()
                + ",\"parentId\":" + quote(idOf(f.getParentFile(), "root")) + ",\"modified\":" + quote(date(f))
                + ",\"ownerId\":\"u1\",\"downloadUrl\":" + quote(url() + "/download/" + id)
                + ",\"downloadPage\":" + quote(url() + "/file/" + id) + "}";
    }

    private static Map<String, String> form(HttpExchange ex) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (String kv : new String(body(ex), StandardCharsets.UTF_8).split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) {
                map.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private String page(File dir, boolean folders, String offset) {
        List<File> list = new ArrayList<>();
        File[] children = dir.listFiles();
        Arrays.sort(children);
        for (File c : children) {
            if (c.isDirectory() == folders) {
                list.add(c);
            }
        }
        int from = Math.min(list.size(), offset == null ? 0 : Integer.parseInt(offset));
        StringBuilder sb = new StringBuilder();
        for (File c : list.subList(from, Math.min(list.size(), from + 100))) {
            sb.append(sb.length() > 0 ? "," : "").append(folders ? folder(c) : file(c));
        }
        return "{\"" + (folders ? "folders" : "files") + "\":[" + sb + "]}";
    }

    @Override
    protected void serve(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        String[] seg = path.split("/");
        if (seg[1].equals("download")) {
            ex.getResponseHeaders().set("Set-Cookie", "session=1");
            redirect(ex, url() + "/content/" + seg[2]);
            return;
        }
        if (seg[1].equals("content") || seg[1].equals("file")) {
            sendFile(ex, fileOf(seg[2], "root"));
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("OAuth ") || !auth.contains("oauth_token=\"" + token + "\"")) {
            throw new HttpError(401, "unauthorized");
        }
        String method = ex.getRequestMethod();
        String call = path.substring(3);
        if (call.equals("/user")) {
            send(ex, 200, "{\"id\":\"u1\",\"firstName\":" + quote(userName) + ",\"rootFolderId\":\"root\",\"uploadSizeLimit\":1073741824}");
        } else if (call.equals("/user/shares")) {
            send(ex, 200, "{\"shares\":[]}");
        } else if (call.equals("/folders") && method.equals("POST")) {
            Map<String, String> fields = form(ex);
            File dir = new File(fileOf(fields.get("folderId"), "root"), fields.get("name"));
            if (dir.exists()) {
                throw new HttpError(409, "0201");
            }
            dir.mkdir();
            send(ex, 200, folder(dir));
        } else if (call.equals("/upload") && method.equals("POST")) {
            Map<String, String> fields = form(ex);
            File target = new File(fileOf(fields.get("folderId"), "root"), fields.get("name"));
            if (target.exists()) {
                throw new HttpError(409, "0201");
            }
            target.createNewFile();
            uploadSizes.put(idOf(target, "root"), Long.parseLong(fields.get("size")));
            send(ex, 200, file(target));
        } else if (seg[2].equals("upload")) {
            File target = fileOf(seg[3], "root");
            String range = ex.getRequestHeaders().getFirst("Content-Range");
            long start = Long.parseLong(range.substring(6, range.indexOf('-')));
            try (RandomAccessFile raf = new RandomAccessFile(target, "rw")) {
                raf.seek(start);
                raf.write(body(ex));
            }
            boolean done = target.length() >= uploadSizes.get(seg[3]);
            ex.sendResponseHeaders(done ? 201 : 308, -1);
        } else if (seg[2].equals("folders") || seg[2].equals("files")) {
            File f = fileOf(seg[3], "root");
            boolean folders = seg[2].equals("folders");
            if (f.isDirectory() != folders) {
                throw new HttpError(404, "0400");
            }
            if (seg.length == 5) {
                send(ex, 200, page(f, seg[4].equals("children"), q.get("offset")));
            } else if (method.equals("GET")) {
                send(ex, 200, folders ? folder(f) : file(f));
            } else if (method.equals("PUT")) {
                File to = new File(f.getParentFile(), form(ex).get("name"));
                if (to.exists()) {
                    throw new HttpError(409, "0201");
                }
                f.renameTo(to);
                send(ex, 200, folders ? folder(to) : file(to));
            } else if (method.equals("DELETE")) {
                deleteTree(f);
                ex.sendResponseHeaders(204, -1);
            }
        } else {
            throw new HttpError(404, "0400");
        }
    }
}
