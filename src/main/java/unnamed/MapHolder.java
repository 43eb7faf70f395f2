/*
 * Holds a private HashMap from String keys to Integer values.
 */
package unnamed;

import android.support.annotation.RestrictTo;

import java.util.HashMap;
import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class MapHolder {

    private Map<String, Integer> keyMap = new HashMap<>();
}
