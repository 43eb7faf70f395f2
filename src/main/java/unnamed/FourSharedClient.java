/*
 * Calls a REST file-storage service over HttpURLConnection and signs each request with OAuth 1.0
 * through signpost. Each public method builds a URL from apiUrl() and a resource path, gets a
 * fresh consumer from newSigner, sets the JSON Accept header, sends the request and compares the
 * status with the one it expects. Any other status becomes an ApiException, which
 * ResponseParser.attachErrorBody fills from the error body. A good body goes to ResponseParser and
 * comes back as FolderInfo, FileInfo, ShareInfo or a list of them. Uploads take two steps:
 * startUpload obtains a file id, then uploadFile sends the content in chunks.
 */
package unnamed;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import com.google.common.io.ByteStreams;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.http.HttpParameters;

import org.json.JSONException;
import org.json.JSONObject;

public final class FourSharedClient {
	/**
	 * Access token and its secret, read by newSigner on every request; both start null, and
	 * because they are read per call they can be set or replaced at any time after construction.
	 */
	public String accessToken;
	public String tokenSecret;
	
	private ResponseParser parser;
	private String consumerKey;
	private String consumerSecret;
	
    /**
     * The service address; the system property "4shared.api.url" points it elsewhere.
     */
    static String apiUrl() {
        return System.getProperty("4shared.api.url", "https://api.4shared.com/v1");
    }

    // constructors
    
	public FourSharedClient(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
        parser = new ResponseParser();	
	}
	
	/**
	 * A new consumer is built for each request because signpost keeps state such as additional
	 * parameters on the consumer; sharing one would carry a rename's body parameters into the
	 * signature of a later GET.
	 */
	private OAuthConsumer newSigner() {
		OAuthConsumer signer = new DefaultOAuthConsumer(consumerKey, consumerSecret);
		signer.setTokenWithSecret(accessToken, tokenSecret);
		return signer;
	}

	// user data
	
	public final UserInfo getUser() throws IOException, OAuthMessageSignerException, OAuthExpectationFailedException, OAuthCommunicationException, JSONException, ApiException {
		// Fetches the profile with a signed GET on /user and copies each field by hand, using an
		// empty string or 0 where the JSON lacks it. Any status but 200 throws ApiException, and
		// the finally block disconnects whether the method returns or throws.
		HttpURLConnection connection = null;
		UserInfo result;
		// get
		try {
			URL url = new URL(apiUrl() + "/user");
			// build request
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET"); 
	        OAuthConsumer signer = newSigner();
			// Signing writes the OAuth Authorization header, so it has to come before connect;
			// once connected, HttpURLConnection no longer accepts request headers.
			signer.sign(connection);	 		
			connection.setRequestProperty("Accept", "application/json");
			connection.connect();
			
		    // The status is read before any body because getInputStream throws an IOException for
		    // 4xx and 5xx statuses; for those the error body comes from getErrorStream instead.
		    int responseCode = connection.getResponseCode();
		    String responseMessage = connection.getResponseMessage();

	        if(responseCode != HttpURLConnection.HTTP_OK) {
	        	InputStream errorStream = null;
	        	// getErrorStream returns null when the server sent no error body; attachErrorBody
	        	// then returns the exception with errorCode still null, and the throw goes ahead
	        	// either way.
	        	try {
	        		errorStream = connection.getErrorStream();
	        	} catch (Exception e) {
					Log.e("ForSync", e.getMessage());
				}
	        	throw ResponseParser.attachErrorBody(new ApiException(responseCode, responseMessage), errorStream);
	        }
				
			InputStream inputStream = connection.getInputStream();
			
			String body = ResponseParser.readStream(inputStream);
			// A body that is not a JSON object throws JSONException here; the finally block still
			// disconnects.
			JSONObject json = new JSONObject(body);
			
			UserInfo info = new UserInfo();
			info.id = json.optString("id", "");
			info.firstName = json.optString("firstName", "");
			info.lastName = json.optString("lastName", "");
			info.description = json.optString("description", "");
			info.email = json.optString("email", "");
			info.plan = json.optString("plan", "");
			info.freeSpace = json.optLong("freeSpace", 0);
			info.totalSpace = json.optLong("totalSpace", 0);
			info.uploadSizeLimit = json.optLong("uploadSizeLimit", 0);
			info.rootFolderId = json.optString("rootFolderId", "");
			result = info;						
		} finally {
			if (connection != null) { 
				connection.disconnect();
			}
		}
		return result;
	}
	
