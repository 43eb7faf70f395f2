/*
 * Turns service responses into data objects and error bodies into error codes. readStream drains a
 * stream into one string and closes it. The list parsers read the body, take a named array and map
 * each element, while parseFolder and parseFile work on a string that has already been read.
 * Missing fields become empty strings, 0 or false, but a missing top-level array or a body that is
 * not a JSON object throws JSONException.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ResponseParser {

    // reads the whole stream into one string and always closes it
    public static String readStream(InputStream is) throws IOException {
        // No charset is given, so the reader uses the platform default, which is UTF-8 on Android.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        IOException readError = null;
        try {
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators, so a body spread over several lines comes back
                // as one joined line.
                sb.append(line);
            }
        } catch(IOException ex) {
        	// The read error is held until the stream is closed in finally, then rethrown, so a
        	// failed read still releases the stream.
        	readError = ex;
            ex.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (readError != null) throw readError;
        return sb.toString();
    }
	
	public static List<FolderInfo> parseFolders(InputStream stream) throws JSONException, IOException {
		String body = readStream(stream);					
		JSONObject json = new JSONObject(body);
		List<FolderInfo> folders = new ArrayList<FolderInfo>();
		// getJSONArray throws JSONException when "folders" is missing or is not an array; an empty
		// array gives an empty list.
		JSONArray jsonFolders = json.getJSONArray("folders");
		for (int i = 0; i < jsonFolders.length(); i++) {
			JSONObject folderObject = jsonFolders.getJSONObject(i);
			FolderInfo folder = parseFolderObject(folderObject);
			folders.add(folder);						
		}			
		return folders;
	}
	
	public static FolderInfo parseFolder(String content) throws JSONException {
		JSONObject json = new JSONObject(content);
		return parseFolderObject(json);
	}
	
	private static FolderInfo parseFolderObject(JSONObject source) throws JSONException {
		FolderInfo folder = new FolderInfo();
		folder.id = source.optString("id", "");
		folder.name = source.optString("name", "");
		folder.description = source.optString("description", "");
		folder.parentId = source.optString("parentId", "");
		folder.path = source.optString("path", "");
		folder.modified = source.optString("modified", "");
		folder.access = source.optString("access", "");
		folder.numChildren = source.optInt("numChildren", 0);
		folder.numFiles = source.optInt("numFiles", 0);
		folder.ownerId = source.optString("ownerId", "");
		folder.permissions = source.optString("permissions", "");
		folder.passwordProtected = source.optBoolean("passwordProtected", false);
		folder.folderLink = source.optString("folderLink", "");
		folder.trashed = source.optBoolean("trashed", false);		
		return folder;		
	}
	
	public static List<FileInfo> parseFiles(InputStream stream) throws JSONException, IOException {
		String body = readStream(stream);					
		JSONObject json = new JSONObject(body);
		List<FileInfo> result = new ArrayList<FileInfo>();
		JSONArray jsonObjects = json.getJSONArray("files");
		for (int i = 0; i < jsonObjects.length(); i++) {
			JSONObject fileObject = jsonObjects.getJSONObject(i);
			FileInfo file = parseFileObject(fileObject);
			result.add(file);						
		}			
		return result;
	}
	
	static FileInfo parseFile(String content) throws JSONException {
		JSONObject json = new JSONObject(content);
		return parseFileObject(json);
	}
	
	/**
	 * Every field uses an opt accessor with a default, so a partial object still parses;
	 * downloadUrl is empty when absent, and downloadRange then returns null.
	 */
	private static FileInfo parseFileObject(JSONObject json) throws JSONException {
		FileInfo file = new FileInfo();
		file.id = json.optString("id", "");
		file.name = json.optString("name", "");
		file.size = json.optLong("size", 0);
		file.type = json.optString("type", "");
		file.path = json.optString("path", "");
		file.parentId = json.optString("parentId", "");
		file.modified = json.optString("modified", "");
		file.ownerId = json.optString("ownerId", "");
		file.downloadUrl = json.optString("downloadUrl", "");				
		file.downloadPage = json.optString("downloadPage", "");
		file.mimeType = json.optString("mimeType", "");
		file.hash = json.optString("hash", "");
		file.md5 = json.optString("md5", "");		
		return file;
	}

	public static List<ShareInfo> parseShares(InputStream stream) throws IOException, JSONException {
		String body = readStream(stream);					
		JSONObject json = new JSONObject(body);
		List<ShareInfo> shares = new ArrayList<ShareInfo>();
		JSONArray jsonShares = json.getJSONArray("shares");
		for (int i = 0; i < jsonShares.length(); i++) {
			JSONObject shareObject = jsonShares.getJSONObject(i);
			ShareInfo shareInfo = new ShareInfo();
			shareInfo.id = shareObject.optString("id", "");		
			shareInfo.name = shareObject.optString("name", "");		
			shareInfo.type = shareObject.optString("type", "");
			shareInfo.created = shareObject.optString("created", "");
			shareInfo.permissions = shareObject.optString("permissions", "");
			shareInfo.contentId = shareObject.optString("contentId", "");
			shares.add(shareInfo);						
		}
		return shares;
	}	
	
	// stores the part after the first dot of the error body's "code" as the error code
	public static ApiException attachErrorBody(ApiException ex, InputStream stream) throws JSONException, IOException {
		// A null stream, as when the failed response had no body, leaves ex unchanged with
		// errorCode null.
		if (stream != null) {
			String body = readStream(stream);
			// An error body that is not JSON throws JSONException here, so the caller's throw
			// statement raises that exception instead of the ApiException.
			JSONObject json = new JSONObject(body);
			String jsonCode = json.optString("code", "");
			// Only the second dot-separated part is kept: a code "a.b.c" gives "b"; a code without
			// a dot gives none.
			String[] parts = jsonCode.split("\\.");
			String shortCode = parts.length > 1 ? parts[1] : null;
			ex.errorCode = shortCode;
		}
		return ex; 
	}
}
