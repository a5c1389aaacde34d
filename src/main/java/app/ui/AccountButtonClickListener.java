/*
 * Handles clicks from the account menu dialogs and from a technical-details toggle, with the mode
 * choosing the action. In modes 0 to 8, target is the open AlertDialog, which is dismissed, and
 * secondary is the MainActivity, which then opens the next panel or dialog, clears the
 * password-change flag or starts sign-out on its executor. The email change, account deletion and
 * password reset dialogs are inflated here. Their input views go to a show listener, and their
 * buttons are created with null listeners. Any other mode treats target as a TextView and
 * secondary as a Button and toggles the details text.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;
import app.api.AccountInfo;
import app.vpn.runtime.VpnStateStore;

public final class AccountButtonClickListener implements View.OnClickListener {

    /**
     * MainActivity in modes 0 to 8. In any other mode it is the Button whose label follows the
     * details visibility.
     */
    public final KeyEvent.Callback secondary;

    /**
     * AlertDialog that a click in modes 0 to 8 dismisses first. In any other mode it is the
     * TextView holding the technical details.
     */
    public final KeyEvent.Callback target;

    /**
     * Values 0 to 8 select an account action. Every other value falls to the default branch, so it
     * selects the details toggle.
     */
    public final int mode;

    public AccountButtonClickListener(KeyEvent.Callback target, KeyEvent.Callback secondary, int mode) {
        this.mode = mode;
        this.target = target;
        this.secondary = secondary;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                ((AlertDialog) target).dismiss();
                ((MainActivity) secondary).showAccountPanel();
                break;
            case 1: {
                ((AlertDialog) target).dismiss();
                MainActivity activity = (MainActivity) secondary;
                // The flag is cleared before applyState, so the redraw from the current VPN
                // snapshot sees passwordChangeRequired as false.
                activity.passwordChangeRequired = false;
                activity.applyState(VpnStateStore.snapshot);
                break;
            }
            case 2:
                ((AlertDialog) target).dismiss();
                ((MainActivity) secondary).showChangePasswordDialog();
                break;
            case 3: {
                MainActivity activity = (MainActivity) secondary;
                ((AlertDialog) target).dismiss();
                activity.showDevicesPanel();
                break;
            }
            case 4: {
                MainActivity activity = (MainActivity) secondary;
                ((AlertDialog) target).dismiss();
                // setItems reports the tapped row by index, so this order (diagnostics 0,
                // subscription 1, privacy 2) is what MenuDialogClickListener receives.
                AlertDialog servicesDialog = new AlertDialog.Builder(activity).setTitle(R.string.account_services_title).setItems(new CharSequence[]{activity.getString(R.string.action_diagnostics), activity.getString(R.string.action_subscription), activity.getString(R.string.privacy_note)}, new MenuDialogClickListener(activity)).setNegativeButton(R.string.action_close, null).create();
                // The show listener is set before show() so that it runs once the dialog is on
                // screen. AlertDialog.getButton returns null until then.
                servicesDialog.setOnShowListener(new AccountPromptShowListener(activity, servicesDialog));
                servicesDialog.show();
                break;
            }
            case 5: {
                MainActivity activity = (MainActivity) secondary;
                ((AlertDialog) target).dismiss();
                View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_change_email, null);
                EditText newEmailInput = (EditText) dialogView.findViewById(R.id.newEmail);
                EditText codeInput = (EditText) dialogView.findViewById(R.id.emailVerificationCode);
                Button sendCodeButton = (Button) dialogView.findViewById(R.id.sendEmailCodeButton);
                ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.emailProgress);
                TextView messageView = (TextView) dialogView.findViewById(R.id.emailMessage);
                AccountInfo account = activity.account;
                // Both a missing account and an account without an email end up as an empty
                // string, so the field always starts with text it can edit.
                String currentEmail = account != null ? account.email : null;
                if (currentEmail == null) {
                    currentEmail = "";
                }
                newEmailInput.setText(currentEmail);
                AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.change_email_title).setView(dialogView).setNegativeButton(R.string.action_close, null).setPositiveButton(R.string.action_save, null).create();
                // The save button was given a null listener. This show listener gets every input,
                // the progress bar, the message view and the dialog itself, so whatever happens on
                // send or save is handled there.
                dialog.setOnShowListener(new PasswordDialogListener(newEmailInput, codeInput, messageView, activity, sendCodeButton, dialog, progressBar));
                dialog.show();
                break;
            }
            case 6: {
                MainActivity activity = (MainActivity) secondary;
                ((AlertDialog) target).dismiss();
                // The dismiss happens on the click, but sign-out runs as MainActivityTask mode 3
                // on the activity's executor. That task sends the logout request and then posts
                // the UI reset.
                activity.executor.execute(new MainActivityTask(activity, 3));
                break;
            }
            case 7: {
                MainActivity activity = (MainActivity) secondary;
                ((AlertDialog) target).dismiss();
                View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_delete_account, null);
                EditText passwordInput = (EditText) dialogView.findViewById(R.id.deleteAccountPassword);
                ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.deleteAccountProgress);
                TextView messageView = (TextView) dialogView.findViewById(R.id.deleteAccountMessage);
                // As with the email dialog, the confirm button has no listener here.
                // ShowLoaderListener gets the password field, progress bar and message view once
                // the dialog is shown.
                AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.delete_account_title).setView(dialogView).setNegativeButton(R.string.action_cancel, null).setPositiveButton(R.string.delete_account_confirm, null).create();
                dialog.setOnShowListener(new ShowLoaderListener(dialog, passwordInput, progressBar, messageView, activity));
                dialog.show();
                break;
            }
            case 8: {
                MainActivity activity = (MainActivity) secondary;
                ((AlertDialog) target).dismiss();
                View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_password_reset, null);
                EditText emailInput = (EditText) dialogView.findViewById(R.id.resetEmail);
                EditText codeInput = (EditText) dialogView.findViewById(R.id.resetVerificationCode);
                EditText newPasswordInput = (EditText) dialogView.findViewById(R.id.resetNewPassword);
                EditText confirmPasswordInput = (EditText) dialogView.findViewById(R.id.resetConfirmPassword);
                Button requestCodeButton = (Button) dialogView.findViewById(R.id.requestResetCodeButton);
                ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.resetProgress);
                TextView messageView = (TextView) dialogView.findViewById(R.id.resetMessage);
                AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.password_reset_title).setView(dialogView).setNegativeButton(R.string.action_close, null).setPositiveButton(R.string.action_reset_password, null).create();
                // Here the show listener receives all four reset inputs, the request-code button
                // and the dialog, so the code request and the reset itself are wired only after
                // the dialog appears.
                dialog.setOnShowListener(new DialogShowListener(emailInput, codeInput, newPasswordInput, confirmPasswordInput, messageView, activity, requestCodeButton, dialog, progressBar));
                dialog.show();
                break;
            }
            default: {
                // Toggles the technical details text and the button label
                TextView detailsView = (TextView) target;
                // showDetails is true when the details are about to be shown.
                boolean showDetails = detailsView.getVisibility() != View.VISIBLE;
                // For example, a view that is GONE (or INVISIBLE) gives showDetails true and
                // becomes VISIBLE, and the button switches to the hide label. A click while
                // VISIBLE sets GONE, so the text takes no space in the layout.
                detailsView.setVisibility(showDetails ? View.VISIBLE : View.GONE);
                ((Button) secondary).setText(showDetails ? R.string.action_hide_technical_details : R.string.action_show_technical_details);
                break;
            }
        }
    }
}
