/*
 * Static file-system helpers: name and path string handling, archive detection by file name,
 * storage volume discovery from /proc/mounts, and wrappers around create, rename and delete. Which
 * archive names count as supported depends on sevenZipReady, which the static initializer sets
 * when it loads the native 7-Zip binding; without it only zip-family and b1 names qualify. The
 * mount-point set read from /proc/mounts feeds both the volume lists and the diagnostic text that
 * getMountInfo adds to error messages. Executability checks and deletion fall back to NativeAccess
 * when that native library is loaded.
 */
package unnamed;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.sevenzipjbinding.SevenZip;

import org.openintents.util.NativeAccess;

/**
 * Static helpers for file names, archive detection, storage volumes and file operations.
 * Successful create, rename and delete calls also pass the affected paths to
 * MediaScanTracker.track.
 */
public final class FileUtils {

  /**
   * matches() needs the whole name to fit, so "x.apk" matches but "x.apk.bak" does not; case is
   * ignored, as in the other name patterns.
   */
  private static final Pattern apkPattern = Pattern.compile(".*\\.apk", Pattern.CASE_INSENSITIVE);

  private static final Pattern b1Pattern;

  private static final Pattern rarPattern;

  private static final Pattern zipPattern;

  /**
   * Assigned in the static block below; consulted only while sevenZipReady is true.
   */
  private static final Pattern archivePattern;

  private static final Pattern multiPartPattern;

  /**
   * name must not be null here, because Matcher rejects null. A three-digit part suffix on 7z, tar
   * or zip is dropped first, so "backup.zip.001" gives ".zip" rather than ".001". The result keeps
   * its dot and is lower-cased.
   */
  public static String getNormalizedExtension(String name) {
    Matcher matcher = FileUtils.multiPartPattern.matcher(name);
    if (matcher.matches()) {
      name = matcher.group(1);
    }
    return FileUtils.getExtension(name).toLowerCase();
  }

  /**
   * Everything from the last dot on, dot included: "a.tar.gz" gives ".gz", ".nomedia" gives the
   * whole name, and a name without a dot gives "".
   */
  public static String getExtension(String name) {
    if (name == null) {
      return null;
    }
    int dot = name.lastIndexOf(".");
    return (dot >= 0) ? name.substring(dot) : "";
  }

  public static Uri toUri(File file) {
    return (file == null) ? null : Uri.fromFile(file);
  }

  /**
   * A URI whose getPath is null gives null rather than a File.
   */
  public static File toFile(Uri uri) {
    if (uri == null) {
      return null;
    }
    String path = uri.getPath();
    return (path == null) ? null : new File(path);
  }

  /**
   * A directory is returned as is; otherwise the name and the slash before it are cut from the
   * absolute path, so "/sdcard/a.zip" gives "/sdcard". A path that does not exist is handled like
   * a file.
   */
  public static File getFolderOf(File file) {
    if (file == null) {
      return null;
    }
    if (file.isDirectory()) {
      return file;
    }
    String name = file.getName();
    String absolutePath = file.getAbsolutePath();
    String folder = absolutePath.substring(0, absolutePath.length() - name.length());
    if (folder.endsWith("/")) {
      folder = folder.substring(0, folder.length() - 1);
    }
    return new File(folder);
  }

  /**
   * A slash is inserted only when folder does not already end with one. name is appended unchanged.
   */
  public static File joinPath(String folder, String name) {
    return new File(folder + (folder.endsWith("/") ? "" : "/") + name);
  }

  /**
   * A relative folder is made absolute first, against the process's current directory.
   */
  public static File joinPath(File folder, String name) {
    return joinPath(folder.getAbsolutePath(), name);
  }

  public static String formatSize(Context context, long size) {
    return Formatter.formatFileSize(context, size);
  }

  public static String formatDate(Context context, long time) {
    // Date only, in the context's locale date format; the time of day is dropped.
    return DateFormat.getDateFormat(context).format(new Date(time));
  }

