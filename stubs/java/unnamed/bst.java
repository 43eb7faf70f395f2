package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the Live SDK's LiveDownloadOperation (obfuscated name kept): its stream
 * ({@code c}) and a handle ({@code a_3}) that cancels it.
 */
public class bst {
    final String method;
    final String url;
    public InputStream c;
    public final Cancel a_3 = new Cancel();

    bst(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public void a(InputStream stream) {
        c = stream;
    }

    public class Cancel {
        public boolean cancel(boolean interrupt) {
            try {
                if (c != null) {
                    c.close();
                }
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    /** Builder of an operation. */
    public static class a {
        private final String method;
        private final String url;

        public a(String method, String url) {
            this.method = method;
            this.url = url;
        }

        public bst a() {
            return new bst(method, url);
        }
    }
}