	// folders
	
	public final List<FolderInfo> listSubfolders(String folderId, int offset) throws IOException, OAuthMessageSignerException, OAuthExpectationFailedException, OAuthCommunicationException, JSONException, ApiException {
		// Lists one page of folderId's child folders, starting at the given offset; only the
		// offset is sent, so how many come back is up to the service. folderId goes into the path
		// without encoding, so it may only contain characters that are valid in a URL path.
		HttpURLConnection connection = null;
		List<FolderInfo> result;
		try {
			StringBuilder sb = new StringBuilder(apiUrl() + "/folders/" + folderId + "/children");
			sb.append("?offset=" + String.valueOf(offset));
			String getUrl = sb.toString();
			URL url = new URL(getUrl);
			// build request
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET"); 
	        OAuthConsumer signer = newSigner();
			signer.sign(connection);	 		
			connection.setRequestProperty("Accept", "application/json");
			connection.connect();
			
		    int responseCode = connection.getResponseCode();
		    String responseMessage = connection.getResponseMessage();
		    
	        if(responseCode != HttpURLConnection.HTTP_OK) {
	        	InputStream errorStream = null;
	        	try {
	        		errorStream = connection.getErrorStream();
	        	} catch (Exception e) {
					Log.e("ForSync", e.getMessage());
				}
	        	throw ResponseParser.attachErrorBody(new ApiException(responseCode, responseMessage), errorStream);
	        }
			
			InputStream inputStream = connection.getInputStream();			
			// parseFolders reads and closes the stream, and throws JSONException when the body has
			// no "folders" array.
			result = ResponseParser.parseFolders(inputStream);
		} finally {
			if (connection != null) { 
				connection.disconnect();
			}
		}
		return result;
	}
	
	public final List<FileInfo> listFiles(String folderId, int offset) throws IOException, OAuthMessageSignerException, OAuthExpectationFailedException, OAuthCommunicationException, JSONException, ApiException {
		// Same flow as listSubfolders, for the files directly inside folderId; parseFiles needs a
		// "files" array and maps each entry, with missing fields left as empty strings or 0.
		HttpURLConnection connection = null;
		List<FileInfo> result;
		// get
		try {
			StringBuilder sb = new StringBuilder(apiUrl() + "/folders/" + folderId + "/files");
			sb.append("?offset=" + String.valueOf(offset));
			String getUrl = sb.toString();
			URL url = new URL(getUrl);
			// build request
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET"); 
	        OAuthConsumer signer = newSigner();
			signer.sign(connection);
			connection.setRequestProperty("Accept", "application/json");
			// connect
			connection.connect();
			
		    int responseCode = connection.getResponseCode();
		    String responseMessage = connection.getResponseMessage();
		    
	        if(responseCode != HttpURLConnection.HTTP_OK) {
	        	InputStream errorStream = null;
	        	try {
	        		errorStream = connection.getErrorStream();
	        	} catch (Exception e) {
					Log.e("ForSync", e.getMessage());
				}
	        	throw ResponseParser.attachErrorBody(new ApiException(responseCode, responseMessage), errorStream);
	        }
			
			InputStream inputStream = connection.getInputStream();			
			result = ResponseParser.parseFiles(inputStream);			
		} finally {
			if (connection != null) { 
				connection.disconnect();
			}
		}
		return result;
	}
	
