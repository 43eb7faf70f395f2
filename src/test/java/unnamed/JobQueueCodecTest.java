/*
 * Checks that JobQueueCodec turns a JobQueue holding one job of every FileOperation into JSON and
 * back with no field lost, and that it rejects a job type it does not know. Each field, walking up
 * every superclass, gets a value other than its default, taken from a shared counter, so values
 * differ across fields and jobs. After the round trip, each job must keep its class and every
 * field must be equal, compared by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JobQueueCodecTest {

    /** Every task type keeps every field (with a value other than its default) through the JSON. */
    @Test
    public void everyTaskTypeRoundTripsWithAllFields() throws Exception {
        JobQueue queue = new JobQueue();
        int n = 0;
        for (FileOperation operation : FileOperation.values()) {
            ArchiveTaskBase job = operation.createTask();
            // Walks up to Object so that fields declared in base classes such as ArchiveTaskBase
            // are set too.
            for (Class<?> c = job.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    // Static and synthetic fields are not part of a job's state, so they are
                    // skipped both here and in the comparison.
                    if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
                        continue;
                    }
                    f.setAccessible(true);
                    // n counts every field seen, so each set value is unique across all jobs; for
                    // example, the fifth field overall gets the int 5 or the string "v5...".
                    n++;
                    Class<?> t = f.getType();
                    // Lists are filled even when the field is final, because their contents can
                    // change; other final fields are left at their values, which the comparison
                    // still checks.
                    if (List.class.isAssignableFrom(t)) {
                        ((List<String>) f.get(job)).addAll(Arrays.asList("a" + n, "b" + n));
                    } else if (Modifier.isFinal(f.getModifiers())) {
                        continue;
                    } else if (t == int.class) {
                        f.setInt(job, n);
                    } else if (t == long.class) {
                        // The 1L << 40 part puts the value above the int range (for n = 3 it is
                        // 1099511627779), so a long cut down to an int would not compare equal.
                        f.setLong(job, 1L << 40 | n);
                    } else if (t == boolean.class) {
                        // Flipping the current value makes it differ from its default whichever
                        // value that is.
                        f.setBoolean(job, !f.getBoolean(job));
                    } else if (t == String.class) {
                        // The newline, quote and slash must be escaped in the JSON and come back
                        // unchanged.
                        f.set(job, "v" + n + "\n\"/");
                    } else {
                        // Any other field type is given JobState.LOCKED.
                        f.set(job, JobState.LOCKED);
                    }
                }
            }
            queue.jobs.add(job);
        }

        // The queue goes to JSON and back with no other step between.
        JobQueue copy = JobQueueCodec.fromJson(JobQueueCodec.toJson(queue));

        assertEquals(queue.jobs.size(), copy.jobs.size());
        for (int i = 0; i < queue.jobs.size(); i++) {
            ArchiveTaskBase a = queue.jobs.get(i), b = copy.jobs.get(i);
            assertSame(a.getClass(), b.getClass());
            for (Class<?> c = a.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                        f.setAccessible(true);
                        // The message names the class and field, so a failure shows which field
                        // was lost.
                        assertEquals(c.getSimpleName() + "." + f.getName(), f.get(a), f.get(b));
                    }
                }
            }
        }
        // JobUtils.copy must give back a separate object, not the same job.
        assertNotSame(queue.jobs.get(0), JobUtils.copy(queue.jobs.get(0)));
    }

    @Test(expected = JSONException.class)
    public void unknownTypeIsAnError() throws Exception {
        // The type name is one the codec does not know, so reading the queue must throw
        // JSONException instead of skipping the entry.
        JobQueueCodec.fromJson("[{\"type\":\"FORMAT_DISK\",\"id\":1}]");
    }
}
