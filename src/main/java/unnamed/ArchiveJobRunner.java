/*
 * Runs background jobs by dispatching on the task type: local archive and file jobs (compress,
 * copy, move, delete, extract, list), saving a content URI to a local file, and remote-server jobs
 * that go through a NetworkSession. Most visit methods follow the same sequence on the current
 * JobThread: set a label, mark the task RUNNING and saveJob, do the work, then mark it COMPLETE
 * and saveJob again, rethrowing checked IOExceptions wrapped in RuntimeException. Remote jobs
 * share sessions through ExecutionManager.getSessions(), keyed by server id, and mark the session
 * busy while they run. Extraction and listing share one reader-selection routine that picks
 * readers from the file name and header bytes.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.io.ByteProcessor;
import com.google.common.io.ByteSource;
import com.google.common.io.Files;

import org.xzip.android.archiver.R;

/**
 * Each visit method reads its JobThread from JobThread.currentThread(), so the visit methods have
 * to run on a job's thread, not on the caller's.
 */
public final class ArchiveJobRunner implements TaskVisitor {

    /**
     * Used to reach the content resolver, stored server settings, string resources and the per-job
     * result file.
     */
    final Context context;

    public ArchiveJobRunner(final Context context) {
        this.context = context;
    }

    @Override
    public final void visit(final CompressTask task) {
        final String fmt = task.format;
        final File target = new File(task.archivePath);
        // The label is set before the first saveJob, so the stored job already carries it while it
        // is RUNNING.
        task.label = "Compress (fmt: " + fmt + ", dst: " + target + ")";
        final JobThread t = JobThread.currentThread();
        task.status = JobState.RUNNING;
        t.saveJob();
        // Format "B1" uses B1Archiver; every other format uses ZipCompressor.
        final ArchiveAction archive = fmt.equals("B1") ? new B1Archiver() : new ZipCompressor();
        try {
            // With usePassword set, the password is the thread's pending message, and a null
            // message fails with NullPointerException before any archive is written; without it
            // the archiver gets null.
            final String pass = task.usePassword ? Preconditions.checkNotNull(t.takeMessage()) : null;
            // The compression level is passed through unchanged; progress and cancellation go
            // through the thread argument.
            archive.archive(FileUtils.toFileList(task.files), target, t, pass, task.level);
            task.status = JobState.COMPLETE;
            t.saveJob();
        } catch (final IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Every outcome, including failure, sends the status "/".
            t.sendStatus("/");
        }
    }

    @Override
    public final void visit(final CopyTask task) {
        final File dest = new File(task.destination);
        task.label = "Copy (dst: " + dest + ")";
        final JobThread t = JobThread.currentThread();
        task.status = JobState.RUNNING;
        t.saveJob();
        try {
            final File[] files = FileUtils.toFiles(task.files);
            // The total byte count is computed first so copyEntries can scale every progress
            // report against the whole job, not against each file.
            final long totalSize = FileUtils.computeSize(files, t);
            // The running count starts at 0 and copyEntries threads it through its return values.
            copyEntries(t, files, dest, 0, totalSize);
            task.status = JobState.COMPLETE;
            t.saveJob();
        } catch (final IOException e) {
            throw new RuntimeException(e);
        } finally {
            t.sendStatus("/");
        }
    }

    @Override
    public final void visit(final MoveTask task) {
        final File dest = new File(task.target);
        task.label = "Move (dst: " + dest + ")";
        final JobThread t = JobThread.currentThread();
        task.status = JobState.RUNNING;
        t.saveJob();
        try {
            final List<String> copy = new ArrayList<String>();
            File file;
            // Each source is renamed into dest first; only sources whose rename fails are copied
            // and then deleted.
            for (final String path : task.files) {
                file = new File(path);
                if (!FileUtils.renameFile(file, new File(dest, file.getName()))) {
                    copy.add(path);
                }
            }
            // Only the sources that failed to rename count toward the size and progress; if every
            // rename succeeded, this array is empty and no copying or deleting happens.
            final File[] files = FileUtils.toFiles(copy);
            final long totalSize = FileUtils.computeSize(files, t);
            final double total = totalSize;
            // part of the progress range is left for deleting the sources
            final double progressTotal = 1.2d * total;
            // Example: 1000 bytes to copy gives n = 1200, so the copy phase reaches only 98 * 1000
            // / 1200 = 81 and the rest is left for the delete phase.
            final long n = (long) progressTotal;

            try {
                copyEntries(t, files, dest, 0, n);
            } catch (final IOException e) {
                throw new RuntimeException(e);
            }

            // Example: with total 1000 and n 1200, p is about 0.833 and 1 - p about 0.167, so
            // deleting moves progress from 81 up to 98.
            final double p = total / (double) n;
            try {
                // Sources are deleted only after every copy has finished; a copy failure throws
                // out of the method above, so no source is deleted.
                deleteEntries(t, files, p, 1 - p);
                task.status = JobState.COMPLETE;
                t.saveJob();
            } catch (final IOException e) {
                throw new RuntimeException(e);
            }
        } catch (final IOException e) {
            throw new RuntimeException(e);
        } finally {
            t.sendStatus("/");
        }
    }

