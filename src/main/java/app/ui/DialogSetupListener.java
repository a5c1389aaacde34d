package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import kotlin.jvm.internal.Ref;
import ru.mitatro.app.MainActivity;

/**
 * On dialog show, lays out the form for the current flag state and wires the send button and the
 * positive button.
 */
public final class DialogSetupListener implements DialogInterface.OnShowListener
{
	public final EditText nameField, emailField, codeField, phoneField, extraField;
	public final Button sendButton, refreshButton, saveButton, verifyButton;
	public final Ref.BooleanRef state;
	public final MainActivity activity;
	public final AlertDialog dialog;
	public final TextView statusText, hintText;
	public final ProgressBar progressBar;
	
	/**
	 * Arguments arrive in a fixed positional order and are stored under role names; a caller that
	 * swaps two of the same type gets a mislabelled form with no error.
	 */
	public DialogSetupListener(Button button, AlertDialog ad, Button button2, Ref.BooleanRef obj, MainActivity mainActivity, Button button3,
			EditText editText0, EditText editText1, TextView textView0, EditText editText2, Button button4, EditText editText3, TextView textView1, 
					ProgressBar progressBar0, EditText editText4)
	{
		this.sendButton = button;
		this.dialog = ad;
		this.refreshButton = button2;
		this.state = obj;
		this.activity = mainActivity;
		this.saveButton = button3;
		this.nameField = editText0;
		this.emailField = editText1;
		this.statusText = textView0;
		this.codeField = editText2;
		this.verifyButton = button4;
		this.phoneField = editText3;
		this.hintText = textView1;
		this.progressBar = progressBar0;
		this.extraField = editText4;
	}
	
	@Override
	public final void onShow(DialogInterface dialogInterface)
	{
		/*
		При показе диалога обновляет форму под текущий режим
		и назначает обработчики кнопке отправки и кнопке подтверждения.
		*/
		MainActivity.applyFormMode(refreshButton, state, activity, saveButton, nameField, emailField, sendButton, statusText, codeField,
										verifyButton, phoneField, hintText, dialog);	
							
		{
			sendButton.setOnClickListener(new PasswordResetClickListener(nameField, hintText, activity, sendButton, progressBar, emailField));
		}
		
		// Replacing the positive button's listener after show keeps the dialog open on click, so
		// the handler decides when to dismiss. The button exists only once the dialog is shown.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new RegisterSubmitClickListener(phoneField, extraField, nameField,
																								emailField, codeField, state, hintText, sendButton, verifyButton, refreshButton,
																								saveButton, progressBar, dialog, activity));
	}
}
