/*
 * Packs the given files into an archive. archive first totals their size for progress, then builds
 * the parameters and walks the file tree into an ArchiveOutput, which compresses the entries and
 * splits them into volumes. On any failure the inner handler stops the compressor task and closes
 * the volumes, and the outer handler deletes every file in createdFiles before rethrowing.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.google.common.io.Closeables;

/**
 * Packs files into a possibly multi-volume archive. Every file it creates is tracked in
 * createdFiles, so a failure at any step deletes them all.
 */
public final class B1Archiver implements ArchiveAction {
  /**
   * Reporter and counters for the current archive call, read by the helpers that hold a reference
   * to this archiver.
   */
  ProgressReporter listener;
  long totalSize;
  long bytesWritten;
  final Set<File> createdFiles = new HashSet<File>();

  @Override public final void archive(final List<File> files, File outputFile, ProgressReporter listener, String password, long volumeSize) throws IOException {
    this.listener = listener;
    // Computed before any writing because progress is bytesWritten divided by this total.
    this.totalSize = FileUtils.computeSize(files, listener);
    try {
      new ArchivePacker();
      new NameHelper();
      ArchiveParams params = new B1ArchiverParams(this, new EntryRoot() {
        @Override public final void addEntries(DirectoryVisitor visitor) throws IOException {
          addFiles(visitor, files);
        }
      }, volumeSize,
          password,
          listener,
          NameHelper.create(new FileSource(this, outputFile, volumeSize)));
      // Writing is driven by the entry walk: each visited entry goes into output as it is found.
      ArchiveOutput output = new ArchiveOutput(params);
      try {
        params.getSource().addEntries(output);
        // Set before finish() so the entry count is recorded when the archive is completed.
        output.stream.sink.entryCount = output.nextId;
        output.finish(false);
        // On success the stream is closed through LongCodec.closeAll and then by itself.
        LongCodec.closeAll(null, output.stream);
        output.stream.close();
      } catch (Throwable e) {
        // Stop the compressor and close every volume before rethrowing
        if (output.stream.encoder != null) {
          // The pipes are released around cancel(true), so the encoder thread is not left blocked
          // on a pipe while it is interrupted.
          LzmaEncoderTask job = output.stream.encoder;
          LzmaEncoderTask.release(job.pipeIn);
          job.task.cancel(true);
          LzmaEncoderTask.release(job.pipeOut);
        }
        for (ArchiveFileWriter volume : output.stream.sink.volumes) {
          // The true flag swallows close errors, so the original failure is the one that gets
          // rethrown.
          Closeables.close(volume.out, true);
        }
        if (output.stream.sink.current != null) {
          Closeables.close(output.stream.sink.current.out, true);
        }
        output.stream.abort();
        throw e;
      }
    } catch (Throwable e) {
      // Runs for failures in building the parameters too; deleteQuietly keeps one failed delete
      // from stopping the rest.
      for (File file : createdFiles) {
        FileUtils.deleteQuietly(file);
      }
      throw e;
    }
  }

  /**
   * Anything that is not a regular file is treated as a directory and walked recursively.
   */
  final void addFiles(DirectoryVisitor visitor, List<File> files) throws IOException {
    for (final File file : files) {
      if (file.isFile()) {
        // The file length is passed ahead of the content, at the time the entry is visited.
        visitor.visitFile(entryFor(file), file.length()).writeEntry(new FileWriteAction(this, file));
      } else {
        File[] children = FileUtils.listChildren(file);
        // The directory's visitor receives its children, so the nesting in the archive follows the
        // nesting on disk; recursion depth grows with the depth of the tree.
        addFiles(visitor.visitDirectory(entryFor(file)), Arrays.asList(children));
      }
    }
  }

  /**
   * Name and timestamp are read from the file when asked for, not when the entry is built.
   */
  private EntryMeta entryFor(final File file) {
    return new EntryMeta() {
      @Override public final String getName()        { return file.getName(); }
      @Override public final Long   getLastModified() { return file.lastModified(); }
    };
  }
}