	public final FolderInfo getFolder(String folderId) throws IOException, OAuthMessageSignerException, OAuthExpectationFailedException, OAuthCommunicationException, JSONException, ApiException {
		// Reads one folder's metadata with a signed GET; the body is read into a string first
		// because parseFolder takes text, not a stream.
		HttpURLConnection connection = null;
		FolderInfo result;
		// get
		try {
		String getUrl = apiUrl() + "/folders/" + folderId;
		URL url = new URL(getUrl);
		// build request
		connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("GET"); 
        OAuthConsumer signer = newSigner();
		signer.sign(connection);	 		
		connection.setRequestProperty("Accept", "application/json");
		connection.connect();
		
		int responseCode = connection.getResponseCode();
		String responseMessage = connection.getResponseMessage();
		    
	    if(responseCode != HttpURLConnection.HTTP_OK) {
	    	InputStream errorStream = null;
	    	try {
	    		errorStream = connection.getErrorStream();
	    	} catch (Exception e) {
				Log.e("ForSync", e.getMessage());
			}
	    	throw ResponseParser.attachErrorBody(new ApiException(responseCode, responseMessage), errorStream);
	    }
			
		InputStream inputStream = connection.getInputStream();
		
		String body = ResponseParser.readStream(inputStream);
		result = ResponseParser.parseFolder(body);					
		} finally {
			if (connection != null) { 
				connection.disconnect();
			}
		}
		return result;
	}
	
	public final FileInfo getFile(String fileId) throws IOException, OAuthMessageSignerException, OAuthExpectationFailedException, OAuthCommunicationException, JSONException, ApiException {
		// Reads one file's metadata. Its downloadUrl drives downloadRange, and uploadFile calls
		// this method once the final chunk is accepted, to return the stored file's details.
		HttpURLConnection connection = null;
		FileInfo result;
		// get
		try {
			String getUrl = apiUrl() + "/files/" + fileId;
			URL url = new URL(getUrl);
			// build request
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");			 
	        OAuthConsumer signer = newSigner();
			signer.sign(connection);			
			connection.setRequestProperty("Accept", "application/json");
			connection.connect();
			
		    int responseCode = connection.getResponseCode();
		    String responseMessage = connection.getResponseMessage();
		    
	        if(responseCode != HttpURLConnection.HTTP_OK) {
	        	InputStream errorStream = null;
	        	try {
	        		errorStream = connection.getErrorStream();
	        	} catch (Exception e) {
					Log.e("ForSync", e.getMessage());
				}
	        	throw ResponseParser.attachErrorBody(new ApiException(responseCode, responseMessage), errorStream);
	        }
			
			InputStream inputStream = connection.getInputStream();			
			String body = ResponseParser.readStream(inputStream);
			result = ResponseParser.parseFile(body);			
		} finally {
			if (connection != null) { 
				connection.disconnect();
			}
		}
		return result;
	}
	
	public final FolderInfo renameFolder(String folderId, String folderName) throws IOException, OAuthMessageSignerException, OAuthExpectationFailedException, OAuthCommunicationException, JSONException, ApiException {
		// Renames a folder with a signed, form-encoded PUT to /folders/{folderId}; success is 200,
		// with the updated folder as JSON.
		String data = "name=" + urlEncode(folderName);
		// set connection		
		HttpURLConnection connection = (HttpURLConnection)new URL(apiUrl() + "/folders/" + folderId).openConnection();
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestMethod("PUT");
		// sign
		HttpParameters params = new HttpParameters();
		// signpost cannot see the body of an HttpURLConnection, so the form field is repeated here
		// for OAuth 1.0, which signs form bodies. Passing false prevents a second encoding, so a
		// name "My Docs" is signed as My%20Docs, exactly as it is sent.
		params.put("name", urlEncode(folderName), false);		
		OAuthConsumer signer = newSigner();
		signer.setAdditionalParameters(params);
		// The signature and the other headers must be set before getOutputStream, which connects;
		// header changes after that point are rejected.
		signer.sign(connection);
		connection.setRequestProperty("Accept", "application/json");
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");		
		// set data
		OutputStream os = connection.getOutputStream();
		OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
		osw.write(data);
		// Closing the writer flushes the UTF-8 body; only then is the status read, which waits for
		// the server's answer.
		osw.close();
		os.close();
		// execute
		int responseCode = connection.getResponseCode();
		InputStream responseStream = null;
	    String responseMessage = connection.getResponseMessage();
	    if(responseCode != HttpURLConnection.HTTP_OK) {	    	
	        	try {
	        		responseStream = connection.getErrorStream();
	        	} catch (Exception e) {
					Log.e("ForSync", e.getMessage());
				}
	        	throw ResponseParser.attachErrorBody(new ApiException(responseCode, responseMessage), responseStream);
	    }
	    // parse result
		responseStream = connection.getInputStream();
		String body = ResponseParser.readStream(responseStream);	
		return ResponseParser.parseFolder(body);
	}
	
