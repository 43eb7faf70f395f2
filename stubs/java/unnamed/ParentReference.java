package unnamed;

import java.util.LinkedHashMap;

/**
 * Stand-in for boxjavalibv2's MapJSONStringEntity used as a parent reference {"id": ...}.
 */
public class ParentReference extends LinkedHashMap<String, Object> {
}
