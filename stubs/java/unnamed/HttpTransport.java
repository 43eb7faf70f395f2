package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Stand-in for boxjavalibv2's IBoxRESTClient: opens the HTTP connection of a request.
 */
public interface HttpTransport {
    HttpURLConnection open(String method, String url) throws IOException;
}
