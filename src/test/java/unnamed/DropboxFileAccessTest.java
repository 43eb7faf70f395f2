package unnamed;

import cloudserver.DropboxServer;
import cloudserver.FolderServer;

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
}
