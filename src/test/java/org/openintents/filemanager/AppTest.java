package org.openintents.filemanager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void appStartsFromManifestAndBuildsItsTracker() {
        App app = ApplicationProvider.getApplicationContext();
        assertSame(app, App.getInstance());
        assertNotNull(app.getTracker());
    }
}
