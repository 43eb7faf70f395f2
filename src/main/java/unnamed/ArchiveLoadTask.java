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
public final class ArchiveLoadTask extends AsyncTask<Void, Void, TaskHolder> {
    private static final Logger logger = AndroidLoggerFactory.getLogger(ArchiveLoadTask.class);

    private final File file;
    private final Callback<TaskHolder> callback;

    public ArchiveLoadTask(File file, Callback<TaskHolder> callback) {
        this.file = file;
        this.callback = callback;
    }

    @Override
    protected TaskHolder doInBackground(Void... params) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            try {
                TaskHolder holder = new TaskHolder(ListResultWriter.readFrom(in));
                holder.finished = in.readBoolean();
                holder.message = in.readUTF();
                return holder;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            logger.error("Cannot read " + file, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(TaskHolder holder) {
        if (holder != null) {
            callback.accept(holder);
        }
    }
}
