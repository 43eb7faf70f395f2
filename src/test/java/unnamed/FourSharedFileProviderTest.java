package unnamed;

import cloudserver.FolderServer;
import cloudserver.FourSharedServer;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FourSharedFileProviderTest extends CloudSessionCase {
    @Override
    FolderServer startServer() throws Exception {
        settings.proxyPassword = "secret";
        FourSharedServer s = (FourSharedServer) new FourSharedServer(remote, TOKEN, "Ann").start();
        System.setProperty("4shared.api.url", s.apiUrl());
        return s;
    }

    @Override
    int subType() {
        return 4;
    }
}
