/*
 * Runs the shared cloud session tests against the Box replacement server, which also takes a
 * refresh token. It adds checks that a refreshed token pair is written back to the stored
 * settings, that uploads work with no size limit, and that an interrupt ends a wait on another
 * thread's refresh.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cloudserver.BoxServer;
import cloudserver.FolderServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoxStorageTest extends CloudSessionCase {
    @Override
    FolderServer startServer() throws Exception {
        // The refresh token is kept in proxyPassword, and the server is started with the same
        // value so the first refresh is accepted.
        settings.proxyPassword = "refresh0";
        BoxServer s = (BoxServer) new BoxServer(remote, TOKEN, "refresh0", "Ann").start();
        // Set before setUp stores and connects the session, so the client talks to this server's
        // address.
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
        // Changing the server's token makes the stored one stale, so the next request gets a 401
        // and forces a refresh.
        server.token = "other";
        list("/");
        ServerSettings saved = SettingsProvider.load(context, settings.id);
        // The access token lives in proxyHost, so the saved settings must now hold the server's
        // new token.
        assertEquals(server.token, saved.proxyHost);
        assertEquals(((BoxServer) server).refreshToken, saved.proxyPassword);
    }

    /** Without an upload limit from the server, files still upload. */
    @Test
    public void uploadWithoutLimit() throws Exception {
        ((BoxServer) server).maxUploadSize = null;
        // Reconnecting builds the session again against the server, which now gives no upload
        // limit.
        complete(new NetDisconnectTask());
        complete(new NetConnectTask());
        upload();
    }

    @Test
    public void deleteProgress() throws Exception {
        assertDeleteProgress();
    }

    /** An interrupt ends the wait for another thread's refresh at once and stays set. */
    @Test
    public void interruptEndsTokenWait() throws Exception {
        BoxAuthState state = new BoxAuthState(null, "id", "secret");
        // Taking the refresh lock stands in for another thread that is still refreshing, so
        // awaitToken has to wait.
        state.tryLock(true);
        Thread.currentThread().interrupt();
        try {
            state.awaitToken();
            fail();
        } catch (BoxAuthException expected) {
            // Thread.interrupted() both shows that the flag stayed set and clears it, so it does
            // not carry into later tests.
            assertTrue(Thread.interrupted());
        }
    }
}