	public final FileInfo renameFile(String fileId, String fileName) throws IOException, OAuthMessageSignerException, OAuthExpectationFailedException, OAuthCommunicationException, JSONException, ApiException {
		// Renames a file through the same signed form PUT as renameFolder, against
		// /files/{fileId}, and returns the updated FileInfo from the 200 body.
		String data = "name=" + urlEncode(fileName);
		// set connection		
		HttpURLConnection connection = (HttpURLConnection)new URL(apiUrl() + "/files/" + fileId).openConnection();
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestMethod("PUT");
		// sign
		HttpParameters params = new HttpParameters();
		// As in renameFolder, the already encoded name joins the signature with no second
		// encoding, so it matches the body written below.
		params.put("name", urlEncode(fileName), false);
		OAuthConsumer signer = newSigner();
		signer.setAdditionalParameters(params);
		signer.sign(connection);
		connection.setRequestProperty("Accept", "application/json");
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");		
		// set data
		OutputStream os = connection.getOutputStream();
		OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
		osw.write(data);
		osw.close();
		os.close();
		// execute
		int responseCode = connection.getResponseCode();
		InputStream responseStream = null;
	    String responseMessage = connection.getResponseMessage();
	    if(responseCode != HttpURLConnection.HTTP_OK) {	    	
	        	try {
	        		responseStream = connection.getErrorStream();
	        	} catch (Exception e) {
					Log.e("ForSync", e.getMessage());
				}
	        	throw ResponseParser.attachErrorBody(new ApiException(responseCode, responseMessage), responseStream);
	    }
	    // parse result
		responseStream = connection.getInputStream();
		String body = ResponseParser.readStream(responseStream);	
		return ResponseParser.parseFile(body);	
	}
	
	public final boolean deleteFile(String fileId) throws IOException, OAuthMessageSignerException, OAuthExpectationFailedException, OAuthCommunicationException, ApiException, JSONException {
		// Deletes a file with a signed DELETE. The only accepted status is 204 No Content, so no
		// body is read; every other status throws, which means the method never returns false.
		HttpURLConnection connection = null;
		try {
			URL url = new URL(apiUrl() + "/files/" + fileId);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("DELETE");			 
	        OAuthConsumer signer = newSigner();
			signer.sign(connection);	
			connection.setRequestProperty("Accept", "application/json");
			connection.connect();
			
		    int responseCode = connection.getResponseCode();
		    String responseMessage = connection.getResponseMessage();
		    
	        if(responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
	        	InputStream errorStream = null;
	        	try {
	        		errorStream = connection.getErrorStream();
	        	} catch (Exception e) {
					Log.e("ForSync", e.getMessage());
				}
	        	throw ResponseParser.attachErrorBody(new ApiException(responseCode, responseMessage), errorStream);
	        }
		} finally {
			if (connection != null) { 
				connection.disconnect();
			}
		}
		return true;
	}
	
	public final boolean deleteFolder(String folderId) throws IOException, OAuthMessageSignerException, OAuthExpectationFailedException, OAuthCommunicationException, ApiException, JSONException {
		// Folder counterpart of deleteFile with the same rule: 204 or throw. It returns true only
		// after the service confirms the delete.
		HttpURLConnection connection = null;
		try {
			URL url = new URL(apiUrl() + "/folders/" + folderId);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("DELETE");			 
	        OAuthConsumer signer = newSigner();
			signer.sign(connection);	
			connection.setRequestProperty("Accept", "application/json");
			connection.connect();
			
		    int responseCode = connection.getResponseCode();
		    String responseMessage = connection.getResponseMessage();
		    
	        if(responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
	        	InputStream errorStream = null;
	        	try {
	        		errorStream = connection.getErrorStream();
	        	} catch (Exception e) {
					Log.e("ForSync", e.getMessage());
				}
	        	throw ResponseParser.attachErrorBody(new ApiException(responseCode, responseMessage), errorStream);
	        }						
		} finally {
			if (connection != null) { 
				connection.disconnect();
			}
		}
		return true;
	}
	
