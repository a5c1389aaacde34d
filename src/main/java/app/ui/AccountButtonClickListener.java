package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;
import app.api.AccountInfo;
import app.vpn.runtime.VpnStateStore;

/**
 * Click handler whose mode picks the action; for modes 0 to 8 target is the dialog and secondary
 * is the MainActivity, for the default mode target is a TextView and secondary a Button.
 */
public final class AccountButtonClickListener implements View.OnClickListener {

    public final KeyEvent.Callback secondary;

    public final KeyEvent.Callback target;

    public final int mode;

    public AccountButtonClickListener(KeyEvent.Callback callback, KeyEvent.Callback callback2, int i) {
        this.mode = i;
        this.target = callback;
        this.secondary = callback2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        KeyEvent.Callback callback = this.secondary;
        KeyEvent.Callback callback2 = this.target;
        switch (this.mode) {
            case 0:
                ((AlertDialog) callback2).dismiss();
                ((MainActivity) callback).showAccountPanel();
                break;
            case 1:
                ((AlertDialog) callback2).dismiss();
                MainActivity mainActivity = (MainActivity) callback;
                // Lets the user skip the forced password change for now.
                mainActivity.passwordChangeRequired = false;
                mainActivity.applyState(VpnStateStore.snapshot);
                break;
            case 2:
                ((AlertDialog) callback2).dismiss();
                ((MainActivity) callback).showChangePasswordDialog();
                break;
            case 3:
                MainActivity mainActivity2 = (MainActivity) callback;
                ((AlertDialog) callback2).dismiss();
                mainActivity2.showDevicesPanel();
                break;
            case 4:
                MainActivity mainActivity3 = (MainActivity) callback;
                ((AlertDialog) callback2).dismiss();
                AlertDialog create = new AlertDialog.Builder(mainActivity3).setTitle(R.string.account_services_title).setItems(new CharSequence[]{mainActivity3.getString(R.string.action_diagnostics), mainActivity3.getString(R.string.action_subscription), mainActivity3.getString(R.string.privacy_note)}, new MenuDialogClickListener(mainActivity3)).setNegativeButton(R.string.action_close, (DialogInterface.OnClickListener) null).create();
                // Listener is set before show() so it sees the dialog's first display.
                create.setOnShowListener(new AccountPromptShowListener(mainActivity3, create));
                create.show();
                break;
            case 5:
                MainActivity mainActivity4 = (MainActivity) callback;
                ((AlertDialog) callback2).dismiss();
                View inflate = mainActivity4.getLayoutInflater().inflate(R.layout.dialog_change_email, (ViewGroup) null);
                EditText editText = (EditText) inflate.findViewById(R.id.newEmail);
                EditText editText2 = (EditText) inflate.findViewById(R.id.emailVerificationCode);
                Button button = (Button) inflate.findViewById(R.id.sendEmailCodeButton);
                ProgressBar progressBar = (ProgressBar) inflate.findViewById(R.id.emailProgress);
                TextView textView = (TextView) inflate.findViewById(R.id.emailMessage);
                AccountInfo accountInfo = mainActivity4.account;
                // A missing account or email prefills an empty field.
                String str = accountInfo != null ? accountInfo.email : null;
                if (str == null) {
                    str = "";
                }
                editText.setText(str);
                // Positive button gets a null listener so the show listener can attach its own
                // handler and keep the dialog open while the request runs.
                AlertDialog create2 = new AlertDialog.Builder(mainActivity4).setTitle(R.string.change_email_title).setView(inflate).setNegativeButton(R.string.action_close, (DialogInterface.OnClickListener) null).setPositiveButton(R.string.action_save, (DialogInterface.OnClickListener) null).create();
                create2.setOnShowListener(new PasswordDialogListener(editText, editText2, textView, mainActivity4, button, create2, progressBar));
                create2.show();
                break;
            case 6:
                MainActivity mainActivity5 = (MainActivity) callback;
                ((AlertDialog) callback2).dismiss();
                // Logout does network work, so it goes to the executor (MainActivityTask mode 3).
                mainActivity5.executor.execute(new MainActivityTask(mainActivity5, 3));
                break;
            case 7:
                MainActivity mainActivity6 = (MainActivity) callback;
                ((AlertDialog) callback2).dismiss();
                View inflate2 = mainActivity6.getLayoutInflater().inflate(R.layout.dialog_delete_account, (ViewGroup) null);
                EditText editText3 = (EditText) inflate2.findViewById(R.id.deleteAccountPassword);
                ProgressBar progressBar2 = (ProgressBar) inflate2.findViewById(R.id.deleteAccountProgress);
                TextView textView2 = (TextView) inflate2.findViewById(R.id.deleteAccountMessage);
                // Same null positive listener pattern; ShowLoaderListener handles confirmation.
                AlertDialog create3 = new AlertDialog.Builder(mainActivity6).setTitle(R.string.delete_account_title).setView(inflate2).setNegativeButton(R.string.action_cancel, (DialogInterface.OnClickListener) null).setPositiveButton(R.string.delete_account_confirm, (DialogInterface.OnClickListener) null).create();
                create3.setOnShowListener(new ShowLoaderListener(create3, editText3, progressBar2, textView2, mainActivity6));
                create3.show();
                break;
            case 8:
                MainActivity mainActivity7 = (MainActivity) callback;
                ((AlertDialog) callback2).dismiss();
                View inflate3 = mainActivity7.getLayoutInflater().inflate(R.layout.dialog_password_reset, (ViewGroup) null);
                EditText editText4 = (EditText) inflate3.findViewById(R.id.resetEmail);
                EditText editText5 = (EditText) inflate3.findViewById(R.id.resetVerificationCode);
                EditText editText6 = (EditText) inflate3.findViewById(R.id.resetNewPassword);
                EditText editText7 = (EditText) inflate3.findViewById(R.id.resetConfirmPassword);
                Button button2 = (Button) inflate3.findViewById(R.id.requestResetCodeButton);
                ProgressBar progressBar3 = (ProgressBar) inflate3.findViewById(R.id.resetProgress);
                TextView textView3 = (TextView) inflate3.findViewById(R.id.resetMessage);
                AlertDialog create4 = new AlertDialog.Builder(mainActivity7).setTitle(R.string.password_reset_title).setView(inflate3).setNegativeButton(R.string.action_close, (DialogInterface.OnClickListener) null).setPositiveButton(R.string.action_reset_password, (DialogInterface.OnClickListener) null).create();
                create4.setOnShowListener(new DialogShowListener(editText4, editText5, editText6, editText7, textView3, mainActivity7, button2, create4, progressBar3));
                create4.show();
                break;
            default:
                // Toggles the technical details text and the button label
                TextView textView4 = (TextView) callback2;
                // Visibility 0 is VISIBLE and 8 is GONE; z is true when the details are about to
                // be shown.
                boolean z = textView4.getVisibility() != 0;
                textView4.setVisibility(z ? 0 : 8);
                ((Button) callback).setText(z ? R.string.action_hide_technical_details : R.string.action_show_technical_details);
                break;
        }
    }
}
