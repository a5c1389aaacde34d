/*
 * Clears the activity's record of its active dialog when that dialog is dismissed.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import ru.mitatro.app.MainActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {

    public final MainActivity activity;
    public final AlertDialog dialog;

    public DialogDismissListener(MainActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        MainActivity activity = this.activity;
        // This compares by identity, so dismissing an older dialog leaves a newer active dialog
        // recorded.
        if (activity.activeDialog == this.dialog) {
            activity.activeDialog = null;
        }
    }
}
