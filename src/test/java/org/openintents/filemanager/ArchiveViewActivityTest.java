/*
 * Tests ArchiveViewActivity against a list-job result file written in advance. openViewer writes
 * that file for job 3 with ListResultWriter, followed by a boolean and a comment string. It then
 * launches the viewer with matching JOB_ID and ARCHIVE extras and waits for three rows. The tests
 * browse, show the comment, start extraction and feed permission results, then check what the
 * viewer returns or shows. The host is built with record true, so job requests are only decoded
 * and kept.
 */
package org.openintents.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.xzip.android.archiver.R;

import unnamed.FileRecord;
import unnamed.FileUtils;
import unnamed.ListResultWriter;

@RunWith(RobolectricTestRunner.class)
public class ArchiveViewActivityTest {
    private AppHost host;
    private ArchiveViewActivity viewer;
    private File archive;

    /** The list job's result for an archive holding docs/f.txt and top.txt, as the runner writes it. */
    @Before
    public void openViewer() throws Exception {
        host = new AppHost(true);
        archive = new File(host.app.getCacheDir(), "arch.zip");
        // LinkedHashMap keeps insertion order, yet the list is expected with the folder first:
        // docs before top.txt.
        Map<String, FileRecord> docs = new LinkedHashMap<>();
        docs.put("f.txt", new FileRecord("f.txt", 1000L, 5L, null));
        Map<String, FileRecord> root = new LinkedHashMap<>();
        root.put("top.txt", new FileRecord("top.txt", 1000L, 7L, null));
        // docs is the only record given a child map, and it has no third value, unlike the two
        // files.
        root.put("docs", new FileRecord("docs", 1000L, null, docs));
        try (DataOutputStream out = new DataOutputStream(
            new FileOutputStream(FileUtils.getJobResultFile(host.app, 3)))) {
            ListResultWriter.writeTo(new FileRecord(archive.getPath(), null, null, root), out);
            // The boolean and the comment follow the tree in this order; showsTheComment looks for
            // "the comment".
            out.writeBoolean(false);
            out.writeUTF("the comment");
        }
        viewer = (ArchiveViewActivity) host.launch(new Intent(host.app, ArchiveViewActivity.class)
            .putExtra("JOB_ID", 3).putExtra("ARCHIVE", archive.getPath()));
        // Three rows: the up row, docs and top.txt; the boolean that waitFor returns is not
        // checked here.
        host.waitFor(() -> ((ListView) viewer.findViewById(R.id.archive_list)).getCount() == 3);
    }

    private void click(int position) {
        ListView list = viewer.findViewById(R.id.archive_list);
        // A null view, with the position doubling as the id.
        list.performItemClick(null, position, position);
        host.idle();
    }

    @Test
    public void browsesIntoAFolderAndBack() {
        // Folders first: up row, docs, top.txt.
        assertTrue(host.texts().containsAll(Arrays.asList(archive.getPath(), "docs", "top.txt")));
        // Position 1 is docs, after the up row at 0.
        click(1);
        assertTrue(host.texts().containsAll(Arrays.asList(archive.getPath() + "/docs", "f.txt")));
        // Position 0 is the up row, leading back to the archive root.
        click(0);
        assertTrue(host.texts().contains("top.txt"));
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
        // The result carries the job id the viewer was started with.
        assertEquals(3, shadowOf(viewer).getResultIntent().getIntExtra("JOB_ID", 0));
    }

    @Test
    public void showsTheComment() {
        shadowOf(viewer).clickMenuItem(28);
        // Lets the dialog the menu item opened show, so texts() can read it.
        host.idle();
        assertTrue(host.texts().contains("the comment"));
    }

    @Test
    public void extractsTheWholeArchiveToThePickedFolder() {
        viewer.findViewById(R.id.button_extract).performClick();
        // Extracting everything first asks for a folder, starting at the archive's parent folder.
        Intent picker = shadowOf(viewer).getNextStartedActivityForResult().intent;
        assertEquals(FileManagerActivity.ACTION_PICK_DIRECTORY, picker.getAction());
        assertEquals(archive.getParent(), picker.getData().getPath());
        // The picked folder returns as a file URI whose path becomes TARGET in the viewer's
        // result.
        shadowOf(viewer).receiveResult(picker, Activity.RESULT_OK,
            new Intent().setData(Uri.fromFile(new File("/target"))));
        Intent result = shadowOf(viewer).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        assertEquals("/target", result.getStringExtra("TARGET"));
        assertEquals(archive.getPath(), result.getStringExtra("ARCHIVE"));
    }

    @Test
    public void extractingSelectedEntriesStaysBehindThePurchase() {
        ListView list = viewer.findViewById(R.id.archive_list);
        // Position 2 is top.txt.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        // The entry dialog's first item selects it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        host.idle();
        viewer.findViewById(R.id.button_extract).performClick();
        host.idle();
        // Unpaid: the purchase dialog comes instead of the folder picker.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(viewer)
            .getNextStartedActivityForResult()) != null; ) {
            assertFalse(FileManagerActivity.ACTION_PICK_DIRECTORY.equals(started.intent.getAction()));
        }
        assertTrue(host.texts().contains(viewer.getString(R.string.get_pro_version)));
    }

    @Test
    public void permissionGrantBeforeTheLoadDoesNotCrash() throws Exception {
        // Job 4 gets its own result file: an empty archive whose boolean is true.
        new File(FileUtils.getJobResultFile(host.app, 4).getPath()).delete();
        try (DataOutputStream out = new DataOutputStream(
            new FileOutputStream(FileUtils.getJobResultFile(host.app, 4)))) {
            ListResultWriter.writeTo(new FileRecord("/a.zip", null, null,
                new LinkedHashMap<String, FileRecord>()), out);
            out.writeBoolean(true);
            out.writeUTF("");
        }
        // The load is held back until the grant has come.
        PausedExecutorService loads = new PausedExecutorService();
        // AsyncTask work waits in this executor until runAll, so the grant below arrives before
        // the load has run.
        ShadowPausedAsyncTask.overrideExecutor(loads);
        ArchiveViewActivity loading = (ArchiveViewActivity) host.launch(
            new Intent(host.app, ArchiveViewActivity.class).putExtra("JOB_ID", 4)
                .putExtra("ARCHIVE", "/a.zip"));
        // Grant result 0 is PackageManager.PERMISSION_GRANTED.
        loading.onRequestPermissionsResult(123, new String[0], new int[]{0});
        assertFalse(loading.isFinishing());
        // Only now does the held load run; it reads the true flag written above, and the test
        // waits for encrypted_message to be shown.
        loads.runAll();
        assertTrue(host.waitFor(() -> loading.findViewById(R.id.encrypted_message).isShown()));
    }

    @Test
    public void anInterruptedPermissionRequestDoesNotCrash() {
        // An interrupted request answers with empty arrays.
        viewer.onRequestPermissionsResult(123, new String[0], new int[0]);
        assertFalse(viewer.isFinishing());
    }
}
