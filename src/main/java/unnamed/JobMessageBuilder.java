/*
 * Acts as a TaskVisitor: after visiting a task, message holds the text for that task's kind,
 * formatted with the file name of its main path where the string takes one. Every network task
 * shares one string, while delete, download and connect have fixed texts. Each visit overwrites
 * message, so only the last visited task's text is kept.
 */
package unnamed;

import android.content.res.Resources;

import java.io.File;

import org.xzip.android.archiver.R;

/**
 * The progress text of a job, for the progress dialog and the notification.
 */
public final class JobMessageBuilder implements TaskVisitor {
    /**
     * Null until the first visit; each visit replaces it.
     */
    public String message;
    private final Resources resources;

    public JobMessageBuilder(Resources resources) {
        this.resources = resources;
    }

    @Override
    public void visit(CompressTask t) {
        // Only the archive's file name is shown, e.g. "/sdcard/out/a.zip" gives "a.zip".
        message = resources.getString(R.string.job_compressing, name(t.archivePath));
    }

    @Override
    public void visit(CopyTask t) {
        message = resources.getString(R.string.job_copying, name(t.destination));
    }

    @Override
    public void visit(DeleteTask t) {
        message = resources.getString(R.string.job_deleting);
    }

    @Override
    public void visit(DownloadTask t) {
        message = resources.getString(R.string.job_downloading);
    }

    @Override
    public void visit(ExtractTask t) {
        message = resources.getString(R.string.job_extracting, name(t.archivePath));
    }

    @Override
    public void visit(ListTask t) {
        message = resources.getString(R.string.job_opening, name(t.path));
    }

    @Override
    public void visit(MoveTask t) {
        message = resources.getString(R.string.job_moving, name(t.target));
    }

    @Override
    public void visit(MultiExtractTask t) {
        // Names the first of the files; with an empty list name(null) gives an empty string, so
        // the text still formats.
        message = resources.getString(R.string.job_extracting, name(t.files.isEmpty() ? null : t.files.get(0)));
    }

    @Override
    public void visit(NetConnectTask t) {
        message = resources.getString(R.string.job_connecting);
    }

    @Override
    public void visit(NetCopyTask t) {
        message = resources.getString(R.string.job_network);
    }

    @Override
    public void visit(NetCreateDirTask t) {
        message = resources.getString(R.string.job_network);
    }

    @Override
    public void visit(NetDeleteTask t) {
        message = resources.getString(R.string.job_network);
    }

    @Override
    public void visit(NetDisconnectTask t) {
        message = resources.getString(R.string.job_network);
    }

    @Override
    public void visit(NetGetAccessTokenTask t) {
        message = resources.getString(R.string.job_network);
    }

    @Override
    public void visit(NetGetAccountNameTask t) {
        message = resources.getString(R.string.job_network);
    }

    @Override
    public void visit(NetGetLinkTask t) {
        message = resources.getString(R.string.job_network);
    }

    @Override
    public void visit(NetListTask t) {
        message = resources.getString(R.string.job_network);
    }

    @Override
    public void visit(NetGetOpenTask t) {
        message = resources.getString(R.string.job_network);
    }

    @Override
    public void visit(NetRenameTask t) {
        message = resources.getString(R.string.job_network);
    }

    private static String name(String path) {
        // Null becomes an empty string so getString always gets an argument; File.getName keeps
        // only the text after the last separator.
        return path == null ? "" : new File(path).getName();
    }
}
