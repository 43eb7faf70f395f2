/*
 * Builds a resource's identity string. A shared instance hands out new Builder objects, and build
 * joins parent, server id, path and size into one text that Uri returns from toString.
 */
package unnamed;

/**
 * Builds the identity string of a served resource (server id, parent, path and size), used as ETag.
 */
public final class UriBuilder {
    private static final UriBuilder INSTANCE = new UriBuilder();

    public static UriBuilder getInstance() {
        return INSTANCE;
    }

    public Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private int serverId;
        private String parent, path;
        private long size;

        public Builder serverId(int serverId) { this.serverId = serverId; return this; }

        public Builder parent(String parent) { this.parent = parent; return this; }

        public Builder path(String path) { this.path = path; return this; }

        public Builder size(long size) { this.size = size; return this; }

        public Uri build() {
            return new Uri("local://" + android.net.Uri.encode(parent) + ":" + serverId + "/"
                    + android.net.Uri.encode(path) + "?size=" + size);
        }
    }

    public static final class Uri {
        private final String text;

        Uri(String text) { this.text = text; }

        @Override
        public String toString() { return text; }
    }
}