	public final FolderInfo createFolder(String rootFolderId, String subfolderName) throws IOException, OAuthMessageSignerException, OAuthExpectationFailedException, OAuthCommunicationException, JSONException, ApiException {
		// Creates subfolderName inside rootFolderId with a signed form POST to /folders, and
		// returns the new folder parsed from a 200 body.
		String data = "folderId=" + urlEncode(rootFolderId) + "&name=" + urlEncode(subfolderName);
		// set connection		
		HttpURLConnection connection = (HttpURLConnection)new URL(apiUrl() + "/folders").openConnection();
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestMethod("POST");
		// sign
		HttpParameters params = new HttpParameters();
		// Both form fields are also given to the signer, already encoded and not encoded again, so
		// the signature covers the exact body; a name "a&b" is sent and signed as a%26b.
		params.put("folderId", urlEncode(rootFolderId), false);
		params.put("name", urlEncode(subfolderName), false);
		OAuthConsumer signer = newSigner();
		signer.setAdditionalParameters(params);
		signer.sign(connection);
		connection.setRequestProperty("Accept", "application/json");
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");		
		// set data
		OutputStream os = connection.getOutputStream();
		OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
		osw.write(data);
		osw.close();
		os.close();
		// execute
		int responseCode = connection.getResponseCode();
		InputStream responseStream = null;
	    String responseMessage = connection.getResponseMessage();
	    if(responseCode != HttpURLConnection.HTTP_OK) {	    	
	        	try {
	        		responseStream = connection.getErrorStream();
	        	} catch (Exception e) {
					Log.e("ForSync", e.getMessage());
				}
	        	throw ResponseParser.attachErrorBody(new ApiException(responseCode, responseMessage), responseStream);
	    }
	    // parse result
		responseStream = connection.getInputStream();
		String body = ResponseParser.readStream(responseStream);	
		return ResponseParser.parseFolder(body);	
	}
	
    // files
	
