/*
 * Reads only path, is_dir, bytes, modified and contents, while the SDK's entry also reads keys
 * such as rev and hash.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Dropbox v1 SDK's entry metadata, read from the JSON reply.
 */
public class Metadata {
    public final String path;
    public final boolean isDir;
    public final long size;
    public final String modified;
    public final List<Metadata> contents = new ArrayList<>();

    Metadata(JSONObject json) throws JSONException {
        path = json.getString("path");
        isDir = json.optBoolean("is_dir");
        size = json.optLong("bytes");
        modified = json.optString("modified", null);
        JSONArray list = json.optJSONArray("contents");
        for (int i = 0; list != null && i < list.length(); i++) {
            contents.add(new Metadata(list.getJSONObject(i)));
        }
    }

    public String getName() {
        int slash = path.lastIndexOf('/');
        return path.substring(slash + 1);
    }
}
