package app.ui;

import android.app.AlertDialog;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

import kotlin.Result;
import result.ResultUtils;
import text.StringUtils;
import app.update.UpdateManager;
import app.update.AppRelease;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

/**
 * Mode 0 runs on the UI thread and shows the result of an update check; any other mode downloads
 * the release in the background.
 */
public final class UpdateCheckTask implements Runnable
{
	public final MainActivity activity;
	public final AppRelease update;
	public final int mode;
	
	public UpdateCheckTask(MainActivity mainActivity, AppRelease ai, int m)
	{
		this.mode = m;
		this.activity = mainActivity;
		this.update = ai;
	}
	
	@Override
	public final void run()
	{
		final int tmp = mode;
		final AppRelease update = this.update;
		final MainActivity activity = this.activity;
		
		switch(tmp)
		{
			default -> // 1
			{
				/*
				Скачивает обновление через UpdateManager.downloadRelease()
				и передаёт в UI-поток полученный файл или ошибку.
				*/
				final AppRelease relf = update;
				
				Object tmp2;
				try
				{
					// A download error is wrapped into a Failure, so either the file or the error
					// is posted to the UI thread, never both.
					tmp2 = new UpdateManager(activity, 2).downloadRelease(relf, new DownloadProgressListener(activity, 0));
				}
				catch (final Throwable ex) { tmp2 = new Result.Failure(ex); }
				final Object result = tmp2;
				if(!(result instanceof Result.Failure)) 
				{
					final File file = (File)result;
					activity.runOnUiThread(new DelayedReconnect(activity, file, 1));
				}
				
				final Throwable ex = ResultUtils.exceptionOrNull(result);
				if(ex != null) activity.runOnUiThread(new ErrorPoster(activity, ex, 0));
			}
		
			case 0 -> // 0
			{
				/*
				Восстанавливает кнопку проверки обновлений. Если обновления нет,
				сообщает об этом, иначе показывает диалог с версией, размером
				и описанием обновления.
				*/
				final String cur = activity.getString(R.string.action_check_update);
				final String msg = cur;
				activity.showProgress(true, msg);
			
				// A null release means no update is available.
				if(update == null) Toast.makeText(activity, R.string.update_current, Toast.LENGTH_LONG).show();
				else                  
				{
					final String text;

					{
						final String str = update.notes;
						text = StringUtils.isBlank(str) ? activity.getString(R.string.update_notes_empty) : str;
					}

					final AlertDialog dialog =
					new AlertDialog.Builder(activity)
					.setTitle(activity.getString(R.string.update_available_title, update.versionName))
					.setMessage(activity.getString(R.string.update_available_message,
										(update.sizeBytes <= 0 ? "—" : update.sizeBytes < 1048576L ? update.sizeBytes / 1024L + " КБ" :
										String.format(Locale.US, "%.1f МБ", new Object[]{Double.valueOf(update.sizeBytes / 1048576D)}))	,	text))
					.setNegativeButton(R.string.action_cancel, null)									
					.setPositiveButton(R.string.action_install_update, null)									
					.create();

					// Buttons are created with null listeners and wired in on show, so the dialog
					// stays open when install is pressed.
					dialog.setOnShowListener(new DialogButtonsListener(dialog, activity, update));
					dialog.show();
				}
			}
		}			
	}
}