  public static long computeSize(List<File> files, ProgressReporter progressReporter) throws IOException {
    return computeSize(files.toArray(new File[files.size()]), progressReporter);
  }

  /**
   * Recurses into everything that is not a regular file; listChildren throws for missing or
   * unlistable objects, so one broken entry fails the whole sum. checkCancelled runs before each
   * entry at every depth.
   */
  public static long computeSize(File[] files, ProgressReporter progressReporter) throws IOException {
    long sizeSum = 0;
    for (File file : files) {
      progressReporter.checkCancelled();
      if (file.isFile()) {
        sizeSum += file.length();
      }
      else {
        sizeSum += computeSize(listChildren(file), progressReporter);
      }
    }
    return sizeSum;
  }

  /**
   * Never returns null: when listFiles fails, the message tells whether the object is an
   * unreadable folder, a file, something else, or missing.
   */
  public static File[] listChildren(File file) throws IOException {
    File[] files = file.listFiles();
    if (files != null) {
      return files;
    }
    if (file.isDirectory()) {
      throw new IOException("Cannot list folder: " + file);
    }
    if (file.isFile()) {
      throw new IOException("Cannot list file: " + file);
    }
    if (file.exists()) {
      throw new IOException("Neither file nor folder: " + file);
    }
    throw new IOException("Object does not exist: " + file);
  }

  public static boolean isZipFile(File file) {
    return FileUtils.zipPattern.matcher(file.getName()).matches();
  }

  public static boolean isApkFile(File file) {
    return FileUtils.apkPattern.matcher(file.getName()).matches();
  }

  public static boolean isB1File(File file) {
    return FileUtils.b1Pattern.matcher(file.getName()).matches();
  }

  public static boolean isRarFile(File file) {
    return FileUtils.rarPattern.matcher(file.getName()).matches();
  }

  /**
   * Only existing regular files qualify; without the native library, rar and the other 7-Zip-only
   * formats are rejected.
   */
  public static boolean isSupportedArchive(File file) {
    if (!file.isFile()) {
      return false;
    }
    if (FileUtils.sevenZipReady) {
      return FileUtils.archivePattern.matcher(file.getName()).matches();
    }
    return isZipFile(file) || isB1File(file);
  }

  /**
   * Name-only form of isSupportedArchive; the file need not exist.
   */
  public static boolean isSupportedArchiveName(String name) {
    if (FileUtils.sevenZipReady) {
      return FileUtils.archivePattern.matcher(name).matches();
    }
    return FileUtils.zipPattern.matcher(name).matches() || FileUtils.b1Pattern.matcher(name).matches();
  }

  /**
   * File.canExecute is looked up by reflection; if that fails for any reason, the native check
   * decides when loaded, and otherwise the answer is false.
   */
  private static boolean canExecuteFile(File file) {
    try {
      return (Boolean)(File.class.getMethod("canExecute")).invoke(file);
    }
    catch (Exception unused) {
      return (NativeAccess.isLoaded() && NativeAccess.access(file.getPath(), 1));
    }
  }

  /**
   * A volume counts as usable when it is writable and reports a nonzero total size; if
   * getTotalSpace cannot be called, writability alone decides.
   */
  private static boolean hasUsableSpace(File file) {
    if (!file.canWrite()) {
      return false;
    }
    try {
      return (Long)File.class.getMethod("getTotalSpace").invoke(file) > 0;
    }
    catch (Exception unused) {
      return true;
    }
  }

  /**
   * name must not be null; "a.tar.gz" gives "a.tar".
   */
  public static String stripExtension(String name) {
    return name.substring(0, name.length() - getExtension(name).length());
  }

