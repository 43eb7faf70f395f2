package unnamed;

/**
 * Stand-in for the Dropbox v1 SDK's upload progress listener.
 */
public interface ChunkProgress {
    void onProgress(long sent);
}
