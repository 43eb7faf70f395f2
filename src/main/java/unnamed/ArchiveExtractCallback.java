/*
 * Runs one 7-Zip-JBinding session for a single archive. Input streams come from openStream, and
 * the library calls back here for volumes, the password and progress, while extract either writes
 * the chosen items under the output directory or fills the listing tree. During extraction,
 * getStream and setOperationResult alternate for each item, opening and then finishing one
 * ExtractedFileStream at a time, while directory times and the first error are collected. close
 * must run last: it finishes any open file, closes every cached input stream, and on success
 * restores directory times and throws the recorded error.
 */
package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;

import net.sf.sevenzipjbinding.ExtractAskMode;
import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.IArchiveExtractCallback;
import net.sf.sevenzipjbinding.IArchiveOpenCallback;
import net.sf.sevenzipjbinding.IArchiveOpenVolumeCallback;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.ICryptoGetTextPassword;
import net.sf.sevenzipjbinding.IInStream;
import net.sf.sevenzipjbinding.ISequentialOutStream;
import net.sf.sevenzipjbinding.PropID;
import net.sf.sevenzipjbinding.SevenZipException;

/**
 * Drives 7-Zip-JBinding in two modes: with an output directory it extracts items, and otherwise it
 * lists them into the listing. It also serves volume streams and the password to the library.
 */
public class ArchiveExtractCallback implements IArchiveExtractCallback, IArchiveOpenCallback, IArchiveOpenVolumeCallback, ICryptoGetTextPassword {

  private static final Logger LOG = AndroidLoggerFactory.getLogger(ArchiveExtractCallback.class);

  /**
   * Compound tar suffixes; an unnamed item in an archive with one of these becomes "name.tar" in
   * defaultItemName.
   */
  private static final ImmutableList<String> tarSuffixes = ImmutableList.of(".tbz2", ".tbz", ".tgz", ".tpz", ".taz");

  private IInArchive archive;
  /**
   * Updated by each openStream call, so it names the stream opened most recently, which
   * getProperty(NAME) and defaultItemName read.
   */
  private String streamPath; // the current archive file to open (the input)
  private String rootPrefix; // prefix trimmed from item paths, null to keep full paths
  /**
   * Byte total reported while opening; setCompleted(Long, Long) skips progress while it is zero.
   */
  private long totalBytes;
  /**
   * Unit total reported during extraction; setCompleted(long) skips progress while it is zero.
   */
  private long totalUnits;
  /**
   * Set as soon as the library asks for a password, so later data, CRC and open failures are
   * reported as a wrong password.
   */
  private boolean passwordRequested;
  private String currentEntryPath; // path of the item being extracted, relative to the output directory
  private ExtractedFileStream currentOutput; // non-null if we are extracting a file
  /**
   * Only the first failure is kept; later ones do not overwrite it, and close throws it once
   * extraction has finished.
   */
  private String operationError;
  /**
   * First missing-volume error from getStream, attached as suppressed to any error built later.
   */
  private ExecutionException lookupFailure;
  // modification times of the extracted directories, in reverse path order
  private final TreeMap<File, Date> fileTimes = new TreeMap<File, Date>(new Comparator<File>() {
    @Override
    public final int compare(File first, File second) {
      return second.compareTo(first);
    }
  });
  /**
   * Has no size or expiry limit, so each opened file stays open and is reused until closeStreams
   * closes it.
   */
  private final LoadingCache<String, RafInStream> streamCache;
  private final ProgressReporter progress;
  private final String password;
  private final File outputDir;
  private final ArchiveListing listing;
  private final List<String> extractedFiles;

