package unnamed;

/**
 * Stand-in for the Dropbox v1 SDK's session type: only its access type.
 */
public interface DropboxSession {
    enum AccessType {
        DROPBOX("dropbox"), APP_FOLDER("sandbox");

        public final String root;

        AccessType(String root) {
            this.root = root;
        }
    }
}
