/*
 * Exercises FileManagerActivity through its UI under Robolectric. makeFolder puts a docs folder,
 * a.txt holding "alpha" and two one-entry zips in external storage. Helpers click rows by name,
 * choose entry-dialog items by their text, answer the folder picker and read the job requests kept
 * by the host. The first tests use a host with record true and inspect queued task fields. The
 * later ones build a new host so jobs run in the app's service, then wait for result dialogs and
 * check files on disk. A nested provider serves a file for the test of another app's content URI.
 */
package org.openintents.filemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.xzip.android.archiver.R;

import unnamed.ArchiveDialogs;
import unnamed.ArchiveTaskBase;
import unnamed.CompressTask;
import unnamed.ExtractTask;
import unnamed.FileRecord;
import unnamed.BroadcastStateEvent;
import unnamed.JobQueue;
import unnamed.JobQueueCodec;
import unnamed.JobState;
import unnamed.JobCommand;
import unnamed.JobMessageEvent;
import unnamed.ListTask;
import unnamed.MultiExtractTask;

@RunWith(RobolectricTestRunner.class)
public class FileManagerActivityTest {
    private AppHost host;
    private File home;
    private File docs;

    @Before
    public void makeFolder() throws Exception {
        host = new AppHost(true);
        // The external storage folder, which the launcher is expected to open on.
        home = Environment.getExternalStorageDirectory();
        docs = new File(home, "docs");
        docs.mkdirs();
        Files.write(new File(home, "a.txt").toPath(), "alpha".getBytes());
        for (String name : new String[]{"b.zip", "c.zip"}) {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(home, name)))) {
                // Each zip holds one empty x.txt entry; closing the stream writes the zip's
                // directory.
                zip.putNextEntry(new ZipEntry("x.txt"));
            }
        }
    }

    private FileManagerActivity launch(Intent intent) throws Exception {
        // setPackage limits the manifest lookup in AppHost.launch to this app's activities.
        return (FileManagerActivity) host.launch(intent.setPackage(host.app.getPackageName()));
    }

    private FileManagerActivity launcher() throws Exception {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private static int position(Activity activity, String name) {
        ListView list = activity.findViewById(R.id.file_list);
        // Row 0 is never matched; a missing name throws AssertionError naming it, and every other
        // row must be a FileRecord.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            if (((FileRecord) list.getAdapter().getItem(i)).name.equals(name)) return i;
        }
        throw new AssertionError(name);
    }

    private void click(Activity activity, String name) {
        ListView list = activity.findViewById(R.id.file_list);
        int p = position(activity, name);
        // A null view, with the position doubling as the id.
        list.performItemClick(null, p, p);
        host.idle();
    }

    /** Long-clicks the entry and picks the entry dialog's item with that text. */
    private void entryAction(Activity activity, String name, int item) {
        ListView list = activity.findViewById(R.id.file_list);
        int p = position(activity, name);
        // Calls the long-click listener directly instead of simulating a touch.
        list.getOnItemLongClickListener().onItemLongClick(list, null, p, p);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        // Finds the item by its displayed text, so the test does not depend on the order of the
        // dialog's items.
        int index = Arrays.asList(items).indexOf(activity.getString(item));
        shadowOf(dialog).clickOnItem(index);
        host.idle();
    }

    /** Answers the folder picker that the activity started. */
    private void pick(Activity activity, File folder) {
        // getNextStartedActivityForResult returns null when nothing was started, so this line then
        // throws NullPointerException.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FileManagerActivity.ACTION_PICK_DIRECTORY, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
            new Intent().setData(Uri.fromFile(folder)));
        host.idle();
    }

    private <T extends ArchiveTaskBase> T onlyJob(Class<T> type) {
        List<ArchiveTaskBase> jobs = host.queued();
        // Fails unless exactly one job was queued, whatever other commands were recorded.
        assertEquals(1, jobs.size());
        return type.cast(jobs.get(0));
    }

    private String messageFor(int jobId) {
        // Returns the message of the first JobMessageEvent for that id, or null; the tests read
        // the password sent with a job this way.
        for (JobCommand command : host.requests) {
            if (command instanceof JobMessageEvent && ((JobMessageEvent) command).jobId == jobId) {
                return ((JobMessageEvent) command).message;
            }
        }
        return null;
    }

    @Test
    public void launcherListsTheHomeFolder() throws Exception {
        FileManagerActivity activity = launcher();
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(
            home.getPath(), "docs", "a.txt", "b.zip")));
        click(activity, "docs");
        assertTrue(host.texts().toString(), host.texts().contains(docs.getPath()));
        activity.onBackPressed();
        assertTrue(host.texts().toString(), host.texts().contains("a.txt"));
    }

    @Test
    public void pickDirectoryReturnsTheChosenFolder() throws Exception {
        FileManagerActivity activity = launch(new Intent(FileManagerActivity.ACTION_PICK_DIRECTORY,
            Uri.fromFile(home)).putExtra("org.openintents.extra.WRITEABLE_ONLY", true));
        assertFalse(host.texts().contains("a.txt"));
        assertTrue(host.texts().contains(activity.getString(R.string.ok)));
        click(activity, "docs");
        // The pick button returns the folder being shown, docs after the click above.
        activity.findViewById(R.id.button_pick).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(docs.getPath(), shadowOf(activity).getResultIntent().getData().getPath());
        assertTrue(activity.isFinishing());
    }

    private void compress(Activity activity, String password, String again) {
        // ZIP format with a split size of "2".
        compress(activity, R.id.format_zip, "2", password, again);
    }

    /** Fills in the compress dialog of a.txt; a password is typed again as asked. */
    private void compress(Activity activity, int format, String split, String password, String again) {
        entryAction(activity, "a.txt", R.string.menu_compress);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) options.findViewById(format)).setChecked(true);
        ((EditText) options.findViewById(R.id.password)).setText(password);
        ((EditText) options.findViewById(R.id.split_size)).setText(split);
        // Accepts the options; with a non-empty password a second dialog asks for it again.
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        // An empty password skips the confirmation dialog, so nothing is left to fill.
        if (password.isEmpty()) return;
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(confirm).getView()).setText(again);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    @Test
    public void compressWithThePasswordTypedTwiceQueuesACompressTask() throws Exception {
        compress(launcher(), "pw", "pw");
        CompressTask task = onlyJob(CompressTask.class);
        assertEquals("ZIP", task.format);
        // a.txt compressed to ZIP is named a.zip in the same folder.
        assertEquals(new File(home, "a.zip").getPath(), task.archivePath);
        assertEquals(Arrays.asList(new File(home, "a.txt").getPath()), task.files);
        // The split field "2" arrives as 2 x 1024 x 1024 = 2097152 in level.
        assertEquals(2L * 1024 * 1024, task.level);
        assertTrue(task.usePassword);
        // The password is not part of the task; it is sent as a separate message under the task's
        // id.
        assertEquals("pw", messageFor(task.id));
    }

    @Test
    public void passwordMismatchShowsItsDialogAndQueuesNothing() throws Exception {
        FileManagerActivity activity = launcher();
        compress(activity, "pw", "other");
        assertTrue(host.texts().contains(activity.getString(R.string.passwords_do_not_match)));
        // After a mismatch no EnqueueJobEvent was recorded.
        assertTrue(host.queued().isEmpty());
    }

    @Test
    public void extractQueuesAnExtractTaskToThePickedFolder() throws Exception {
        FileManagerActivity activity = launcher();
        entryAction(activity, "b.zip", R.string.menu_extract);
        pick(activity, docs);
        ExtractTask task = onlyJob(ExtractTask.class);
        assertEquals(new File(home, "b.zip").getPath(), task.archivePath);
        assertEquals(docs.getPath(), task.destination);
    }

    @Test
    public void extractingSeveralArchivesQueuesOneMultiExtractTask() throws Exception {
        FileManagerActivity activity = launcher();
        shadowOf(activity).clickMenuItem(16);
        click(activity, "b.zip");
        click(activity, "c.zip");
        shadowOf(activity).clickMenuItem(22);
        pick(activity, docs);
        MultiExtractTask task = onlyJob(MultiExtractTask.class);
        // With several archives, archivePath holds the destination folder and files the two
        // archives.
        assertEquals(docs.getPath(), task.archivePath);
        assertEquals(2, task.files.size());
    }

    @Test
    public void clickingAnArchiveQueuesItsListJob() throws Exception {
        click(launcher(), "b.zip");
        // Clicking an archive queues a ListTask for its path instead of opening anything.
        assertEquals(new File(home, "b.zip").getPath(), onlyJob(ListTask.class).path);
    }

    /** The job dialogs open the viewer for a finished list job of that id. */
    private Intent openViewer(FileManagerActivity activity, int id) throws Exception {
        // Builds a queue with one completed list job for b.zip, encoded with JobQueueCodec, and
        // hands it to the activity's job dialogs.
        ListTask list = new ListTask();
        list.id = id;
        list.path = new File(home, "b.zip").getPath();
        list.status = JobState.COMPLETE;
        JobQueue queue = new JobQueue();
        queue.jobs.add(list);
        BroadcastStateEvent event = new BroadcastStateEvent();
        event.json = JobQueueCodec.toJson(queue);
        activity.jobDialogs.onBroadcastState(event);
        // A COMPLETE list job makes the activity start ArchiveViewActivity for result.
        Intent viewer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ArchiveViewActivity.class.getName(), viewer.getComponent().getClassName());
        return viewer;
    }

    @Test
    public void viewerResultQueuesTheExtractionWithThePasswordOfItsJob() throws Exception {
        FileManagerActivity activity = launcher();
        Intent viewer = openViewer(activity, 7);
        File result = unnamed.FileUtils.getJobResultFile(activity, 7);
        // An empty result file for job 7, so the test can check that handling the viewer's result
        // deletes it.
        new FileOutputStream(result).close();
        // The password is kept under the job id as a string, which links it to the JOB_ID extra
        // below.
        activity.rememberPassword("7", "secret");
        // PATH is expected as the task's prefix and NAMES as its includes, which also marks the
        // task as filtered.
        shadowOf(activity).receiveResult(viewer,
            Activity.RESULT_OK, new Intent().putExtra("JOB_ID", 7)
                .putExtra("ARCHIVE", new File(home, "b.zip").getPath())
                .putExtra("TARGET", docs.getPath()).putExtra("PATH", "/sub")
                .putExtra("NAMES", new String[]{"x.txt"}).putExtra("OPEN", true));
        host.idle();
        List<ArchiveTaskBase> jobs = host.queued();
        // Takes the last queued job.
        ExtractTask task = (ExtractTask) jobs.get(jobs.size() - 1);
        assertEquals("/sub", task.prefix);
        assertEquals(Arrays.asList("x.txt"), task.includes);
        assertTrue(task.filtered);
        assertEquals("secret", messageFor(task.id));
        // The list job's result file is gone once the extraction is queued.
        assertFalse(result.exists());
    }

    @Test
    public void viewerGoToShowsThatFolder() throws Exception {
        FileManagerActivity activity = launcher();
        shadowOf(activity).receiveResult(openViewer(activity, 7),
            Activity.RESULT_CANCELED, new Intent().putExtra("JOB_ID", 7).putExtra("GO_TO", docs.getPath()));
        host.idle();
        assertTrue(host.texts().contains(docs.getPath()));
    }

    @Test
    public void getContentReturnsTheClickedFile() throws Exception {
        // In this mode a click on a file returns it as the result data.
        FileManagerActivity activity = launch(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"));
        click(activity, "a.txt");
        assertEquals(new File(home, "a.txt").getPath(),
            shadowOf(activity).getResultIntent().getData().getPath());
    }

    @Test
    public void freeChildNamesCountUpAndKeepTheExtension() throws Exception {
        // b.zip exists, so " (2)" goes before the extension; once b (2).zip exists the next is
        // (3); a folder gets the suffix at the end, and a free name comes back unchanged.
        assertEquals("b (2).zip", FileManagerActivity.uniqueFile(home, "b.zip").getName());
        new FileOutputStream(new File(home, "b (2).zip")).close();
        assertEquals("b (3).zip", FileManagerActivity.uniqueFile(home, "b.zip").getName());
        assertEquals("docs (2)", FileManagerActivity.uniqueFile(home, "docs").getName());
        assertEquals("new.txt", FileManagerActivity.uniqueFile(home, "new.txt").getName());
    }

    // Through the app's job service.

    /** The launcher with the app's job service in place of the recorder. */
    private FileManagerActivity launcherWithService() throws Exception {
        // Replaces the host from makeFolder; the new one registers the real service's binder for
        // the same component, so jobs actually run.
        host = new AppHost();
        return launcher();
    }

    /** Waits for the job's result dialog and closes it with OK. */
    private void confirmResult(Activity activity, int result) throws Exception {
        // Waits for the result text among the shown texts, then closes the dialog showing it with
        // OK.
        assertTrue(host.waitFor(() -> host.texts().contains(activity.getString(result))));
        ((AlertDialog) AppHost.openDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    @Test
    public void b1WithAnEmptySplitFieldIsOneFileThatExtractsBack() throws Exception {
        FileManagerActivity activity = launcherWithService();
        // B1 format, empty split field and no password, so no confirmation dialog follows.
        compress(activity, R.id.format_b1, "", "", "");
        confirmResult(activity, R.string.result_compressed);
        assertTrue(host.texts().contains("a.b1"));
        compress(activity, R.id.format_b1, "", "pw", "pw");
        confirmResult(activity, R.string.result_compressed);
        // a.b1 is taken, so the second archive of a.txt is named a (2).b1.
        assertTrue(host.texts().contains("a (2).b1"));
        // An empty split field gives a single file, so no part-numbered name appears.
        assertFalse(new File(home, "a.part1.b1").exists());
        for (String name : new String[]{"a.b1", "a (2).b1"}) {
            File out = new File(home, name + ".out");
            // Each archive is extracted into its own name.out folder; only the second one needs
            // the password.
            new ArchiveDialogs(activity).queueExtraction(new File(home, name), out.getPath(), "", null,
                false, name.equals("a.b1") ? null : "pw");
            confirmResult(activity, R.string.result_extracted);
            assertArrayEquals(name, "alpha".getBytes(), Files.readAllBytes(new File(out, "a.txt").toPath()));
        }
    }

    /** Picks the folder in the app's own picker, whose button reads buttonText. */
    private void pickInOwnPicker(String folder, int buttonText) throws Exception {
        // Opens the activity the action started, provided it belongs to this app.
        FileManagerActivity picker = (FileManagerActivity) host.followStarted();
        if (folder != null) click(picker, folder);
        Button button = picker.findViewById(R.id.button_pick);
        // The pick button's text names the action, for example copy_button for a copy.
        assertEquals(picker.getString(buttonText), button.getText().toString());
        button.performClick();
        // Returns the picker's result to the list activity below it.
        host.finishTop();
    }

    @Test
    public void copyGoesToTheFolderPickedInTheOwnPickerButNotOverItself() throws Exception {
        FileManagerActivity activity = launcherWithService();
        entryAction(activity, "a.txt", R.string.menu_copy);
        // Picking the current folder means copying a.txt onto itself; the test expects no dialog
        // after 300 ms and an unchanged file.
        pickInOwnPicker(null, R.string.copy_button);
        host.settle(300);
        assertNull(AppHost.openDialog());
        assertArrayEquals("alpha".getBytes(), Files.readAllBytes(new File(home, "a.txt").toPath()));
        entryAction(activity, "a.txt", R.string.menu_copy);
        pickInOwnPicker("docs", R.string.copy_button);
        confirmResult(activity, R.string.result_copied);
        assertArrayEquals("alpha".getBytes(), Files.readAllBytes(new File(docs, "a.txt").toPath()));
    }

    @Test
    public void theListFollowsTheSortOrderSetInSettingsMovesAndDeletions() throws Exception {
        FileManagerActivity activity = launcherWithService();
        assertTrue(position(activity, "a.txt") < position(activity, "c.zip"));
        shadowOf(activity).clickMenuItem(34);
        host.followStarted();
        // Written while the started activity is on top; after finishTop the list is expected to
        // come back in descending order.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putBoolean("sort_in_ascending_mode", false).commit();
        host.finishTop();
        assertTrue(position(activity, "c.zip") < position(activity, "a.txt"));

        entryAction(activity, "a.txt", R.string.menu_move);
        pickInOwnPicker("docs", R.string.move_button);
        confirmResult(activity, R.string.result_moved);
        assertFalse(host.texts().contains("a.txt"));
        entryAction(activity, "b.zip", R.string.menu_delete);
        // Confirms the delete in the dialog that asks first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        confirmResult(activity, R.string.result_deleted);
        assertFalse(host.texts().contains("b.zip"));
        assertTrue(new File(docs, "a.txt").exists());
    }

    /** Another app's provider; it serves the file {@link #served}. */
    public static class OtherAppProvider extends ContentProvider {
        /**
         * Static, so the test can set it before buildContentProvider creates the instance.
         */
        static File served;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the served file read-only, whatever the URI or mode.
            return ParcelFileDescriptor.open(served, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        /**
         * Every URI is reported as application/zip.
         */
        @Override public String getType(Uri uri) { return "application/zip"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void viewingAnotherAppsContentUriDownloadsItIntoDownloads() throws Exception {
        host = new AppHost();
        OtherAppProvider.served = new File(home, "b.zip");
        ProviderInfo info = new ProviderInfo();
        info.authority = "other.app.files";
        // Registers the provider under the authority of the content URI below, so resolver calls
        // for it reach OtherAppProvider.
        Robolectric.buildContentProvider(OtherAppProvider.class).create(info);
        launch(new Intent(Intent.ACTION_VIEW).setDataAndType(
            Uri.parse("content://other.app.files/doc/report.zip"), "application/zip"));
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The copy lands in the public Downloads folder under the URI's last segment, report.zip,
        // and the list then shows that folder.
        assertTrue(host.waitFor(() -> host.texts().contains(downloads.getPath())));
        assertArrayEquals(Files.readAllBytes(OtherAppProvider.served.toPath()),
            Files.readAllBytes(new File(downloads, "report.zip").toPath()));
    }
}