  public ArchiveExtractCallback(ProgressReporter progress, String password, File outputDir, ArchiveListing listing, List<String> extractedFiles) {
    // Opens each named file read-only on first request and records its length for the stream.
    CacheLoader<String, RafInStream> loader = new CacheLoader<String, RafInStream>() {
      @Override
      public RafInStream load(String name) throws Exception {
        File file = new File(name);
        return new RafInStream(new RandomAccessFile(file, "r"), file.length());
      }
    };
    this.streamCache = CacheBuilder.newBuilder().build(loader);
    this.progress = progress;
    this.password = password;
    this.outputDir = outputDir;
    this.listing = listing;
    this.extractedFiles = extractedFiles;
  }
  /**
   * With an output directory, picks the item indices and extracts them; without one, it lists into
   * the listing; with neither, it fails.
   */
  public final void extract(IInArchive archive, String prefix, List<String> itemPaths) throws SevenZipException {
    this.archive = archive;
    if (outputDir != null) {
      int[] indices;
      // No item paths means extract everything; rootPrefix stays null, so items keep their full
      // paths.
      if (itemPaths.isEmpty()) {
        indices = new int[archive.getNumberOfItems()];
        for (int i = 0; i < indices.length; i++) {
          indices[i] = i;
        }
      } else {
        // Only items whose first path segment below the prefix is one of itemPaths are kept; with
        // rootPrefix "docs/", item "docs/img/a.png" gives "img", so it is chosen if "img" was
        // asked for.
        rootPrefix = FileUtils.normalizeDirPath(prefix);
        Set<String> names = new HashSet<String>(itemPaths);
        List<Integer> inds = Lists.newArrayListWithCapacity(itemPaths.size());
        for (int i = 0, numberOfItems = archive.getNumberOfItems(); i < numberOfItems; ++i) {
          String path = itemPath(i);
          if (path.startsWith(rootPrefix)) {
            String item = FileUtils.firstPathSegment(path.substring(rootPrefix.length()));
            if (names.contains(item)) {
              inds.add(i);
            }
          }
        }
        indices = Ints.toArray(inds);
      }
      // The archive calls back into getStream and setOperationResult for each index, in turn.
      archive.extract(indices, false, this);
      // Damage outside the items, such as an archive cut short, is flagged on the archive only.
      Integer flags = (Integer) archive.getArchiveProperty(PropID.ERROR_FLAGS);
      // An item error already recorded takes precedence over the archive-wide flag.
      if (flags != null && flags != 0 && operationError == null) {
        operationError = ExtractOperationResult.DATAERROR + ": " + FileUtils.getFileName(streamPath);
      }
    } else if (listing != null) {
      listItems();
    } else {
      // Neither an output directory nor a listing was given.
      throw new IllegalStateException();
    }
  }
  /**
   * Walks every item once, adding each to the tree with its time in milliseconds and, for files
   * only, its size.
   */
  private void listItems() throws SevenZipException {
    ArchiveTreeBuilder archiveTree = new ArchiveTreeBuilder(listing.root);
    int n = archive.getNumberOfItems();
    listing.comment = (String) archive.getArchiveProperty(PropID.COMMENT);
    for (int i = 0; i < n; ++i) {
      Boolean encrypted = (Boolean) archive.getProperty(i, PropID.ENCRYPTED);
      // Once any item is encrypted, encrypted stays true for the rest of the listing.
      listing.encrypted |= Boolean.TRUE.equals(encrypted);
      String path = itemPath(i);
      Date lastWriteTime = lastWriteTime(i);
      Long timestamp = lastWriteTime == null ? null : lastWriteTime.getTime();
      if (isFolder(i)) {
        archiveTree.put(true, path, timestamp, null);
      } else {
        Long size = (Long) archive.getProperty(i, PropID.SIZE);
        archiveTree.put(false, path, timestamp, size);
      }
    }
  }
  @Override
  public String cryptoGetTextPassword() throws SevenZipException {
    // The flag is set before the missing-password check, so even a failed request marks the
    // archive as encrypted.
    passwordRequested = true;
    if (password == null) {
      throw new PasswordException("No password");
    }
    return password;
  }
  @Override
  public Object getProperty(PropID propID) throws SevenZipException {
    // this method is called while searching for volumes
    if (propID == PropID.NAME) {
      // A ".001" volume is opened as the joined volumes (ArchiveOpener), which are named without
      // the suffix; with it, 7-Zip would take the joined stream for the first part of a split file.
      return streamPath.endsWith(".001") ? streamPath.substring(0, streamPath.length() - 4) : streamPath;
    }
    return null;
  }
  @Override
  public IInStream getStream(String filename) throws SevenZipException {
    // this method is only called while searching for volumes
    try {
      return openStream(filename);
    } catch (ExecutionException e) {
      // A missing volume returns null so the library treats it as absent and goes on; any other
      // load failure stops the open.
      if (!(e.getCause() instanceof FileNotFoundException)) {
        throw new SevenZipException(e);
      }
      if (lookupFailure == null) {
        lookupFailure = e; // keep for later
      }
      return null;
    }
  }
  public final IInStream openStream(String filename) throws ExecutionException, SevenZipException {
    RafInStream inputStream = streamCache.get(filename);
    // A cached stream may already have been read, so it is rewound before the library gets it
    // back.
    inputStream.seek(0, IInStream.SEEK_SET);
    this.streamPath = filename;
    return inputStream;
  }
  @Override
  public ISequentialOutStream getStream(int i, ExtractAskMode extractAskMode) throws SevenZipException {
    // Test and skip modes need no output, so nothing is opened for them.
    if (extractAskMode != ExtractAskMode.EXTRACT) {
      return null;
    }
    // The previous item must have been finished by setOperationResult before a new output is
    // opened.
    Preconditions.checkState(currentOutput == null);
    String path = itemPath(i);
    if (rootPrefix == null) {
      this.currentEntryPath = path;
    } else {
      // Chosen indices were filtered on this prefix in extract, so the check holds for every
      // extracted item.
      Preconditions.checkState(path.startsWith(rootPrefix));
      this.currentEntryPath = path.substring(rootPrefix.length());
    }
    File file = new File(outputDir, currentEntryPath);
    Date lastWriteTime = lastWriteTime(i);
    try {
      // Folders carry no data: they are created now, their time is kept for restoreTimes, and null
      // tells the library there is nothing to write.
      if (isFolder(i)) {
        file = FolderChildCreator.createFolders(file, PlainNameResolver.INSTANCE);
        if (lastWriteTime != null) {
          this.fileTimes.put(file, lastWriteTime);
        }
        return null;
      } else {
        currentOutput = new ExtractedFileStream(file, lastWriteTime, progress, extractedFiles);
        return currentOutput;
      }
    } catch (IOException e) {
      throw new SevenZipException(e);
    }
  }
  private boolean isFolder(int i) throws SevenZipException {
    return (Boolean) archive.getProperty(i, PropID.IS_FOLDER);
  }
  private String itemPath(int index) throws SevenZipException {
    String path = (String) archive.getProperty(index, PropID.PATH);
    // Formats that store no item path get a name derived from the archive file instead.
    return FileUtils.sanitizePath(path == null ? defaultItemName() : path);
  }
  private Date lastWriteTime(int index) throws SevenZipException {
    return (Date) archive.getProperty(index, PropID.LAST_MODIFICATION_TIME);
  }
  /**
   * Drops the archive's extension from its file name, and adds ".tar" after a compound tar suffix,
   * e.g. "backup.tgz" becomes "backup.tar".
   */
  private String defaultItemName() {
    String name = FileUtils.getFileName(streamPath);
    String ext = FileUtils.getExtension(name);
    name = FileUtils.stripExtension(name);
    if (tarSuffixes.contains(ext.toLowerCase())) {
      name += ".tar";
    }
    return name;
  }
  @Override
  public void setOperationResult(ExtractOperationResult result) throws SevenZipException {
    // A failed item has its partial output discarded before the error is recorded.
    if (result != ExtractOperationResult.OK) {
      finishFile(true);
      if (operationError == null) {
        operationError = result + ": " + currentEntryPath;
      }
      if (passwordRequested) {
        // With a password in use, corrupt data or a bad checksum most likely comes from a wrong
        // password; the thrown exception reaches translateError as the cause of a
        // SevenZipException.
        if (result == ExtractOperationResult.DATAERROR || result == ExtractOperationResult.CRCERROR) {
          throw new PasswordException(operationError);
        }
      }
      return;
    }
    finishFile(false);
  }
  @Override
  public void prepareOperation(ExtractAskMode extractAskMode) throws SevenZipException {}
  @Override
  public void setTotal(Long cur, Long total) throws SevenZipException {
    if (total != null) {
      this.totalBytes = total;
    }
  }
  @Override
  public void setCompleted(Long cur, Long done) throws SevenZipException {
    if (done != null && totalBytes != 0) {
      // Opening fills 0 to 4 percent before extraction, or 0 to 98 when only listing; e.g. listing
      // with 50 of 100 bytes read gives 49.
      progress.setProgress((int) (done * (outputDir != null ? 4 : 98) / totalBytes));
    }
  }
  @Override
  public void setTotal(long total) throws SevenZipException {
    this.totalUnits = total;
  }
  @Override
  public void setCompleted(long done) throws SevenZipException {
    if (totalUnits != 0) {
      // Extraction fills 4 to 98 percent after the open phase; e.g. 50 of 100 units gives 50 * 94
      // / 100 + 4 = 51.
      progress.setProgress((int) (done * 94 / totalUnits) + 4);
    }
  }
  /**
   * Turns a library error into the exception to throw: a password failure as it stands, otherwise
   * a MultiException naming the file, with any missing-volume error attached.
   */
  public final RuntimeException translateError(SevenZipException e, File file) {
    if (e.getCause() instanceof PasswordException) {
      return (PasswordException) e.getCause();
    }
    String message = e.getMessage();
    // Match on the library's message ("none" in 7-Zip-JBinding 9.20, "any" in 16.02). If a
    // password had been requested, the failure counts as a wrong password.
    if (Objects.equal(message, "Archive file can't be opened with none of the registered codecs")
        || Objects.equal(message, "Archive file can't be opened with any of the registered codecs")) {
      if (passwordRequested) {
        return new PasswordException(message, e);
      }
      FileSignature.verifyArchive(e, file);
      // Without a cause, the open failed only on format detection, so it is reported as a data
      // error.
      if (e.getCause() == null) {
        message = "DATAERROR: " + message;
      }
    }
    MultiException wrapper = new MultiException(message + ": " + file.getName(), e);
    attachFailure(wrapper);
    return wrapper;
  }
  private void attachFailure(MultiException wrapper) {
    if (lookupFailure != null) {
      wrapper.suppressed.add(lookupFailure);
    }
  }
  /**
   * On failure, only the open file is discarded and the streams are closed; directory times and
   * the recorded error are handled only after success.
   */
  public final void close(boolean failure) {
    try {
      finishFile(failure);
    } catch (Exception e) {
      // Marking failure makes closeStreams only log its own errors, so they do not replace this
      // one.
      failure = true;
      throw new RuntimeException(e);
    } finally {
      closeStreams(failure);
    }
    if (failure) {
      return;
    }
    restoreTimes();
    String error = operationError;
    if (error != null) {
      MultiException wrapper = new MultiException(error);
      attachFailure(wrapper);
      throw wrapper;
    }
  }
  private void finishFile(boolean failure) throws SevenZipException {
    if (currentOutput != null) {
      currentOutput.finish(failure);
      currentOutput = null;
    }
  }
  /**
   * Closes every cached stream even after an error, logs each one, and throws only the first, and
   * only when errors are not accepted.
   */
  private void closeStreams(boolean acceptErrors) {
    Throwable failure = null;
    for (RafInStream file : streamCache.asMap().values()) {
      try {
        file.close();
      } catch (IOException e) {
        LOG.warn(e.getMessage(), e);
        if (failure == null) {
          failure = e;
        }
      }
    }
    if (!acceptErrors && failure != null) {
      throw new RuntimeException(failure);
    }
  }
  /**
   * Runs after all files are written, because writing into a directory changes its modification
   * time.
   */
  private void restoreTimes() {
    for (Map.Entry<File, Date> e : fileTimes.entrySet()) {
      FileUtils.setLastModified(e.getKey(), e.getValue());
    }
  }
}
