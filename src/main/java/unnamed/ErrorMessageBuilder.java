/*
 * Picks a localized error text for a failed task by double dispatch: the task's accept calls the
 * matching visit, which looks up a string resource through the context and stores it in the public
 * errorMessage field. The caller reads errorMessage after the visit. A builder that is reused
 * keeps its last message across visits that set nothing, such as those for the token, open, link,
 * list, account-name and disconnect network tasks.
 */
package unnamed;

import android.content.Context;

import org.xzip.android.archiver.R;

/**
 * Builds a string describing the error condition of the task.
 */
public final class ErrorMessageBuilder implements TaskVisitor {
    /**
     * Visits that set nothing leave the previous value here, or null if none was set.
     */
    public String errorMessage;
    /**
     * Every message is looked up at visit time through this context, so the text follows the
     * current resource configuration.
     */
    private final Context context;

    /**
     * Construct a new ErrorMessageBuilder.
     */
    public ErrorMessageBuilder(Context context) {
        // Nothing is looked up here, and errorMessage stays null until the first visit that sets a
        // message.
        this.context = context;
    }

    @Override
    public final void visit(CompressTask task) {
        errorMessage = context.getResources().getString(R.string.compressing_error);
    }

    @Override
    public final void visit(CopyTask task) {
        errorMessage = context.getResources().getString(R.string.error_copying_file);
    }

    @Override
    public final void visit(MoveTask task) {
        errorMessage = context.getResources().getString(R.string.error_moving_file);
    }

    @Override
    public final void visit(DeleteTask task) {
        errorMessage = context.getResources().getString(R.string.error_deleting_file);
    }

    @Override
    public final void visit(ExtractTask task) {
        errorMessage = context.getResources().getString(R.string.extracting_error);
    }

    /**
     * Shares its message with ExtractTask.
     */
    @Override
    public final void visit(MultiExtractTask task) {
        errorMessage = context.getResources().getString(R.string.extracting_error);
    }

    @Override
    public final void visit(ListTask task) {
        errorMessage = context.getResources().getString(R.string.opening_error);
    }

    @Override
    public final void visit(DownloadTask task) {
        // Local downloads use downloading_error, while a NetCopyTask whose toIndex is 0 uses
        // downloading_error_network.
        errorMessage = context.getResources().getString(R.string.downloading_error);
    }

    /**
     * These visits leave errorMessage unchanged.
     */
    @Override
    public final void visit(NetGetAccessTokenTask task) {
    }

    @Override
    public final void visit(NetGetOpenTask task) {
    }

    @Override
    public final void visit(NetGetLinkTask task) {
    }

    @Override
    public final void visit(NetListTask task) {
    }

    @Override
    public final void visit(NetGetAccountNameTask task) {
    }

    @Override
    public final void visit(NetDisconnectTask task) {
    }

    @Override
    public final void visit(NetConnectTask task) {
        // The message is formatted with the task's host.
        errorMessage = context.getResources().getString(R.string.connecting_error, task.host);
    }


    @Override
    public final void visit(NetCopyTask task) {
        // toIndex is checked first, so when both indexes are 0 the network download message wins.
        // If neither is 0, errorMessage stays unchanged.
        if (task.toIndex == 0)
            errorMessage = context.getResources().getString(R.string.downloading_error_network);
        else if (task.fromIndex == 0)
            errorMessage = context.getResources().getString(R.string.uploading_error);
    }

    @Override
    public final void visit(NetDeleteTask task) {
        // The network delete shares error_deleting_file with DeleteTask, so both failures read the
        // same.
        errorMessage = context.getResources().getString(R.string.error_deleting_file);
    }

    @Override
    public final void visit(NetRenameTask task) {
        errorMessage = context.getResources().getString(R.string.error_renaming_file);
    }

    @Override
    public final void visit(NetCreateDirTask task) {
        errorMessage = context.getResources().getString(R.string.error_creating_new_folder);
    }

}