	// end is exclusive: the requested range is offset .. end - 1
	public final InputStream downloadRange(String fileId, long offset, long end) throws JSONException, OAuthExpectationFailedException, OAuthMessageSignerException, OAuthCommunicationException, IOException, ApiException {
		// Looks up the file with getFile to get its downloadUrl, then requests that URL with a
		// plain GET that carries no OAuth signature. Returns null when the file has no download
		// URL. On success the caller owns the returned stream, and closing it is left to the
		// caller; the connection behind it is not disconnected here.
		FileInfo fileInfo = getFile(fileId);
		if (StringUtils.isEmpty(fileInfo.downloadUrl)) return null;
		HttpURLConnection connection = (HttpURLConnection)new URL(fileInfo.downloadUrl).openConnection();		
		connection.setRequestMethod("GET");
		// Automatic following stops where a redirect changes protocol, for example from http to
		// https; such a redirect reaches the 3xx branch below as a response.
		connection.setInstanceFollowRedirects(true);
		connection.setRequestProperty("Accept", "application/json");		
		if (offset != 0)
			connection.setRequestProperty("Range", "bytes=" + offset + "-" + String.valueOf(end - 1));
		connection.connect();
	    int responseCode = connection.getResponseCode();
	    String responseMessage = connection.getResponseMessage();
	    InputStream responseStream = null;
	    if(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
   	    	responseStream = connection.getInputStream();   	
   	    } else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER){
   	    	// follow the redirect by hand, passing on the session cookie
   	    	String cookie = connection.getHeaderField("Set-Cookie");
   	    	String location = connection.getHeaderField("Location");
   	    	// The first connection is closed before the redirect target is opened, because only
   	    	// its Set-Cookie and Location headers are still needed.
   	    	connection.disconnect();
   	        URL newURL = new URL(location);  
   	        HttpURLConnection newUrlConnection = (HttpURLConnection) newURL.openConnection();
   	        newUrlConnection.setRequestProperty("Cookie", cookie);
   	        newUrlConnection.setRequestMethod("GET");
   	        newUrlConnection.setRequestProperty("Accept", "application/json");
   	        // The same Range is sent again because a redirect followed by hand starts a new
   	        // request, which would otherwise ask for the whole file.
   	        if (offset != 0)
   	        	newUrlConnection.setRequestProperty("Range", "bytes=" + offset + "-" + String.valueOf(end - 1));   	        
   	        newUrlConnection.connect();   	    	
   	        int newResponseCode = newUrlConnection.getResponseCode();
   	    	// 206 is the partial answer to a Range request. Any other status here releases the
   	    	// connection and leaves the result null rather than throwing.
   	    	if (newResponseCode == HttpURLConnection.HTTP_OK || newResponseCode == HttpURLConnection.HTTP_PARTIAL) {
   	    		responseStream = newUrlConnection.getInputStream();
   		    } else {
   		    	newUrlConnection.disconnect();
   		    }
   	    } else {
			// Any other status, including 4xx and 5xx, throws ApiException with the error body's
			// code attached, as the other methods do.
			try {
				responseStream = connection.getErrorStream();
        	} catch (Exception e) {
				Log.e("ForSync", e.getMessage());
			}
			throw ResponseParser.attachErrorBody(new ApiException(responseCode, responseMessage), responseStream);
	    }		
		return responseStream;
	}
	
	public final FileInfo uploadFile(String folderId, String fileName, long fileSize, InputStream readFileStream) throws JSONException, OAuthExpectationFailedException, OAuthMessageSignerException, OAuthCommunicationException, IOException, ApiException {	
		// Uploads fileSize bytes from readFileStream into folderId. startUpload registers the file
		// and returns its id; the loop then posts consecutive chunks to /upload/{id}, each labeled
		// with a Content-Range. A 308 asks for the next chunk, a 201 ends the upload and returns
		// fresh metadata from getFile, and any other status throws. readFileStream is read here
		// but never closed. null comes back when the loop ends without a 201, as with fileSize 0,
		// where no chunk is sent.
		long bytesUploaded = 0;
		int chunk;
		
		FileInfo info = startUpload(folderId, fileName, fileSize);
		
		if (info == null) return null;		
	
		String fileId = info.id;
		// upload chunks of at most 10 MiB
		for (long uploadStart = 0; uploadStart < fileSize; uploadStart += 10485760) {
			// set size
			long remaining = fileSize - bytesUploaded;
			// remaining is fileSize minus all bytes sent so far; in the else branch it is below
			// 10485760, so the int cast cannot overflow.
			if (remaining >= 10485760) chunk = 10485760; 
			else chunk = (int) remaining;
			// read segment from original, whole even where one read returns fewer bytes
			byte[] buffer = new byte[chunk];
			// readFully throws EOFException when the stream ends before the buffer is full, so a
			// stream shorter than fileSize stops the upload with an IOException.
			ByteStreams.readFully(readFileStream, buffer);
			bytesUploaded += chunk;
			// init connection
			HttpURLConnection connection = (HttpURLConnection)new URL(apiUrl() + "/upload/" + fileId).openConnection();		
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setDefaultUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			connection.setRequestProperty("Content-Length", String.valueOf(chunk));
			// For fileSize 26214400 the ranges are bytes 0-10485759/26214400, bytes
			// 10485760-20971519/26214400 and bytes 20971520-26214399/26214400; the end is
			// bytesUploaded - 1 because byte ranges include both ends.
			connection.setRequestProperty("Content-Range", "bytes " + uploadStart + "-" + (bytesUploaded-1) + "/" + fileSize);
			// sign
			OAuthConsumer signer = newSigner();
			// No additional parameters are needed here: OAuth 1.0 signs only form-encoded bodies,
			// so the octet-stream chunk stays outside the signature.
			signer.sign(connection);
			// write data 
			OutputStream os = connection.getOutputStream();
			os.write(buffer);
			// flush
			os.flush();
			os.close();
			// 308 means more chunks are expected, 201 means the upload is complete
			int responseCode = connection.getResponseCode();
			InputStream responseStream = null;
		    String responseMessage = connection.getResponseMessage();
		    // HttpURLConnection has no constant for 308, hence the literal; a 308 lets the loop go
		    // on to the next chunk.
		    if(responseCode != 308) {
		    	if (responseCode == HttpURLConnection.HTTP_CREATED) {
		    		// The 201 response body is not parsed; a fresh getFile fetches the stored
		    		// file's metadata instead.
		    		return getFile(fileId);	    		
		    	}
		        	try {
		        		responseStream = connection.getErrorStream();
		        	} catch (Exception e) {
						Log.e("ForSync", e.getMessage());
					}
		        	throw ResponseParser.attachErrorBody(new ApiException(responseCode, responseMessage), responseStream);
		    }
		}
		return null;
	}
	
	private FileInfo startUpload(String folderId, String fileName, long fileSize) throws JSONException, OAuthExpectationFailedException, OAuthMessageSignerException, OAuthCommunicationException, IOException, ApiException {
		// Registers a new upload with a signed form POST to /upload carrying the name, target
		// folder and total size; the 200 body describes the new file, and uploadFile uses its id
		// in every chunk URL.
		String data = "name=" + urlEncode(fileName) + "&folderId=" + urlEncode(folderId) + "&size=" + urlEncode(String.valueOf(fileSize));
		// set connection		
		HttpURLConnection connection = (HttpURLConnection)new URL(apiUrl() + "/upload").openConnection();
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestMethod("POST");
		// sign
		HttpParameters params = new HttpParameters();
		params.put("name", urlEncode(fileName), false);
		params.put("folderId", urlEncode(folderId), false);
		// Each form field is also passed to the signer in its encoded form, with no second
		// encoding, so the signature matches the body; a size of 1024 is sent as size=1024.
		params.put("size", urlEncode(String.valueOf(fileSize)), false);
		OAuthConsumer signer = newSigner();
		signer.setAdditionalParameters(params);
		signer.sign(connection);
		connection.setRequestProperty("Accept", "application/json");
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");		
		// set data
		OutputStream os = connection.getOutputStream();
		OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
		osw.write(data);
		osw.close();
		os.close();
		// execute
		int responseCode = connection.getResponseCode();
		InputStream responseStream = null;
	    String responseMessage = connection.getResponseMessage();
	    if(responseCode != HttpURLConnection.HTTP_OK) {	    	
	        	try {
	        		responseStream = connection.getErrorStream();
	        	} catch (Exception e) {
					Log.e("ForSync", e.getMessage());
				}
	        	throw ResponseParser.attachErrorBody(new ApiException(responseCode, responseMessage), responseStream);
	    }
	    // parse result
		responseStream = connection.getInputStream();
		String body = ResponseParser.readStream(responseStream);	
		return ResponseParser.parseFile(body);						
	}
	
    // URL-encodes with %20 for spaces instead of '+', %2A for '*' and '~' as it is
    private static String urlEncode(String value) throws UnsupportedEncodingException {
        // URLEncoder turns a literal '+' into %2B first, so the first replacement only touches
        // spaces: "a b+c*~" becomes "a%20b%2Bc%2A~". This matches the percent-encoding OAuth 1.0
        // uses for signing.
        return URLEncoder.encode(value, "UTF-8").replaceAll("\\+", "%20").replaceAll("\\*", "%2A").replaceAll("%7E", "~");
	}

	public final List<ShareInfo> listShares() throws IOException, OAuthMessageSignerException, OAuthExpectationFailedException, OAuthCommunicationException, JSONException, ApiException {
		// Lists the user's shares with a signed GET on /user/shares; parseShares needs a "shares"
		// array and fills one ShareInfo per element.
		HttpURLConnection connection = null;
		List<ShareInfo> result;
		// get
		try {
			URL url = new URL(apiUrl() + "/user/shares");
			// build request
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET"); 
	        OAuthConsumer signer = newSigner();
			signer.sign(connection);
			connection.setRequestProperty("Accept", "application/json");
			// connect
			connection.connect();
			
		    int responseCode = connection.getResponseCode();
		    String responseMessage = connection.getResponseMessage();
		    
	        if(responseCode != HttpURLConnection.HTTP_OK) {
	        	InputStream errorStream = null;
	        	try {
	        		errorStream = connection.getErrorStream();
	        	} catch (Exception e) {
					Log.e("ForSync", e.getMessage());
				}
	        	throw ResponseParser.attachErrorBody(new ApiException(responseCode, responseMessage), errorStream);
	        }
			
			InputStream inputStream = connection.getInputStream();			
			result = ResponseParser.parseShares(inputStream);					
		} finally {
			if (connection != null) { 
				connection.disconnect();
			}
		}
		return result;
	}
}
