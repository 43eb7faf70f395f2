/*
 * Runs on a background thread and turns a LIST result file into an ArchiveListing for the callback
 * on the main thread. A read failure is only logged, and the callback is then never called.
 */
package unnamed;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the result file of a LIST job (entry tree, encrypted flag, comment, as ArchiveJobRunner
 * writes them) off the main thread and hands it to the callback.
 */
public final class ArchiveLoadTask extends AsyncTask<Void, Void, ArchiveListing> {
    private static final Logger logger = AndroidLoggerFactory.getLogger(ArchiveLoadTask.class);

    private final File file;
    private final Callback<ArchiveListing> callback;

    public ArchiveLoadTask(File file, Callback<ArchiveListing> callback) {
        this.file = file;
        this.callback = callback;
    }

    @Override
    protected ArchiveListing doInBackground(Void... params) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            try {
                // The three reads must follow the writer's order: the entry tree, then the
                // boolean, then the UTF string.
                ArchiveListing listing = new ArchiveListing(ListResultWriter.readFrom(in));
                listing.encrypted = in.readBoolean();
                listing.comment = in.readUTF();
                return listing;
            } finally {
                // Closes the file on success and on a parse error alike.
                in.close();
            }
        } catch (IOException e) {
            logger.error("Cannot read " + file, e);
            // A null result makes onPostExecute skip the callback, so the caller hears nothing of
            // the failure.
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArchiveListing listing) {
        if (listing != null) {
            callback.accept(listing);
        }
    }
}
