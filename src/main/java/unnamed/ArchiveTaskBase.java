/*
 * Holds the shared state of a queued job: id, status, whether it changes shared storage, and the
 * details of its failure. Subclasses give their own behaviour through accept, which hands the job
 * to a TaskVisitor.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of every job that the service queues and runs. The queue, the runner and the dialogs
 * all read these fields, so each thing has one field here.
 */
public abstract class ArchiveTaskBase {
  public int id;
  /**
   * Every job starts out SCHEDULED.
   */
  public JobState status = JobState.SCHEDULED;
  /** Set for jobs that change files on shared storage, which the media scanner then sees. */
  public final boolean mediaSync;
  /** Debug text naming what the job does, set by the runner. */
  public String label;
  /** Entry name of the string resource that explains a failure, or null. */
  public String errorMessage;
  /** Format arguments of errorMessage. */
  public final List<String> errorArgs = new ArrayList<>();
  /** Stack traces and device data for the error report. */
  public String errorReport;
  /** Whether a password failure may be retried with another password. */
  public boolean canRetry;

  protected ArchiveTaskBase(boolean mediaSync) {
    this.mediaSync = mediaSync;
  }

  /**
   * Each subclass calls the TaskVisitor method for its own type, so callers can act per job type
   * without type checks.
   */
  public abstract void accept(TaskVisitor taskVisitor);
}
