/*
 * Watches for input-method change broadcasts once register() hooks the receiver to the context.
 * Each broadcast builds a fresh ImeInputHelper and compares it by equals with the stored one. Only
 * when the two differ does it store the new one and call onInputMethodChanged, an empty hook meant
 * for subclasses.
 */
package org.openintents.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import unnamed.ImeInputHelper;

public class InputMethodReceiver extends BroadcastReceiver {

    public final Context context;
    public ImeInputHelper lastInputMethod;
    public boolean registered;

    public InputMethodReceiver(Context context) {
        this.context = context;
        lastInputMethod = new ImeInputHelper(context);
    }

    public final void register() {
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_INPUT_METHOD_CHANGED));
        // No code in this class unregisters the receiver or clears this flag.
        registered = true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ImeInputHelper lastInputMethod;
        ImeInputHelper imeInputHelper = new ImeInputHelper(context);

        // Repeated broadcasts with an equal helper return early, so the hook fires only on a real
        // change.
        if (!imeInputHelper.equals(this.lastInputMethod)) {
            lastInputMethod = imeInputHelper;
        } else {
            return;
        }

        this.lastInputMethod = lastInputMethod;
        onInputMethodChanged(imeInputHelper);
    }

    public void onInputMethodChanged(ImeInputHelper imeInputHelper) {
    }
}
