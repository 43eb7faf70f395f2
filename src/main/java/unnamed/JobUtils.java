/*
 * Copies a job by writing it to JSON and reading it back, so only the fields JobQueueCodec stores
 * carry over.
 */
package unnamed;

import org.json.JSONException;

public final class JobUtils {
    private JobUtils() {
    }

    /** A deep copy, made through the job's JSON form. */
    public static ArchiveTaskBase copy(ArchiveTaskBase job) {
        try {
            return JobQueueCodec.jobFromJson(JobQueueCodec.toJson(job));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
