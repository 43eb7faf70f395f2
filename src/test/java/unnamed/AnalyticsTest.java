/*
 * Checks the hits Analytics sends to the app's Tracker. actions reduces each hit to its event
 * action, or to "screen" plus the name for screen views. The first init sends a DEVICE_ event,
 * then install and launch, before the tracked events. A second init sends launch alone, and
 * repeated navigation within an hour yields a single hit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.openintents.filemanager.App;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private static List<String> actions(Tracker tracker) {
        List<String> actions = new ArrayList<>();
        for (Map<String, String> hit : tracker.hits) {
            // &t, &cd and &ea are the Measurement Protocol keys for hit type, screen name and
            // event action.
            actions.add("screenview".equals(hit.get("&t")) ? "screen " + hit.get("&cd") : hit.get("&ea"));
        }
        return actions;
    }

    @Test
    public void jobEventsReachTheTrackerWithTheVersionAsCategory() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        Tracker tracker = app.getTracker();
        Analytics analytics = Analytics.getInstance();
        // The singleton outlives earlier tests of this sandbox; its stored navigate time must not.
        java.lang.reflect.Field last = Analytics.class.getDeclaredField("lastNavigateTime");
        last.setAccessible(true);
        last.setLong(analytics, 0);

        analytics.init(app, true);
        analytics.trackExtract(".zip");
        analytics.trackCompress("B1");
        Analytics.trackScreen("DIALOG_SUCCESS");
        List<String> first = actions(tracker);
        assertTrue(first.get(0), first.get(0).startsWith("DEVICE_"));
        assertEquals(List.of("install", "launch", "extract", "compress", "screen DIALOG_SUCCESS"),
                first.subList(1, first.size()));
        // Index 3 is the extract event, after DEVICE_, install and launch; index 2, launch,
        // carries the launch count 1 as its value, which reads 2 after the second init.
        Map<String, String> extract = tracker.hits.get(3);
        assertEquals(".zip", extract.get("&el"));
        assertEquals(AppInfo.getPackageInfo(app).versionName, extract.get("&ec"));
        assertEquals("1", tracker.hits.get(2).get("&ev"));

        // A second launch counts on and reports the unchanged root status no more; navigation is
        // sent at most once an hour.
        tracker.hits.clear();
        analytics.init(app, true);
        // The second call comes within the hour of the first, so it sends nothing.
        analytics.trackNavigate();
        analytics.trackNavigate();
        assertEquals(List.of("launch", "navigate"), actions(tracker));
        assertEquals("2", tracker.hits.get(0).get("&ev"));
    }
}