  /**
   * Names of up to 20 chars are kept. Longer ones keep their extension after "..." and shorten the
   * front so that front plus extension make 19 chars: "averyveryverylongname.txt" gives
   * "averyveryverylon...txt". Without a dot the first 19 chars plus "..." remain, and an extension
   * of 20 or more chars is cut to 18 plus "...".
   */
  public static String ellipsizeName(String path) {
    String fileName = FileUtils.getFileName(path);
    if (fileName.length() <= 20) {
      return fileName;
    }
    int dot = fileName.lastIndexOf('.');
    if (dot < 0) {
      return fileName.substring(0, 19) + "...";
    }
    String extension = fileName.substring(dot + 1);
    if (extension.length() >= 20) {
      extension = extension.substring(0, 18) + "...";
    }
    return fileName.substring(0, Math.max(Math.min(dot, 19 - extension.length()), 0)) + "..." + extension;
  }

  public static String getFileName(String path) {
    return path.substring(path.lastIndexOf('/') + 1);
  }

  /**
   * "a/b/c" gives "a/b"; both "/a" and "a" give "".
   */
  public static String getParentPath(String path) {
    return path.substring(0, Math.max(path.lastIndexOf('/'), 0));
  }

  /**
   * A missing file is not an error. Java delete is tried first, then the native remove; the
   * message is built after the failure, so it describes what is left on disk.
   */
  public static void deleteFile(File file) throws IOException {
    if (!file.exists()) {
      return;
    }
    if (FileUtils.deleteWithNotify(file)) {
      return;
    }
    if (NativeAccess.isLoaded()) {
      try {
        NativeAccess.remove(file.getPath());
        MediaScanTracker.track(file);
        return;
      }
      catch (IOException ex) {
        throw (IOException)new IOException(deleteErrorMessage(file)).initCause(ex);
      }
    }
    throw new IOException(deleteErrorMessage(file));
  }

  private static String deleteErrorMessage(File file) {
    if (file.isDirectory()) {
      return "Cannot delete folder: " + file;
    }
    if (file.isFile()) {
      return "Cannot delete file: " + file;
    }
    return "Cannot delete neither file nor folder: " + file;
  }

  public static String copyErrorMessage(File file) {
    if (file.isDirectory()) {
      return "Cannot copy folder: " + file;
    }
    if (file.isFile()) {
      return "Cannot copy file: " + file;
    }
    return "Cannot copy neither file nor folder: " + file;
  }

  public static void closeQuietly(Closeable closeable) {
    try {
      closeable.close();
    }
    catch (IOException e) {
      Log.w("FileUtils", "Cannot close stream", e);
    }
  }

  public static void deleteQuietly(File file) {
    if (!file.exists()) {
      return;
    }
    if (FileUtils.deleteWithNotify(file)) {
      MediaScanTracker.track(file);
      return;
    }
    Log.w("FileUtils", "Cannot delete " + file);
  }

  public static void renameOrThrow(File from, File to) throws IOException {
    if (!FileUtils.renameFile(from, to)) {
      throw new IOException("Cannot rename " + from + " to " + to);
    }
  }

  public static void setLastModified(File file, Date date) {
    if (date != null) {
      setLastModifiedTime(file, date.getTime());
    }
  }

  public static void setLastModified(File file, Long time) {
    if (time != null) {
      setLastModifiedTime(file, time.longValue());
    }
  }

  /**
   * Negative times are logged and skipped, because File.setLastModified rejects them with
   * IllegalArgumentException; a refused change is only logged.
   */
  private static void setLastModifiedTime(File file, long time) {
    if (time < 0) {
      Log.i("FileUtils", "Last modification time < 0");
    }
    else if (!file.setLastModified(time)) {
      Log.i("FileUtils", "Cannot set last modification time");
    }
  }

  public static File[] toFiles(List<String> list) {
    File[] files = new File[list.size()];
    for (int i = 0; i < files.length; ++i) {
      files[i] = new File(list.get(i));
    }
    return files;
  }

  public static List<File> toFileList(List<String> list) {
    List<File> files = Lists.newArrayListWithCapacity(list.size());
    for (String path : list) {
      files.add(new File(path));
    }
    return files;
  }

