/*
 * Unchecked error naming a volume that could not be found, with the name kept in volumeName.
 */
package unnamed;

public final class VolumeNotFoundException extends IllegalStateException {

  public final String volumeName;

  public VolumeNotFoundException(String volumeName) {
    super("Cannot find volume " + volumeName);
    this.volumeName = volumeName;
  }
}
