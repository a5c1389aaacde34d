/*
 * Attaches click listeners to a shown dialog in one of two modes, and the two constructors reuse
 * the same three fields for different views. In mode 0, the change-password form, emailField,
 * passwordField and actionView hold the current, new and confirm password inputs. In mode 1,
 * emailField and passwordField hold the new email and the code input, and actionView holds the
 * send-code button. onShow casts actionView to EditText or Button according to mode.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.api.AccountInfo;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

public final class PasswordDialogListener implements DialogInterface.OnShowListener
{
	public final EditText emailField, passwordField;
	public final TextView actionView;
	public final MainActivity activity;
	public final AlertDialog dialog;
	public final ProgressBar progressBar;
	public final TextView statusText;
	public final int mode;
	
	public PasswordDialogListener(EditText newEmailInput, EditText codeInput, TextView statusText, MainActivity activity, Button sendCodeButton, AlertDialog dialog,
			ProgressBar progressBar)
	{
		this.mode = 1;
		this.actionView = sendCodeButton;
		this.dialog = dialog;
		this.emailField = newEmailInput;
		this.statusText = statusText;
		this.activity = activity;
		this.passwordField = codeInput;
		this.progressBar = progressBar;
	}
	
	public PasswordDialogListener(AlertDialog dialog, EditText currentPasswordInput, EditText newPasswordInput, EditText confirmPasswordInput, ProgressBar
			progressBar, TextView statusText, MainActivity activity)
	{
		this.mode = 0;
		this.activity = activity;
		this.statusText = statusText;
		this.dialog = dialog;
		this.emailField = currentPasswordInput;
		this.passwordField = newPasswordInput;
		this.actionView = confirmPasswordInput;
		this.progressBar = progressBar;
	}
	
	@Override
	public final void onShow(DialogInterface dialogInterface)
	{
		/**
		Назначает обработчики кнопок диалога.
		*/
		final TextView actionView = this.actionView;
		
		switch(mode)
		{
			// Arrow cases do not fall through, so mode 0 runs only this block and any other value
			// takes the default branch.
			case 0 -> /*
						Если у учётной записи временный пароль, показывает об этом
						сообщение, затем назначает обработчик кнопке подтверждения.
						*/
					{
						final MainActivity activity = this.activity;
						final AccountInfo account = activity.account;
						final TextView statusText = this.statusText;
						
						// A null account skips the notice, and the status view then keeps its
						// earlier visibility.
						if (account != null && account.mustChangePassword)
						{
							statusText.setText(R.string.temporary_password_required);
							statusText.setVisibility(View.VISIBLE);
						}
						
						final AlertDialog dialog = this.dialog;

						// Replacing the positive button's listener keeps a click from dismissing
						// the dialog by itself; the confirm-password input goes in as the fourth
						// argument.
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new AccountFormClickListener(dialog, this.emailField,
																			this.passwordField, (EditText)actionView, this.progressBar,
																			statusText, activity));
					}
			
			default ->	/**
						Назначает обработчики дополнительной кнопке диалога
						и кнопке подтверждения.
						*/
						{
							final EditText emailField = this.emailField;
							final TextView statusText = this.statusText;
							
							final MainActivity activity = this.activity;
							
							final EditText codeField = this.passwordField;
							final Button button = (Button)actionView;
							
							final AlertDialog dialog = this.dialog;
							
							final ProgressBar progressBar = this.progressBar;
							
							// Both listeners are AccountFormClickListener objects built from the
							// same seven values, and only the argument order picks which
							// constructor each one gets: this one serves the send-code button, the
							// next one the positive button.
							button.setOnClickListener(new AccountFormClickListener(emailField, statusText, activity, codeField, 
																			button, dialog, progressBar));
			
							dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new AccountFormClickListener(emailField, 
																			codeField, statusText, activity, button, dialog, progressBar));
						}
		}
	}	
}
