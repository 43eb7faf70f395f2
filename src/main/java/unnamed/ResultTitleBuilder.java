/*
 * Picks the title for a finished job by task type through the TaskVisitor callbacks. The caller
 * hands the builder to a task, the matching visit stores one string resource in title, and the
 * caller reads title afterwards. Compress, copy, delete, download, list and move each have their
 * own text, and title stays null until a visit has run.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;

import java.io.File;

import org.xzip.android.archiver.R;

/**
 * The title shown when a job has completed (result dialog and notification).
 */
public final class ResultTitleBuilder implements TaskVisitor {
    /**
     * Public and overwritten by every visit, so a builder reused across tasks reports the latest
     * task only.
     */
    public String title;
    private final Resources resources;

    public ResultTitleBuilder(Context context) {
        // Only the Resources are kept, not the Context itself.
        this.resources = context.getResources();
    }

    @Override
    public void visit(CompressTask t) {
        title = resources.getString(R.string.result_compressed);
    }

    @Override
    public void visit(CopyTask t) {
        title = resources.getString(R.string.result_copied);
    }

    @Override
    public void visit(DeleteTask t) {
        title = resources.getString(R.string.result_deleted);
    }

    @Override
    public void visit(DownloadTask t) {
        title = resources.getString(R.string.result_downloaded);
    }

    @Override
    public void visit(ExtractTask t) {
        title = resources.getString(R.string.result_extracted);
    }

    @Override
    public void visit(ListTask t) {
        title = resources.getString(R.string.result_opened);
    }

    @Override
    public void visit(MoveTask t) {
        title = resources.getString(R.string.result_moved);
    }

    @Override
    public void visit(MultiExtractTask t) {
        // Reuses the extract text, so single and multiple extraction read the same to the user.
        title = resources.getString(R.string.result_extracted);
    }

    @Override
    public void visit(NetConnectTask t) {
        // Every network task gets this same generic text, with no wording for the particular
        // operation.
        title = resources.getString(R.string.result_done);
    }

    @Override
    public void visit(NetCopyTask t) {
        title = resources.getString(R.string.result_done);
    }

    @Override
    public void visit(NetCreateDirTask t) {
        title = resources.getString(R.string.result_done);
    }

    @Override
    public void visit(NetDeleteTask t) {
        title = resources.getString(R.string.result_done);
    }

    @Override
    public void visit(NetDisconnectTask t) {
        title = resources.getString(R.string.result_done);
    }

    @Override
    public void visit(NetGetAccessTokenTask t) {
        title = resources.getString(R.string.result_done);
    }

    @Override
    public void visit(NetGetAccountNameTask t) {
        title = resources.getString(R.string.result_done);
    }

    @Override
    public void visit(NetGetLinkTask t) {
        title = resources.getString(R.string.result_done);
    }

    @Override
    public void visit(NetListTask t) {
        title = resources.getString(R.string.result_done);
    }

    @Override
    public void visit(NetGetOpenTask t) {
        title = resources.getString(R.string.result_done);
    }

    @Override
    public void visit(NetRenameTask t) {
        title = resources.getString(R.string.result_done);
    }

    private static String name(String path) {
        return path == null ? "" : new File(path).getName();
    }
}