    /**
     * Walks the tree depth first: a directory gets a matching folder created under dest and its
     * children are copied into that folder, and a file goes through copyFile. The running byte
     * count is passed in and returned, so nested calls keep one counter for the whole job.
     */
    private long copyEntries(final JobThread t, final File[] files, final File dest,
            long totalCopied, final long totalSize) throws IOException {
        File to;
        for (final File file : files) {
            to = new File(dest, file.getName());
            if (file.isDirectory()) {
                // The folder returned by createFolders, not the computed path, becomes the
                // destination for the children.
                totalCopied = copyEntries(t, FileUtils.listChildren(file),
                        FolderChildCreator.createFolders(to, PlainNameResolver.INSTANCE),
                        totalCopied, totalSize);
            } else {
                totalCopied = copyFile(t, file, to, totalCopied, totalSize);
            }
            // Skips progress when the job has no bytes, which avoids division by zero. Example:
            // 250 of 1000 bytes gives 98 * 250 / 1000 = 24.
            if (totalSize > 0) {
                t.setProgress((int) (98L * totalCopied / totalSize));
            }
        }
        return totalCopied;
    }

    /**
     * Callers pass the running byte count as the fourth argument and the whole job's size as the
     * fifth: copiedBefore seeds the counter and totalSize is the divisor. Returns the running
     * count after this file.
     */
    private long copyFile(final JobThread t, final File file, final File targetFile,
            final long copiedBefore, final long totalSize) throws IOException {
        // Bytes are written to writer.partFile and commit is called only after the whole source
        // has been copied and the stream closed, so a failed copy never reaches commit.
        final PartFileWriter writer = new PartFileWriter(targetFile, PlainNameResolver.INSTANCE);
        try {
            final OutputStream out = new FileOutputStream(writer.partFile);
            final Long copied;
            try {
                copied = Files.asByteSource(file).read(new ByteProcessor<Long>() {
                    // Seeded with the bytes copied before this file, so progress here continues
                    // from the job's running total instead of restarting at 0.
                    private long totalCopied = copiedBefore;

                    @Override
                    public boolean processBytes(final byte[] buf, final int off, final int size)
                            throws IOException {
                        out.write(buf, off, size);
                        totalCopied += (long) size;
                        if (totalSize != 0) {
                            // Example: 400 bytes copied before plus 100 in this buffer, out of
                            // 1000, gives 500 * 98 / 1000 = 49.
                            t.setProgress((int) (totalCopied * 98L / totalSize));
                        }
                        // Returning true tells Guava's ByteProcessor to keep reading until the end
                        // of the source.
                        return true;
                    }

                    @Override
                    public Long getResult() {
                        return totalCopied;
                    }
                });
            } catch (final IOException e) {
                // The rethrown IOException carries a message built for this file and keeps the
                // original failure as its cause.
                throw (IOException) new IOException(
                        FileUtils.copyErrorMessage(file)).initCause(e);
            } finally {
                // The output stream is closed before commit, so the part file is complete when it
                // is committed.
                out.close();
            }
            writer.commit();
            return copied;
        } finally {
            // close runs on success and on failure, after any commit.
            writer.close();
        }
    }

    @Override
    public final void visit(final DeleteTask task) {
        task.label = "Delete";
        final JobThread t = JobThread.currentThread();
        task.status = JobState.RUNNING;
        t.saveJob();
        try {
            final File[] files = FileUtils.toFiles(task.files);
            // Deletion uses the whole progress range, from 0 to 1.
            deleteEntries(t, files, 0, 1);
            task.status = JobState.COMPLETE;
            t.saveJob();
        } catch (final IOException e) {
            throw new RuntimeException(e);
        } finally {
            t.sendStatus("/");
        }
    }

    /**
     * Gives each entry an equal share, coef / length, of the progress range that starts at
     * progress. A directory passes its share to its children, which split it again, and the
     * directory is deleted after them. Example: 4 files with coef 1 give d = 0.25, and after the
     * second file progress is 0.5, shown as 49.
     */
    private void deleteEntries(final JobThread t, final File[] files,
            double progress, final double coef) throws IOException {
        final double d = coef / (double) files.length;
        for (final File file : files) {
            // Checked before each entry, so a cancel stops the job between entries and leaves the
            // rest in place.
            t.checkCancelled();
            if (file.isDirectory()) {
                // The recursive call reports progress inside this entry's share; the local
                // progress advances by d only after the directory itself is deleted.
                deleteEntries(t, FileUtils.listChildren(file), progress, d);
            }
            FileUtils.deleteFile(file);
            progress += d;
            t.setProgress((int) (98.0 * progress));
        }
    }

