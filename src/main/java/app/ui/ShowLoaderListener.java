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

/**
 * Two modes: 0 starts loading the device list when the dialog appears, 1 wires the positive
 * button. target is a TextView in mode 0 and the dialog in mode 1.
 */
public final class ShowLoaderListener implements DialogInterface.OnShowListener
{
	public final ProgressBar progressBar;
	public final TextView statusText;
	public final MainActivity activity;
	public final int mode;
	public final KeyEvent.Callback target;
	public final View view;
	
	public ShowLoaderListener(LinearLayout linearLayout, ProgressBar progressBar0, TextView tView0, TextView tView1, MainActivity mainActivity)
	{
		mode = 0;
		this.progressBar = progressBar0;
		this.statusText = tView0;
		this.activity = mainActivity;
		this.target = tView1;
		this.view = linearLayout;
	}
	
	public ShowLoaderListener(AlertDialog ad, EditText eText, ProgressBar pb, TextView tView, MainActivity mainActivity)
	{
		mode = 1;
		this.target = ad;
		this.view = eText;
		this.statusText = tView;
		this.progressBar = pb;
		this.activity = mainActivity;
	}
	
	@Override
	public final void onShow(DialogInterface dialogInterface)
	{
		final View view = this.view;
		final KeyEvent.Callback target = this.target;
		
		switch(mode)
		{
			default -> //1
			{
				/**
				Назначает обработчик кнопке подтверждения диалога.
				*/
				final AlertDialog dialog = (AlertDialog)target;
				
				final MainActivity activity = this.activity;
				final ProgressBar progressBar = this.progressBar;				
				final EditText editText = (EditText)view;				
				final TextView statusText = this.statusText;
				
				// Setting the listener after show keeps the dialog open until the handler decides
				// to close it.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ActionClickListener(dialog, editText, progressBar, statusText, activity));
			}	
			
			case 0 -> 
			{
				/**
				Показывает индикатор загрузки, скрывает статус и запускает
				фоновую загрузку списка устройств.
				*/		
				final ProgressBar progressBar = this.progressBar;
				final TextView statusText = this.statusText;
				
				progressBar.setVisibility(View.VISIBLE);
				
				statusText.setVisibility(View.GONE);
				
				final MainActivity activity = this.activity;				
				final Executor executor = activity.executor;
				
				// Argument order matters: target becomes the error view and statusText the
				// empty-list view of the DeviceListTask.
				executor.execute(new DeviceListTask((LinearLayout)view, progressBar, (TextView)target, statusText, activity));
			}				
		}
	}
}
