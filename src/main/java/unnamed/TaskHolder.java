package unnamed;

/**
 * Pairs one task with a mutable finished flag and message.
 */
public final class TaskHolder {

  public final FileRecord task;

  public boolean finished;

  public String message;

  public TaskHolder(FileRecord task) {
    this.task = task;
  }
}
