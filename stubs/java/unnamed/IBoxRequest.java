package unnamed;

import java.net.HttpURLConnection;

/**
 * Stand-in for boxjavalibv2's IBoxRequest as seen by the authorizer: headers of one request.
 */
public class IBoxRequest {
    final HttpURLConnection connection;

    IBoxRequest(HttpURLConnection connection) {
        this.connection = connection;
    }

    public void addHeader(String name, String value) {
        connection.setRequestProperty(name, value);
    }
}
