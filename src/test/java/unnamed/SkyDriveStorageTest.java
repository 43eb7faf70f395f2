package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cloudserver.FolderServer;
import cloudserver.OneDriveServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkyDriveStorageTest extends CloudSessionCase {
    @Override
    FolderServer startServer() throws Exception {
        settings.proxyPassword = "refresh0";
        OneDriveServer s = (OneDriveServer) new OneDriveServer(remote, TOKEN, "refresh0", "Ann").start();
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

    /** A revoked refresh token ends a delete with the server's error. */
    @Test
    public void failedRefreshEndsDelete() throws Exception {
        NetDeleteTask task = new NetDeleteTask();
        task.path = "/";
        task.names.add(name("/", "a.txt"));
        server.token = "other";
        ((OneDriveServer) server).refreshToken = "revoked";
        NetDeleteTask done = run(task);
        assertEquals(JobState.FAILED, done.status);
        assertFalse(done.errorReport, done.errorReport.contains("StackOverflowError"));
        assertTrue(new File(remote, "a.txt").isFile());
    }
}
