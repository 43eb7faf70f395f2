package org.openintents.filemanager;

import android.app.AlertDialog;

import java.io.File;
import java.util.List;

import org.xzip.android.archiver.R;

import unnamed.ArchiveLauncher;
import unnamed.Callback;

/**
 * Receives the second password entry and starts archiving only if it matches the first;
 * firstPassword must not be null.
 */
final class ConfirmPasswordCallback implements Callback {
    final FileManagerActivity activity;
    final String firstPassword;
    final ArchiveLauncher archiveLauncher;
    final List files;
    final File targetDir;
    final long splitSize;

    ConfirmPasswordCallback(FileManagerActivity activity,
        String firstPassword, ArchiveLauncher archiveLauncher,
        List files, File targetDir, long splitSize) {
        this.activity = activity;
        this.firstPassword = firstPassword;
        this.archiveLauncher = archiveLauncher;
        this.files = files;
        this.targetDir = targetDir;
        this.splitSize = splitSize;
    }

    @Override
    public final void accept(Object object) {
        String password = (String) object;
        // A null second entry does not match.
        if (firstPassword.equals(password)) {
            archiveLauncher.archiveFiles(files, targetDir, firstPassword, splitSize);
            return;
        }
        // On mismatch nothing is archived; the dialog only reports it.
        new AlertDialog.Builder(activity)
            .setMessage(R.string.passwords_do_not_match)
            .setNeutralButton(R.string.bookmarks_cancel, new PasswordMismatchListener(this))
            .show();
    }
}
