/*
 * Turns job-queue events into the dialogs an archive activity shows. These are a progress dialog
 * while a job runs, a password prompt, a result, error or stopping dialog, and a busy notice.
 * Events arrive through the JobEventListener methods, and a broadcast carries the whole queue as
 * JSON, which is decoded and then rendered from its first job by onJobsChanged. Events that come
 * in while detached are held in a JobDialogState and replayed in a fixed order by attach. User
 * choices go back through the JobController as discard, start or password calls, and success and
 * error counters kept in the default shared preferences decide when a rating prompt appears.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.openintents.filemanager.ArchiveViewActivity;
import org.openintents.filemanager.FileManagerActivity;
import org.xzip.android.archiver.R;

public class ArchiveJobDialogs  implements JobEventListener {
    static final Logger log = AndroidLoggerFactory.getLogger(ArchiveJobDialogs.class);

    /**
     * Supplies the activity, listing refresh, toasts, folder display and file intents that every
     * dialog here relies on.
     */
    public final ActivityHost host;

    /**
     * The progress and stopping dialogs are built once and reused, while dialog holds whichever
     * alert was shown last (busy, password, result, error or rating). dismissAll closes all three.
     */
    private CustomProgressDialog progressDialog;
    private AlertDialog dialog;
    private ProgressDialog stoppingDialog;

    /**
     * Intent action of the host activity. When it is non-null, the progress dialog gets a Back
     * button and can be cancelled. The busy dialog accepts only ACTION_VIEW or ACTION_GET_CONTENT
     * and throws for any other value.
     */
    public String action;
    /**
     * While true, onJobsChanged shows the busy notice instead of the first job's own dialog.
     * removeJob, an empty queue and the busy dialog's OK button clear it.
     */
    public boolean busy;

    /**
     * Buffers events while detached; the controller is built on the same state object.
     */
    private final JobDialogState state = new JobDialogState(this);
    public final JobController controller = new JobController(state);

    private JobQueue queue;
    /**
     * Job whose message the progress dialog shows, and the job that its Cancel button discards.
     */
    private int currentJobId;
    /**
     * Set by a reset event so that the next showProgress rebuilds the message even when the job id
     * has not changed.
     */
    private boolean needsRefresh;
    /**
     * Set when a network connect or account-name job is cancelled from the progress dialog. The
     * activity is finished the next time the queue arrives empty.
     */
    private boolean finishWhenDone = false;
    /**
     * Set when a rating prompt is due, so that the empty queue following the result dialog does
     * not dismiss the prompt. The next empty update clears it.
     */
    private boolean keepDialogOnEmpty = false;
    /**
     * True for extract, multi-extract and compress results. It is passed to the OK button's retry
     * listener unless a rating prompt is due.
     */
    private boolean extracting = false;
    /**
     * Star count chosen in the rating prompt, from 1 to 5. It starts at 5 and keeps the last
     * choice for later prompts made by this instance.
     */
    int rating = 5;

    public ArchiveJobDialogs(final ActivityHost host) {
        this.host = host;
    }

    /**
     * Replays what arrived while detached, in the order broadcast, reset, then progress, and marks
     * the state attached so later events go straight to the delegate.
     */
    public final void attach() {
        final JobDialogState state = this.state;

        state.attached = true;

        // A broadcast carries the full queue, so a progress event held from before it is dropped
        // along with it. A held reset is still replayed afterwards.
        if (state.broadcastEvent != null) {
            state.delegate.onBroadcastState(state.broadcastEvent);
            state.broadcastEvent = null;
            state.progressEvent = null;
        }

        if (state.resetEvent != null) {
            state.delegate.onJobReset(state.resetEvent);
            state.resetEvent = null;
        }

        if (state.progressEvent != null) {
            state.delegate.onJobProgress(state.progressEvent);
            state.progressEvent = null;
        }

        // Re-renders the last known queue so that the dialogs closed by detach reappear for the
        // current job.
        if (queue != null) onJobsChanged(queue.jobs);
    }

    /**
     * After this, events are kept in state until attach is called again, and every dialog is
     * closed.
     */
    public final void detach() {
        state.attached = false;
        dismissAll();
    }

    @Override
    public final void onBroadcastState(final BroadcastStateEvent event) {
        try {
            // Replaces the local queue with the decoded one. A JSON error is rethrown unchecked
            // and leaves the previous queue in place.
            queue = JobQueueCodec.fromJson(event.json);
        } catch (final JSONException e) {
            throw new RuntimeException(e);
        }

        onJobsChanged(queue.jobs);
    }

    @Override
    public final void onJobReset(final JobResetEvent event) {
        // Refreshes the file listing and marks the progress message stale, so the next progress
        // update rebuilds it.
        host.refreshListing();
        needsRefresh = true;
    }

    @Override
    public final void onJobProgress(final JobProgressEvent event) {
        // Forwards to showProgress, which ignores the update while an alert dialog is up.
        showProgress(event.jobId, event.progress);
    }

    /**
     * Discards a job that the error and report dialogs are done with.
     */
    public final void remove(final ArchiveTaskBase report) {
        removeJob(report.id);
    }

    /**
     * Acts only on a job still in the local queue. An unknown id discards nothing and leaves busy
     * unchanged.
     */
    private void removeJob(final int id) {
        final ArchiveTaskBase job = queue.findJob(id);

        if (job != null) {
            controller.discard(id);
            queue.removeJob(id);
            busy = false;
        }
    }

    /**
     * Renders only the first job, and further jobs wait until it leaves the queue. An empty queue
     * closes dialogs unless a rating prompt must stay, and it finishes the activity if a cancelled
     * network job asked for that.
     */
    private void onJobsChanged(final List<ArchiveTaskBase> jobs) {
        final ArchiveTaskBase job;

        if (jobs.isEmpty()) {
            busy = false;
            if (!keepDialogOnEmpty) dismissAll();
            keepDialogOnEmpty = false;
            if (finishWhenDone) {
                host.getActivity().finish();
            }
            finishWhenDone = false;
            return;
        }
        // Tells the host that work is pending before any dialog is chosen.
        host.onJobsPending();

        if (jobs.size() > 1)
            log.debug("Jobs.size() = {}", jobs.size());

        job = jobs.iterator().next();

        // Busy takes precedence over every status. LOCKED asks for a password, and any status not
        // listed here (such as a job still running) shows progress at 0, which is an indeterminate
        // bar.
        if (busy) showBusyDialog(job.status);
        else if (job.status == JobState.LOCKED) showPasswordDialog(job);
        else if (job.status == JobState.COMPLETE) showCompleteDialog(job);
        else if (job.status == JobState.FAILED) showErrorDialog(job);
        else if (job.status == JobState.STOPPING) showStopping(job);
        else showProgress(job.id, 0);
    }

    /**
     * True if any of the three dialogs is on screen.
     */
    public final boolean isDialogShowing() {
        return (progressDialog != null && progressDialog.isShowing()) ||
                (stoppingDialog != null && stoppingDialog.isShowing()) ||
                (dialog != null && dialog.isShowing());
    }

    public final void dismissAll() {
        if (progressDialog != null) progressDialog.dismiss();
        if (stoppingDialog != null) stoppingDialog.dismiss();
        if (dialog != null) dialog.dismiss();
    }

    /**
     * Returns early while an alert dialog is showing, so a progress update never covers a prompt
     * or result.
     */
    private void showProgress(final int jobId, int progress) {
        if (dialog != null && dialog.isShowing()) {
            log.warn("Cannot show progress dialog");
            return;
        }

        // The dialog and its two fixed buttons are built only once, so the cancel listener looks up
        // and discards currentJobId, the job shown most recently.
        if (null == progressDialog) {
            progressDialog = new CustomProgressDialog(host.getActivity());

            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The Background button opens the home screen with a new-task intent and does not
            // touch the job, so it keeps running. A failure to start home is only logged.
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    host.getActivity().getResources().getString(R.string.background),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(final DialogInterface dialog, final int which) {
                            try {
                                final Intent intent = new Intent(Intent.ACTION_MAIN);
                                intent.addCategory(Intent.CATEGORY_HOME);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                host.getActivity().startActivity(intent);
                            } catch (final Exception e) {
                                log.warn("Cannot send to background", e);
                            }
                        }
                    });
            // Cancel discards whichever job is shown now. For a connect or account-name job, it
            // also arranges for the activity to finish once the queue empties.
            progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                    host.getActivity().getResources().getString(R.string.bookmarks_cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(final DialogInterface dialog, final int which) {
                            final ArchiveTaskBase task = queue.findJob(currentJobId);
                            if (task instanceof NetConnectTask || task instanceof NetGetAccountNameTask) {
                                finishWhenDone = true;
                            }
                            controller.discard(currentJobId);
                        }
                    });
        }

        // Read before the negative button is set. It is null until the dialog has been created
        // with that button, hence the null checks below.
        final Button btn = progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        // The dialog can be cancelled only when there is an action to return to.
        progressDialog.setCancelable(action != null);

        if (action != null) {
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    host.getActivity().getResources().getString(R.string.back),
                    createFinishListener());

            if (btn != null) {
                btn.setVisibility(View.VISIBLE);
            }

            // Back finishes the activity and closes the dialog. Returning true consumes every key,
            // so no other key reaches the dialog.
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public final boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        host.getActivity().finish();
                        dialog.dismiss();
                    }

                    return true;
                }
            });
        } else {
            if (btn != null) {
                btn.setVisibility(View.GONE);
            }

            // Without an action, all keys are consumed, so Back cannot close the dialog.
            progressDialog.setOnKeyListener(DialogKeyListeners.CONSUME_KEYS);
        }

        // The message is rebuilt only for a new job or after a reset. For example, repeated
        // progress events for the same job update only the bar.
        if (currentJobId != jobId || needsRefresh) {
            currentJobId = jobId;
            needsRefresh = false;

            final ArchiveTaskBase task = queue.findJob(currentJobId);

            // A job no longer in the queue leaves the dialog as it was and does not show it.
            if (task == null) return;

            final JobMessageBuilder builder = new JobMessageBuilder(host.getActivity().getResources());
            task.accept(builder);

            progressDialog.setMessage(builder.message);
            progressDialog.setProgress(0);
        }

        // A progress of 0 or 1 keeps the bar indeterminate. A value of 40 switches it to
        // determinate at 40.
        if (progress > 1) {
            progressDialog.setIndeterminate(false);
            progressDialog.setProgress(progress);
        } else progressDialog.setIndeterminate(true);

        if (!progressDialog.isShowing()) progressDialog.show();
    }

    /**
     * Replaces any open dialog with a notice that the current request cannot be served while a job
     * occupies the queue.
     */
    private void showBusyDialog(final JobState status) {
        dismissAll();

        final AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());

        if (Intent.ACTION_VIEW.equals(action)) {
            builder.setTitle(R.string.busy_cannot_open);
        } else if (Intent.ACTION_GET_CONTENT.equals(action)) {
            builder.setTitle(R.string.busy_cannot_select);
        } else {
            throw new IllegalStateException(action);
        }

        // Statuses that wait for the user get the "requires attention" message, and all others get
        // "in progress".
        if (status == JobState.LOCKED || status == JobState.COMPLETE || status == JobState.FAILED) {
            builder.setMessage(R.string.busy_task_requires_attention);
        } else {
            builder.setMessage(R.string.busy_task_in_progress);
        }

        builder.setCancelable(true);

        // When the activity was started in a new task and is not the task root, only OK is
        // offered, and it cancels the dialog, which finishes the activity through the cancel
        // listener. Otherwise OK clears busy and re-renders the queue so the pending job's own
        // dialog appears, while Back cancels and finishes.
        if ((host.getActivity().getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 &&
                !host.getActivity().isTaskRoot()) {
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    ArchiveJobDialogs.this.dialog.cancel();
                }
            });
        } else {
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    busy = false;
                    dismissAll();
                    if (queue != null) onJobsChanged(queue.jobs);
                }
            }).setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    ArchiveJobDialogs.this.dialog.cancel();
                }
            });
        }

        // Every cancel path, whether Back, outside touch or a button calling cancel, finishes the
        // host activity.
        dialog = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                host.getActivity().finish();
            }
        }).show();
    }

    /**
     * Shows the password prompt for a LOCKED job, replacing any other dialog.
     */
    private void showPasswordDialog(final ArchiveTaskBase task) {
        final int jobId = task.id;

        dismissAll();
        Analytics.getInstance();
        Analytics.trackScreen("DIALOG_PASSWORD");

        dialog = PasswordDialogFactory.create(host, task, new Callback() {
            @Override
            public final void accept(final Object result) {
                // The factory's callback delivers the entered password as a String.
                final String password = (String) result;

                dialog.dismiss();

                // Only a listing job remembers the password, under its job id as a string.
                if (task instanceof ListTask) {
                    host.rememberPassword(String.valueOf(jobId), password);
                }

                controller.submitPassword(jobId, password);
            }
        }, createDismissListener(task, null));
        dialog.show();
    }

    private void showCompleteDialog(final ArchiveTaskBase task) {
        // Cleared first so that each result starts from false and only the task types below set
        // it.
        extracting = false;
        // A finished archive view opens the viewer with REQUEST_VIEW_ARCHIVE. The job is then dropped
        // from both the controller and the local queue, with no result dialog.
        if (task instanceof ListTask) {
            Intent viewIntent = new Intent(host.getActivity(), ArchiveViewActivity.class);
            viewIntent.putExtra("JOB_ID", task.id);
            viewIntent.putExtra("ARCHIVE", ((ListTask) task).path);
            host.getActivity().startActivityForResult(viewIntent, FileManagerActivity.REQUEST_VIEW_ARCHIVE);

            removeJob(task.id);
            return;
        }

        dismissAll();

        // Extract, multi-extract and compress results all mark the OK button's retry listener as
        // extracting.
        if ((task instanceof ExtractTask) || (task instanceof MultiExtractTask)) {
            extracting = true;
        }
        if (task instanceof ExtractTask) {
            final ExtractTask extractTask = (ExtractTask) task;

            // Shows the destination folder before any result dialog or file intents.
            host.showFolderOf(new File(extractTask.destination));

            // A filtered extract opens each path listed in excludes with its own file intent and
            // then drops the job, with no result dialog.
            if (extractTask.filtered) {
                for (final String path : extractTask.excludes) {
                    final File file = new File(path);

                    host.startIntentForFile(host.createFileIntent(file), file);
                }

                controller.discard(task.id);
                return;
            }
        }
        if (task instanceof CompressTask) {
            extracting = true;
        }
        if (task instanceof DownloadTask) {
            // A download shows its destination folder and a toast with the parent path, then is
            // discarded with no result dialog.
            final DownloadTask download = (DownloadTask) task;
            final File file = new File(download.destination);

            host.showFolderOf(new File(download.destination));
            // getParentFile() returns null for a path with no parent directory, so download.destination
            // must contain one.
            host.showToast(file.getParentFile().getPath());

            controller.discard(task.id);
            return;
        }
        if (task instanceof NetConnectTask) {
            final NetConnectTask job = (NetConnectTask) task;

            // A finished connect shows its path as a toast and is discarded silently.
            host.showToast(job.getPath());

            controller.discard(task.id);
            return;
        }
        if (task instanceof NetDisconnectTask) {
            controller.discard(task.id);
            return;
        }
        // Creating a folder, deleting and renaming only add a toast or refresh and then fall
        // through to the generic result dialog. A copy refreshes the listing only when fromIndex
        // is 0.
        if (task instanceof NetCreateDirTask) {
            final NetCreateDirTask job = (NetCreateDirTask) task;
            host.showToast(job.parent + job.name);
        }
        if (task instanceof NetDeleteTask) {
            host.refreshListing();
        }
        if (task instanceof NetRenameTask) {
            host.refreshListing();
        }
        if (task instanceof NetCopyTask) {
            final NetCopyTask net = (NetCopyTask) task;

            if (net.fromIndex == 0) {
                host.refreshListing();
            }
        }
        // Link, account-name and open jobs end without any dialog.
        if (task instanceof NetGetLinkTask) {
            controller.discard(task.id);
            return;
        }
        if (task instanceof NetGetAccountNameTask) {
            controller.discard(task.id);
            return;
        }
        if (task instanceof NetGetOpenTask) {
            final NetGetOpenTask job = (NetGetOpenTask) task;

            NetworkSession.truncateAtNull(job.fileName);

            controller.discard(task.id);
            return;
        }

        // All remaining tasks reach the generic result dialog, titled by the ResultTitleBuilder
        // visitor.
        final ResultTitleBuilder builder = new ResultTitleBuilder(host.getActivity());
        task.accept(builder);
        final boolean purchasable = ExtractionManager.isPurchasable(task);
        final SharedPreferences prefs = prefs();
        // The counters feed the rating prompt. successCount is incremented only locally to include
        // this success, and the stored value changes only when the dialog is cancelled with a
        // counter key.
        boolean appRated = prefs.getBoolean("appRated", false);
        long errorCount = prefs.getLong("errorCount", 0);
        long successCount = prefs.getLong("successCount", 0);
        successCount++;

        final String title = builder.title;
        final AlertDialog.Builder result;

        // Cancelling discards the job and, for a purchasable task, adds one to the stored
        // successCount.
        result = new AlertDialog.Builder(host.getActivity())
                .setTitle(title)
                .setOnCancelListener(createDismissListener(task, purchasable ? "successCount" : null));


        if ((task instanceof ExtractTask) || (task instanceof MultiExtractTask)) {
            BillingPreferences.getInstance(host.getActivity()).isPurchased("org.xzip.android.archiver.unlimited.extracts");
            // The purchase state is not used here, so the buy button is never offered
            final boolean purchased = true;

            if (!purchased) {
                result.setNegativeButton(R.string.buy_now, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        controller.discard(task.id);
                        final SharedPreferences prefs = prefs();
                        long successCount = prefs.getLong("successCount", 0);
                        successCount++;
                        prefs.edit().putLong("successCount", successCount).commit();
                        host.getActivity().
                                getString(R.string.purchase_open_password_protected_archives2, 5);
                        host.getAdsManager()
                                .showPurchaseDialog(host.getActivity().getString(R.string.get_pro_version), "org.xzip.android.archiver.unlimited.extracts", false);
                    }
                });
            }
        }

        // The rating prompt needs a purchasable task, a network connection and an install from the
        // Play Store or feedback installer. A missing package manager gives an empty installer,
        // which matches neither.
        if (purchasable && NetworkUtil.isNetworkConnected(host.getActivity())) {
            final PackageManager pm = host.getActivity().getPackageManager();
            final String installer = (pm == null) ? "" : pm.getInstallerPackageName(host.getActivity().getPackageName());
            final boolean fromPlayStore = "com.android.vending".equals(installer) ||
                    "com.google.android.feedback".equals(installer);

            // With no recorded error and not yet rated, the prompt is due when this success makes
            // the count 2 or 10. For example, a stored 1 becomes 2 and prompts, while a stored 2
            // becomes 3 and does not. Any error counted by the error dialog stops the prompt.
            if (fromPlayStore && !appRated
                    && errorCount == 0 && (successCount == 2 || successCount == 10)
                    && successCount <= 15) {

                keepDialogOnEmpty = true;
                // Replaces the plain cancel listener. The new one also discards and counts, and
                // then opens the rating dialog.
                result.setOnCancelListener(createRatingPromptListener(task, purchasable ? "successCount" : null));
            }
        }

        // While a rating prompt is due, the retry listener gets false instead of the extracting
        // flag.
        result.setPositiveButton(R.string.ok,
                ArchiveDialogs.createRetryListener(host, task, keepDialogOnEmpty ? false : extracting));

        Analytics.getInstance();
        Analytics.trackScreen("DIALOG_SUCCESS");

        // An AlertDialog built without a message has no message view, so the media note set
        // below needs an (empty) message here.
        if (task.mediaSync && !purchasable) result.setMessage("");
        // Kept in dialog so that the media-sync runnable and dismissAll can reach it.
        dialog = ArchiveDialogs.showDialog(result);

        final MediaSyncNotifier notifier = host.getMediaSyncNotifier();

        if (task.mediaSync && !purchasable) {
            // Rewrites the message as the title plus a sync note, choosing the note from inSync at
            // the moment it runs.
            final Runnable runnable = new Runnable() {
                @Override
                public final void run() {
                    dialog.setMessage(title + "\n\n" + host.getActivity().
                            getString(notifier.inSync ? R.string.media_library_will_be_in_sync : R.string.media_library_should_be_in_sync));
                }
            };

            // Unregisters the runnable when the dialog closes, so a later sync does not update a
            // closed dialog.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public final void onDismiss(final DialogInterface dialog) {
                    notifier.callbacks.remove(runnable);
                }
            });

            notifier.register(runnable);

            // If sync has already happened, the note is applied at once instead of waiting for the
            // registered callback.
            if (notifier.inSync) runnable.run();
        }
    }

    /**
     * Builds a cancel listener that ends the result dialog the same way as createDismissListener
     * and then shows a five-star rating dialog.
     */
    private DialogInterface.OnCancelListener createRatingPromptListener(final ArchiveTaskBase task, final String preferenceKey) {
        return new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface cancelledDialog) {
                controller.discard(task.id);

                if (preferenceKey != null) {
                    final SharedPreferences prefs = prefs();
                    final SharedPreferences.Editor editor = prefs.edit();
                    long longPreference = prefs.getLong(preferenceKey, 0);

                    longPreference++;
                    editor.putLong(preferenceKey, longPreference).commit();
                }

                // Closes the result dialog before the rating dialog takes its place in dialog.
                dismissAll();
                Analytics.getInstance().sendEvent("askrating", null, 0);

                AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());
                final String appName = host.getActivity().getString(R.string.app_name);

                builder.setTitle(host.getActivity().getString(R.string.rate, appName));
                final String rateTitle = "\u2606 " + host.getActivity().getString(R.string.rate,
                        appName) + " \u2606";

                LayoutInflater inflater = LayoutInflater.from(host.getActivity());
                final View dlgRate = inflater.inflate(R.layout.dialog_rate, null);

                ((TextView) dlgRate.findViewById(R.id.message)).setText(host.getActivity()
                        .getString(R.string.rate_in_google_play, appName));

                // Star views in order, so array index i stands for rating i + 1.
                final ImageView views[] = new ImageView[]{
                        (ImageView) dlgRate.findViewById(R.id.one),
                        (ImageView) dlgRate.findViewById(R.id.two),
                        (ImageView) dlgRate.findViewById(R.id.three),
                        (ImageView) dlgRate.findViewById(R.id.four),
                        (ImageView) dlgRate.findViewById(R.id.five),
                };

                // Each star gets its own listener. Every listener greys all stars, sets rating
                // from the tapped view's id, and then lights the first rating stars.
                for (int i = 0; i < 5; i++) {
                    final View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            for (int i = 0; i < views.length; i++) {
                                views[i].setImageDrawable(host.getActivity().getResources().
                                        getDrawable(R.drawable.star_grey));
                            }

                            switch (v.getId()) {
                                case R.id.one:
                                    rating = 1;
                                    break;
                                case R.id.two:
                                    rating = 2;
                                    break;
                                case R.id.three:
                                    rating = 3;
                                    break;
                                case R.id.four:
                                    rating = 4;
                                    break;
                                case R.id.five:
                                    rating = 5;
                                    break;
                            }

                            // For example, tapping the third star sets rating to 3 and turns
                            // indexes 0 to 2 yellow.
                            for (int i = 0; i <= rating - 1; i++) {
                                views[i].setImageDrawable(host.getActivity().getResources().
                                        getDrawable(R.drawable.star_yellow));
                            }
                        }
                    };

                    views[i].setOnClickListener(listener);


                }

                builder.setView(dlgRate);


                // No Thanks discards the job again and adds one more to successCount, on top of
                // the increment already made by this cancel listener.
                builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        controller.discard(task.id);

                        final SharedPreferences prefs = prefs();
                        final SharedPreferences.Editor editor = prefs.edit();
                        long longPreference = prefs.getLong("successCount", 0);
                        longPreference++;
                        editor.putLong("successCount", longPreference).commit();
                    }
                });

                final SharedPreferences prefs = prefs();

                builder.setPositiveButton(rateTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {

                        dialog.cancel();
                        // Only a rating of 4 or 5 opens the store, and a lower rating just closes
                        // the dialog.
                        if (rating >= 4) {
                            try {
                                // Tries the market URI first and falls back to the web page if
                                // that start throws. appRated is stored only after a start
                                // succeeds, so a failure keeps future prompts possible.
                                host.getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id="
                                                + host.getActivity().getPackageName())));
                                prefs.edit().putBoolean("appRated", true).commit();
                            } catch (Exception e) {
                                try {
                                    host.getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id="
                                                    + host.getActivity().getPackageName())));
                                    prefs.edit().putBoolean("appRated", true).commit();
                                } catch (Exception ex) {
                                    log.warn("Cannot open google play", ex);
                                }
                            }
                        }
                    }
                });

                // The rating dialog ignores outside touches and consumes all keys, so only its
                // buttons close it.
                dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnKeyListener(DialogKeyListeners.CONSUME_KEYS);
                dialog.show();
            }
        };
    }

    /**
     * Shows a short toast for a request that involves too many files.
     */
    public static void showTooManyFiles(final Context activity) {
        Toast.makeText(activity, R.string.error_too_many_files, Toast.LENGTH_SHORT).show();
    }


    /**
     * Replaces any dialog with the error report for a FAILED job. The message comes from the
     * task's errorMessage name, and the buttons depend on whether the job was a multi-extract.
     */
    public final void showErrorDialog(final ArchiveTaskBase task) {
        dismissAll();

        final ErrorMessageBuilder builder = new ErrorMessageBuilder(host.getActivity());
        // Only a MultiExtractTask gets the skip-errors, continue-extracting and failed-file
        // handling below.
        final boolean extract = task instanceof MultiExtractTask;

        task.accept(builder);

        final String errorCode = task.errorMessage;

        // A failed account-name lookup is dropped with no dialog.
        if (task instanceof NetGetAccountNameTask) {
            controller.discard(task.id);
            return;
        }

        // errorCode may be null (an error with no known message).
        // Both branches cast the task to NetTask. A retry job is started with the same server id,
        // and the failed job is discarded without a dialog.
        if ((task instanceof NetConnectTask) || "expired_access_token".equals(errorCode)) {
            final NetTask netTask = (NetTask) task;
            final NetDisconnectTask retry = new NetDisconnectTask();

            retry.setServerId(netTask.getServerId());

            controller.start(retry, host.getActivity());
            controller.discard(task.id);
            return;
        }

        // Cancelling the error dialog discards the job and adds one to errorCount, which in turn
        // blocks any later rating prompt.
        final DialogInterface.OnCancelListener listener = createDismissListener(task, "errorCount");
        final boolean unknownError;
        // A null, empty or blank error code is tracked and shown as an unknown error.
        if (StringUtils.isBlank(errorCode)) {
            Analytics.getInstance();
            Analytics.trackScreen("DIALOG_UNKNOWN_ERROR");
            unknownError = true;
        } else {
            Analytics.getInstance();
            Analytics.trackScreen("DIALOG_ERROR");
            unknownError = false;
        }

        // Only an MultiExtractTask with overwrite set counts as skipping errors.
        final boolean skipErrors = extract && ((MultiExtractTask) task).overwrite;
        int messageId;
        boolean knownError = false;

        // An unknown error has no name to look up.
        if (unknownError) {
            messageId = R.string.error_occured;
        } else {
            // Maps the error name to a string resource id. The seven ids below count as known
            // errors and get the "this does not sound right" link instead of a Show Details
            // button.
            messageId = AppInfo.getStringResourceId(host.getActivity(), task.errorMessage);
            switch (messageId) {
                case R.string.cannot_find_file:
                case R.string.cannot_overwrite_file:
                case R.string.cannot_overwrite_folder:
                case R.string.file_is_html:
                case R.string.file_is_not_an_archive:
                case R.string.no_space_left_on_device:
                case R.string.read_only_file_system:
                    knownError = true;
            }
        }

        final View errorView = LayoutInflater.from(host.getActivity()).inflate(R.layout.dialog_known_error, null);
        final CheckBox checkBox = (CheckBox) errorView.findViewById(R.id.dialog_execution_error_skip_errors_check_box);
        final LinearLayout nameLayout = (LinearLayout) errorView.findViewById(R.id.dialog_execution_error_name_layout);
        final TextView name = (TextView) errorView.findViewById(R.id.dialog_execution_error_name_label_text_view);
        final TextView value = (TextView) errorView.findViewById(R.id.dialog_execution_error_name_text_view);
        final TextView soundWrong = (TextView) errorView.findViewById(R.id.this_does_not_sound_right);
        soundWrong.setText(Html.fromHtml("<a href='#'>" + host.getActivity()
                .getString(R.string.this_does_not_sound_right) + "</a>"));
        final TextView message = (TextView) errorView.findViewById(R.id.message);

        // The failed file's name row appears only for a multi-extract that recorded one, and only
        // the file name part of the path is shown.
        final String fileName = extract ? ((MultiExtractTask) task).failedFile : null;
        if (!StringUtils.isBlank(fileName)) {
            nameLayout.setVisibility(View.VISIBLE);
            name.setText(host.getActivity().getResources().getString(R.string.file_name_2) + ": ");
            value.setText(FileUtils.getFileName(fileName));
        } else nameLayout.setVisibility(View.GONE);

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(host.getActivity());

        dialogBuilder.setView(errorView);
        dialogBuilder.setTitle(builder.errorMessage);
        // OK runs the retry listener with extracting set to true.
        dialogBuilder.setPositiveButton(R.string.ok, ArchiveDialogs.createRetryListener(host, task, true));
        dialogBuilder.setOnCancelListener(listener);

        // This message takes no format arguments and gets an upgrade hint appended. All other
        // messages are formatted with the task's errorArgs.
        if (messageId == R.string.archive_version_is_not_supported) {
            message.setText(host.getActivity().getString(messageId) +
                    "\n\n" + host.getActivity().getString(R.string.archive_try_upgrading));
        } else {
            // Formats the message with errorArgs, so the argument count must match the resource's
            // placeholders.
            message.setText(host.getActivity().getString(messageId, task.errorArgs.toArray()));
        }

        if (extract) {
            final MultiExtractTask job = (MultiExtractTask) task;

            // Skipping errors at level 1 keeps the specific message and follows the same
            // link-or-details rule as other tasks.
            if (skipErrors && job.level == 1) {
                if (knownError) {
                    soundWrong.setVisibility(View.VISIBLE);
                } else {
                    soundWrong.setVisibility(View.GONE);
                    dialogBuilder.setNeutralButton(R.string.show_details,
                            ArchiveDialogs.createSendReportListener(host, builder.errorMessage, task));
                }
            } else if (skipErrors && job.level > 1) {
                dialogBuilder.setTitle(R.string.some_archives_were_broken);
                message.setText(host.getActivity().getString(R.string.some_of_the_extracted_files_might_be_broken));

                nameLayout.setVisibility(View.GONE);
            } else if (!skipErrors) {
                // Without skipping, a job with more than one file offers Continue, with an
                // overwrite checkbox, and turns the positive button into Abort, which uses the
                // same retry listener.
                if (job.files.size() > 1) {
                    checkBox.setVisibility(View.VISIBLE);
                    dialogBuilder.setNegativeButton(R.string.continue_extracting, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which) {
                            // Drops the first entry from the failed job's list and starts a new
                            // MultiExtractTask on the rest, using the checkbox as overwrite. For
                            // example, [a, b, c] restarts as [b, c].
                            job.files.remove(0);
                            final boolean overwrite = checkBox.isChecked();

                            // The failed job is discarded before its copy starts, so the queue
                            // holds only the new job.
                            controller.discard(job.id);

                            final MultiExtractTask extract = new MultiExtractTask();
                            extract.overwrite = overwrite;
                            extract.archivePath = job.archivePath;

                            for (final String path : job.files) {
                                extract.files.add(path);
                            }

                            controller.start(extract, host.getActivity());
                        }
                    }).setPositiveButton(R.string.abort,
                            ArchiveDialogs.createRetryListener(host, task, true));
                }

                if (knownError) {
                    soundWrong.setVisibility(View.VISIBLE);
                } else {
                    soundWrong.setVisibility(View.GONE);
                    dialogBuilder.setNeutralButton(R.string.show_details,
                            ArchiveDialogs.createSendReportListener(host, builder.errorMessage, task));
                }
            }
        } else if (knownError) {
            soundWrong.setVisibility(View.VISIBLE);
        } else {
            soundWrong.setVisibility(View.GONE);
            dialogBuilder.setNeutralButton(R.string.show_details,
                    ArchiveDialogs.createSendReportListener(host, builder.errorMessage, task));
        }

        // For an extract whose path is too long, a View Archive link is added. Cancelling the
        // dialog then also starts a listing of the archive.
        if (messageId == R.string.path_in_archive_too_long && task instanceof ExtractTask) {
            final TextView view = (TextView) errorView.findViewById(R.id.view_archive_link);
            view.setText(Html.fromHtml("<a href='#'>" + host.getActivity().getString(R.string.view_archive) + "</a>"));
            view.setVisibility(View.VISIBLE);

            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialog) {
                    // Runs the original listener first, so the job is discarded and errorCount is
                    // counted before the listing starts.
                    listener.onCancel(dialog);

                    ListTask job = new ListTask();
                    job.path = ((ExtractTask) task).archivePath;
                    controller.start(job, host.getActivity());
                }
            });

            // The link cancels the dialog, which runs the wrapped cancel listener above.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
        }

        dialog = ArchiveDialogs.showDialog(dialogBuilder);

        // Set after showing, because the details listener needs the dialog instance that is now
        // displayed.
        soundWrong.setOnClickListener(ArchiveDialogs.createErrorDetailsListener(host, dialog, messageId, builder.errorMessage, task));
    }

    /**
     * The default shared preferences, which hold appRated, errorCount and successCount.
     */
    final SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(host.getActivity());
    }

    /**
     * Shows the reusable non-cancellable "stopping" dialog while a job winds down, after closing
     * the others.
     */
    private void showStopping(final ArchiveTaskBase task) {
        dismissAll();

        if (stoppingDialog == null) {
            stoppingDialog = new ProgressDialog(host.getActivity());
            stoppingDialog.setCancelable(false);
            stoppingDialog.setCanceledOnTouchOutside(false);
            stoppingDialog.setMessage(host.getActivity().getResources().getString(R.string.stopping));
            stoppingDialog.setOnKeyListener(DialogKeyListeners.CONSUME_KEYS);
        }

        stoppingDialog.show();
        // For a network job, the listing is refreshed while it stops.
        if (task instanceof NetTask) {
            if (host != null) host.refreshListing();
        }
    }


    /**
     * Builds a cancel listener that discards the job and, when a key is given, adds one to that
     * stored counter. For example, an errorCount of 3 becomes 4, and a missing value counts from 0
     * to 1.
     */
    private DialogInterface.OnCancelListener createDismissListener(final ArchiveTaskBase task, final String preferenceKey) {
        return new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                controller.discard(task.id);

                if (preferenceKey != null) {
                    final SharedPreferences prefs = prefs();
                    final SharedPreferences.Editor editor = prefs.edit();
                    long longPreference = prefs.getLong(preferenceKey, 0);

                    longPreference++;
                    editor.putLong(preferenceKey, longPreference).commit();
                }
            }
        };
    }


    /**
     * Builds the progress dialog's Back listener, which finishes the host activity.
     */
    private DialogInterface.OnClickListener createFinishListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                host.getActivity().finish();
            }
        };
    }




}
