/*
 * Builds the password prompt for a LOCKED job, either as message text or as an AlertDialog with a
 * password field and a show-password check box. The dialog's title reuses createMessage. An
 * InputMethodReceiver, registered when the dialog shows and unregistered when it is dismissed,
 * reapplies the field's input type whenever the keyboard changes. The check box reapplies the
 * input type when toggled. The entered text reaches the caller only through the OK button's
 * callback, and Cancel or Back reaches it through onCancel.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;

import org.openintents.util.InputMethodReceiver;
import org.xzip.android.archiver.R;

/** The question for the password of a LOCKED job: as a dialog and as notification text. */
public final class PasswordDialogFactory {
    private PasswordDialogFactory() {
    }

    /** "Enter the password for x", or "Wrong password for x" when a retry is offered. */
    public static String createMessage(Context context, ArchiveTaskBase task) {
        // canRetry chooses the wrong-password text over the first request; both texts take the
        // archive's file name as their argument.
        return context.getString(task.canRetry ? R.string.password_wrong : R.string.password_required,
                archiveName(task));
    }

    /**
     * A dialog (not yet shown) that hands the entered password to onPassword. While it is shown,
     * an InputMethodReceiver keeps the field's input type right for the current keyboard.
     */
    public static AlertDialog create(ActivityHost host, ArchiveTaskBase task,
            final Callback<String> onPassword, DialogInterface.OnCancelListener onCancel) {
        final Context context = host.getActivity();
        final EditText edit = new EditText(context);
        edit.setHint(R.string.password_hint);
        final CheckBox show = new CheckBox(context);
        show.setText(R.string.password_show);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(edit);
        layout.addView(show);

        final InputMethodReceiver receiver = new InputMethodReceiver(context) {
            @Override
            public void onInputMethodChanged(ImeInputHelper imeInputHelper) {
                // Reads the check box at the moment of the change, so a keyboard switch keeps the
                // password visible or hidden as the user chose.
                applyInputType(edit, imeInputHelper, show.isChecked());
            }
        };
        // The field starts hidden, using the receiver's last known input method, before any change
        // has been received.
        applyInputType(edit, receiver.lastInputMethod, false);
        show.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                applyInputType(edit, receiver.lastInputMethod, checked);
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(createMessage(context, task))
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onPassword.accept(edit.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Calling cancel, not just letting the button dismiss the dialog, makes
                        // the caller's onCancel listener run for Cancel as well as for Back.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(onCancel)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Guarded by the flag, so a dialog shown again does not register the receiver a
                // second time.
                if (!receiver.registered) {
                    receiver.register();
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The flag is cleared here so a later show registers afresh, and unregistering
                // only while registered keeps unregisterReceiver from being called for a receiver
                // that is not registered.
                if (receiver.registered) {
                    receiver.registered = false;
                    context.unregisterReceiver(receiver);
                }
            }
        });
        return dialog;
    }

    private static void applyInputType(EditText edit, ImeInputHelper ime, boolean visible) {
        // TYPE_CLASS_TEXT is combined with the flags ImeInputHelper gives for the visible or
        // hidden state, and the transformation method decides whether characters are shown or
        // masked.
        edit.setInputType(InputType.TYPE_CLASS_TEXT | ime.getInputType(visible));
        edit.setTransformationMethod(ime.getTransformationMethod(visible));
        // Puts the cursor back at the end after the type changes, so typing continues after the
        // existing characters.
        edit.setSelection(edit.getText().length());
    }

    private static String archiveName(ArchiveTaskBase task) {
        // Only these task types supply a path; MultiExtractTask uses its first file, and any other
        // type or an empty file list yields an empty name.
        String path = null;
        if (task instanceof ExtractTask) {
            path = ((ExtractTask) task).archivePath;
        } else if (task instanceof ListTask) {
            path = ((ListTask) task).path;
        } else if (task instanceof MultiExtractTask && !((MultiExtractTask) task).files.isEmpty()) {
            path = ((MultiExtractTask) task).files.get(0);
        } else if (task instanceof CompressTask) {
            path = ((CompressTask) task).archivePath;
        }
        return path == null ? "" : new File(path).getName();
    }
}
