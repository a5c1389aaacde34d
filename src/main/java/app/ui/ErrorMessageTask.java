package app.ui;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

/**
 * Shows an error text after a failed background action: mode 0 as an activation failure, any other
 * mode as an admin action failure.
 */
public final class ErrorMessageTask implements Runnable
{
	public final ProgressBar progressBar;
	public final TextView messageView;
	public final MainActivity activity;
	public final Throwable error;
	public final int mode;

	public ErrorMessageTask(ProgressBar progressBar0, TextView textView, MainActivity mainActivity, Throwable e, int mdd)
	{
		this.mode = mdd;
		this.progressBar = progressBar0;
		this.messageView = textView;
		this.activity = mainActivity;
		this.error = e;
	}

	@Override
	public final void run()
	{
		final View progressBar = this.progressBar;
		final TextView textView = this.messageView;
		final MainActivity activity = this.activity;
		final Throwable e = this.error;

		switch(mode)
		{
			case 0 ->
			{
				/**
				Скрывает индикатор и показывает сообщение о неудачной активации.
				Если у исключения нет текста, используется общее сообщение об ошибке.
				*/
				progressBar.setVisibility(View.GONE);
				final String message;
				{
					String msg = e.getMessage();
					// getMessage may be null, so the generic error text is substituted to keep the
					// formatted string readable.
					msg = msg != null ? msg : activity.getString(R.string.generic_error);
					message = msg;
				}
				textView.setText(activity.getString(R.string.activation_failed, message));

				textView.setVisibility(View.VISIBLE);
			}

			default ->
			{
				/*
					Скрывает индикатор и показывает сообщение о неудачном действии администратора.
					Если у исключения нет текста, используется общее сообщение об ошибке.
				*/

				progressBar.setVisibility(View.GONE);
				final String message;
				{
					String msg = e.getMessage();
					msg = msg != null ? msg : activity.getString(R.string.generic_error);
					message = msg;
				}
				textView.setText(activity.getString(R.string.admin_action_failed, message));

				textView.setVisibility(View.VISIBLE);
			}
		}
	}
}
