package unnamed;

import java.net.HttpURLConnection;

/**
 * Stand-in for boxjavalibv2's IBoxRequest as seen by the authorizer: headers of one request.
 */
public class HttpRequest2 {
    final HttpURLConnection connection;

    HttpRequest2(HttpURLConnection connection) {
        this.connection = connection;
    }

    public void addHeader(String name, String value) {
        connection.setRequestProperty(name, value);
    }
}