  /**
   * Reports a mount point that is a string prefix of the canonical path, as " mnt: <path>", or "
   * mnt: null" when none matches; with several matches, the last in the set's iteration order
   * wins. The leading space separates it from the folder path it follows in ChildCreator's
   * message, and failures return class and message instead of throwing.
   */
  public static String getMountInfo(File file) {
    if (file == null) {
      return "parent folder is null";
    }
    try {
      String path = getCanonicalOrAbsolutePath(file);
      String mountPoint = null;
      for (String candidate : getMountPoints()) {
        if (path.startsWith(candidate) && candidate.length() > 0) {
          mountPoint = candidate;
        }
      }
      return " mnt: " + mountPoint;
    }
    catch (Exception e) {
      Log.e("FileUtils", "Cannot get mount line", e);
      return e.getClass().getName() + ": " + e.getMessage();
    }
  }

  /**
   * The canonical path resolves symlinks, so paths compare in the same form as the stored mount
   * points; the absolute path is used if that fails.
   */
  public static String getCanonicalOrAbsolutePath(File file) {
    try {
      return file.getCanonicalPath();
    }
    catch (Exception unused) {
      return file.getAbsolutePath();
    }
  }

  /**
   * Three flags for read, write and execute, such as "RW-".
   */
  public static String getPermissionString(File file) {
    if (file == null) {
      return "parent folder is null";
    }
    return (file.canRead() ? "R" : "-") + (file.canWrite() ? "W" : "-") + (canExecuteFile(file) ? "X" : "-");
  }

  public static void requireValidArchive(File file) {
    if (!file.isFile()) {
      throw new IllegalArgumentException((file.exists() ? "Archive is not a file: " : "Archive not found: ") + file);
    }
    if (file.length() == 0) {
      throw new IllegalArgumentException("File is empty");
    }
  }

  /**
   * Any read or parse failure yields an empty set, so callers see no mount points rather than an
   * error; the reader is closed in every case.
   */
  private static Set<String> getMountPoints() {
    try {
      BufferedReader bufferedReader = new BufferedReader(new FileReader("/proc/mounts"));
      try {
        return parseMountPoints(bufferedReader);
      }
      finally {
        bufferedReader.close();
      }
    }
    catch (Exception e) {
      Log.e("FileUtils", "Cannot parse /proc/mounts", e);
      return Collections.emptySet();
    }
  }

  private static Set<String> parseMountPoints(BufferedReader bufferedReader) throws IOException {
    HashSet<String> mountPoints = new HashSet<String>();
    while (true) {
      String line = bufferedReader.readLine();
      if (line == null) {
        break;
      }
      // Takes the second whitespace-separated field, the mount point: "tmpfs /dev tmpfs rw 0 0"
      // gives "/dev". Lines that do not match are logged and skipped.
      Matcher matcher = mountLinePattern.matcher(line);
      if (matcher.matches()) {
        mountPoints.add(getCanonicalOrAbsolutePath(new File(matcher.group(1))));
      }
      else {
        Log.e("FileUtils", "Cannot parse /proc/mounts: " + line);
      }
    }
    return mountPoints;
  }

  public static String getExternalStoragePath() {
    return getCanonicalOrAbsolutePath(Environment.getExternalStorageDirectory());
  }

  /**
   * One file per job id in the app-private "result" folder; the same id always maps to the same
   * file.
   */
  public static File getJobResultFile(Context context, long id) {
    return new File(context.getDir("result", Context.MODE_PRIVATE), "job-" + id);
  }

  /**
   * Strips every leading slash and adds one trailing slash: "/a/b" gives "a/b/"; null, "" and "/"
   * give "".
   */
  public static String normalizeDirPath(String dirPath) {
    String path;
    for (path = StringUtils.nullToEmpty(dirPath); path.startsWith("/"); path = path.substring(1)) {
    }
    if (path.length() == 0) {
      return path;
    }
    return path + "/";
  }

