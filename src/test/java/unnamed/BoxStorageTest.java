package unnamed;

import static org.junit.Assert.assertEquals;

import cloudserver.BoxServer;
import cloudserver.FolderServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoxStorageTest extends CloudSessionCase {
    @Override
    FolderServer startServer() throws Exception {
        settings.proxyPassword = "refresh0";
        BoxServer s = (BoxServer) new BoxServer(remote, TOKEN, "refresh0", "Ann").start();
        System.setProperty("box.api.url", s.url());
        return s;
    }

    @Override
    int subType() {
        return 3;
    }

    /** A stale token is refreshed on 401 and the new pair is saved to the server settings. */
    @Test
    public void refreshedTokenIsSaved() throws Exception {
        server.token = "other";
        list("/");
        ServerSettings saved = SettingsProvider.load(context, settings.id);
        assertEquals(server.token, saved.proxyHost);
        assertEquals(((BoxServer) server).refreshToken, saved.proxyPassword);
    }
}
