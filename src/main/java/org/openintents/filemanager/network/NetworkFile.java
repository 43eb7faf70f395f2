/*
 * Plain mutable record for one entry of a remote folder listing; the constructor sets only the
 * name, parent folder and file flag, and callers fill the other public fields directly.
 */
package org.openintents.filemanager.network;

import unnamed.NetworkSession;

/**
 * One entry of a remote listing. The name of a cloud entry may carry its id after a NUL
 * ("name\0id").
 */
public class NetworkFile {

  /**
   * Raw name, which may still carry the NUL and id; display and compare through getName instead.
   */
  public String name;

  /** The parent folder the entry was listed in. */
  public String path;

  /** True for a regular file, false for a folder. */
  public boolean isFile;

  public long size;

  public long lastModified;

  /** The permission string of the entry (e.g. "drwxr-xr-x"). */
  public String permissions;

  public int childCount;

  public boolean readOnly;

  public NetworkFile(String name, String parentPath, boolean isFile) {
    this.name = name;
    this.path = parentPath;
    this.isFile = isFile;
  }

  /** The local name of the entry: its name cut at the first NUL. */
  public String getName() {
    return NetworkSession.truncateAtNull(name);
  }
}
