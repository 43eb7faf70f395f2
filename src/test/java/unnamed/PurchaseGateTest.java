/*
 * Drives the launcher and the archive viewer under Robolectric through AppHost to check three
 * things: the purchase dialog that guards "extract selected", the interstitial shown when a failed
 * job is retried, and the tracker events sent by jobs started from the launcher. Before every
 * test, launch resets billing, creates a.txt and b.zip in external storage and starts the
 * launcher, which host, launcher and home then share. The helpers broadcast finished jobs, click
 * list entries and dialog buttons, and call host.idle() so that posted work has run before
 * anything is asserted. A purchase goes through only after IabHelper.approveForTest has been
 * called, so the first buy in a test is refused.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.google.android.gms.analytics.Tracker;
import com.mopub.mobileads.MoPubInterstitial;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.openintents.filemanager.App;
import org.openintents.filemanager.AppHost;
import org.openintents.filemanager.ArchiveViewActivity;
import org.openintents.filemanager.FileManagerActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.xzip.android.archiver.R;

/** The purchase gate, the interstitial of the retry path and the job events, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseGateTest {
    /**
     * The product id that is approved and bought in both purchase tests; the gate opens only after
     * this id is approved and then bought through the dialog.
     */
    private static final String UNLIMITED = "org.xzip.android.archiver.unlimited.extracts";

    private AppHost host;
    private FileManagerActivity launcher;
    private File home;

    @Before
    public void launch() throws Exception {
        // Billing is reset through AdManagerTest before the host exists, so every test starts from
        // the same billing state.
        AdManagerTest.resetBilling();
        host = new AppHost(true);
        home = Environment.getExternalStorageDirectory();
        // Both files are empty: entryAction finds them by name in the launcher list, and the
        // viewer's entries come from the result file openViewer writes, not from the zip.
        for (String name : new String[]{"a.txt", "b.zip"}) new FileOutputStream(new File(home, name)).close();
        // The intent is the home-screen launch of the app's own package, which resolves to
        // FileManagerActivity, so the cast holds.
        launcher = (FileManagerActivity) host.launch(new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName()));
    }

    private void broadcast(ArchiveTaskBase job) {
        ArchiveJobDialogsTest.broadcast(host, launcher, job);
    }

    /** Opens the viewer as the launcher does when the list job of b.zip (one entry x.txt) ends. */
    private ArchiveViewActivity openViewer(Intent[] started) throws Exception {
        File archive = new File(home, "b.zip");
        Map<String, FileRecord> root = new LinkedHashMap<>();
        root.put("x.txt", new FileRecord("x.txt", 1000L, 5L, null));
        try (DataOutputStream out = new DataOutputStream(
            new FileOutputStream(FileUtils.getJobResultFile(host.app, 7)))) {
            ListResultWriter.writeTo(new FileRecord(archive.getPath(), null, null, root), out);
            // After the record tree the result carries a boolean and a UTF string, written here as
            // false and empty.
            out.writeBoolean(false);
            out.writeUTF("");
        }
        ListTask list = new ListTask();
        list.id = 7;
        list.path = archive.getPath();
        list.status = JobState.COMPLETE;
        broadcast(list);
        // The intent that started the viewer is kept in started[0], so the viewer's result can
        // later be handed back to the launcher with receiveResult.
        started[0] = shadowOf(launcher).getNextStartedActivityForResult().intent;
        ArchiveViewActivity viewer = (ArchiveViewActivity) host.launch(started[0]);
        // One entry gives two rows; x.txt sits at position 1, where the first test long-clicks it.
        host.waitFor(() -> ((ListView) viewer.findViewById(R.id.archive_list)).getCount() == 2);
        return viewer;
    }

    /** Chooses "extract selected"; returns the purchase dialog if one opened. */
    private AlertDialog extractSelected(ArchiveViewActivity viewer) {
        viewer.findViewById(R.id.button_extract).performClick();
        host.idle();
        AlertDialog dialog = (AlertDialog) AppHost.openDialog();
        // Only a dialog whose texts include buy_now counts, so null means the action went on
        // without asking to buy.
        return dialog != null && host.texts().contains(viewer.getString(R.string.buy_now))
            ? dialog : null;
    }

    /** The folder picker the viewer started, if any (the permission request aside). */
    private static Intent picker(Activity viewer) {
        // Drains every started-for-result intent and skips the others, such as the permission
        // request, so a later call sees only newer starts.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(viewer)
            .getNextStartedActivityForResult()) != null; ) {
            if ("org.openintents.action.PICK_DIRECTORY".equals(started.intent.getAction())) {
                return started.intent;
            }
        }
        return null;
    }

    private void buyNow(AlertDialog dialog) {
        // The positive button buys; idling lets the billing answer settle before the gate is
        // checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    @Test
    public void buyingThroughTheDialogOpensTheGateOnlyForAnApprovedPurchase() throws Exception {
        // A one-slot array lets openViewer hand back the viewer's start intent besides the viewer.
        Intent[] started = new Intent[1];
        ArchiveViewActivity viewer = openViewer(started);
        AdManager gate = viewer.getAdsManager();
        // Buying waits for the inventory restore of the setup.
        assertTrue(host.waitFor(() -> !gate.billing.busy));
        // x.txt is selected through its entry dialog.
        ListView list = viewer.findViewById(R.id.archive_list);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        // Item 0 of the entry dialog is the choice that selects the entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        host.idle();
        // Hits from setup and selection are dropped, so the final check counts only the two dialog
        // showings and the extraction.
        App.getInstance().getTracker().hits.clear();

        // The store refuses: the gate stays closed and the same action asks again.
        buyNow(extractSelected(viewer));
        assertTrue(AdManager.isAdFreeUser(viewer));
        assertFalse(gate.isPurchased());
        AlertDialog again = extractSelected(viewer);
        assertTrue(again != null);
        // No folder picker means that no extraction started while the gate was closed.
        assertNull(picker(viewer));

        // Approved by the test and bought through the dialog: the same action extracts.
        IabHelper.approveForTest(UNLIMITED);
        buyNow(again);
        assertFalse(AdManager.isAdFreeUser(viewer));
        // Null here means no purchase dialog; the picker found next shows that the action went
        // through.
        assertNull(extractSelected(viewer));
        Intent picker = picker(viewer);
        assertTrue(picker != null);
        shadowOf(viewer).receiveResult(picker, Activity.RESULT_OK,
            new Intent().setData(Uri.fromFile(home)));
        // Answering the picker with home finishes the viewer, which leaves its selection as its
        // result.
        assertTrue(viewer.isFinishing());

        // The launcher queues the extraction of x.txt that the viewer hands back.
        shadowOf(launcher).receiveResult(started[0], shadowOf(viewer).getResultCode(),
            shadowOf(viewer).getResultIntent());
        host.idle();
        List<ArchiveTaskBase> jobs = host.queued();
        // The newest queued job is the one the viewer's result has just queued.
        ExtractTask task = (ExtractTask) jobs.get(jobs.size() - 1);
        assertEquals(new File(home, "b.zip").getPath(), task.archivePath);
        assertEquals(Arrays.asList("x.txt"), task.includes);
        // One purchase_dialog_shown comes from the refused dialog and one from the approved
        // dialog, then extract for the queued job.
        assertEquals(Arrays.asList("purchase_dialog_shown", "purchase_dialog_shown", "extract"),
            actions(App.getInstance().getTracker()));
    }

    /**
     * Collects the &ea field of each hit in order, skipping hits without one; the tests read it as
     * the event action.
     */
    private static List<String> actions(Tracker tracker) {
        List<String> actions = new ArrayList<>();
        for (Map<String, String> hit : tracker.hits) {
            if (hit.get("&ea") != null) actions.add(hit.get("&ea"));
        }
        return actions;
    }

    /** An interstitial of the test's own, ready or not, that counts its showings. */
    static final class OwnInterstitial extends MoPubInterstitial {
        final boolean ready;
        int shown;

        OwnInterstitial(Activity activity, boolean ready) {
            super(activity, "test");
            this.ready = ready;
        }

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public boolean show() {
            shown++;
            return true;
        }
    }

    /** A failed compress job; its error dialog's OK is the retry listener. */
    private void failAndConfirm(int id) {
        CompressTask task = new CompressTask();
        task.id = id;
        task.format = "ZIP";
        task.archivePath = "/x.zip";
        task.status = JobState.FAILED;
        task.errorMessage = "compression_type_not_supported";
        task.errorReport = "report text";
        broadcast(task);
        ((AlertDialog) AppHost.openDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    @Test
    public void retryShowsTheInterstitialOnlyWhenReadyAndNotAfterAPurchase() throws Exception {
        AdManager ads = launcher.getAdsManager();
        assertTrue(host.waitFor(() -> !ads.billing.busy));
        // Not ready: nothing is shown and a fresh one is loaded for later.
        OwnInterstitial waiting = new OwnInterstitial(launcher, false);
        ads.bannerAds.interstitial = waiting;
        failAndConfirm(42);
        // A retry with an interstitial that isn't ready shows nothing.
        assertEquals(0, waiting.shown);
        // A new interstitial has replaced the one that wasn't ready.
        assertNotSame(waiting, ads.bannerAds.interstitial);

        OwnInterstitial ready = new OwnInterstitial(launcher, true);
        ads.bannerAds.interstitial = ready;
        failAndConfirm(43);
        assertEquals(1, ready.shown);
        // A ready interstitial is shown once and kept.
        assertSame(ready, ads.bannerAds.interstitial);

        // Bought through the purchase dialog: no more ads.
        IabHelper.approveForTest(UNLIMITED);
        // The purchase dialog is opened directly, since this test has no viewer.
        ads.showPurchaseDialog("", UNLIMITED, true);
        buyNow((AlertDialog) AppHost.openDialog());
        failAndConfirm(44);
        // The count stays at 1: after the purchase a retry shows no interstitial.
        assertEquals(1, ready.shown);
    }

    @Test
    public void extractAndCompressFromTheLauncherReachTheTracker() throws Exception {
        Tracker tracker = App.getInstance().getTracker();
        tracker.hits.clear();
        // Extract from the launcher opens a folder picker, which pick answers with home.
        entryAction("b.zip", R.string.menu_extract);
        pick();
        entryAction("a.txt", R.string.menu_compress);
        // Compress opens a confirm dialog, and its positive button queues the job.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(2, host.queued().size());
        assertEquals(Arrays.asList("extract", "compress"), actions(tracker));
        // The extract hit is labelled with the archive's extension; the compress label is checked
        // as it stands.
        assertEquals(Arrays.asList(".zip", "b1"), Arrays.asList(tracker.hits.get(0).get("&el"),
            tracker.hits.get(1).get("&el")));
    }

    private void entryAction(String name, int item) {
        ListView list = launcher.findViewById(R.id.file_list);
        // The search starts at position 1, skipping the first row, and steps until the record's
        // name matches.
        int p = 1;
        while (!((FileRecord) list.getAdapter().getItem(p)).name.equals(name)) p++;
        list.getOnItemLongClickListener().onItemLongClick(list, null, p, p);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The menu item is found by its text rather than its position, so reordering the menu does
        // not change which action runs.
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems())
            .indexOf(launcher.getString(item)));
        host.idle();
    }

    private void pick() {
        // The next started-for-result intent is taken as the folder picker and answered with home.
        Intent picker = shadowOf(launcher).getNextStartedActivityForResult().intent;
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK,
            new Intent().setData(Uri.fromFile(home)));
        host.idle();
    }
}
