package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import kotlin.jvm.internal.Ref;
import ru.mitatro.app.MainActivity;

/**
 * Click handler for the form: mode 0 sets the shared flag to false, any other mode sets it to
 * true, then rebuilds the form from the flag.
 */
public final class ToggleClickListener implements View.OnClickListener
{
	public final Ref.BooleanRef state;
	public final Button submitButton, cancelButton, loginButton, resendButton;
	public final MainActivity activity;
	public final TextView statusText, errorText;
	public final EditText emailField, passwordField, codeField, codeInput;
	public final AlertDialog alertDialog;
	public final int mode;
	
	public ToggleClickListener(Ref.BooleanRef state, Button submitButton, MainActivity activity, Button cancelButton, EditText emailField,
	EditText passwordField, Button loginButton, TextView statusText, EditText codeField, Button resendButton, 
	EditText codeInput, TextView errorText, AlertDialog alertDialog, int mode)
	{
		this.mode = mode;
		
		this.state = state;
		this.submitButton = submitButton;
		this.activity = activity;
		this.cancelButton = cancelButton;
		this.emailField = emailField;
		this.passwordField = passwordField;
		this.loginButton = loginButton;
		this.statusText = statusText;
		this.codeField = codeField;
		this.resendButton = resendButton;
		this.codeInput = codeInput;
		this.errorText = errorText;
		this.alertDialog = alertDialog;
	}
	
	@Override
	public final void onClick(View view)
	{
		switch(mode)
		{
			case 0 ->
			{		
				/*
				Устанавливает состояние флага в false и обновляет форму
				с помощью `MainActivity.applyFormMode`.
				*/
				final Ref.BooleanRef state = this.state;
				// The flag is changed before applyFormMode so the form is rebuilt for the new
				// state; the same BooleanRef object is shared with the other listeners of this
				// dialog.
				state.element = false;
				
				MainActivity.applyFormMode(submitButton, state, activity, cancelButton, emailField, passwordField,
										loginButton, statusText, codeField, resendButton, codeInput, errorText,
										alertDialog);
			}
			// Every mode other than 0 behaves like mode 1 and sets the flag to true.
			default ->
			{	
				/*
				Устанавливает состояние флага в true и обновляет форму
				с помощью `MainActivity.applyFormMode`.
				*/
				final Ref.BooleanRef state = this.state;
				state.element = true;
				
				MainActivity.applyFormMode(submitButton, state, activity, cancelButton, emailField, passwordField,
										loginButton, statusText, codeField, resendButton, codeInput, errorText,
										alertDialog);
			}			
		}
	}
}
