/*
 * Runs the shared cloud session tests against the Google Drive replacement server, pointing the
 * client at it with a system property and using sub_type 1.
 */
package unnamed;

import cloudserver.DriveServer;
import cloudserver.FolderServer;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveStorageTest extends CloudSessionCase {
    @Override
    FolderServer startServer() throws Exception {
        DriveServer s = (DriveServer) new DriveServer(remote, TOKEN, "Ann").start();
        System.setProperty("gdrive.api.url", s.url());
        return s;
    }

    @Override
    int subType() {
        return 1;
    }
}
