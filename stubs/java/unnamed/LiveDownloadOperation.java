package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the Live SDK's LiveDownloadOperation: its stream ({@code stream}) and a handle
 * ({@code cancelHandle}) that cancels it.
 */
public class LiveDownloadOperation {
    final String method;
    final String url;
    public InputStream stream;
    public final Cancel cancelHandle = new Cancel();

    LiveDownloadOperation(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public void setStream(InputStream stream) {
        this.stream = stream;
    }

    public class Cancel {
        public boolean cancel(boolean interrupt) {
            try {
                if (stream != null) {
                    stream.close();
                }
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    /** Builder of an operation. */
    public static class Builder {
        private final String method;
        private final String url;

        public Builder(String method, String url) {
            this.method = method;
            this.url = url;
        }

        public LiveDownloadOperation build() {
            return new LiveDownloadOperation(method, url);
        }
    }
}
