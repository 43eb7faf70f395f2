/*
 * A plain list of jobs, looked up by id with a linear scan. The find methods report a missing id
 * as -1 or null, while the get and remove methods throw IllegalArgumentException. With duplicate
 * ids, the first match in queue order wins.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** The service's jobs in the order they were queued. */
public final class JobQueue {
    public final List<ArchiveTaskBase> jobs = new ArrayList<ArchiveTaskBase>();

    /** -1 when no job has this id. */
    public int findIndex(int id) {
        for (int i = 0; i < jobs.size(); i++) {
            if (jobs.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    /** Throws IllegalArgumentException when no job has this id. */
    public int getIndex(int id) {
        int index = findIndex(id);
        if (index == -1) {
            throw new IllegalArgumentException("No job " + id);
        }
        return index;
    }

    /** null when no job has this id. */
    public ArchiveTaskBase findJob(int id) {
        int index = findIndex(id);
        return index == -1 ? null : jobs.get(index);
    }

    public ArchiveTaskBase getJob(int id) {
        return jobs.get(getIndex(id));
    }

    public ArchiveTaskBase removeJob(int id) {
        // Removes by index, so every later job shifts down one place.
        return jobs.remove(getIndex(id));
    }
}
