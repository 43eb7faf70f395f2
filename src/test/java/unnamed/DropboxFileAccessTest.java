/*
 * Runs the shared cloud session tests against the Dropbox replacement server, with its API address
 * set through a system property. It adds the delete progress check and a check that asking for a
 * share link to a missing file fails the job instead of giving back an empty link.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import cloudserver.DropboxServer;
import cloudserver.FolderServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DropboxFileAccessTest extends CloudSessionCase {
    @Override
    FolderServer startServer() throws Exception {
        DropboxServer s = (DropboxServer) new DropboxServer(remote, TOKEN, "Ann").start();
        System.setProperty("dropbox.api.url", s.apiUrl());
        return s;
    }

    @Override
    int subType() {
        return 0;
    }

    @Test
    public void deleteProgress() throws Exception {
        assertDeleteProgress();
    }

    /** A link to a missing file fails the job. */
    @Test
    public void shareLinkOfMissingFile() throws Exception {
        NetGetLinkTask task = new NetGetLinkTask();
        task.url = "/gone.txt";
        // The job should end with FAILED status; an exception escaping the job would not count.
        assertEquals(JobState.FAILED, run(task).status);
    }
}
