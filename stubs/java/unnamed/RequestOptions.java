package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for boxjavalibv2's BoxDefaultRequestObject: fields, headers and a JSON body.
 */
public class RequestOptions {
    public final FieldList fields = new FieldList();
    final Map<String, Object> body = new LinkedHashMap<>();

    public void put(String key, Object value) {
        body.put(key, value);
    }
}
