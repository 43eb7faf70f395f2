package org.openintents.filemanager;

import android.content.DialogInterface;

/**
 * Does nothing when the button of the "passwords do not match" dialog is pressed.
 */
final class PasswordMismatchListener implements
    DialogInterface.OnClickListener {
    /**
     * Only the reference to the callback is kept; the click itself does nothing beyond dismissing
     * the dialog.
     */
    final ConfirmPasswordCallback callback;

    PasswordMismatchListener(ConfirmPasswordCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
