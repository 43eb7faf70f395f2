/*
 * Builds a list row in code, without layout XML: a horizontal LinearLayout with the icon, then a
 * vertical column with the name above a smaller info line, then a check mark. Each setter changes
 * exactly one child or the background. Both the check and the info line start visible until
 * setCheckVisible or setInfo hides them.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row of a file list: icon, name above an info line, and a check mark for selection mode.
 */
public final class ItemView extends LinearLayout {
    private final ImageView icon;
    private final TextView text;
    private final TextView info;
    private final ImageView check;

    public ItemView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // All spacing scales from one 6 dp unit: the padding is 6 dp, the icon 36 dp square and
        // the check 24 dp square.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
            context.getResources().getDisplayMetrics());
        setPadding(pad, pad, pad, pad);
        icon = new ImageView(context);
        addView(icon, new LayoutParams(pad * 6, pad * 6));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(pad, 0, pad, 0);
        text = new TextView(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        info = new TextView(context);
        info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        texts.addView(text);
        texts.addView(info);
        // Width 0 with weight 1 gives the text column all the width left between the icon and the
        // check.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        check = new ImageView(context);
        addView(check, new LayoutParams(pad * 4, pad * 4));
    }

    public final void setText(String value) {
        text.setText(value);
    }

    public final void setInfo(String value) {
        info.setText(value);
        // A null or empty value removes the info line from the layout, so the name sits alone in
        // the row.
        info.setVisibility(value == null || value.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public final void setIconResourceId(int resId) {
        icon.setImageResource(resId);
    }

    public final void setCheckVisible(boolean visible) {
        check.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public final void setCheckResourceId(int resId) {
        check.setImageResource(resId);
    }

    public final void setHighlighted(boolean highlighted) {
        // A row that is not highlighted gets a transparent background rather than keeping any
        // earlier color.
        setBackgroundColor(highlighted ? 0x4033B5E5 : Color.TRANSPARENT);
    }
}
