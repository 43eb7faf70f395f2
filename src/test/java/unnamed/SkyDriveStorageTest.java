package unnamed;

import cloudserver.FolderServer;
import cloudserver.OneDriveServer;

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
}
