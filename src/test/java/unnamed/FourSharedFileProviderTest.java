/*
 * Runs the shared cloud session tests against the 4shared replacement server, which signs requests
 * with a token secret. It adds checks that listed entries carry the remote modified time, that an
 * upload whose source gives short reads still arrives whole, and that a download cut off partway
 * fails the job and leaves no partial file.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.database.Cursor;

import cloudserver.FolderServer;
import cloudserver.FourSharedServer;

import com.google.common.io.Files;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Runs on a German device, whose day and month names differ from the service's English dates. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
public class FourSharedFileProviderTest extends CloudSessionCase {
    @Override
    FolderServer startServer() throws Exception {
        // The token secret is kept in proxyPassword, and uploadShortReads reads it back from here.
        settings.proxyPassword = "secret";
        FourSharedServer s = (FourSharedServer) new FourSharedServer(remote, TOKEN, "Ann").start();
        System.setProperty("4shared.api.url", s.apiUrl());
        return s;
    }

    @Override
    int subType() {
        // The sub_type that picks 4shared within session type 5.
        return 4;
    }

    /** Listed entries carry the remote modified time. */
    @Test
    public void modifiedTime() throws Exception {
        long time = 0;
        try (Cursor c = context.getContentResolver().query(listingUri("/"), null, null, null, null)) {
            while (c.moveToNext()) {
                // The listed name has the local name, then a NUL, then the rest, so the match is
                // on that prefix.
                if (c.getString(c.getColumnIndexOrThrow("_display_name")).startsWith("a.txt\0")) {
                    time = c.getLong(c.getColumnIndexOrThrow("date"));
                }
            }
        }
        // Both sides are cut to whole seconds, so a difference below one second does not count. If
        // no row matched, time stays 0 and the check fails.
        assertEquals(new File(remote, "a.txt").lastModified() / 1000, time / 1000);
    }

    /** A source that hands over fewer bytes than asked in one read is still uploaded whole. */
    @Test
    public void uploadShortReads() throws Exception {
        // Uses the client directly instead of going through a session, so the stream given to
        // uploadFile is exactly the one built below.
        FourSharedClient client = new FourSharedClient("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
        client.accessToken = TOKEN;
        client.tokenSecret = settings.proxyPassword;
        // A SequenceInputStream read stays within its current part, so the first read gives only
        // 10 of the 36 bytes, and the upload must keep reading.
        SequenceInputStream in = new SequenceInputStream(new ByteArrayInputStream(DATA, 0, 10),
                new ByteArrayInputStream(DATA, 10, DATA.length - 10));
        assertNotNull(client.uploadFile("root", "up.txt", DATA.length, in));
        assertArrayEquals(DATA, Files.toByteArray(new File(remote, "up.txt")));
    }

    @Test
    public void deleteProgress() throws Exception {
        assertDeleteProgress();
    }

    /** A file whose download ends before its size fails the job and is not kept, after others. */
    @Test
    public void downloadCutShort() throws Exception {
        // The first server is stopped and replaced by one on the same remote folder; server is
        // reassigned, so tearDown stops the replacement.
        server.stop();
        server = new FourSharedServer(remote, TOKEN, "Ann") {
            @Override
            protected void serve(HttpExchange ex, String path, Map<String, String> q) throws Exception {
                // "/content/" is 9 characters long, so substring(9) leaves the file id, which
                // fileOf resolves under the root.
                if (path.startsWith("/content/") && fileOf(path.substring(9), "root").getName().equals("b.txt")) {
                    // The declared length is 10 and only 10 of the 36 bytes are sent, so the body
                    // ends cleanly but short of the file's size.
                    ex.sendResponseHeaders(200, 10);
                    ex.getResponseBody().write(DATA, 0, 10);
                } else {
                    super.serve(ex, path, q);
                }
            }
        }.start();
        // The replacement listens on its own address, so the client is pointed at it before the
        // job runs.
        System.setProperty("4shared.api.url", ((FourSharedServer) server).apiUrl());
        assertEquals(JobState.FAILED, run(downloadTask()).status);
        // a.txt can still be copied, but the short b.txt must not be left behind.
        assertFalse(new File(local, "docs/b.txt").exists());
    }
}
