/*
 * Runs when a dialog is shown and, depending on mode, either attaches the confirm handler of a
 * password dialog or starts loading a list in the background. The constructors store different
 * objects in target and view: mode 0 keeps the summary TextView and the list LinearLayout, mode 1
 * keeps the AlertDialog and the password input. In mode 0 the indicator is shown and the status
 * hidden before the task goes to MainActivity's executor. The task built there uses
 * DeviceListTask's mode-1 constructor, which calls the repository's listUsers.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.Executor;

import ru.mitatro.app.MainActivity;

public final class ShowLoaderListener implements DialogInterface.OnShowListener
{
	public final ProgressBar progressBar;
	public final TextView statusText;
	public final MainActivity activity;
	public final int mode;
	public final KeyEvent.Callback target;
	public final View view;
	
	public ShowLoaderListener(LinearLayout listLayout, ProgressBar progressBar, TextView statusText, TextView summaryText, MainActivity activity)
	{
		mode = 0;
		this.progressBar = progressBar;
		this.statusText = statusText;
		this.activity = activity;
		this.target = summaryText;
		this.view = listLayout;
	}
	
	public ShowLoaderListener(AlertDialog dialog, EditText passwordInput, ProgressBar progressBar, TextView statusText, MainActivity activity)
	{
		mode = 1;
		this.target = dialog;
		this.view = passwordInput;
		this.statusText = statusText;
		this.progressBar = progressBar;
		this.activity = activity;
	}
	
	@Override
	public final void onShow(DialogInterface dialogInterface)
	{
		final View view = this.view;
		final KeyEvent.Callback target = this.target;
		
		switch(mode)
		{
			// Every mode except 0 ends up here and casts target to AlertDialog and view to
			// EditText.
			default -> //1
			{
				/**
				Назначает обработчик кнопке подтверждения диалога.
				*/
				final AlertDialog dialog = (AlertDialog)target;
				
				final MainActivity activity = this.activity;
				final ProgressBar progressBar = this.progressBar;				
				final EditText passwordInput = (EditText)view;				
				final TextView statusText = this.statusText;
				
				// The positive button's own listener is replaced, so pressing it no longer closes
				// the dialog on its own.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ActionClickListener(dialog, passwordInput, progressBar, statusText, activity));
			}	
			
			case 0 -> 
			{
				/**
				Показывает индикатор загрузки, скрывает статус и запускает
				фоновую загрузку списка устройств.
				*/		
				final ProgressBar progressBar = this.progressBar;
				final TextView statusText = this.statusText;
				
				// Done before the task is queued, so the indicator is already visible and the old
				// status hidden when the background work begins.
				progressBar.setVisibility(View.VISIBLE);
				
				statusText.setVisibility(View.GONE);
				
				final MainActivity activity = this.activity;				
				final Executor executor = activity.executor;
				
				// Argument order matters: target (the summary view) becomes the statusText of the
				// DeviceListTask, and statusText becomes its payload view, which shows errors.
				executor.execute(new DeviceListTask((LinearLayout)view, progressBar, (TextView)target, statusText, activity));
			}				
		}
	}
}
