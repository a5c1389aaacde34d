package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.ListView;

import java.time.format.DateTimeFormatter;

import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

/**
 * Show listener where kind 1 gives TV focus handling for list dialogs and kind 0 wires the neutral
 * and positive buttons.
 */
public final class AccountPromptShowListener implements DialogInterface.OnShowListener {

    public final int kind;
    public final MainActivity activity;
    public final AlertDialog dialog;

    public AccountPromptShowListener(AlertDialog dialog, MainActivity activity) {
        this.kind = 0;
        this.dialog = dialog;
        this.activity = activity;
    }

    public AccountPromptShowListener(MainActivity activity, AlertDialog dialog) {
        this.kind = 1;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        AlertDialog alertDialog = this.dialog;
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 1:
                DateTimeFormatter variableValue = MainActivity.DATE_FORMATTER;
                // On TV the list needs a visible selector and focus so that a remote can navigate
                // it, and a dialog with no list is left unchanged.
                if (mainActivity.isTv()) {
                    ListView variableExpression = alertDialog.getListView();
                    if (variableExpression != null) {
                        variableExpression.setSelector(ru.mitatro.app.R.drawable.tv_list_selector);
                        variableExpression.setFocusable(true);
                        variableExpression.requestFocus();
                        return;
                    }
                    return;
                }
                return;
            default:
                DateTimeFormatter formatter = MainActivity.DATE_FORMATTER;
                // Buttons exist only after show, and replacing their listeners here stops the
                // dialog from dismissing on click; -3 is the neutral button and -1 the positive
                // button.
                Button neutralButton = alertDialog.getButton(-3);
                neutralButton.setOnClickListener(new AccountButtonClickListener(alertDialog, mainActivity, 0));
                Button positiveButton = alertDialog.getButton(-1);
                positiveButton.setOnClickListener(new AccountButtonClickListener(alertDialog, mainActivity, 1));
                return;
        }
    }
}
