package unnamed;

import com.google.common.base.Strings;

import java.io.File;
import java.util.List;

import org.openintents.filemanager.FileManagerActivity;

public final class ArchiveLauncher {
    private final boolean isB1Format;

    private FileManagerActivity activity;

    public ArchiveLauncher(FileManagerActivity activity, boolean isB1Format) {
        this.activity = activity;
        this.isB1Format = isB1Format;
    }

    /**
     * The job is only queued here. Selection mode is ended right after submission.
     */
    public final void archiveFiles(List<File> files, File archive, String password, long maxPartSize) {
        submitArchiveJob(files, archive, password, maxPartSize);
        this.activity.endSelectionMode();
    }

    /**
     * Creates a compress job and hands it to the job controller.
     */
    private void submitArchiveJob(List<File> selectedFiles, File archive, String password, long maxPartSize) {
        // Analytics gets the lower-case format, e.g. "b1" or "zip".
        String format = isB1Format ? "B1" : "ZIP";
        Analytics.getInstance().trackCompress(format.toLowerCase());
        CompressTask archiveTask = new CompressTask();
        // The id is the current time in milliseconds cast to int. The same id is passed to
        // setJobMessage below.
        archiveTask.id = (int)System.currentTimeMillis();
        for (File selectedFile : selectedFiles) {
            archiveTask.files.add(selectedFile.getPath());
        }
        archiveTask.format = format;
        archiveTask.archivePath = archive.getPath();
        archiveTask.level = maxPartSize;

        JobController controller = this.activity.jobDialogs.controller;

        // The password and usePassword are set before submit, so the job already carries them
        // when it is queued.
        if (!Strings.isNullOrEmpty(password)) {
            controller.setJobMessage(archiveTask.id, password);
            archiveTask.usePassword = true;
        }

        controller.submit(archiveTask, this.activity);
    }
}
