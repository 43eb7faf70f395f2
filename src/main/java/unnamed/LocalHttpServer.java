/*
 * Serves a single archive entry over HTTP on the loopback address, reading bytes through the
 * connection that ArchiveJobRunner returns for serverId. Callers set path, parent, serverId,
 * context and rangeEnabled on the shared instance before requests arrive. handleRequest fetches
 * the total size, lets an anonymous RangeResponder choose the status, headers and byte window, and
 * then opens a stream for that window. ReleasingResponse releases the connection after the body is
 * sent or sending fails.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Map;

/**
 * Local web server streaming content with byte range support.
 */
public final class LocalHttpServer extends BaseHttpServer {
    // Instance
    private static LocalHttpServer instance;

    // Mime
    private static final MimeTypeRegistry mimeTypes = new MimeTypeRegistry();

    // State
    public String path;
    public String parent;
    public int serverId;
    public Context context;
    public long totalSize = 0, rangeStart;
    public boolean rangeEnabled;

    private boolean released = false;

    /**
     * Construct a new LocalHttpServer.
     */
    public LocalHttpServer() throws IOException {
        super("127.0.0.1");
        serverSocket = new ServerSocket();
        // Binds to the hostname given to the base constructor, or to every interface when that is
        // null.
        serverSocket.bind((hostname != null) ? new InetSocketAddress(hostname, listenPort) : new InetSocketAddress(listenPort));
        listenerThread = new Thread(new ListenerRunnable(this));
        // As a daemon thread, the listener does not keep the process alive.
        listenerThread.setDaemon(true);
        listenerThread.setName("NanoHttpd Main Listener");
        listenerThread.start();
    }

    /**
     * Creates the server on the first call; every later call returns the same server, so its
     * fields are shared by all requests.
     */
    public static LocalHttpServer getInstance() throws IOException {
        if (instance == null) {
            instance = new LocalHttpServer();
        }
        return instance;
    }

    /**
     * Drops everything from the first NUL onward: "a.mp4\0x" becomes "a.mp4", and a string without
     * NUL is returned unchanged.
     */
    public static String cutAtNul(String buf) {
        if (buf.indexOf('\0') != -1) {
            buf = buf.substring(0, buf.indexOf('\0'));
        }
        return buf;
    }

    @Override
    public final Response handleRequest(final Request request) {
        RangeResponder helper = new RangeResponder() {
            @Override
            protected ImmutableList<String> getHeaderValues(String key) {
                // Looks the header up by its lowercased name; a missing header becomes an empty
                // list, which RangeResponder treats as absent.
                String val = request.headers().get(key.toLowerCase());
                if (val == null) return ImmutableList.of();
                else return ImmutableList.of(val);
            }
        };

        // The "Empty" text stays as the body when no stream is attached, as with 304, 412 or 416
        // responses.
        ReleasingResponse response = new ReleasingResponse("Empty");
        try {
            // The size is fetched only while totalSize is 0, so later requests keep it until a
            // caller resets the field.
            if (totalSize == 0) {
                totalSize = ArchiveJobRunner.connectionFor(context, serverId).getFileSize(parent, path);
            }

            UriBuilder.Uri uri = UriBuilder.getInstance().newBuilder().serverId(serverId).parent(parent).path(path).size(totalSize).build();
            // The URI string acts as the ETag, so it changes whenever server id, parent, path or size
            // change.
            boolean bodyNeeded = helper.prepareResponse(totalSize, uri.toString(), rangeEnabled);
            response.status = helper.status;

            for (Map.Entry<String, String> entry : helper.headers.build().entries()) {
                response.addHeader(entry.getKey(), entry.getValue());
            }

            // bodyNeeded is false when If-Match fails, If-None-Match matches, or the range is
            // unsatisfiable.
            if (bodyNeeded) {
                response.mimeType = mimeTypes.getMimeType(cutAtNul(path));
                Log.d("LocalHttpServer", "Chunk start = " + helper.rangeStart + ", end = " + helper.rangeEnd + ", size =  " + (helper.rangeEnd - helper.rangeStart));
                // The end is exclusive: "bytes=0-99" on a 1000-byte entry opens the window 0 to
                // 100.
                InputStream data = ArchiveJobRunner.connectionFor(context, serverId).openInputStream(helper.rangeStart, helper.rangeEnd, parent, path);

                if (data == null) {
                    // A null stream turns the response into 404 but keeps the range headers
                    // already copied.
                    response.status = Response.Status.NOT_FOUND;
                } else {
                    response.data = data;
                }
            }

        } catch (Exception e) {
            // Any failure is logged and, like a missing stream, turns the response into 404; the
            // headers already copied remain.
            Log.e("LocalHttpServer", e.getMessage(), e);
            response.status = Response.Status.NOT_FOUND;
        }

        return response;
    }

    final class ReleasingResponse extends Response {
        public ReleasingResponse(String text) {
            super(text);
        }

        @Override
        protected final void sendBody(OutputStream outputStream) {
            // Releases the archive connection only after the whole body has been written.
            super.sendBody(outputStream);
            try {
                ArchiveJobRunner.connectionFor(context, serverId).release();
                Log.d("LocalHttpServer", "Released content after Send command");
            } catch (IOException e) {
                Log.e("LocalHttpServer", e.getMessage(), e);
            }
        }

        @Override
        protected final void onFailure(Exception exception) {
            super.onFailure(exception);
            Log.e("LocalHttpServer", exception.getMessage(), exception);
            try {
                ArchiveJobRunner.connectionFor(context, serverId).release();
                Log.d("LocalHttpServer", "Released content after Exception");
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("LocalHttpServer", exception.getMessage(), e);
            }
        }
    }
}