    @Override
    public final void visit(final ExtractTask task) {
        // The task path goes through SplitArchiveResolver.resolveFirstVolume before it is used for
        // the label, the check and the extraction.
        final File archivePath = SplitArchiveResolver.resolveFirstVolume(new File(task.archivePath));
        final File dest = new File(task.destination);
        task.label = "Extract (src: " + archivePath.getName() + ", sz: " + archivePath.length() + ", dst: " + dest
                + ")";
        final JobThread t = JobThread.currentThread();
        task.status = JobState.RUNNING;
        t.saveJob();
        // This call is outside the try, so if it throws, neither the password handling nor the
        // final "/" status runs.
        FileUtils.requireValidArchive(archivePath);
        try {
            // A non-null dest with a null listing writes files. The excludes apply only when the
            // task is filtered; otherwise null is passed.
            extractArchive(archivePath, dest, t, t.takeMessage(), null, task.prefix, task.includes,
                    task.filtered ? task.excludes : null);
            task.status = JobState.COMPLETE;
            t.saveJob();
        } catch (final PasswordException ex) {
            report(t, task, ex);
        } catch (final IOException e) {
            throw new RuntimeException(e);
        } finally {
            t.sendStatus("/");
        }
    }

    @Override
    public final void visit(final MultiExtractTask task) {
        final List<String> files = task.files;
        // A LinkedHashSet drops duplicate resolved paths but keeps first-seen order, so inputs
        // that resolve to the same path are extracted once.
        final LinkedHashSet<String> set = new LinkedHashSet<String>();
        for (final String file : files) {
            set.add(SplitArchiveResolver.resolveFirstVolume(new File(file)).getPath());
        }
        // The task's own list is refilled in place, because it serves as the work queue below and
        // is saved with the job.
        files.clear();
        files.addAll(set);
        final JobThread t = JobThread.currentThread();
        // Each pass handles the head of the queue and removes it once it is done or skipped, so a
        // saved job lists only the files still pending.
        while (!task.files.isEmpty()) {
            final File archivePath = new File(task.files.get(0));
            final File dest = FileUtils.getUniqueTargetFile(new File(task.archivePath), archivePath);
            // Here deleteAfter marks that some file has already failed; once it is set, the label
            // keeps the last label set before that failure.
            if (!task.deleteAfter) {
                task.label = "Extract (src: " + archivePath.getName() + ", sz: " + archivePath.length() + ", dst: "
                        + dest + ")";
            }
            task.status = JobState.RUNNING;
            t.saveJob();
            try {
                FileUtils.requireValidArchive(archivePath);
                // Every archive is extracted whole: no prefix, no includes and no excludes.
                extractArchive(archivePath, dest, t, t.takeMessage(), null, "", Collections.<String>emptyList(),
                        null);
                task.files.remove(0);
            } catch (final PasswordException ex) {
                report(t, task, ex);
                // Returning here leaves the task LOCKED, with this archive still at the head of
                // the queue; the finally block still sends "/".
                return;
            } catch (final Exception ex) {
                task.deleteAfter = true;
                task.failedFile = task.files.get(0);
                t.reportFailure(task, ex);
                // Without overwrite, or once the thread is interrupted, the loop stops with the
                // failed archive still queued. Otherwise level counts skipped failures. Example:
                // with three archives and overwrite set, a failure on the second raises level by
                // one, the third is still extracted, and the task ends FAILED.
                if (!task.overwrite || t.isInterrupted()) {
                    break;
                }
                task.level++;
                task.files.remove(0);
            } finally {
                t.sendStatus("/");
            }
        }
        // Any failure recorded during the loop makes the final status FAILED, even if later
        // archives succeeded.
        task.status = task.deleteAfter ? JobState.FAILED : JobState.COMPLETE;
        t.saveJob();
    }

