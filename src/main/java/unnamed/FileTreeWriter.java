/*
 * Reads an archive's catalog and either lists its entries into a tree of FileRecord maps or
 * extracts selected files below a target folder. write picks the mode and builds a
 * DirectoryVisitor chain. extract finds sibling volumes through FolderChecker, reads the index
 * from volume 1 and locates the catalog, then decodes catalog records and hands them to the
 * visitors. File data is written only after the whole catalog has been read, and directories are
 * finished last. The field missingVolume is shared with FolderChecker and ArchiveContext to report
 * which volume file was not found.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

public final class FileTreeWriter {
  /// First missing volume file seen while looking for volumes; reported when a volume can't be found
  File missingVolume;

  /**
   * Receives progress values, for example from ProgressInputStream.
   */
  final ProgressReporter listener;
  public FileTreeWriter(ProgressReporter listener) {
    this.listener = listener;
  }

  /**
   * With a listing, entries are only listed into the listing's root and target must be null.
   * Otherwise target is required and data is extracted.
   */
  public final void write(File archive, String password, File target, ArchiveListing listing, String targetPath, List<String> files, List<String> names) throws IOException {
    // Listing mode records entries into listing.root.children and extracts no data.
    if (listing != null) {
      Preconditions.checkArgument(target == null);
      extract(archive, password, collectInto(listing.root.children), listing);
    } else {
      Preconditions.checkArgument(target != null);
      // targetPath is split on '/' with empty segments dropped, so "a//b/" becomes [a, b]; an
      // empty files set means every entry at the reached level is extracted.
      DirectoryVisitor visitor = resolve(target,
          Lists.newArrayList(Splitter.on('/')
              .omitEmptyStrings()
              .split(targetPath)),
          Sets.newHashSet(files),
          names);
      extract(archive, password, visitor, null);
    }
  }

  private void extract(final File archive, final String password, final DirectoryVisitor visitor, final ArchiveListing listing) {
    try {
      new NativeBufferTask() {
        @Override protected final void process() throws IOException {
          final File parent = archive.getParentFile();
          new NameHelper();
          NameIterator nameIterator = NameHelper.create(new FolderChecker(FileTreeWriter.this, archive.getName(), parent));
          new ArchiveUnpacker();
          ArchiveContext context = new ArchiveContext(FileTreeWriter.this, visitor, nameIterator, parent, nameIterator.getVolumeCount(), listing, password);
          final ArchiveReader reader = new ArchiveReader(context);
          try {
            // The index is read first because it supplies the entry count.
            reader.read(1L);
            // The count from the index bounds the catalog loop below; a null count leaves it
            // unbounded.
            reader.entryCount = reader.index.entryCount;
            // If the catalog is not found, a second read of the last volume is tried, and
            // failing again throws.
            if (!reader.findCatalog()) {
              // The second attempt reads the volume whose number equals the volume count.
              reader.read(reader.params.getVolumeCount());
              Preconditions.checkState(reader.findCatalog(), "Catalog pointer not found");
            }
            DirectoryVisitor root = context.getVisitor();
            RecordReader catalog = new RecordReader(new BufferedRecordReader(new ReaderSource(reader)));
            try {
              // findCatalog leaves the catalog's start position in reader.cursor.
              catalog.seek(reader.cursor);
              RecordDecoder decoder = new RecordDecoder(root);
              Long entryCount = reader.entryCount;
              long entriesRead = 0L;
              // With a known count, the loop stops after that many file and directory records.
              // Otherwise it runs until the record stream ends.
              while (entryCount == null || entriesRead < entryCount) {
                Long entry = LongCodec.read(catalog);
                // A null tag means the record stream ended before the expected count was reached.
                if (entry == null) {
                  break;
                }
                // checkedCast throws IllegalArgumentException when a tag does not fit in an int.
                switch (Ints.checkedCast(entry.longValue())) {
                  case 0: {
                    // Continue reading at the offset stored in the record
                    catalog.seek(RecordDecoder.readOffset(catalog));
                  } break;

                  case 1: {
                    // File entry
                    entriesRead++;
                    // The offset, header and size are read in record order, so they are consumed
                    // even when the entry is skipped.
                    BlockPosition dataOffset = RecordDecoder.readOffset(catalog);
                    EntryHeader header = EntryHeader.read(catalog);
                    Long size = LongCodec.read(catalog);
                    // A parent id with no registered visitor means that subtree was not selected,
                    // so the file is ignored.
                    DirectoryVisitor parentVisitor = decoder.directories.get(header.parentId);
                    if (parentVisitor != null) {
                      EntryWriter writer = parentVisitor.visitFile(RecordDecoder.toEntry(header), size);
                      if (writer != null) {
                        // Files are queued rather than written here, so the catalog scan finishes
                        // before any data is read.
                        decoder.pendingFiles.add(new PendingFile(header.id, dataOffset, catalog, writer, size.longValue()));
                      }
                    }
                  } break;

                  case 3: {
                    // Directory entry
                    entriesRead++;
                    // The offset is read only to move past it; directories have no data to fetch.
                    RecordDecoder.readOffset(catalog);
                    EntryHeader header = EntryHeader.read(catalog);
                    DirectoryVisitor parentVisitor = decoder.directories.get(header.parentId);
                    if (parentVisitor != null) {
                      DirectoryVisitor child = parentVisitor.visitDirectory(RecordDecoder.toEntry(header));
                      if (child != null) {
                        // Each directory id can be registered once; a repeated id fails this
                        // check.
                        Preconditions.checkState(decoder.directories.put(header.id, child) == null);
                      }
                    }
                  } break;

                  case 5: {
                    // ignored
                  } break;

                  default: throw new IllegalArgumentException("Invalid entry");
                }
              }
              // Each PendingFile is passed as the OutputWriter for its own entry's writer.
              for (PendingFile pending : decoder.pendingFiles) {
                pending.writer.writeEntry(pending);
                pending.writer.finish();
              }
              // Directories finish in reverse of the map's iteration order, after all file data
              // has been written, so a folder time set in finish is not changed by later writes.
              for (DirectoryVisitor directory : Lists.reverse(Lists.newArrayList(decoder.directories.values()))) {
                directory.finish();
              }
            } finally {
              catalog.close();
            }
          } finally {
            reader.close();
          }
        }
      }.execute();
    } catch (Exception e) {
      // On any failure the archive's signature is checked before the original error is rethrown;
      // checked exceptions are wrapped unchecked by propagate.
      FileSignature.verifyArchive(e, archive);
      throw Throwables.propagate(e);
    }
  }

  /**
   * Builds the listing tree: each file becomes a FileRecord with a size and no child map, and each
   * directory gets a sorted TreeMap that is filled recursively. Returning a null writer means no
   * file data is extracted.
   */
  static DirectoryVisitor collectInto(final Map<String, FileRecord> entries) {
    return new DirectoryVisitor() {
      @Override public final EntryWriter visitFile(EntryMeta file, Long size) throws IOException {
        String path = FileUtils.sanitizePath(file.getName());
        entries.put(path, new FileRecord(path, file.getLastModified(), size, null));
        return null;
      }

      @Override public final DirectoryVisitor visitDirectory(EntryMeta folder) throws IOException {
        Map<String, FileRecord> files = Maps.newTreeMap();
        String path = FileUtils.sanitizePath(folder.getName());
        entries.put(path, new FileRecord(path, folder.getLastModified(), null, files));
        return collectInto(files);
      }

      @Override public final void finish() throws IOException {
        // noop
      }
    };
  }

  /**
   * Walks down the target path one segment at a time. At each level only a directory whose
   * sanitized name equals the head segment is followed, and files are ignored. When the path is
   * used up, the visitor for the target folder takes over. For example, [a, b] extracts the
   * contents of a/b directly into folder.
   */
  final DirectoryVisitor resolve(final File folder, final List<String> path, final Set<String> paths, final List<String> names) {
    if (path.isEmpty()) {
      return visitor(folder, null, paths, names);
    } else {
      final String head = path.get(0);
      return new DirectoryVisitor() {
        @Override public final EntryWriter visitFile(EntryMeta file, Long size) throws IOException {
          return null;
        }

        @Override public final DirectoryVisitor visitDirectory(EntryMeta entry) throws IOException {
          if (head.equals(FileUtils.sanitizePath(entry.getName()))) {
            return resolve(folder, path.subList(1, path.size()), paths, names);
          } else {
            return null;
          }
        }

        @Override public final void finish() throws IOException {
          // noop
        }
      };
    }
  }

  /**
   * Extracts into folder. The paths filter applies only to entries at this level; matched
   * subdirectories get an empty set, so everything below them is extracted. modified is the
   * folder's own time, applied in finish.
   */
  final DirectoryVisitor visitor(final File folder, final Long modified, final Set<String> paths, final List<String> names) {
    return new DirectoryVisitor() {
      @Override public final EntryWriter visitFile(EntryMeta file, Long size) throws IOException {
        // An empty filter accepts every entry; otherwise the sanitized name must be in paths.
        return !paths.isEmpty() && !paths.contains(FileUtils.sanitizePath(file.getName())) ? null
            : new FileEntryWriter(FileTreeWriter.this, FolderChildCreator.createFolders(folder, PlainNameResolver.INSTANCE), file, names);
      }

      @Override public final DirectoryVisitor visitDirectory(EntryMeta entry) throws IOException {
        return !paths.isEmpty() && !paths.contains(FileUtils.sanitizePath(entry.getName())) ? null
            : visitor(FolderChildCreator.createFolders(childFolder(folder, entry.getName()), PlainNameResolver.INSTANCE), entry.getLastModified(), Collections.<String>emptySet(), names);
      }

      @Override public final void finish() throws IOException {
        // A null modified, as for the top-level folder, leaves its time unchanged.
        if (modified != null) FileUtils.setLastModified(folder, modified);
      }
    };
  }

  /**
   * Resolves a child directory and rejects names that escape folder; a name that resolves to
   * folder itself, such as ".", is allowed.
   */
  private static File childFolder(File folder, String name) throws IOException {
    File child = new File(folder, name);
    String base = folder.getCanonicalPath();
    String path = child.getCanonicalPath();
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    if (!path.equals(base) && !path.startsWith(prefix)) {
      throw new IOException("Invalid entry name: " + name);
    }
    return child;
  }
}
