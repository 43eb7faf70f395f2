/*
 * Builds a bar with a message and optional action buttons, appended to the nearest enclosing
 * layout; the duration argument is ignored, so unlike the library's Snackbar it never dismisses
 * itself.
 */
package android.support.design.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the design support library's Snackbar (the real one needs an AppCompat theme and
 * resources that aapt here can't build): a bar with a message and one action button, added at the
 * end of the given layout and removed when its action is pressed.
 */
public final class Snackbar {
    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private final ViewGroup parent;
    private final LinearLayout bar;
    private final TextView text;

    private Snackbar(ViewGroup parent, CharSequence message) {
        this.parent = parent;
        bar = new LinearLayout(parent.getContext());
        bar.setOrientation(LinearLayout.HORIZONTAL);
        text = new TextView(parent.getContext());
        text.setText(message);
        bar.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        View v = view;
        while (!(v instanceof ViewGroup) && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        return new Snackbar((ViewGroup) v, text);
    }

    public Snackbar setAction(CharSequence label, final View.OnClickListener listener) {
        Button action = new Button(parent.getContext());
        action.setText(label);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                parent.removeView(bar);
            }
        });
        bar.addView(action);
        return this;
    }

    public void show() {
        parent.addView(bar);
    }
}
