package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for boxjavalibv2's BoxRESTClient, over HttpURLConnection.
 */
public class DefaultHttpTransport implements HttpTransport {
    @Override
    public HttpURLConnection open(String method, String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        return c;
    }
}