  /**
   * "a/b/c" gives "a"; a path without a slash is returned whole.
   */
  public static String firstPathSegment(String path) {
    int slash = path.indexOf('/');
    return (slash < 0) ? path : path.substring(0, slash);
  }

  /**
   * Runs of slashes and "." or ".." segments collapse to one slash, so ".." is dropped rather than
   * resolved; then a leading and a trailing slash are removed. "/../a/./b//" gives "a/b", and an
   * empty result becomes "_".
   */
  public static String sanitizePath(String path) {
    String collapsed = FileUtils.dotSegmentPattern.matcher(path).replaceAll("/");
    String trimmed = FileUtils.slashEdgePattern.matcher(collapsed).replaceAll("");
    return (trimmed.length() == 0) ? "_" : trimmed;
  }

  /**
   * The base name is the archive name without its extension and without a further ".partN" suffix
   * ("x.part1.rar" gives "x"), cut to 40 chars and trimmed. While a regular file holds the name,
   * "-n" is appended to the previous name, giving "x", "x-1", "x-1-2". After 999 suffixes the last
   * name is returned even if taken, and an existing folder of that name is not skipped.
   */
  public static File getUniqueTargetFile(File folder, File archive) {
    File target;
    String baseName = stripExtension(archive.getName());
    if (FileUtils.partPattern.matcher(baseName).matches()) {
      baseName = stripExtension(baseName);
    }
    if (StringUtils.isNullOrEmpty(baseName)) {
      baseName = "_";
    }
    target = new File(folder, (baseName.length() > 40 ? baseName.substring(0, 40) : baseName).trim());
    int counter = 1;
    while (target.isFile() && counter < 1000) {
      target = new File(target.getParent(), target.getName() + "-" + counter);
      counter++;
    }
    return target;
  }

  public static boolean createFile(File file) throws IOException {
    boolean newFile = file.createNewFile();
    if (newFile) {
      MediaScanTracker.track(file);
    }
    return newFile;
  }

  public static boolean createFolder(File file) {
    boolean created = file.mkdir();
    if (created) {
      MediaScanTracker.track(file);
    }
    return created;
  }

  public static boolean renameFile(File from, File to) {
    boolean renamed = from.renameTo(to);
    if (renamed) {
      MediaScanTracker.track(from);
      MediaScanTracker.track(to);
    }
    return renamed;
  }

  public static boolean deleteWithNotify(File file) {
    boolean deleted = file.delete();
    if (deleted) {
      MediaScanTracker.track(file);
    }
    return deleted;
  }

  /**
   * Candidates are mount points other than "/" and primaryPath that are writable with a nonzero
   * total size, in HashSet order.
   */
  public static List<String> getOtherStorageVolumes(String primaryPath) {
    String volume;
    ArrayList<String> volumes = new ArrayList<String>();
    for (String path : getMountPoints()) {
      if (!path.equals("/") && !path.equals(primaryPath) && hasUsableSpace(new File(path))) {
        volumes.add(path);
      }
    }

    for (Iterator<String> iterator = volumes.iterator(); iterator.hasNext(); ) {
      volume = iterator.next();
      if (volume.endsWith("/Android/obb")) {
        // Cuts the 12 chars of "/Android/obb": "/storage/sdcard1/Android/obb" is dropped when
        // "/storage/sdcard1" is the primary path or already listed.
        String obb = volume.substring(0, volume.length() - 12);
        if (primaryPath.equals(obb) || volumes.contains(obb)) {
          iterator.remove();
        }
      }
    }

    volumes.remove("/storage/emulated/legacy");
    return volumes;
  }

  /**
   * The primary external storage path always comes first, followed by the others.
   */
  public static List<String> getStorageVolumes() {
    ArrayList<String> volumes = new ArrayList<String>();
    String primaryPath = getCanonicalOrAbsolutePath(Environment.getExternalStorageDirectory());
    volumes.add(primaryPath);
    volumes.addAll(getOtherStorageVolumes(primaryPath));
    return volumes;
  }

