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
	public final Button signInTab, registerTab, sendCodeButton, forgotButton;
	public final MainActivity activity;
	public final TextView hintView, messageView;
	public final EditText emailInput, emailCodeInput, inviteInput, loginInput;
	public final AlertDialog dialog;
	public final int mode;
	
	public ToggleClickListener(Ref.BooleanRef state, Button signInTab, MainActivity activity, Button registerTab, EditText emailInput,
	EditText emailCodeInput, Button sendCodeButton, TextView hintView, EditText inviteInput, Button forgotButton, 
	EditText loginInput, TextView messageView, AlertDialog dialog, int mode)
	{
		this.mode = mode;
		
		this.state = state;
		this.signInTab = signInTab;
		this.activity = activity;
		this.registerTab = registerTab;
		this.emailInput = emailInput;
		this.emailCodeInput = emailCodeInput;
		this.sendCodeButton = sendCodeButton;
		this.hintView = hintView;
		this.inviteInput = inviteInput;
		this.forgotButton = forgotButton;
		this.loginInput = loginInput;
		this.messageView = messageView;
		this.dialog = dialog;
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
				
				MainActivity.applyFormMode(signInTab, state, activity, registerTab, emailInput, emailCodeInput,
										sendCodeButton, hintView, inviteInput, forgotButton, loginInput, messageView,
										dialog);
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
				
				MainActivity.applyFormMode(signInTab, state, activity, registerTab, emailInput, emailCodeInput,
										sendCodeButton, hintView, inviteInput, forgotButton, loginInput, messageView,
										dialog);
			}			
		}
	}
}
