/*
 * Runnable with two jobs picked by mode. Mode 0 follows an update check: it re-enables the check
 * button, then shows a toast when update is null, or otherwise builds a dialog whose positive
 * button is wired through DialogButtonsListener. Mode 1 downloads the release and reports back
 * through runOnUiThread, with ContextActionTask for the file or ErrorPoster for the error.
 */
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

public final class UpdateCheckTask implements Runnable
{
	public final MainActivity activity;
	public final AppRelease update;
	public final int mode;
	
	public UpdateCheckTask(MainActivity activity, AppRelease update, int mode)
	{
		this.mode = mode;
		this.activity = activity;
		this.update = update;
	}
	
	@Override
	public final void run()
	{
		final AppRelease update = this.update;
		final MainActivity activity = this.activity;
		
		switch(mode)
		{
			default -> // 1
			{
				/*
				Скачивает обновление через UpdateManager.downloadRelease()
				и передаёт в UI-поток полученный файл или ошибку.
				*/
				Object outcome;
				try
				{
					// Anything thrown here, including by the UpdateManager constructor, becomes a
					// Result.Failure; a returned value that is not a Failure is treated as the
					// downloaded File.
					outcome = new UpdateManager(activity, 2).downloadRelease(update, new DownloadProgressListener(activity, 0));
				}
				catch (final Throwable thrown) { outcome = new Result.Failure(thrown); }
				final Object result = outcome;
				if(!(result instanceof Result.Failure)) 
				{
					final File file = (File)result;
					activity.runOnUiThread(new ContextActionTask(activity, file, 1));
				}
				
				final Throwable error = ResultUtils.exceptionOrNull(result);
				// ErrorPoster is posted only when exceptionOrNull yields a throwable.
				if(error != null) activity.runOnUiThread(new ErrorPoster(activity, error, 0));
			}
		
			case 0 -> // 0
			{
				/*
				Восстанавливает кнопку проверки обновлений. Если обновления нет,
				сообщает об этом, иначе показывает диалог с версией, размером
				и описанием обновления.
				*/
				final String checkUpdateLabel = activity.getString(R.string.action_check_update);
				activity.setUpdateButtonState(true, checkUpdateLabel);
			
				if(update == null) Toast.makeText(activity, R.string.update_current, Toast.LENGTH_LONG).show();
				else                  
				{
					final String notesText;

					{
						final String notes = update.notes;
						// Blank notes, as judged by StringUtils.isBlank, fall back to
						// update_notes_empty.
						notesText = StringUtils.isBlank(notes) ? activity.getString(R.string.update_notes_empty) : notes;
					}

					// Size text: zero or below gives a dash, under 1048576 bytes gives whole
					// kilobytes by integer division, otherwise megabytes to one decimal under
					// Locale.US so the separator is a dot. For example 524288 bytes gives 512 КБ,
					// 1048575 gives 1023 КБ, and 5767168 gives 5.5 МБ.
					final AlertDialog dialog =
					new AlertDialog.Builder(activity)
					.setTitle(activity.getString(R.string.update_available_title, update.versionName))
					.setMessage(activity.getString(R.string.update_available_message,
										(update.sizeBytes <= 0 ? "—" : update.sizeBytes < 1048576L ? update.sizeBytes / 1024L + " КБ" :
										String.format(Locale.US, "%.1f МБ", new Object[]{Double.valueOf(update.sizeBytes / 1048576D)}))	,	notesText))
					.setNegativeButton(R.string.action_cancel, null)									
					.setPositiveButton(R.string.action_install_update, null)									
					.create();

					// The show listener is set before show so it fires for this display. Both
					// buttons were given null listeners, and DialogButtonsListener's mode 1
					// attaches DialogActionListener to the positive one.
					dialog.setOnShowListener(new DialogButtonsListener(dialog, activity, update));
					dialog.show();
				}
			}
		}			
	}
}
