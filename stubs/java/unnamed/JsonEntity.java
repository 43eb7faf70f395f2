package unnamed;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Live SDK's JSON request body.
 */
public class JsonEntity {
    final byte[] content;

    JsonEntity(String json) {
        content = json.getBytes(StandardCharsets.UTF_8);
    }
}
