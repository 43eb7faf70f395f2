/*
 * Chooses the input-type variation and the transformation method for a password field from the
 * device's default input method. The constructor reads that setting once into two flags.
 * getInputType and getTransformationMethod both branch on whether the text should be shown and on
 * those flags, so a caller configuring one field uses both with the same visible value. Two
 * instances are equal when their flags match.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;

import java.util.Arrays;

public final class ImeInputHelper {

    private final boolean htcIme;
    private final boolean samsungIme;

    /**
     * If the setting is absent, def is null, and equals on a literal returns false, so both flags
     * stay false and only standard variations are returned.
     */
    public ImeInputHelper(Context context) {
        String def = Settings.Secure.getString(context.getContentResolver(), "default_input_method");
        htcIme = "com.htc.android.htcime/.HTCIMEService".equals(def);
        samsungIme = "com.samsung.sec.android.inputmethod.axt9/.AxT9IME".equals(def);
    }

    /**
     * Example: visible with samsungIme set gives FILTER; hidden with only samsungIme set gives
     * PASSWORD, because the hidden branch checks htcIme alone.
     */
    public int getInputType(boolean visible) {
        if (visible) {
            if (htcIme || samsungIme) {
                return InputType.TYPE_TEXT_VARIATION_FILTER;
            } else {
                return InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
            }
        } else {
            if (htcIme) {
                return InputType.TYPE_TEXT_VARIATION_FILTER;
            } else {
                return InputType.TYPE_TEXT_VARIATION_PASSWORD;
            }
        }
    }

    /**
     * Visible text gets null, meaning no masking. When htcIme is set, each call builds a new
     * PasswordMaskWatcher.
     */
    public TransformationMethod getTransformationMethod(boolean visible) {
        if (visible) {
            return null;
        } else if (htcIme) {
            return new PasswordMaskWatcher();
        } else {
            return PasswordTransformationMethod.getInstance();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ImeInputHelper)) return false;
        ImeInputHelper that = (ImeInputHelper) o;
        return this.htcIme == that.htcIme
                && this.samsungIme == that.samsungIme;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{htcIme, samsungIme});
    }

}
