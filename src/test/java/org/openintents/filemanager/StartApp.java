/*
 * Launches the app in a Robolectric sandbox from the command line and prints what it shows.
 * start.path chooses between a launcher MAIN intent and a VIEW intent for the absolute file.
 * launch, settle and followStarted then run the started work and any activity it opened. Only
 * after that do texts and screenshot read the top screen, since both see only work that settle has
 * already let run.
 */
package org.openintents.filemanager;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (not part of the test suite):
 * {@code mvn -B -o test -Dtest=StartApp [-Dstart.path=FOLDER_OR_ARCHIVE] [-Dstart.png=FILE]}.
 * Without a path it starts the manifest's launcher; with one, a VIEW intent for it. It prints the
 * texts on the screen (window and open dialog) and writes a screenshot (default
 * target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        String path = System.getProperty("start.path", "");
        Intent intent = path.isEmpty()
            ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName())
            : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path).getAbsoluteFile()))
                .setPackage(host.app.getPackageName());
        host.launch(intent);
        // Jobs the intent started run now; a finished list job opens the archive viewer.
        host.settle(2000);
        // A non-null result means another activity was started, such as the archive viewer, and it
        // gets its own settle before being read.
        if (host.followStarted() != null) host.settle(1000);
        System.out.println("=== screen: " + host.top().getClass().getName());
        for (String text : host.texts()) System.out.println(text);
        File png = new File(System.getProperty("start.png", "target/start.png"));
        host.screenshot(png);
        System.out.println("=== screenshot: " + png.getAbsolutePath());
    }
}
