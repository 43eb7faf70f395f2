/*
 * Drives FileManagerActivity's job dialogs by feeding them a queue the way the service broadcasts
 * it. A JobQueue holding one task is encoded by JobQueueCodec into a BroadcastStateEvent and
 * handed to onBroadcastState; host.idle then lets the dialogs appear. Tests press dialog buttons
 * and check either the commands the activity sent, which AppHost collects in requests, or the
 * texts and activities shown. Report tests point the feedback_url preference at a local
 * ReportReceiver, running or stopped, to cover both the upload and the fallback to a web page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.openintents.feedback.ReportReceiver;
import org.openintents.filemanager.AppHost;
import org.openintents.filemanager.FileManagerActivity;
import org.robolectric.RobolectricTestRunner;
import org.xzip.android.archiver.R;

@RunWith(RobolectricTestRunner.class)
public class ArchiveJobDialogsTest {
    private AppHost host;
    private FileManagerActivity activity;

    @Before
    public void launch() throws Exception {
        host = new AppHost(true);
        activity = (FileManagerActivity) host.launch(new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName()));
    }

    private void broadcast(ArchiveTaskBase job) {
        broadcast(host, activity, job);
    }

    /** The service's broadcast of a queue holding only this job. */
    static void broadcast(AppHost host, FileManagerActivity activity, ArchiveTaskBase job) {
        JobQueue queue = new JobQueue();
        queue.jobs.add(job);
        BroadcastStateEvent event = new BroadcastStateEvent();
        event.json = JobQueueCodec.toJson(queue);
        activity.jobDialogs.onBroadcastState(event);
        // Idling runs what the broadcast posted, so the dialog is already open when the caller
        // looks for it.
        host.idle();
    }

    /**
     * Every job built here has id 42, so cancel and message events can be matched to it;
     * errorReport is the text the report tests expect to be sent.
     */
    private static CompressTask job(JobState status, String error) {
        CompressTask task = new CompressTask();
        task.id = 42;
        task.format = "ZIP";
        task.archivePath = "/x.zip";
        task.status = status;
        task.errorMessage = error;
        task.errorReport = "report text";
        return task;
    }

    /**
     * Returns the first collected command of the given type; if none was sent, the AssertionError
     * names the missing type.
     */
    private <T extends JobCommand> T request(Class<T> type) {
        for (JobCommand command : host.requests) {
            if (type.isInstance(command)) return type.cast(command);
        }
        throw new AssertionError(type.getSimpleName());
    }

    /**
     * Depth-first search that returns the first EditText under view, or null when there is none.
     */
    static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void anErrorWithNoKnownMessageShowsTheGeneralErrorDialog() throws Exception {
        // A null errorMessage has no specific text, so the compress error title and the general
        // message are shown.
        broadcast(job(JobState.FAILED, null));
        assertTrue(host.texts().containsAll(java.util.Arrays.asList(
            activity.getString(R.string.compressing_error), activity.getString(R.string.error_occured))));
    }

    @Test
    public void progressDialogCancelDiscardsTheJob() throws Exception {
        broadcast(job(JobState.RUNNING, null));
        Dialog progress = AppHost.openDialog();
        assertTrue(progress instanceof CustomProgressDialog);
        ((AlertDialog) progress).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.idle();
        assertEquals(42, request(JobCancelEvent.class).jobId);
    }

    @Test
    public void aLockedJobAsksForThePasswordAndSendsIt() throws Exception {
        broadcast(job(JobState.LOCKED, null));
        AlertDialog dialog = (AlertDialog) AppHost.openDialog();
        // The password field is found by walking the dialog window's views.
        findEditText(dialog.getWindow().getDecorView()).setText("secret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        JobMessageEvent sent = request(JobMessageEvent.class);
        assertEquals(42, sent.jobId);
        assertEquals("secret", sent.message);
    }

    @Test
    public void anotherAppOpeningTheLauncherDuringAJobGetsTheBusyDialog() throws Exception {
        // A GET_CONTENT launch puts a picker activity on top, and the broadcast goes to it instead
        // of the launcher activity.
        FileManagerActivity picker = (FileManagerActivity) host.launch(
            new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").setPackage(host.app.getPackageName()));
        activity = picker;
        broadcast(job(JobState.RUNNING, null));
        assertTrue(host.texts().contains(picker.getString(R.string.busy_cannot_select)));
    }

    @Test
    public void sendReportPostsItToTheReportServer() throws Exception {
        ReportReceiver server = new ReportReceiver();
        try {
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("feedback_url", server.url()).commit();
            // This error message gives the error dialog a neutral button that opens the report
            // dialog, whose positive button sends errorReport.
            broadcast(job(JobState.FAILED, "compression_type_not_supported"));
            ((AlertDialog) AppHost.openDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            host.idle();
            ((AlertDialog) AppHost.openDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // waitFor polls until the server has recorded a report.
            assertTrue(host.waitFor(() -> !server.reports.isEmpty()));
            assertEquals("report text", server.reports.get(0).get("text"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFailedReportOpensTheSupportPage() throws Exception {
        ReportReceiver server = new ReportReceiver();
        // Stopping the server before use makes the post fail, which is the path that opens a VIEW
        // intent carrying the report in its text query parameter.
        server.stop();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putString("feedback_url", server.url()).commit();
        broadcast(job(JobState.FAILED, "compression_type_not_supported"));
        ((AlertDialog) AppHost.openDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.idle();
        ((AlertDialog) AppHost.openDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null
            && Intent.ACTION_VIEW.equals(shadowOf(activity).peekNextStartedActivity().getAction())));
        assertEquals("report text", shadowOf(activity).getNextStartedActivity().getData()
            .getQueryParameter("text"));
    }

    @Test
    public void cancellingAConnectionShownAfterAnotherJobClosesTheScreen() throws Exception {
        broadcast(job(JobState.RUNNING, null));
        // Connection job 43 arrives after compress job 42; cancelling the dialog now shown must
        // send 43, and a later empty queue finishes the activity.
        NetConnectTask connect = new NetConnectTask();
        connect.id = 43;
        connect.status = JobState.RUNNING;
        broadcast(connect);
        ((AlertDialog) AppHost.openDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.idle();
        assertEquals(43, request(JobCancelEvent.class).jobId);
        BroadcastStateEvent empty = new BroadcastStateEvent();
        empty.json = JobQueueCodec.toJson(new JobQueue());
        activity.jobDialogs.onBroadcastState(empty);
        assertTrue(activity.isFinishing());
    }
}
