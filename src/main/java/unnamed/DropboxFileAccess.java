/*
 * Connects a file manager's cloud-session interface to a Dropbox-style API client for listing,
 * deleting, renaming, creating folders, copying files both ways, share links and a
 * directory-listing cursor. Every instance shares one static API client and session, built once in
 * the static block. Copy and delete walk folders recursively, carrying either a running byte count
 * or a progress fraction, and report whole-number percentages to the JobThread listener. API
 * failures pass through translateException, which turns them into IOExceptions whose text depends
 * on the exception type or the server's HTTP status code.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dropbox.client2.android.AuthActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteProcessor;
import com.google.common.io.ByteStreams;

import org.apache.http.HttpRequest;
import org.openintents.filemanager.network.NetworkFile;

public final class DropboxFileAccess extends CloudSession {
   /**
    * Start of the byte range the request hook puts in a Range header; openFileStream resets it to
    * zero after every download call.
    */
   private static long rangeStart;
   /**
    * Exclusive end of that byte range; the header sends this value minus one.
    */
   private static long rangeEnd;
   private static final Object lock = new Object();
   private static AuthActivity.SecurityProvider randomSource = new AuthActivity.SecurityProvider() {
      @Override
      public final SecureRandom getSecureRandom() {
         return new SecureRandom();
      }
   };
   private static final DropboxSession.AccessType accessType;
   private static final AppKeys appKeys;
   /**
    * Read by the request hook before each request; openFileStream clears it in its finally block,
    * so it applies to at most one download call.
    */
   private static boolean rangeEnabled;
   /**
    * Request session whose prepare hook can add a Range header; it is the session behind
    * dropboxApi.
    */
   private static final RequestSession rangeClient;
   /**
    * One static client and session is shared by every instance, so each constructor overwrites the
    * session's access token of all the others.
    */
   private static final ApiClient<RequestSession> dropboxApi;
   /**
    * Maps HTTP status codes to user-facing text; a code not in the map yields null, so
    * translateException falls back to a plain wrapping IOException.
    */
   private static Map<Integer, String> errorMessages;
   private String downloadPath;
   private String downloadUrl;
   /**
    * Kept after openInputStream returns so that release can disconnect it.
    */
   private HttpURLConnection connection;

   /**
    * Builds the message from the exception type and, for server errors, from the status code. For
    * example, a server error with code 404 gives errorPrefix + "The specified path is invalid.,
    * with Dropbox reply code: 404". Code 500 is not in the map, so it reaches the last line. For
    * the other subtypes the reported code stays 0. An IOException passed in is not a
    * DropboxException, so it gets wrapped once more.
    */
   private static IOException translateException(Exception exception) {
      if(exception instanceof DropboxException) {
         int code = 0;
         String message;
         if(exception instanceof FileSizeException) {
            message = "Invalid file size.";
         } else if(exception instanceof StorageFullException) {
            message = "No space left on device";
         } else if(exception instanceof DropboxServerException) {
            code = ((DropboxServerException)exception).code;
            message = errorMessages.get(code);
         } else {
            message = "Connection error occured.";
         }

         // The message is null only for a server code missing from errorMessages.
         if(!StringUtils.isEmpty(message)) {
            return (IOException)new IOException(errorPrefix + message + ", with Dropbox reply code: " + code).initCause(exception);
         }
      }

      return new IOException(exception);
   }

   public DropboxFileAccess(JobThread listener, Context context, ServerSettings settings) {
      super(listener, context, settings);
      // The session's access token comes from settings.proxyHost, and connect succeeds only while
      // that value is non-empty.
      dropboxApi.getSession().setAccessToken(settings.proxyHost);
   }

   @Override
   public final boolean connect() throws IOException {
      // Depends only on the token set in the constructor or by getAccountName; no request is made.
      return !StringUtils.isEmpty(dropboxApi.getSession().accessToken);
   }

   /**
    * Each entry's parent is its path up to and including the last slash: "/docs/a.txt" gives slash
    * index 5 and parent "/docs/", while the root "/" gives "". Directory entries get isFile false.
    */
   private static List<NetworkFile> listFiles(String path) throws IOException {
      List<NetworkFile> files = new ArrayList<>();
      try {
         for(Metadata entry : dropboxApi.getMetadata(path).contents) {
            String name = entry.getName();
            boolean isFile = true;
            String parent;
            if(entry.path.equals("/")) {
               parent = "";
            } else {
               int slash = entry.path.lastIndexOf('/');
               parent = entry.path.substring(0, slash + 1);
            }
            if(entry.isDir) {
               isFile = false;
            }
            NetworkFile file = new NetworkFile(name, parent, isFile);
            file.size = entry.size;
            files.add(file);
         }
         return files;
      } catch (DropboxException e) {
         throw translateException(e);
      }
   }

   /**
    * Adds file sizes and recurses into folders by listing path + name + separator, so path must
    * already end with a separator. Example: file a (10 bytes) plus folder b holding c (5 bytes)
    * gives 15. Any IOException is rewrapped at each level of the recursion.
    */
   private long getTotalSize(String path, List<NetworkFile> files) throws IOException {
      try {
         Iterator<NetworkFile> iterator = files.iterator();
         long total = 0L;
         while(iterator.hasNext()) {
            NetworkFile file = iterator.next();
            total += file.isFile ? file.size : getTotalSize(path + file.name + File.separator, listFiles(path + file.name + File.separator));
         }
         return total;
      } catch (IOException e) {
         throw translateException(e);
      }
   }

   @Override
   public final boolean renameFile(String path, String oldName, String newName) throws IOException {
      try {
         // Here the name is joined with File.separator, unlike the listing methods, which append
         // the name directly to the path.
         dropboxApi.move(path + File.separator + oldName, path + File.separator + newName);
         return true;
      } catch (DropboxException e) {
         throw translateException(e);
      }
   }

   @Override
   public final boolean delete(NetDeleteTask request, JobThread listener) throws IOException {
      try {
         // Only entries of request.path whose names appear in request.names are deleted, and the
         // full 0–1 progress range is given to them.
         List<NetworkFile> files = listFiles(request.path);
         List<NetworkFile> selected = new ArrayList<>();
         for(NetworkFile file : files) {
            if(request.names.contains(file.name)) {
               selected.add(file);
            }
         }
         deleteRecursive(listener, request.path, selected, 0.0D, 1.0D);
         return true;
      } catch (IOException e) {
         throw translateException(e);
      }
   }

   /**
    * Splits the progress range evenly: four entries in range 1.0 give a step of 0.25, and a folder
    * among them passes its own 0.25 down to its children. Progress goes to children by value, so
    * the parent adds the folder's step only after deleting it. With an empty list the loop does
    * not run.
    */
   private boolean deleteRecursive(JobThread listener, String path, List<NetworkFile> files, double progress, double range) throws IOException {
      double count = files.size();
      double step = range / count;
      String folder;
      if(StringUtils.isEmpty(path)) {
         folder = "";
      } else {
         folder = path;
      }
      // Makes sure the folder ends with a slash, so "docs" becomes "docs/" before names are
      // appended.
      if(folder.length() > 0 && folder.lastIndexOf(File.separator) != folder.length() - 1) {
         folder = folder + "/";
      }
      try {
         for(NetworkFile file : files) {
            listener.checkCancelled();
            // "." and ".." entries are skipped and neither deleted nor counted in progress.
            if(!file.name.equals(".") && !file.name.equals("..")) {
               if(file.isFile) {
                  dropboxApi.delete(folder + file.name);
                  progress += step;
               } else {
                  String subPath = folder + file.name + File.separator;
                  List<NetworkFile> children = listFiles(subPath);
                  if(children.size() > 0) {
                     // Children are deleted before the folder itself; the folder delete runs even
                     // when it had no children.
                     deleteRecursive(listener, subPath, children, progress, step);
                  }
                  dropboxApi.delete(subPath);
                  progress += step;
               }
               // Fraction to percent: a progress of 0.5 reports 50.
               listener.setProgress((int)(100.0D * progress));
            }
         }
         return true;
      } catch (DropboxException e) {
         throw translateException(e);
      }
   }

   @Override
   public final boolean copyFile(NetCopyTask request, JobThread listener) throws IOException {
      try {
         // toIndex 0 means remote source to local target (download); otherwise fromIndex 0 means
         // local to remote (upload). When neither is 0 nothing is copied and true is still
         // returned.
         if(request.toIndex == 0) {
            List<NetworkFile> files = listFiles(request.source);
            List<NetworkFile> selected = new ArrayList<>();
            for(NetworkFile file : files) {
               if(request.files.contains(file.name)) {
                  selected.add(file);
               }
            }

            // The byte total is computed first so that progress can be a share of all bytes across
            // the whole tree.
            long total = this.getTotalSize(request.source, selected);
            this.downloadFiles(listener, request.source, request.target, selected, 0L, total);
         } else if(request.fromIndex == 0) {
            File[] localFiles = new File[request.files.size()];

            for(int index = 0; index < request.files.size(); ++index) {
               localFiles[index] = new File(request.source, request.files.get(index));
            }

            long total = FileUtils.computeSize(localFiles, listener);
            this.uploadFiles(listener, request.source, request.target, request.files, 0L, total);
         }
         return true;
      } catch (IOException e) {
         throw translateException(e);
      }
   }

   /**
    * Carries the running byte count done through the recursion and returns the updated count. The
    * local folder path returned by createFolders, not target itself, becomes the destination for
    * that folder's children.
    */
   private long downloadFiles(JobThread listener, String remotePath, String localPath, List<NetworkFile> files, long done, long total) throws IOException {
      for(NetworkFile file : files) {
         File target = new File(localPath, file.name);
         if(file.isFile) {
            done = this.downloadFile(listener, remotePath, localPath, file.name, done, total);
         } else {
            String subPath = remotePath + file.name + File.separator;
            String folder = FolderChildCreator.createFolders(target, FileManagerNameResolver.instance).getPath();
            List<NetworkFile> children = listFiles(subPath);
            if(children.size() > 0) {
               done = this.downloadFiles(listener, subPath, folder, children, done, total);
            }
         }

         // A total of 0 would divide by zero, so no progress is reported in that case.
         if(total > 0L) {
            listener.setProgress((int)(100L * done / total));
         }
      }

      return done;
   }

   /**
    * Writes into the part file of a PartFileWriter and commits it to the real name only after the
    * copy succeeds. The byte processor starts counting at done, so with done 100, total 1000 and a
    * 400-byte buffer it reports 50% and the method returns 500.
    */
   private long downloadFile(final JobThread listener, String remotePath, String localPath, String name, final long done, final long total) throws IOException {
      PartFileWriter atomicFile = new PartFileWriter(new File(localPath, name), FileManagerNameResolver.instance);
      try {
         final OutputStream out = new FileOutputStream(atomicFile.partFile);
         InputStream in = null;
         Long copied;
         try {
            in = openFileStream(remotePath, name);
            copied = ByteStreams.readBytes(in, new ByteProcessor<Long>() {
               private long written = done;

               @Override
               public final boolean processBytes(byte[] buffer, int off, int length) throws IOException {
                  out.write(buffer, off, length);
                  this.written += (long)length;
                  if(total != 0L) {
                     listener.setProgress((int)(this.written * 100L / total));
                  }

                  // Returning true tells ByteStreams to keep reading until end of stream.
                  return true;
               }

               @Override
               public final Long getResult() {
                  return this.written;
               }
            });
         } catch (IOException e) {
            // I/O failures are reworded with a copy-error message naming the local file; any other
            // exception goes through translateException.
            throw (IOException)new IOException(FileUtils.copyErrorMessage(new File(localPath, name))).initCause(e);
         } catch (Exception e) {
            throw translateException(e);
         } finally {
            // Both streams are closed before commit, so the part file is complete when it is
            // renamed.
            if(in != null) {
               in.close();
            }
            out.close();
         }
         // only a complete download replaces the target file
         atomicFile.commit();
         return copied;
      } finally {
         // Runs whether commit happened or not.
         atomicFile.close();
      }
   }

   /**
    * The finally block resets the shared range state on both success and failure, so a range set
    * for one download cannot carry into the next request.
    */
   private static InputStream openFileStream(String path, String name) throws IOException {
      try {
         return dropboxApi.download(path + name);
      } catch (Exception e) {
         throw translateException(e);
      } finally {
         rangeEnabled = false;
         rangeStart = 0L;
         rangeEnd = 0L;
      }
   }

   @Override
   public final InputStream openInputStream(long offset, Long end, String path, String name) throws IOException {
      try {
         this.downloadPath = path + name;
         this.downloadUrl = dropboxApi.media(this.downloadPath).url + "?dl=1";
         this.connection = (HttpURLConnection)(new URL(this.downloadUrl)).openConnection();
         this.connection.setRequestMethod("GET");
         this.connection.setRequestProperty("Connection", "close");
         if(offset != 0L) {
            this.connection.setRequestProperty("Range", "bytes=" + offset + "-" + (end - 1L));
         }

         this.connection.connect();
         int responseCode = this.connection.getResponseCode();
         if(responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
            return null;
         }

         return this.connection.getInputStream();
      } catch (DropboxException e) {
         throw translateException(e);
      }
   }

   @Override
   public final void release() throws IOException {
      super.release();
      HttpURLConnection connection = this.connection;
      if(connection != null) {
         connection.disconnect();
      }
   }

   @Override
   public final long getFileSize(String path, String name) throws IOException {
      try {
         return dropboxApi.getMetadata(path + name).size;
      } catch (Exception e) {
         throw translateException(e);
      }
   }

   /**
    * Mirrors downloadFiles with the directions reversed. Any entry that is not a regular file is
    * treated as a folder: it is created remotely through makeFolder before its children are
    * uploaded. Both paths must end with a separator, because names are appended directly.
    */
   private long uploadFiles(JobThread listener, String localPath, String remotePath, List<String> names, long done, long total) throws IOException {
      for(String name : names) {
         if((new File(localPath, name)).isFile()) {
            done = this.uploadFile(listener, localPath, remotePath, name, done, total);
         } else {
            String localSubPath = localPath + name + File.separator;
            String remoteSubPath = remotePath + name + File.separator;
            List<String> children = new ArrayList<>();
            File[] entries = FileUtils.listChildren(new File(localPath, name));
            for(File entry : entries) {
               children.add(entry.getName());
            }

            this.makeFolder(remotePath, name);
            if(children.size() > 0) {
               done = this.uploadFiles(listener, localSubPath, remoteSubPath, children, done, total);
            }
         }

         if(total > 0L) {
            listener.setProgress((int)(100L * done / total));
         }
      }

      return done;
   }

   private long uploadFile(final JobThread listener, String localPath, String remotePath, String name, final long done, final long total) throws IOException {
      String folder;
      if(StringUtils.isEmpty(remotePath)) {
         folder = "";
      } else {
         folder = remotePath;
      }

      // Same normalisation as in deleteRecursive: a trailing slash is added when missing.
      if(folder.length() > 0 && folder.lastIndexOf(File.separator) != folder.length() - 1) {
         folder = folder + "/";
      }

      File file = new File(localPath, name);
      String target = folder + name;
      InputStream stream = null;
      try {
         stream = new FileInputStream(file);
         // files of 150 MB or more are sent in chunks
         if(file.length() / 1048576L >= 150L) {
            ApiClient<RequestSession> api = dropboxApi;
            ApiClient<RequestSession>.ChunkUploader uploader = api.new ChunkUploader(stream, file.length(), '\0');

            // Each upload call sends one chunk and moves offset forward; the loop ends when offset
            // reaches length, and finishUpload then commits the chunks under uploadId.
            while(uploader.offset != uploader.length) {
               uploader.upload(new ChunkProgress() {
                  @Override
                  public final void onProgress(long sent) {
                     if(total != 0L) {
                        // sent counts bytes of this file only, so it is added to done to report
                        // progress over the whole batch.
                        listener.setProgress((int)((done + sent) * 100L / total));
                     }
                  }
               });
            }

            ApiClient.finishUpload(api, target, uploader.uploadId);
            // The new running total is done plus the local file length.
            return file.length() + done;
         }

         long length = file.length();
         ChunkProgress progress = new ChunkProgress() {
            @Override
            public final void onProgress(long sent) {
               if(total != 0L) {
                  listener.setProgress((int)((done + sent) * 100L / total));
               }
            }
         };
         // Here the running total adds the size the server reports for the uploaded entry.
         return dropboxApi.upload(target, stream, length, progress).size + done;
      } catch (IOException e) {
         throw (IOException)new IOException(FileUtils.copyErrorMessage(file)).initCause(e);
      } catch (DropboxException e) {
         throw translateException(e);
      } finally {
         if(stream != null) {
            stream.close();
         }
      }
   }

   @Override
   public final String makeFolder(String path, String name) throws IOException {
      try {
         // Returns the name of the created folder as the metadata reports it.
         return dropboxApi.createFolder(path + File.separator + name).getName();
      } catch (DropboxException e) {
         throw translateException(e);
      }
   }

   @Override
   public final boolean isFile(String path, String name) throws IOException {
      Metadata entry;
      try {
         entry = dropboxApi.getMetadata(path + name);
      } catch (DropboxException e) {
         throw translateException(e);
      }

      return !entry.isDir;
   }

   @Override
   public final boolean exists(String path, String name) throws IOException {
      try {
         // Any API error is rethrown as an IOException, so this method never returns false.
         dropboxApi.getMetadata(path + name);
         return true;
      } catch (DropboxException e) {
         throw translateException(e);
      }
   }

   @Override
   public final String getShareLink(String path) throws IOException {
      try {
         return dropboxApi.share(path).target;
      } catch (DropboxException e) {
         throw translateException(e);
      }
   }

   @Override
   public final String getAccountName(String accessToken) throws IOException {
      String displayName = "";
      // Sets the token on the shared session, which changes it for every instance. On an API
      // failure the returned name stays empty.
      dropboxApi.getSession().setAccessToken(accessToken);
      try {
         displayName = dropboxApi.getAccount().displayName;
      } catch (DropboxException e) {
         translateException(e);
      }

      return displayName;
   }

   @Override
   public final Cursor query(Uri uri, String[] projection) throws IOException {
      // Waits in one-second steps while the busy flag is set; an interrupt ends the query
      // with null.
      while(this.busy) {
         try {
            Thread.sleep(1000L);
         } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
         }
      }

      // Listing options come from the content URI's query parameters; missing boolean flags parse
      // as false.
      String networkPath = uri.getQueryParameter("network_path");
      String parentPath = uri.getQueryParameter("parent_path");
      boolean multiSelect = Boolean.parseBoolean(uri.getQueryParameter("multi_select"));
      String sortBy = uri.getQueryParameter("sort_by");
      boolean ascending = Boolean.parseBoolean(uri.getQueryParameter("sort_in_ascending_mode"));
      Boolean.parseBoolean(uri.getQueryParameter("show_hidden_files"));
      List<NetworkFile> files = new ArrayList<>();
      // English locale, so day and month names in the modified timestamps parse whatever the
      // device locale is.
      SimpleDateFormat format = new SimpleDateFormat("E, dd LLL yyyy HH:mm:ss Z", Locale.ENGLISH);

      try {
         if(!this.isAlive()) {
            this.connect();
            this.setBusy(false);
         }

         for(Metadata entry : dropboxApi.getMetadata(networkPath).contents) {
            NetworkFile file = new NetworkFile(entry.getName(), networkPath, !entry.isDir);
            file.size = entry.size;
            file.permissions = "rw";

            try {
               // A timestamp that fails to parse leaves lastModified at its default for that
               // entry.
               file.lastModified = format.parse(entry.modified).getTime();
            } catch (ParseException e) {
               e.printStackTrace();
            }

            // Every entry gets a child count of 1 and "rw" permissions, whatever its real
            // contents.
            file.childCount = 1;
            files.add(file);
         }

         FileSorter.sort(files, sortBy, ascending);
         return this.buildListingCursor(files, projection, multiSelect, networkPath, parentPath, null);
      } catch (Exception e) {
         // On failure a cursor is still built from any entries collected so far, with the
         // translated exception attached.
         return this.buildListingCursor(files, projection, multiSelect, networkPath, parentPath, translateException(e));
      }
   }

   @Override
   public final boolean authenticate(String password) throws IOException {
      // Always succeeds; the password is not used.
      return true;
   }

   @Override
   public final boolean logout() throws IOException {
      // Always reports false; no session state changes.
      return false;
   }

   @Override
   public final boolean closeConnection() throws IOException {
      return false;
   }

   @Override
   public final boolean isAlive() throws IOException {
      // Always true, so query never calls connect from its isAlive check.
      return true;
   }

   static {
      // Runs once per class load, building the single session, client and error table that all
      // instances share.
      accessType = DropboxSession.AccessType.DROPBOX;
      appKeys = new AppKeys("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
      rangeEnabled = false;
      rangeClient = new RequestSession(appKeys, accessType) {
         // adds a byte range header while a ranged download is pending
         @Override
         public final void prepare(HttpRequest request) {
            if(DropboxFileAccess.rangeEnabled) {
               // Sends an inclusive last byte, so an exclusive rangeEnd of 200 becomes "-199".
               request.addHeader("Range", "bytes=" + DropboxFileAccess.rangeStart + "-" + (DropboxFileAccess.rangeEnd - 1L));
            }

            super.prepare(request);
         }
      };
      dropboxApi = new ApiClient<>(rangeClient);
      // Table keys are statuses 401, 403, 404, 502, 503 and 507; 502 and 503 share one message.
      errorMessages = ImmutableMap.<Integer, String>builder().put(Integer.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED), "User name okay, need password.").put(Integer.valueOf(HttpURLConnection.HTTP_FORBIDDEN), "Cannot create a file when that file already exists.").put(Integer.valueOf(HttpURLConnection.HTTP_NOT_FOUND), "The specified path is invalid.").put(Integer.valueOf(HttpURLConnection.HTTP_BAD_GATEWAY), "Cannot connect to remote server.").put(Integer.valueOf(HttpURLConnection.HTTP_UNAVAILABLE), "Cannot connect to remote server.").put(Integer.valueOf(507), "Insufficient storage space on server or file busy.").build();
   }
}
