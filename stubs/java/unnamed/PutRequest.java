package unnamed;

/**
 * Stand-in for the Live SDK's PutRequest: a PUT of a JSON body to a path.
 */
public class PutRequest {
    final LiveApiClient.HttpClient httpClient;
    final LiveSession session;
    final String path;
    final JsonEntity entity;

    public PutRequest(LiveApiClient.HttpClient httpClient, LiveSession session, String path, JsonEntity entity) {
        this.httpClient = httpClient;
        this.session = session;
        this.path = path;
        this.entity = entity;
    }
}