    @Override
    public final void visit(final ListTask task) {
        final File archivePath = SplitArchiveResolver.resolveFirstVolume(new File(task.path));
        task.label = "List (src: " + archivePath.getName() + ", sz: " + archivePath.length() + ")";
        final JobThread t = JobThread.currentThread();
        task.status = JobState.RUNNING;
        t.saveJob();
        FileUtils.requireValidArchive(archivePath);
        try {
            // The root record is named after the archive path and starts with an empty map of
            // children.
            final ArchiveListing listing = new ArchiveListing(
                    new FileRecord(archivePath.getPath(), null, null, Maps.<String, FileRecord>newHashMap()));
            // A null destination together with a listing collects the archive's entries into the
            // listing instead of writing files.
            extractArchive(archivePath, null, t, t.takeMessage(), listing, null, Collections.<String>emptyList(),
                    null);
            // The result goes to a file keyed by task.id. Unlike the other archive jobs, this
            // method sends no "/" status.
            final OutputStream os = new FileOutputStream(FileUtils.getJobResultFile(context, task.id));
            try {
                // A reader of this file must use the same order: entry tree, encrypted flag, then
                // comment. DataOutputStream.writeUTF throws on null, so a null comment is written
                // as an empty string.
                final DataOutputStream dos = new DataOutputStream(os);
                ListResultWriter.writeTo(listing.root, dos);
                dos.writeBoolean(listing.encrypted);
                dos.writeUTF(StringUtils.nullToEmpty(listing.comment));
            } finally {
                os.close();
            }
            task.status = JobState.COMPLETE;
            t.saveJob();
        } catch (final PasswordException ex) {
            report(t, task, ex);
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final void visit(final DownloadTask task) {
        final JobThread t = JobThread.currentThread();
        task.status = JobState.RUNNING;
        t.saveJob();
        final Uri uri = Uri.parse(task.url);
        File src = null;
        // If the provider exposes an existing local path in "_data", that file is used in place
        // and nothing is copied.
        final String srcPath = queryColumn(uri, "_data");
        if (srcPath != null) {
            src = new File(srcPath);
            if (!src.exists()) {
                src = null;
            }
        }
        if (src != null) {
            task.needsDownload = false;
            task.destination = src.getPath();
            task.status = JobState.COMPLETE;
            t.saveJob();
        } else {
            String fileName = null;
            // Columns are tried in this order, and the first non-blank value becomes the file
            // name.
            for (final String column : new String[]{"_display_name", "title", "name",
                    "_data"}) {
                fileName = queryColumn(uri, column);
                if (fileName != null) {
                    break;
                }
            }
            if (fileName == null) {
                // Falls back to the URI's path, or to "file" when the path is blank or null.
                fileName = MoreObjects.firstNonNull(StringUtils.trimToNull(uri.getPath()),
                        "file");
            }
            try {
                // Above API level ECLAIR_MR1 the public Downloads directory is used; older
                // versions use "/Download" under external storage.
                final File dest = new File(
                        Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 ? Environment
                                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                                .getPath()
                                : Environment
                                .getExternalStorageDirectory()
                                .getPath()
                                + "/Download",
                        FileUtils.getFileName(fileName));
                // An existing file of the same name is kept if tryOpenStream returns true.
                // Otherwise the content is written through openStreamTo, and the path that method
                // returns, taken from writer.target, is stored.
                task.destination = (dest.exists() && tryOpenStream(uri, dest) ?
                        dest : openStreamTo(uri, dest)).getPath();
                task.status = JobState.COMPLETE;
                t.saveJob();
            } catch (final IOException ex) {
                task.needsDownload = false;
                t.reportFailure(task, ex);
                // errorArgs is cleared first so it holds only this failure's entries: the file name
                // for a missing file, or whatever ErrorMessages adds.
                task.errorArgs.clear();
                task.status = JobState.FAILED;
                // FileNotFoundException gets the cannot_find_file message with the file name as
                // its argument; any other error uses ErrorMessages, falling back to saveas_error
                // when it returns null.
                if (ex instanceof FileNotFoundException) {
                    task.errorMessage = AppInfo.getResourceName(context, R.string.cannot_find_file);
                    task.errorArgs.add(fileName);
                } else {
                    String msg = ErrorMessages.getErrorMessage(context, ex, task.errorArgs);
                    if (msg == null) {
                        msg = AppInfo.getResourceName(context, R.string.saveas_error);
                    }
                    task.errorMessage = msg;
                }
                t.saveJob();
            }
        }
    }

    /**
     * Streams the URI's content into the part file of a PartFileWriter and commits only after the
     * whole copy succeeded. Guava's copyTo opens and closes both streams. A null stream from the
     * resolver becomes a NullPointerException naming the URI.
     */
    private File openStreamTo(final Uri uri, final File dest)
            throws IOException {
        final PartFileWriter writer = new PartFileWriter(dest, PlainNameResolver.INSTANCE);
        try {
            new ByteSource() {
                @Override
                public InputStream openStream() throws IOException {
                    return Preconditions.checkNotNull(
                            context.getContentResolver().openInputStream(uri),
                            "Not found: %s", uri);
                }
            }.copyTo(Files.asByteSink(writer.partFile));
            writer.commit();
        } finally {
            writer.close();
        }
        return writer.target;
    }

    /**
     * Returns the first row's value for one column, or null when the query throws, returns no
     * cursor, has no columns or rows, or holds a blank value. The cursor is closed in every case.
     */
    private String queryColumn(final Uri uri, final String column) {
        try {
            final Cursor cursor = context.getContentResolver()
                    .query(uri, new String[]{column}, null, null,
                            null);
            if (cursor != null) {
                try {
                    if (cursor.getColumnCount() > 0 && cursor.moveToFirst()) {
                        final String result = readColumn(cursor, column);
                        if (result != null) {
                            return result;
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (final Exception e) {
            Log.e("JobExecutor", "Cannot query content provider", e);
        }
        return null;
    }

    /**
     * An unknown column gives index -1 and a null result; any exception while reading also gives
     * null. trimToNull makes blank values count as missing.
     */
    private static String readColumn(final Cursor cursor, final String column) {
        try {
            final int index = cursor.getColumnIndex(column);
            if (index >= 0) {
                return StringUtils.trimToNull(cursor.getString(index));
            }
        } catch (final Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Returns true when the provider's content equals the existing file and false when it differs.
     * If the provider reports the source missing, it returns true so the existing file is kept.
     * The AtomicBoolean, which the anonymous class can set, tells that case apart from a
     * FileNotFoundException raised while reading the local file, which is rethrown.
     */
    private boolean tryOpenStream(final Uri uri, final File file)
            throws IOException {
        final AtomicBoolean notFound = new AtomicBoolean();
        try {
            return new ByteSource() {
                @Override
                public InputStream openStream() throws IOException {
                    try {
                        return context.getContentResolver()
                                .openInputStream(uri);
                    } catch (final FileNotFoundException e) {
                        notFound.set(true);
                        throw e;
                    }
                }
            }.contentEquals(Files.asByteSource(file));
        } catch (final FileNotFoundException e) {
            if (!notFound.get()) {
                throw e;
            }
        }
        return true;
    }

    /**
     * Marks the task LOCKED. canRetry is false for a blank message or one of the two no-password
     * messages, such as the one built at the missing-password case below, and true for any other
     * message, such as a rejected password.
     */
    private static void report(final JobThread t, final ArchiveTaskBase task,
            final PasswordException ex) {
        task.status = JobState.LOCKED;
        final String msg = ex.getMessage();
        task.canRetry = !(StringUtils.isBlank(msg) || "No password".equals(msg) || "No password provided"
                .equals(msg));
        t.saveJob();
    }

    /**
     * Tries readers in turn: B1 if the name or the header says B1, then RAR the same way, then
     * ArchiveOpener, then ZipExtractor if the name or the header says zip. When the header
     * confirms a format, that reader's failure ends the search; a name-only match lets the next
     * reader try. Failures are collected in one MultiException.
     */
    private void extractArchive(final File archivePath, final File dest,
            final ProgressReporter t, final String password, final ArchiveListing listing,
            final String filterPath, final List<String> includes,
            final List<String> excludes) throws IOException {
        // The header is read once here and checked against each format below.
        final byte[] magic = FileSignature.readHeader(archivePath);
        MultiException failure = null;
        if (FileUtils.isB1File(archivePath) || FileSignature.isB1(magic)) {
            try {
                new FileTreeWriter(t).write(archivePath, password,
                        dest, listing, filterPath, includes, excludes);
                return;
            } catch (final PasswordException ex) {
                // Password and cancellation errors go straight to the caller instead of being
                // collected, so the other readers never retry them.
                throw ex;
            } catch (final CancellationException ex) {
                throw ex;
            } catch (final Exception ex) {
                failure = new MultiException(ex);
                // The header proves the file is B1, so no other reader is tried.
                if (FileSignature.isB1(magic)) {
                    throw failure;
                }
            }
        }
        if (FileUtils.isRarFile(archivePath) || FileSignature.isRar(magic)) {
            try {
                new RarExtractor(t).extract(archivePath, password,
                        dest, listing, filterPath, includes, excludes);
                return;
            } catch (final RarException ex) {
                // A missing RAR password becomes "No password", which report treats as not
                // retryable. A bad password keeps the exception's text, which makes it retryable.
                if (ex.errorCode == RarErrorCode.MISSING_PASSWORD) {
                    throw new PasswordException("No password", ex);
                }
                if (ex.errorCode == RarErrorCode.BAD_PASSWORD) {
                    throw new PasswordException(ex.toString(), ex);
                }
                if (failure == null) {
                    failure = new MultiException(ex);
                } else {
                    failure.suppressed.add(ex);
                }
                if (FileSignature.isRar(magic)) {
                    throw failure;
                }
            } catch (final CancellationException ex) {
                throw ex;
            } catch (final Exception ex) {
                if (failure == null) {
                    failure = new MultiException(ex);
                } else {
                    failure.suppressed.add(ex);
                }
                if (FileSignature.isRar(magic)) {
                    throw failure;
                }
            }
        }
        // fall back to 7zip, then to the zip reader
        try {
            // Only RuntimeExceptions from ArchiveOpener lead to the zip fallback below; a checked
            // IOException from it propagates unchanged.
            new ArchiveOpener(t).extract(archivePath, dest,
                    password, listing, filterPath, includes, excludes);
            return;
        } catch (final CancellationException ex) {
            throw ex;
        } catch (final RuntimeException ex) {
            final boolean passwordError = ex instanceof PasswordException;
            // A missing password reported by ArchiveOpener ends the search at once, even for zip
            // files.
            if (passwordError && "No password".equals(ex.getMessage())) {
                throw ex;
            }
            Log.d(getClass().getSimpleName(), "Cannot read with 7zip", ex);
            // For a file that is not a zip, a password error is rethrown as is. Otherwise the
            // error is thrown alone when nothing failed earlier, or added to the earlier failures.
            if (!FileUtils.isZipFile(archivePath) && !FileSignature.isZip(magic)) {
                if (passwordError) {
                    throw ex;
                }
                if (failure == null) {
                    throw ex;
                } else {
                    failure.suppressed.add(ex);
                }
                throw failure;
            } else {
                try {
                    new ZipExtractor(t, password).extract(
                            archivePath, dest, listing, filterPath, includes,
                            excludes);
                } catch (final CancellationException ex1) {
                    throw ex1;
                } catch (final PasswordException ex1) {
                    throw ex1;
                } catch (final RuntimeException ex1) {
                    // If ArchiveOpener failed on a password, that error is reported instead of the
                    // zip failure. Otherwise both failures are combined with any earlier ones.
                    if (passwordError) {
                        throw ex;
                    }
                    if (failure == null) {
                        throw new MultiException(ex, ex1);
                    } else {
                        failure.suppressed.add(ex);
                        failure.suppressed.add(ex1);
                    }
                    throw failure;
                }
            }
        }
    }

    /**
     * Prefixes the message with NetworkSession.errorPrefix. A cause whose stack trace already
     * contains the prefix is returned unchanged, so the prefix never appears twice. With a null
     * cause, the result is a bare prefixed IOException.
     */
    private static IOException wrapIOException(final IOException cause, final String msg) {
        final String prefix = NetworkSession.errorPrefix;
        if (cause != null) {
            if (AppInfo.stackTraceOf(cause).contains(prefix)) {
                return cause;
            }
            return (IOException) new IOException(prefix + msg).initCause(cause);
        }
        return new IOException(prefix + msg);
    }

    @Override
    public void visit(final NetListTask task) {

    }

    @Override
    public void visit(final NetConnectTask task) {
        final JobThread t = JobThread.currentThread();
        // The path and host are copied from the stored settings before RUNNING is saved, so the
        // saved job already shows them.
        final ServerSettings s = SettingsProvider.load(this.context, task.getServerId());
        task.path = s.getPath();
        task.host = s.name;
        task.status = JobState.RUNNING;
        t.saveJob();
        // Reuses the session registered for this server id, or creates one that is registered only
        // after a successful login.
        final NetworkSession con = connectionFor(context, task, s);
        // The cancel hook clears the busy flag and calls closeConnection. Failures there
        // are only logged.
        t.addCancelHook(new Runnable() {
            @Override
            public void run() {
                try {
                    con.setBusy(false);
                    con.closeConnection();
                } catch (IOException e) {
                    Log.e("Canceling connect job", e.getMessage());
                }
            }
        });
        con.setBusy(true);
        try {
            boolean connected;
            try {
                // A false result and an exception both end as the same prefixed IOException, which
                // is wrapped in RuntimeException below.
                connected = con.connect();
            } catch (final IOException ex) {
                throw wrapIOException(ex, "Cannot connect to remote server.");
            }
            if (!connected) {
                throw wrapIOException(null, "Cannot connect to remote server.");
            }
            String pass = t.takeMessage();
            // With showHidden false: when secure is set and passiveMode is not, the message or
            // else task.password is used, and a blank value leaves the task LOCKED without
            // connecting further or registering the session. Otherwise the stored password is
            // used. With showHidden true, the message is used as given.
            if (!s.showHidden) {
                if (s.secure && !s.passiveMode) {
                    if (StringUtils.isBlank(pass)) {
                        pass = task.password;
                    }
                    if (StringUtils.isBlank(pass)) {
                        task.status = JobState.LOCKED;
                        t.saveJob();
                        con.setBusy(false);
                        return;
                    }
                } else {
                    pass = s.password;
                }
            }
            boolean loggedIn;
            try {
                loggedIn = con.authenticate(pass);
            } catch (final IOException ex) {
                throw wrapIOException(ex, "Not logged in (check your credentials).");
            }
            if (!loggedIn) {
                throw wrapIOException(null, "Not logged in (check your credentials).");
            }
            if (!s.showHidden) {
                // The password is kept on the session's connection info only when it came from the
                // branch above.
                con.getConnectionInfo().password = pass;
            }
            // Later Net tasks look the session up under this same getServerId() key, so they need a
            // finished connect first.
            ExecutionManager.getSessions().put(task.getServerId(), con);
            final String dirPath = s.getPath();
            String actualRootPath = "/";
            boolean exists = true;
            boolean isFile = false;
            // Example: "/a/b/c" or "/a/b/c/" gives actualRootPath "/a/b/", and lastPathSegment gives
            // "c" as the account name. A blank path or "/" keeps "/".
            if (!(StringUtils.isBlank(dirPath) || dirPath.equals("/"))) {
                String dirPathTmp = dirPath;
                if (dirPathTmp.lastIndexOf("/") != dirPathTmp.length() - 1) {
                    dirPathTmp = dirPathTmp + "/";
                }
                // Example: "/a/b/c/" gives pth "/a/b/c", and cutting after its last slash gives
                // "/a/b/".
                String pth = dirPathTmp.substring(0, dirPathTmp.lastIndexOf("/"));

                actualRootPath = pth.substring(0, pth.lastIndexOf("/") + 1);
            }
            final String accountName = lastPathSegment(dirPath);
            if (!(StringUtils.isBlank(dirPath) || dirPath.equals(File.separator))) {
                try {
                    // Existence is checked as the last segment under its parent path; a failure
                    // counts as not existing.
                    exists = con.exists(actualRootPath, accountName);
                } catch (IOException e) {
                    exists = false;
                    e.printStackTrace();
                }
                if (exists) {
                    try {
                        isFile = con.isFile(actualRootPath, accountName);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // If exists fails or returns false, the stored path is reset to the root.
            // If it succeeds but isFile does not, the stored settings stay as they were.
            if (!exists) {
                s.path = File.separator;
                SettingsProvider.save(this.context, s);
                con.getConnectionInfo().path = File.separator;
                task.path = File.separator;
            } else {
                // When the path names a file, the settings keep the full path while the task gets
                // the parent path and the segment as account. A directory leaves task.path as
                // loaded from the settings.
                if (isFile) {
                    s.path = dirPath;
                    SettingsProvider.save(this.context, s);
                    con.getConnectionInfo().path = dirPath;
                    task.path = actualRootPath;
                    task.account = accountName;
                }
            }
            task.status = JobState.COMPLETE;
            t.saveJob();
        } catch (final IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            con.setBusy(false);
        }
    }

    /**
     * Example: "/a/b/c" and "/a/b/c/" both give "c", and "abc" gives "abc" because lastIndexOf
     * returns -1. A blank path or "/" gives "/".
     */
    public static String lastPathSegment(final String dirPath) {
        String segment = "/";
        if (!(StringUtils.isBlank(dirPath) || dirPath.equals("/"))) {
            String dirPathTmp = dirPath;
            if (dirPathTmp.lastIndexOf("/") != dirPathTmp.length() - 1) {
                dirPathTmp = dirPathTmp + "/";
            }
            String pth = dirPathTmp.substring(0, dirPathTmp.lastIndexOf("/"));

            segment = pth.substring(pth.lastIndexOf("/") + 1, pth.length());
        }
        return segment;
    }

    /**
     * A session created here is not put in the registry; only the connect job registers one.
     */
    private static NetworkSession connectionFor(final Context context, final NetTask task,
            final ServerSettings s) {
        NetworkSession con = ExecutionManager.getSessions().get(task.getServerId());
        if (con == null) {
            con = NetworkSessionFactory.create(JobThread.currentThread(), context, s);
        }
        return con;
    }

    public static NetworkSession connectionFor(final Context context, final int id) {
        NetworkSession con = ExecutionManager.getSessions().get(id);
        if (con == null) {
            // Also reached from threads that are not jobs (the listing provider, the local HTTP
            // server); those get a session without a job.
            final Thread thread = Thread.currentThread();
            con = NetworkSessionFactory.create(thread instanceof JobThread ? (JobThread) thread : null,
                    context, SettingsProvider.load(context, id));
        }
        return con;
    }

    @Override
    public final void visit(final NetDisconnectTask task) {
        final JobThread t = JobThread.currentThread();
        // With no registered session there is nothing to close, so the job completes at once.
        final NetworkSession con = ExecutionManager.getSessions().get(task.getServerId());
        if (con == null) {
            task.status = JobState.COMPLETE;
            t.saveJob();
            return;
        }
        con.setBusy(true);
        try {
            // A failing isAlive counts as not alive. The session is removed from the registry
            // whether or not the server was reached, but it stays registered if logout or
            // closeConnection throws.
            if (NetworkUtils.hasNetworkConnection(context)) {
                boolean alive = false;
                try {
                    alive = con.isAlive();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (alive) {
                    con.logout();
                    con.closeConnection();
                }
            }
            ExecutionManager.getSessions().remove(task.getServerId());
            task.status = JobState.COMPLETE;
            t.saveJob();
        } catch (final IOException ex) {
            con.setBusy(false);
            throw new RuntimeException(ex);
        } finally {
            con.setBusy(false);
        }
    }

    @Override
    public void visit(final NetCopyTask task) {
        final JobThread t = JobThread.currentThread();
        final NetworkSession con = ExecutionManager.getSessions().get(task.getServerId());
        try {
            // setBusy is inside the try, so the finally block clears the flag even when a later
            // step throws.
            con.setBusy(true);
            task.status = JobState.RUNNING;
            t.saveJob();
            con.copyFile(task, t);
            task.status = JobState.COMPLETE;
            t.saveJob();
        } catch (final IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            con.setBusy(false);
        }
    }

    @Override
    public void visit(final NetDeleteTask task) {
        final JobThread t = JobThread.currentThread();
        final NetworkSession con = ExecutionManager.getSessions().get(task.getServerId());
        try {
            con.setBusy(true);
            task.status = JobState.RUNNING;
            t.saveJob();
            con.delete(task, t);
            task.status = JobState.COMPLETE;
            t.saveJob();
        } catch (final IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            con.setBusy(false);
        }
    }

    @Override
    public void visit(final NetRenameTask task) {
        final JobThread t = JobThread.currentThread();
        final NetworkSession con = ExecutionManager.getSessions().get(task.getServerId());
        try {
            con.setBusy(true);
            task.status = JobState.RUNNING;
            t.saveJob();
            if (!con.renameFile(task.path, task.oldName,
                    task.newName)) {
                // A false result becomes a prefixed IOException, which is wrapped in
                // RuntimeException below.
                throw wrapIOException(null, "File or directory name not allowed.");
            }
            task.status = JobState.COMPLETE;
            t.saveJob();
        } catch (final IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            con.setBusy(false);
        }
    }

    @Override
    public void visit(final NetCreateDirTask task) {
        final JobThread t = JobThread.currentThread();
        final NetworkSession con = ExecutionManager.getSessions().get(task.getServerId());
        try {
            con.setBusy(true);
            task.status = JobState.RUNNING;
            t.saveJob();
            // The task stores the name that makeFolder returns, not the one requested.
            task.name = con.makeFolder(task.parent,
                    task.name);
            task.status = JobState.COMPLETE;
            t.saveJob();
        } catch (final IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            con.setBusy(false);
        }
    }

    @Override
    public void visit(final NetGetLinkTask task) {
        final JobThread t = JobThread.currentThread();
        final NetworkSession con = ExecutionManager.getSessions().get(task.getServerId());
        try {
            con.setBusy(true);
            task.status = JobState.RUNNING;
            t.saveJob();
            task.setLink(con.getShareLink(task.url));
            task.status = JobState.COMPLETE;
            t.saveJob();
        } catch (final IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            con.setBusy(false);
        }
    }

    @Override
    public void visit(final NetGetAccountNameTask task) {
        final JobThread t = JobThread.currentThread();
        ServerSettings s = SettingsProvider.load(context, task
                .getServerId());
        // Like the connect job, this can run without a registered session, since connectionFor
        // creates one when needed.
        final NetworkSession con = connectionFor(context, task, s);
        try {
            con.setBusy(true);
            task.status = JobState.RUNNING;
            t.saveJob();
            task.accountName = con.getAccountName(task.accessToken);
            task.status = JobState.COMPLETE;
            t.saveJob();
        } catch (final IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            con.setBusy(false);
        }
    }

    @Override
    public void visit(NetGetAccessTokenTask task) {
        final JobThread t = JobThread.currentThread();
        ServerSettings s = SettingsProvider.load(context, task
                .getServerId());
        final NetworkSession con = connectionFor(context, task, s);
        try {
            con.setBusy(true);
            task.status = JobState.RUNNING;
            t.saveJob();
            task.accessToken = null;
            task.status = JobState.COMPLETE;
            t.saveJob();
        } finally {
            con.setBusy(false);
        }

    }

    @Override
    public void visit(final NetGetOpenTask task) {
        final JobThread t = JobThread.currentThread();
        final ServerSettings s = SettingsProvider.load(this.context, task.getServerId());
        final NetworkSession con = connectionFor(this.context, task, s);
        try {
            // The shared LocalHttpServer instance has its fields overwritten for this file, and
            // totalSize restarts at 0.
            LocalHttpServer server = LocalHttpServer.getInstance();
            con.setBusy(true);
            task.status = JobState.RUNNING;
            t.saveJob();
            // Whether ranges are supported is read from the session and stored on the server
            // before the URL is built.
            final boolean rangesSupported = con.supportsRanges();
            final long startTime = new Date().getTime();
            server.context = this.context;
            server.serverId = task.getServerId();
            server.parent = task.parentId;
            server.path = task.fileName;
            // The size is fetched again for the new file.
            server.totalSize = 0L;
            server.rangeEnabled = rangesSupported;
            task.fileId = new StringBuilder("http://127.0.0.1:")
                    .append(server.serverSocket == null ? -1 : server.serverSocket.getLocalPort())
                    .append("/").append(startTime).append("/")
                    .append(android.net.Uri.encode(server.path)).toString();
            task.status = JobState.COMPLETE;
            t.saveJob();
        } catch (final IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            con.setBusy(false);
        }
    }

}
