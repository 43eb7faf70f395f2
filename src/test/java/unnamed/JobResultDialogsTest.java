/*
 * Drives the file manager activity through whole jobs (copy, compress, extract, cancel) and checks
 * the dialogs each job shows while it runs and when it ends. Each test starts a job through the
 * activity's job dialog controller, ArchiveLauncher or ArchiveDialogs. It then polls the host with
 * waitFor until the expected dialog or text appears, clicks a button, and idles the main looper so
 * the reaction is processed before the next assertion. Tests observe the app through the last
 * shown dialog (AppHost.openDialog), the host's list of visible texts, files under external
 * storage, and the default preferences successCount, errorCount and appRated.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.openintents.filemanager.AppHost;
import org.openintents.filemanager.FileManagerActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.xzip.android.archiver.R;

/** The dialogs of jobs run by the real ExecutionService, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class JobResultDialogsTest {
    /**
     * Runs the app; its texts() list holds the visible texts, with the open dialog's texts after a
     * "--- dialog ---" marker.
     */
    private AppHost host;
    private FileManagerActivity activity;
    /**
     * External storage root; every source file and archive of the tests is written here.
     */
    private File home;
    /**
     * Default destination folder for copies and extractions.
     */
    private File docs;

    /**
     * Writes home/docs and home/a.txt (five bytes, "alpha") before launching the activity from a
     * launcher intent for the app's own package, so every test starts from the same tree.
     */
    @Before
    public void launch() throws Exception {
        host = new AppHost();
        home = Environment.getExternalStorageDirectory();
        docs = new File(home, "docs");
        docs.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(home, "a.txt"))) {
            out.write("alpha".getBytes());
        }
        activity = (FileManagerActivity) host.launch(new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName()));
    }

    /**
     * Writes a one-entry zip under home whose entry holds its own name as content; for example
     * zip("a.zip", "a1.txt") gives an entry a1.txt containing "a1.txt". Extraction tests then look
     * for it in a folder named after the archive, such as docs/a/a1.txt.
     */
    private File zip(String name, String entry) throws Exception {
        File file = new File(home, name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(entry.getBytes());
        }
        return file;
    }

    /** Waits for a job dialog other than the progress dialog. */
    private AlertDialog awaitDialog() throws Exception {
        // ProgressDialog extends AlertDialog, so the instanceof test alone would also accept the
        // progress dialog; the second test rejects it.
        assertTrue(host.waitFor(() -> {
            Dialog d = AppHost.openDialog();
            return d instanceof AlertDialog && !(d instanceof ProgressDialog);
        }));
        return (AlertDialog) AppHost.openDialog();
    }

    /** Waits until the open dialog shows the text; returns that dialog. */
    private AlertDialog awaitShowing(String text) throws Exception {
        // texts() covers both the open dialog and the list behind it, so the text may match in
        // either; the dialog returned is simply the one open when the text appears.
        assertTrue(host.waitFor(() -> host.texts().contains(text)));
        return (AlertDialog) AppHost.openDialog();
    }

    private void click(AlertDialog dialog, int button) throws Exception {
        // idle() runs the main looper so the click handler, and anything it posts, has taken
        // effect when click returns.
        dialog.getButton(button).performClick();
        host.idle();
    }

    private void awaitNoDialog() throws Exception {
        // Passes only when no dialog is open, then lets the host settle for a further 100 before
        // the caller's assertions.
        assertTrue(host.waitFor(() -> AppHost.openDialog() == null));
        host.settle(100);
    }

    private SharedPreferences prefs() {
        // successCount, errorCount and appRated are all read from these default preferences.
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /** The open dialog's texts, without the list behind it. */
    private List<String> dialogTexts() {
        List<String> texts = host.texts();
        // If the marker is missing, indexOf gives -1 and subList starts at 0, so all texts come
        // back; with texts [list rows..., "--- dialog ---", "x", "y"] the result is ["x", "y"].
        return texts.subList(texts.indexOf("--- dialog ---") + 1, texts.size());
    }

    private boolean showing(int text) {
        // Takes a string resource id and requires an exact match with one whole text, not a
        // substring.
        return host.texts().contains(activity.getString(text));
    }

    @Test
    public void copyResultFollowsTheMediaScannerAndOkDiscardsTheJob() throws Exception {
        // Copy job with id 3, moving home/a.txt into docs; the id is what JobDriver.join waits on
        // below.
        CopyTask copy = new CopyTask();
        copy.id = 3;
        copy.files.add(new File(home, "a.txt").getPath());
        copy.destination = docs.getPath();
        activity.jobDialogs.controller.submit(copy, activity);
        awaitShowing(activity.getString(R.string.result_copied));
        // The states that the job sends as it ends may build the dialog again; take the last one.
        JobDriver.join(3);
        host.idle();
        AlertDialog result = (AlertDialog) AppHost.openDialog();
        // The result message is the copied text, a blank line, then a line about the media library
        // that changes with the scanner broadcasts.
        String copied = activity.getString(R.string.result_copied) + "\n\n";
        Uri volume = Uri.fromFile(home);
        // Scanner start and finish for the home volume switch the second line from will_be_in_sync
        // to should_be_in_sync on the dialog already open.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_STARTED, volume));
        host.idle();
        assertTrue(host.texts().contains(copied + activity.getString(R.string.media_library_will_be_in_sync)));
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, volume));
        host.idle();
        assertTrue(host.texts().contains(copied + activity.getString(R.string.media_library_should_be_in_sync)));
        // OK on the result discards the job; the dialog closes and the copied file stays.
        click(result, DialogInterface.BUTTON_POSITIVE);
        awaitNoDialog();
        assertTrue(new File(docs, "a.txt").exists());
        // A finished copy leaves successCount at 0; only the compress tests below raise it.
        assertEquals(0, prefs().getLong("successCount", 0));
    }

    /** Compresses a.txt and answers the result dialog with OK. */
    private void compressAndOk(String name) throws Exception {
        // Compresses only home/a.txt into home/<name>.
        new ArchiveLauncher(activity, false).archiveFiles(
            Arrays.asList(new File(home, "a.txt")), new File(home, name), null, 0);
        // awaitDialog skips the progress dialog, so the first other alert is the compress result.
        AlertDialog result = awaitDialog();
        assertTrue(showing(R.string.result_compressed));
        click(result, DialogInterface.BUTTON_POSITIVE);
    }

    private void fromPlayStore() {
        // Sets the store installer package name for the app; both rating tests call this first.
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
    }

    private String rateTitle() {
        // The rate title is the rate string formatted with the app name.
        return activity.getString(R.string.rate, activity.getString(R.string.app_name));
    }

    @Test
    public void theSecondSuccessAsksForARatingAndNoThanksCountsOnce() throws Exception {
        // successCount goes 0 → 1 after the first compress with no rating dialog, then to 2 after
        // the second, which shows the rating dialog, and 3 once No thanks is pressed.
        fromPlayStore();
        compressAndOk("one.zip");
        awaitNoDialog();
        assertEquals(1, prefs().getLong("successCount", 0));
        compressAndOk("two.zip");
        AlertDialog rate = awaitDialog();
        assertTrue(host.texts().contains(rateTitle()));
        // The rating dialog must still be showing after settling for 200, so nothing closes it on
        // its own.
        host.settle(200);
        assertTrue(rate.isShowing());
        click(rate, DialogInterface.BUTTON_NEGATIVE);
        awaitNoDialog();
        assertEquals(3, prefs().getLong("successCount", 0));
        // Declining the rating does not undo the second archive.
        assertTrue(new File(home, "two.zip").exists());
    }

    @Test
    public void theTenthSuccessAsksForARatingAndFourStarsOpenTheStore() throws Exception {
        fromPlayStore();
        // Seeds the count at 9, so this compress is the tenth success and brings up the rating
        // dialog.
        prefs().edit().putLong("successCount", 9).commit();
        compressAndOk("ten.zip");
        AlertDialog rate = awaitDialog();
        assertTrue(host.texts().contains(rateTitle()));
        // Selects four stars before OK; OK then starts an activity whose data is the market
        // details URI for the app's package and sets appRated.
        rate.findViewById(R.id.four).performClick();
        click(rate, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), store.getData());
        assertTrue(prefs().getBoolean("appRated", false));
        awaitNoDialog();
    }

    /**
     * Starts copying an 8 GB sparse file (job 5) and returns its first dialog. The tests discard the
     * job long before its end, even on a slow (emulated) machine.
     */
    private AlertDialog bigCopy() throws Exception {
        // The file is 8 GB; setLength extends it without writing data, so it is created quickly.
        File big = new File(home, "big.bin");
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            raf.setLength(1L << 33);
        }
        CopyTask copy = new CopyTask();
        // Job id 5, which the tests pass to discard and JobDriver.join.
        copy.id = 5;
        copy.files.add(big.getPath());
        copy.destination = docs.getPath();
        activity.jobDialogs.controller.submit(copy, activity);
        // Accepts any AlertDialog, progress dialog included, unlike awaitDialog.
        assertTrue(host.waitFor(() -> AppHost.openDialog() instanceof AlertDialog));
        return (AlertDialog) AppHost.openDialog();
    }

    @Test
    public void cancellingARunningJobShowsTheStoppingDialogUntilItIsDropped() throws Exception {
        // Neutral on the running copy's first dialog cancels it; the stopping dialog is closed
        // again by the time awaitNoDialog passes.
        click(bigCopy(), DialogInterface.BUTTON_NEUTRAL);
        awaitNoDialog();
        boolean stopping = false;
        // Searches every dialog shown during the test for a plain ProgressDialog (not a
        // CustomProgressDialog) whose message is the stopping string.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            stopping |= d instanceof ProgressDialog && !(d instanceof CustomProgressDialog)
                && activity.getString(R.string.stopping).equals(
                    ((ShadowProgressDialog) shadowOf(d)).getMessage().toString());
        }
        assertTrue(stopping);
    }

    /** Extracts a good, a broken and a good archive into docs; the broken one fails the job. */
    private File broken(String name) throws Exception {
        // Copies a fresh whole.zip byte for byte into the named file and overwrites six bytes of
        // its entry's deflated data with -1; whole.zip itself stays in home.
        File broken = new File(home, name);
        byte[] bytes = java.nio.file.Files.readAllBytes(zip("whole.zip", "inner.txt").toPath());
        for (int i = 39; i < 45; i++) bytes[i] = -1; // its deflated data
        java.nio.file.Files.write(broken.toPath(), bytes);
        return broken;
    }

    private AlertDialog brokenExtraction() throws Exception {
        // Queues a, broken b, then c, all into docs; each archive goes into a folder named after
        // it, such as docs/a.
        new ArchiveDialogs(activity).queueMultiExtraction(
            Arrays.asList(zip("a.zip", "a1.txt"), broken("b.zip"), zip("c.zip", "c1.txt")), docs.getPath());
        AlertDialog error = awaitDialog();
        // The error names b.zip in the dialog part and offers no view_archive; a is already
        // extracted, so the job stops at b and has not reached c.
        assertTrue(dialogTexts().contains("b.zip"));
        assertFalse(showing(R.string.view_archive));
        assertTrue(new File(docs, "a/a1.txt").exists());
        return error;
    }

    @Test
    public void showDetailsOfAFailedExtractionShowsTheReport() throws Exception {
        AlertDialog error = brokenExtraction();
        // Neutral on the error opens the details dialog, whose report includes the APP_VERSION
        // line.
        click(error, DialogInterface.BUTTON_NEUTRAL);
        AlertDialog details = awaitShowing(activity.getString(R.string.send_report));
        assertTrue(String.join("\n", host.texts()).contains("APP_VERSION=org.xzip.android.archiver 1.0 (1)"));
        // The failed job has raised errorCount once.
        assertEquals(1, prefs().getLong("errorCount", 0));
        click(details, DialogInterface.BUTTON_NEGATIVE);
        awaitNoDialog();
        // Closing the details ends the job without c being extracted.
        assertFalse(new File(docs, "c").exists());
    }

    @Test
    public void continueExtractingSkipsTheBrokenArchive() throws Exception {
        // With skip-errors checked, Negative continues past b, extracts c and ends in the
        // extracted result.
        AlertDialog error = brokenExtraction();
        ((CheckBox) error.findViewById(R.id.dialog_execution_error_skip_errors_check_box)).setChecked(true);
        click(error, DialogInterface.BUTTON_NEGATIVE);
        AlertDialog result = awaitShowing(activity.getString(R.string.result_extracted));
        assertTrue(new File(docs, "c/c1.txt").exists());
        click(result, DialogInterface.BUTTON_POSITIVE);
        awaitNoDialog();
    }

    /** Robolectric answers no options; these are the activities that the intent resolves to. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class OptionsPackageManager extends ShadowApplicationPackageManager {
        @Implementation
        protected List<ResolveInfo> queryIntentActivityOptions(ComponentName caller, Intent[] specifics,
            Intent intent, int flags) {
            // Ignores caller and specifics and answers with the activities the intent resolves to,
            // so the options menu alternatives come from the filters registered in the test.
            return queryIntentActivities(intent, flags);
        }
    }

    @Test
    @Config(shadows = OptionsPackageManager.class)
    public void anEntryExtractedToOpenIsViewedAndOfferedToOpenWith() throws Exception {
        // Registers a viewer activity that takes ACTION_VIEW with DEFAULT category for file URIs
        // of type text/plain.
        ComponentName viewer = new ComponentName("some.viewer", "some.viewer.View");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        filter.addDataType("text/plain");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        // Extracts only entry x.txt of b.zip into docs, with the flag set to open it; the job then
        // starts a VIEW intent on docs/x.txt typed text/plain, and the listing shows docs.
        new ArchiveDialogs(activity).queueExtraction(zip("b.zip", "x.txt"), docs.getPath(), "",
            new String[]{"x.txt"}, true, null);
        File x = new File(docs, "x.txt");
        assertTrue(host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.fromFile(x), view.getData());
        assertEquals("text/plain", view.getType());
        assertTrue(host.texts().contains(docs.getPath()));

        shadowOf(activity).clickMenuItem(16);
        ListView list = activity.findViewById(R.id.file_list);
        // Row 0 is skipped; clicking the x.txt row selects it, so the options menu built next is
        // for that file.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            if (((FileRecord) list.getAdapter().getItem(i)).name.equals("x.txt")) {
                list.performItemClick(null, i, i);
            }
        }
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        MenuItem openWith = null;
        for (int i = 0; i < menu.size(); i++) {
            // Keeps the last item in the CATEGORY_ALTERNATIVE group; if none exists, openWith
            // stays null and the next line fails with a NullPointerException.
            if (menu.getItem(i).getGroupId() == android.view.Menu.CATEGORY_ALTERNATIVE) openWith = menu.getItem(i);
        }
        assertEquals(viewer, openWith.getIntent().getComponent());
        assertEquals(Uri.fromFile(x), openWith.getIntent().getData());
    }

    // Progress, error explanations, abort and the broken-archives summary.

    @Test
    public void progressBackgroundGoesHomeAndBackIsConsumedFromTheLauncher() throws Exception {
        // bigCopy's first dialog here is the progress dialog of job 5.
        AlertDialog progress = bigCopy();
        // Back is consumed: dispatchKeyEvent returns true, the dialog stays open and the activity
        // is not finishing.
        assertTrue(progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(progress.isShowing());
        assertFalse(activity.isFinishing());
        // Positive starts an intent with the home category; the job keeps running until discard(5)
        // below closes its dialog.
        click(progress, DialogInterface.BUTTON_POSITIVE);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        activity.jobDialogs.controller.discard(5);
        awaitNoDialog();
    }

    @Test
    public void backOnTheProgressFinishesAnActivityOpenedToPick() throws Exception {
        // Opened to pick content (GET_CONTENT for any type) instead of from the launcher.
        activity = (FileManagerActivity) host.launch(new Intent(Intent.ACTION_GET_CONTENT)
            .setType("*/*").setPackage(host.app.getPackageName()));
        // The service's first (empty) queue clears busy; a job that came before it would be another's.
        assertTrue(host.waitFor(() -> !activity.jobDialogs.busy));
        bigCopy();
        String back = activity.getString(R.string.back);
        // One-element array because the lambda can only capture an effectively final holder.
        AlertDialog[] progress = new AlertDialog[1];
        assertTrue(host.waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Matches a showing CustomProgressDialog whose negative button reads back; the
                // loop keeps the last match among all shown dialogs.
                if (d instanceof CustomProgressDialog && d.isShowing() && back.equals(
                    ((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString())) progress[0] = (AlertDialog) d;
            }
            return progress[0] != null;
        }));
        // Here Back closes the progress dialog and finishes the activity.
        assertTrue(progress[0].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(progress[0].isShowing());
        assertTrue(activity.isFinishing());
        activity.jobDialogs.controller.discard(5);
        // The service takes the discard on the main looper; the copy must not outlive the test.
        host.idle();
        JobDriver.join(5);
    }

    /** Opens the explanation behind the error dialog's "this does not sound right" link. */
    private void explains(String message, int... lines) throws Exception {
        AlertDialog error = awaitShowing(message);
        // These errors hide the neutral button that the broken-archive error uses for its details.
        assertTrue(error.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility() != android.view.View.VISIBLE);
        error.findViewById(R.id.this_does_not_sound_right).performClick();
        host.idle();
        // Waits for the first explanation line before awaitDialog, so the texts read next belong
        // to the explanation.
        assertTrue(host.waitFor(() -> String.join("\n", host.texts()).contains(activity.getString(lines[0]))));
        AlertDialog why = awaitDialog();
        String text = String.join("\n", host.texts());
        // Each line must appear in the joined texts; the joined text is the failure message.
        for (int line : lines) assertTrue(text, text.contains(activity.getString(line)));
        // Negative closes the explanation, and with it the job's last dialog.
        click(why, DialogInterface.BUTTON_NEGATIVE);
        awaitNoDialog();
    }

    @Test
    public void extractingANonArchiveExplainsWhy() throws Exception {
        // a.txt is plain text, so extraction fails with file_is_not_an_archive.
        new ArchiveDialogs(activity).queueExtraction(new File(home, "a.txt"), docs.getPath(), "", null, false, null);
        explains(activity.getString(R.string.file_is_not_an_archive), R.string.we_detected_not_archive, R.string.likely_download_error);
    }

    @Test
    public void extractingASplitArchiveWithoutItsSecondPartNamesTheMissingVolume() throws Exception {
        File big = new File(home, "big.bin");
        // 100000 bytes from a Random seeded with 1, so every run writes the same content.
        byte[] bytes = new byte[100000];
        new java.util.Random(1).nextBytes(bytes);
        java.nio.file.Files.write(big.toPath(), bytes);
        // Archived with a size of 40000, which splits it into volumes s.part1.b1, s.part2.b1 and
        // so on; the delete below proves the second exists.
        new B1Archiver().archive(Arrays.asList(big), new File(docs, "s.b1"), new B1ArchiveTest.Reporter(), null, 40000);
        assertTrue(new File(docs, "s.part2.b1").delete());
        // Extracts from part 1 with part 2 gone, so the error names s.part2.b1.
        new ArchiveDialogs(activity).queueExtraction(new File(docs, "s.part1.b1"), home.getPath(), "", null, false, null);
        explains(activity.getString(R.string.cannot_find_file, "s.part2.b1"),
            R.string.split_archives_consist_of_several_files, R.string.we_cannot_find_some_parts_of_the_archive);
    }

    /** Answers the password dialog that is showing, after checking its question. */
    private void answer(int question, String archive, String password) throws Exception {
        // The question is formatted with the archive name, such as password_required for "x.7z".
        AlertDialog dialog = awaitShowing(activity.getString(question, archive));
        ArchiveJobDialogsTest.findEditText(dialog.getWindow().getDecorView()).setText(password);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Waits until this dialog is no longer showing, so the next answer sees the following
        // question and not this one.
        assertTrue(host.waitFor(() -> !dialog.isShowing()));
    }

    @Test
    public void rarAnd7zFromTheLauncherAreExtractedAndTheEncrypted7zTakesItsPassword() throws Exception {
        File src = new File(home, "src");
        ZipCompressorTest.makeFiles(src);
        // A stored rar and a 7z encrypted with the password secret, both built from the same src
        // tree.
        for (File archive : Arrays.asList(RarServiceTest.storedRar(src, new File(home, "x.rar")),
                ArchiveOpenerTest.sevenZip(src, new File(home, "x.7z"), "-psecret"))) {
            File out = new File(home, archive.getName() + ".out");
            new ArchiveDialogs(activity).queueExtraction(archive, out.getPath(), "", null, false, null);
            if (archive.getName().endsWith(".7z")) {
                // The 7z asks twice: the first wrong answer brings password_wrong, and secret then
                // lets the extraction finish.
                answer(R.string.password_required, "x.7z", "wrong");
                answer(R.string.password_wrong, "x.7z", "secret");
            }
            AlertDialog result = awaitShowing(activity.getString(R.string.result_extracted));
            click(result, DialogInterface.BUTTON_POSITIVE);
            awaitNoDialog();
            // The extracted tree must equal the source tree.
            assertEquals(ZipCompressorTest.tree(src, true), ZipCompressorTest.tree(out, true));
        }
    }

    @Test
    public void abortEndsAFailedExtractionWithoutTheRest() throws Exception {
        AlertDialog error = brokenExtraction();
        // On a failed extraction the positive button reads abort.
        assertEquals(activity.getString(R.string.abort), error.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Abort ends the job: c is never extracted and errorCount rises once.
        click(error, DialogInterface.BUTTON_POSITIVE);
        awaitNoDialog();
        assertFalse(new File(docs, "c").exists());
        assertEquals(1, prefs().getLong("errorCount", 0));
    }

    @Test
    public void skippingTwoBrokenArchivesEndsInTheBrokenArchivesSummary() throws Exception {
        new ArchiveDialogs(activity).queueMultiExtraction(
            Arrays.asList(broken("b.zip"), broken("c.zip"), broken("d.zip"), zip("e.zip", "e1.txt")), docs.getPath());
        AlertDialog error = awaitDialog();
        ((CheckBox) error.findViewById(R.id.dialog_execution_error_skip_errors_check_box)).setChecked(true);
        // Skip-errors checked and Negative: the remaining broken archives are passed over without
        // another error dialog, and e is still extracted.
        click(error, DialogInterface.BUTTON_NEGATIVE);
        AlertDialog summary = awaitShowing(activity.getString(R.string.some_archives_were_broken));
        assertTrue(showing(R.string.some_of_the_extracted_files_might_be_broken));
        // The summary dialog has no text entry equal to d.zip.
        assertFalse(dialogTexts().contains("d.zip"));
        assertTrue(new File(docs, "e/e1.txt").exists());
        click(summary, DialogInterface.BUTTON_POSITIVE);
        awaitNoDialog();
    }
}
