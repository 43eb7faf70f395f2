/*
 * Checks that starting the application from the manifest yields the instance App.getInstance
 * returns, and that this instance has a non-null tracker.
 */
package org.openintents.filemanager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void appStartsFromManifestAndBuildsItsTracker() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertSame(app, App.getInstance());
        assertNotNull(app.getTracker());
    }
}
