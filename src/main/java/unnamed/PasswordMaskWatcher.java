/*
 * Masks password text by forwarding each TextWatcher and TransformationMethod callback, all five
 * of them, unchanged to a private PasswordTransformationMethod. ImeInputHelper returns one of
 * these when htcIme is set. Text-change events and transformation requests therefore reach the
 * same wrapped object.
 */
package unnamed;

import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.View;

public final class PasswordMaskWatcher implements TextWatcher, TransformationMethod {

    /**
     * Each wrapper owns its own instance rather than the one from
     * PasswordTransformationMethod.getInstance().
     */
    private final PasswordTransformationMethod passwordMask = new PasswordTransformationMethod();

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return passwordMask.getTransformation(source, view);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        passwordMask.beforeTextChanged(s, start, count, after);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        passwordMask.onTextChanged(s, start, before, count);
    }

    @Override
    public void afterTextChanged(Editable s) {
        passwordMask.afterTextChanged(s);
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
        passwordMask.onFocusChanged(view, sourceText, focused, direction, previouslyFocusedRect);
    }

}
