/*
 * Holds the system InputMethodManager for a given Context. A static block loads the
 * InputMethodManager class when this class initializes, and the empty init() exists only to
 * trigger that.
 */
package unnamed;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public final class InputMethodHelper {

    static {
        try {
            // A lookup failure is rethrown unchecked, so initializing this class fails with it.
            Class.forName("android.view.inputmethod.InputMethodManager");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public InputMethodManager inputMethodManager;

    public InputMethodHelper(Context context) {
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static void init() {
        // Only need to invoke this so the static block above will be invoked
    }
}
