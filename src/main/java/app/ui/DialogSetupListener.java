/*
 * Prepares the sign-in and registration dialog each time it is shown. It first lets
 * MainActivity.applyFormMode lay out the form for the current value of the shared BooleanRef, then
 * attaches the send-code and positive-button listeners. The same BooleanRef instance goes to
 * applyFormMode and to RegisterSubmitClickListener, so a later change to state.element is seen by
 * both without building new listeners.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import kotlin.jvm.internal.Ref;
import ru.mitatro.app.MainActivity;

public final class DialogSetupListener implements DialogInterface.OnShowListener
{
	public final EditText emailInput, emailCodeInput, inviteInput, loginInput, passwordInput;
	public final Button sendCodeButton, signInTab, registerTab, forgotButton;
	/**
	 * Mutable flag shared by reference with the other listeners of this dialog; its element field
	 * selects which form mode applyFormMode lays out.
	 */
	public final Ref.BooleanRef state;
	public final MainActivity activity;
	public final AlertDialog dialog;
	public final TextView hintView, messageView;
	public final ProgressBar progressBar;
	
	public DialogSetupListener(Button sendCodeButton, AlertDialog dialog, Button signInTab, Ref.BooleanRef state, MainActivity activity, Button registerTab,
			EditText emailInput, EditText emailCodeInput, TextView hintView, EditText inviteInput, Button forgotButton, EditText loginInput, TextView messageView, 
					ProgressBar progressBar, EditText passwordInput)
	{
		this.sendCodeButton = sendCodeButton;
		this.dialog = dialog;
		this.signInTab = signInTab;
		this.state = state;
		this.activity = activity;
		this.registerTab = registerTab;
		this.emailInput = emailInput;
		this.emailCodeInput = emailCodeInput;
		this.hintView = hintView;
		this.inviteInput = inviteInput;
		this.forgotButton = forgotButton;
		this.loginInput = loginInput;
		this.messageView = messageView;
		this.progressBar = progressBar;
		this.passwordInput = passwordInput;
	}
	
	@Override
	public final void onShow(DialogInterface dialogInterface)
	{
		/*
		При показе диалога обновляет форму под текущий режим
		и назначает обработчики кнопке отправки и кнопке подтверждения.
		*/
		MainActivity.applyFormMode(signInTab, state, activity, registerTab, emailInput, emailCodeInput, sendCodeButton, hintView, inviteInput,
										forgotButton, loginInput, messageView, dialog);	
							
		{
			// Reattached on every show, so each showing replaces the previous send-code listener
			// with a new one built from the same views.
			sendCodeButton.setOnClickListener(new RegistrationCodeClickListener(emailInput, messageView, activity, sendCodeButton, progressBar, emailCodeInput));
		}
		
		// getButton is called here because the dialog's buttons exist once it is shown. Setting
		// the positive button's listener directly keeps a click from dismissing the dialog by
		// itself, and the dialog and shared flag are handed on.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new RegisterSubmitClickListener(loginInput, passwordInput, emailInput,
																								emailCodeInput, inviteInput, state, messageView, sendCodeButton, forgotButton, signInTab,
																								registerTab, progressBar, dialog, activity));
	}
}
