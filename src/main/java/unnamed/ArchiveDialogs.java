/*
 * Queues extraction jobs on the activity's job controller and builds the dialogs and click
 * listeners shown after an archive job fails. The two queue methods fill in an ExtractTask or
 * MultiExtractTask and submit it to activity.jobDialogs.controller. The static helpers chain into
 * one another: an error-details or send-report click cancels the current dialog and opens a new
 * one through showDialog. That dialog's Send button starts a FeedbackTask, its Cancel button runs
 * createRetryListener, and closing it removes a MultiExtractTask from the host's job dialogs.
 * Error text is built from string resources joined with newlines.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import com.google.common.base.Joiner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.openintents.filemanager.FileManagerActivity;
import org.xzip.android.archiver.R;

public final class ArchiveDialogs {
    /**
     * Supplies the job controller used by both queue methods, so it must have its jobDialogs set
     * up before either is called.
     */
    private FileManagerActivity activity;

    /**
     * Shared by buildErrorMessage and the error-details dialog, so every piece of error text is
     * separated by exactly one newline.
     */
    private final static Joiner lineJoiner = Joiner.on("\n");

    public ArchiveDialogs(FileManagerActivity activity) {
        this.activity = activity;
    }

    /**
     * Only queues the job. A null entries array leaves the entry list as created, and a null
     * password sets no job message.
     */
    public final void queueExtraction(File archive, String folder, String prefix, final String[] entries, boolean open, String password) {
        // The extension is tracked before the task is built, so it is recorded even if submission
        // later fails.
        Analytics.getInstance().trackExtract(FileUtils.getNormalizedExtension(archive.getName()));

        ExtractTask extractTask = new ExtractTask();
        // The id is the current time in milliseconds cast to int. The same id is passed to
        // setJobMessage below.
        extractTask.id = (int)System.currentTimeMillis();
        extractTask.archivePath = archive.getPath();
        extractTask.destination = folder;
        extractTask.prefix = prefix;
        // The open flag is stored in the task's filtered field.
        extractTask.filtered = open;
        // When entries is given, only those entry names go into includes; otherwise includes keeps
        // whatever the new task starts with.
        if (entries != null) extractTask.includes.addAll(Arrays.asList(entries));

        // setJobMessage runs before submit, so the password is already registered under the task
        // id when the job is queued.
        JobController jobControllerRef = this.activity.jobDialogs.controller;
        if (password != null) {
            jobControllerRef.setJobMessage(extractTask.id, password);
        }
        jobControllerRef.submit(extractTask, this.activity);
    }
    /**
     * Builds one task for all archives, and each archive's extension is tracked separately. The
     * target folder goes into archivePath rather than a destination field, and overwrite is forced
     * off. An empty list still submits a task with no files.
     */
    public final void queueMultiExtraction(List<File> archives, String folder) {
        MultiExtractTask task = new MultiExtractTask();
        for (File archive : archives) {
            Analytics.getInstance().trackExtract(FileUtils.getNormalizedExtension(archive.getName()));
            task.files.add(archive.getPath());
        }
        task.archivePath = folder;
        task.overwrite = false;
        this.activity.jobDialogs.controller.submit(task, this.activity);
    }

    /**
     * Returns the dialog after it is shown, so callers can still attach a cancel listener, as the
     * report and error-details listeners do. Touches outside the dialog do not cancel it.
     */
    public static AlertDialog showDialog(AlertDialog.Builder builder) {
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // consume back-key releases so the back key does not close the dialog
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the release of the back key is reported as handled; the press and all other
                // keys are left to default handling.
                return (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP);
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * The first click cancels the calling dialog and opens a confirmation. Send starts a
     * FeedbackTask, Cancel uses the retry listener, and dismissing removes a MultiExtractTask from
     * the job dialogs.
     */
    public static DialogInterface.OnClickListener createSendReportListener(final ActivityHost host, final String title, ArchiveTaskBase report) {
        // asks to send feedback and if agrees, sends it
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog that was clicked is cancelled before the confirmation is built, so
                // only one dialog is on screen at a time.
                dialog.cancel();
                // The confirmation shows the task's stored errorReport as its message. Cancel uses
                // a retry listener with retry set to true.
                showDialog(new AlertDialog.Builder(host.getActivity()).setTitle(title).setMessage(report.errorReport).setPositiveButton(R.string.send_report, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if (report != null) {
                            // A MultiExtractTask is taken out of the job dialogs before the report
                            // is sent.
                            if (report instanceof MultiExtractTask) {
                                host.getJobDialogs().remove(report);
                            }
                            new FeedbackTask(host, report).execute();
                        }
                    }
                }).setNegativeButton(R.string.bookmarks_cancel, createRetryListener(host, report, true))).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Closing the confirmation in any way that cancels it removes a
                        // MultiExtractTask from the job dialogs. The button handlers call cancel,
                        // so they trigger this path too.
                        if (report instanceof MultiExtractTask) {
                            host.getJobDialogs().remove(report);
                        }
                    }
                });
            }
        };
    }

    /**
     * Returns a view click handler that closes the given dialog and opens a detailed explanation
     * for the resource id exceptionId. The new dialog has the same Send and Cancel buttons and the
     * same cancel handling as the send-report flow.
     */
    public static View.OnClickListener createErrorDetailsListener(final ActivityHost host, final DialogInterface dialog, final int exceptionId, final String title, final ArchiveTaskBase report) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity()).setTitle(title);
                String error = "";
                // An id not listed here leaves error as the empty string. The message is then
                // built from that and report.errorReport only.
                switch (exceptionId) {
                    case R.string.read_only_file_system:
                        error = buildErrorMessage(host.getActivity()
                                , R.string.we_detected_read_only_fs
                                , R.string.impossible_extract_or_copy
                                , R.string.choose_another_directory
                        );
                        break;
                    case R.string.file_is_not_an_archive:
                        error = buildErrorMessage(host.getActivity()
                                , R.string.we_detected_not_archive
                                , R.string.impossible_extract_unknown_structure
                                , R.string.likely_download_error
                                , R.string.download_again
                        );
                        break;
                    case R.string.no_space_left_on_device:
                        error = buildErrorMessage(host.getActivity()
                                , R.string.we_detected_no_space
                                , R.string.impossible_extract_or_copy
                                , R.string.clean_up_and_delete_old_files
                        );
                        break;
                    case R.string.file_is_html:
                        error = buildErrorMessage(host.getActivity()
                                , R.string.we_detected_html
                                , R.string.impossible_extract_no_files
                                , R.string.likely_download_error, R.string.download_again
                        );
                        break;
                    case R.string.cannot_find_file:
                        error = buildErrorMessage(host.getActivity()
                                , R.string.split_archives_consist_of_several_files
                                , R.string.to_extract_original_files_you_need_all_of_them
                                , R.string.we_cannot_find_some_parts_of_the_archive
                        );
                        break;
                    // Both overwrite errors map to one shared explanation.
                    case R.string.cannot_overwrite_file:
                    case R.string.cannot_overwrite_folder:
                        error = buildErrorMessage(host.getActivity()
                                , R.string.tried_to_overwrite_existing
                                , R.string.just_repeat_extraction_to_new_folder
                                , R.string.there_will_be_no_file_folder_with_same_name
                        );
                        break;

                }
                // The explanation and the raw report are joined with a newline. With three
                // explanation ids, error ends in a newline, which gives "a\nb\nc\n\nm\n\nreport",
                // so a blank line sits before the report text.
                String message = lineJoiner.join(Arrays.asList(error, report.errorReport));
                showDialog(
                        builder.setMessage(message)
                                .setNegativeButton(R.string.bookmarks_cancel, createRetryListener(host, report, true))
                                .setPositiveButton(R.string.send_report, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        if (report != null) {
                                            if (report instanceof MultiExtractTask) {
                                                host.getJobDialogs().remove(report);
                                            }
                                            new FeedbackTask(host, report).execute();
                                        }
                                    }
                                })
                ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (report instanceof MultiExtractTask) {
                            host.getJobDialogs().remove(report);
                        }
                    }
                });
            }
        };
    }

    /**
     * Each id becomes one line, followed by an empty line, the if_mistake_send_report text, and a
     * trailing empty element. For example, ids a, b, c give six elements joined as
     * "a\nb\nc\n\nm\n", where m is that text.
     */
    private static String buildErrorMessage(Context context, Integer... messages) {
        List<String> messageList = new ArrayList<String>();
        for (Integer message : messages) {
            messageList.add(context.getString(message));
        }
        messageList.add("");
        messageList.add(context.getString(R.string.if_mistake_send_report));
        messageList.add("");
        return lineJoiner.join(messageList);
    }

    /**
     * Cancels the dialog after removing an unfinished MultiExtractTask; a completed one stays in
     * the job dialogs. When retry is true and the ad checks pass, it then shows a ready
     * interstitial, or starts loading one if none is ready.
     */
    public static DialogInterface.OnClickListener createRetryListener(final ActivityHost ActivityHost, final ArchiveTaskBase report, final boolean retry) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (report != null) {
                    if (report instanceof MultiExtractTask) {
                        // A MultiExtractTask is removed from the job dialogs only while it is not
                        // complete.
                        if(report.status != JobState.COMPLETE) {
                            ActivityHost.getJobDialogs().remove(report);
                        }
                    }
                }
                dialog.cancel();
                // Both AdManager.isAdFreeUser returning true and retry being true are needed to
                // reach any ad handling.
                if (AdManager.isAdFreeUser(ActivityHost.getActivity()) && retry) {
                    AdManager adsManager = ActivityHost.getAdsManager();
                    // All four checks must hold: a banner holder exists, ads are enabled, nothing
                    // is purchased, and canShowAd allows it.
                    if (adsManager.bannerAds != null && adsManager.adsEnabled && !adsManager.isPurchased() && adsManager.canShowAd()) {
                        if (adsManager.bannerAds.interstitial != null && adsManager.bannerAds.interstitial.isReady()) {
                            if (adsManager.bannerAds.interstitial != null) {
                                adsManager.bannerAds.interstitial.show();
                            }
                            // After the interstitial is shown, the method returns early, so no new
                            // load is started.
                            return;
                        }
                        // Interstitial not ready, load it for later
                        adsManager.bannerAds.loadInterstitial(adsManager.requestSource.get());
                    }
                }
            }
        };
    }
}
