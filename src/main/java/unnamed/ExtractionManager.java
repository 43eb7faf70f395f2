/*
 * A static check that treats the extract, multi-extract and compress jobs as purchasable. Any
 * other task, and null, gives false.
 */
package unnamed;

/**
 * Tells the jobs that the purchase is about and that count towards the rating prompt.
 */
public final class ExtractionManager {
    private ExtractionManager() {
    }

    public static boolean isPurchasable(ArchiveTaskBase task) {
        return task instanceof ExtractTask || task instanceof MultiExtractTask
            || task instanceof CompressTask;
    }
}
