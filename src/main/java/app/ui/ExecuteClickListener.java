/*
 * On click, puts the UI into a busy state and hands the work to MainActivity's executor as a
 * BackgroundTask that gets the same button, indicator and status view. The view changes happen
 * before execute, so the button is already disabled when the task starts, and further clicks are
 * ignored until something enables it again.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.mitatro.app.MainActivity;

public final class ExecuteClickListener implements View.OnClickListener
{
	public final Button button;
	public final ProgressBar progressBar;
	public final TextView statusText;
	public final MainActivity activity;
	
	public ExecuteClickListener(Button button, ProgressBar progressBar, TextView statusText, MainActivity activity)
	{
		this.button = button;
		this.progressBar = progressBar;
		this.statusText = statusText;
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View view)
	{
		/**
		Делает кнопку неактивной, показывает прогресс-бар, скрывает текст статуса
		и запускает фоновую задачу на исполнителе MainActivity.
		*/
		final Button button = this.button;
		button.setEnabled(false);		
		
		final ProgressBar progressBar = this.progressBar;
		progressBar.setVisibility(View.VISIBLE);
		
		final TextView statusText = this.statusText;
		statusText.setVisibility(View.GONE);
		
		final MainActivity activity = this.activity;
		activity.executor.execute(new BackgroundTask(button, progressBar, statusText, activity));
	}		
}
