/*
 * A ProgressDialog that hides the "current/max" number text, and hides the percentage while
 * progress is indeterminate. On API 11 and later it uses the public format setters with null. On
 * older versions it reaches ProgressDialog's private TextView fields by reflection and changes
 * their visibility.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.NumberFormat;

/**
 * Fixed progress dialog
 */
public final class CustomProgressDialog extends ProgressDialog {
    public CustomProgressDialog(Context context)
    {
       super(context);
    }

    /**
     * Runs after super.onCreate so that the views it hides have been built.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Hide number
            setProgressNumberFormat(null);
        } else {
            setFieldVisibility("mProgressNumber", View.GONE);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public final void setIndeterminate(boolean indeterminate) {
        super.setIndeterminate(indeterminate);

        // Indeterminate progress has no meaningful percentage, so it is hidden; switching back
        // restores a default percent format or makes the field visible again.
        if (indeterminate) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                try {
                    // Any exception from the setter falls back to hiding the TextView through
                    // reflection.
                    setProgressPercentFormat(null);
                } catch (Exception ex) {
                    Log.d("CustomProgressDialog", "setProgressPercentFormat", ex);
                    setFieldVisibility("mProgressPercent", View.GONE);
                }
            } else {
                setFieldVisibility("mProgressPercent", View.GONE);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // NumberFormat.getPercentInstance formats a fraction in the default locale; for
                // example, 0.42 shows as "42%".
                setProgressPercentFormat(NumberFormat.getPercentInstance());
            } else {
                setFieldVisibility("mProgressPercent", View.VISIBLE);
            }
        }
    }

    /**
     * Sets ProgressDialog field visibility
     *
     * @param name Field name
     * @param visibility Visibility value
     */
    private void setFieldVisibility(String name, int visibility) {
        // Searches only the fields declared on the direct superclass, ProgressDialog, matching
        // names case-insensitively, and sets the visibility on every match. A null field only logs
        // a warning, and any reflection error is logged, never thrown.
        try {
            Field[] mFields = getClass().getSuperclass().getDeclaredFields();
            for (Field mField : mFields) {
                if (mField.getName().equalsIgnoreCase(name)) {
                    mField.setAccessible(true);
                    final TextView field = (TextView) mField.get(this);
                    if (field != null) {
                        field.setVisibility(visibility);
                    } else {
                        Log.w("CustomProgressDialog", "Cannot set visibility");
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("CustomProgressDialog", "Cannot set visibility", ex);
        }
    }
}
