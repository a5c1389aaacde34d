/*
 * Sets up an AlertDialog once it is shown, with one of two behaviours picked by the constructor
 * used. One path replaces the dialog's neutral and positive button handlers with
 * AccountButtonClickListener actions 0 and 1, and passes each the dialog and the activity. The
 * other path acts only on a TV device. There it gives the dialog's list a TV selector, makes the
 * list focusable and moves focus into it.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.ListView;

import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

public final class AccountPromptShowListener implements DialogInterface.OnShowListener {

    public final int kind;
    public final MainActivity activity;
    public final AlertDialog dialog;

    /**
     * Only the argument order picks the behaviour: the dialog first gives kind 0, the button
     * rebinding.
     */
    public AccountPromptShowListener(AlertDialog dialog, MainActivity activity) {
        this.kind = 0;
        this.dialog = dialog;
        this.activity = activity;
    }

    /**
     * The activity first gives kind 1, the TV list focus setup.
     */
    public AccountPromptShowListener(MainActivity activity, AlertDialog dialog) {
        this.kind = 1;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 1:
                // Off TV, or when the dialog has no list view, the dialog is left as it is.
                if (activity.isTv()) {
                    ListView listView = dialog.getListView();
                    if (listView != null) {
                        listView.setSelector(R.drawable.tv_list_selector);
                        listView.setFocusable(true);
                        listView.requestFocus();
                        return;
                    }
                    return;
                }
                return;
            default:
                // Buttons exist only after show, and replacing their listeners here stops the
                // dialog from dismissing on click.
                Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                neutralButton.setOnClickListener(new AccountButtonClickListener(dialog, activity, 0));
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new AccountButtonClickListener(dialog, activity, 1));
                return;
        }
    }
}
