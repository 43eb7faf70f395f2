/*
 * Six plain job states with no behavior; values() lists them in this order.
 */
package unnamed;

public enum JobState {
  SCHEDULED, RUNNING, LOCKED, COMPLETE, FAILED, STOPPING
}
