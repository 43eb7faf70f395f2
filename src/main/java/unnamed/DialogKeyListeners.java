/*
 * Holds shared dialog key listeners; the private constructor keeps the class from being
 * instantiated.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class DialogKeyListeners {
    private DialogKeyListeners() {
    }

    /** Swallows every key, so Back does not close the dialog. */
    public static final DialogInterface.OnKeyListener CONSUME_KEYS = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Returning true marks the event handled, so the dialog's default key handling never
            // runs.
            return true;
        }
    };
}
