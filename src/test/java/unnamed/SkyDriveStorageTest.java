/*
 * Runs the checks shared through CloudSessionCase against a local OneDriveServer that serves the
 * remote folder, and adds cases where the access token has gone stale. startServer points the
 * onedrive API and auth URLs at that server through system properties, and tasks then run against
 * it through run and complete. Setting server.token to another value makes the client's token
 * stale, so the refresh path runs.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cloudserver.FolderServer;
import cloudserver.OneDriveServer;

import com.google.common.io.Files;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkyDriveStorageTest extends CloudSessionCase {
    @Override
    FolderServer startServer() throws Exception {
        // This matches the refresh token the server is started with.
        settings.proxyPassword = "refresh0";
        OneDriveServer s = (OneDriveServer) new OneDriveServer(remote, TOKEN, "refresh0", "Ann").start();
        // The URLs are set before the server is returned, so the client built for the test reaches
        // this server.
        System.setProperty("onedrive.api.url", s.apiUrl());
        System.setProperty("onedrive.auth.url", s.authUrl());
        return s;
    }

    @Override
    int subType() {
        return 2;
    }

    @Test
    public void deleteProgress() throws Exception {
        assertDeleteProgress();
    }

    /** A revoked refresh token ends a delete and a rename with the server's error. */
    @Test
    public void failedRefreshEndsDeleteAndRename() throws Exception {
        String a = name("/", "a.txt");
        NetDeleteTask task = new NetDeleteTask();
        task.path = "/";
        task.names.add(a);
        // The access token no longer matches, and the refresh token the server accepts is changed,
        // so the refresh fails.
        server.token = "other";
        ((OneDriveServer) server).refreshToken = "revoked";
        NetDeleteTask done = run(task);
        assertEquals(JobState.FAILED, done.status);
        // The report is the failure message; the check ensures that a failed refresh does not end
        // in unbounded recursion.
        assertFalse(done.errorReport, done.errorReport.contains("StackOverflowError"));
        NetRenameTask rename = new NetRenameTask();
        rename.path = "/";
        rename.oldName = a;
        rename.newName = "z.txt";
        NetRenameTask renamed = run(rename);
        assertEquals(JobState.FAILED, renamed.status);
        assertFalse(renamed.errorReport, renamed.errorReport.contains("StackOverflowError"));
        // a.txt is still remote, so neither the delete nor the rename took effect.
        assertTrue(new File(remote, "a.txt").isFile());
    }

    /** A token expired at the upload: after the refresh the whole file is sent again. */
    @Test
    public void uploadAfterRefreshSendsWholeFile() throws Exception {
        Files.write(DATA, new File(local, "up.txt"));
        NetCopyTask task = uploadTask("up.txt");
        // Only the access token is changed, so the refresh succeeds and the upload is retried.
        server.token = "other";
        complete(task);
        assertArrayEquals(DATA, Files.toByteArray(new File(remote, "docs/up.txt")));
    }
}