  /**
   * PATH entries are checked in order, and the first one holding an su entry decides the result,
   * so a broken su earlier in PATH hides a working one later.
   */
  public static String getRootStatus() {
    for (String pathPart : Splitter.on(':').split(StringUtils.nullToEmpty(System.getenv("PATH")))) {
      File file = new File(pathPart, "su");
      if (file.exists()) {
        if (!file.isFile()) {
          return "su_not_file";
        }
        if (!file.canExecute()) {
          return "su_not_executable";
        }
        return "has_root";
      }
    }
    return "has_no_root";
  }

  static {
    b1Pattern = Pattern.compile(".*\\.b1", Pattern.CASE_INSENSITIVE);
    rarPattern = Pattern.compile(".*\\.rar", Pattern.CASE_INSENSITIVE);
    zipPattern = Pattern.compile(".*\\.(zip|zipx|jar|apk|mtz|cbz)", Pattern.CASE_INSENSITIVE);
    archivePattern = Pattern.compile(
        ".*\\.(7z|7z\\.\\d{3}|a|ar|apk|arj|b1|bz2|cab|deb" +
        "|gz|jar|iso|lha|lzh|lzma|mtz|rar|rpm|tar" + 
        "|cbr|cbz|cbt|cb7" + 
        "|tar\\.\\d{3}|tbz|tbz2|tgz|tpz|taz|tlz|txz" + 
        "|xap|xar|xz|z|zip|zip\\.\\d{3}|zipx)"
        , Pattern.CASE_INSENSITIVE);
    multiPartPattern = Pattern.compile("(.*\\.(7z|tar|zip))\\.\\d{3}", Pattern.CASE_INSENSITIVE);
    // Assumed ready unless the initialization below throws.
    FileUtils.sevenZipReady = true;
    try {
      // The native library comes from the served platform jar of this machine. Its classes are
      // loaded once per process (the tests keep them out of the Robolectric sandboxes), so a
      // FileUtils of another sandbox may find the library already loaded.
      if (!SevenZip.isInitializedSuccessfully()) {
        // Any architecture other than aarch64 gets the amd64 library.
        String platform = "aarch64".equals(System.getProperty("os.arch")) ? "Linux-arm64" : "Linux-amd64";
        File tmpDir = java.nio.file.Files.createTempDirectory("SevenZipJBinding").toFile();
        tmpDir.deleteOnExit();
        SevenZip.initSevenZipFromPlatformJAR(platform, tmpDir);
        // deleteOnExit works in reverse order: the library file goes before its folders
        File[] artifacts = SevenZip.getTemporaryArtifacts();
        for (int i = artifacts.length - 1; i >= 0; i--) {
          artifacts[i].deleteOnExit();
        }
      }
    }
    catch (Throwable thrown) {
      FileUtils.sevenZipReady = false;
      Log.e("FileUtils", "Cannot init sevenzipjbinding", thrown);
    }
  }

  /**
   * Declared after the static block without an initializer, so the value set there stays; adding
   * an initializer here would run after the block and overwrite it.
   */
  private static boolean sevenZipReady;

  /**
   * Static initializers run in textual order, so this and the patterns below are still null while
   * the static block runs, and the block must not use them.
   */
  private static final Pattern mountLinePattern = Pattern.compile("\\S+\\s+(\\S*)\\s+.*");

  private static final Pattern slashEdgePattern = Pattern.compile("(^/)|(/$)");

  private static final Pattern dotSegmentPattern = Pattern.compile("((/|^)\\.?\\.?)+(/|$)");

  /**
   * Matches names such as "x.part1" or "x.PART12", after getUniqueTargetFile has stripped the
   * extension.
   */
  private static final Pattern partPattern = Pattern.compile(".*\\.part\\d+", Pattern.CASE_INSENSITIVE);

  private static final Pattern imagePattern = Pattern.compile(".*\\.(png|gif|jpg|jpeg|bmp)", Pattern.CASE_INSENSITIVE);
}
