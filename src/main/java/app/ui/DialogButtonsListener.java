/*
 * Wires the buttons of an AlertDialog when it is shown, because AlertDialog only returns its
 * buttons from getButton after the dialog is displayed. The constructor fixes mode and the payload
 * type: mode 0 carries an InstalledAppAdapter for the app-list dialog and mode 1 an AppRelease for
 * the update dialog, and onShow casts payload back to match.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.update.AppRelease;
import ru.mitatro.app.MainActivity;

public final class DialogButtonsListener implements DialogInterface.OnShowListener
{
	/**
	Назначает обработчики кнопок диалога для 'InstalledAppAdapter' или для 'AppRelease'.
	*/
	
	public final Object payload;
	public final AlertDialog dialog;
	public final int mode;
	public final MainActivity activity;
	
	public DialogButtonsListener(AlertDialog dialog, InstalledAppAdapter adapter, MainActivity activity)
	{
		this.mode = 0;
		this.dialog = dialog;
		this.payload = adapter;
		this.activity = activity;
	}
	
	public DialogButtonsListener(AlertDialog dialog, MainActivity activity, AppRelease release)
	{
		this.mode = 1;
		this.dialog = dialog;
		this.activity = activity;
		this.payload = release;
	}
	
	@Override
	public final void onShow(DialogInterface dialogInterface)
	{
		final Object payload = this.payload;
		final MainActivity activity = this.activity;
		final AlertDialog dialog = this.dialog;
 		
		switch(mode)
		{
			// Any mode other than 0 takes this branch and casts payload to AppRelease.
			default ->  // 1
			{
				/**
				Назначает кнопке подтверждения обработчик DialogActionListener
				для выбранного выпуска приложения.
				*/
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DialogActionListener(dialog, activity, (AppRelease)payload));
			}
			
			/*
			Назначает обработчики нейтральной кнопке и кнопке подтверждения
			для диалога со списком приложений.
			*/
			case 0 ->
			{
				dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new ViewClickListener(3, (InstalledAppAdapter)payload));
				// Replacing the positive button's own listener means a click no longer dismisses
				// the dialog by itself; the dialog reference is passed along with the adapter.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DialogActionListener(dialog, (InstalledAppAdapter)payload, activity));
			}
		}
	}	
}
