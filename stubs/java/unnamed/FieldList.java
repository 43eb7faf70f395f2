package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for boxjavalibv2's request fields: the "fields" query and extra headers.
 */
public class FieldList {
    final List<String> fields = new ArrayList<>();
    public final Map<String, String> headers = new HashMap<>();

    public void addField(String name) {
        fields.add(name);
    }
}
