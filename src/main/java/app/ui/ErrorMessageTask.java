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

	public ErrorMessageTask(ProgressBar progressBar, TextView messageView, MainActivity activity, Throwable error, int mode)
	{
		this.mode = mode;
		this.progressBar = progressBar;
		this.messageView = messageView;
		this.activity = activity;
		this.error = error;
	}

	@Override
	public final void run()
	{
		final View progressBar = this.progressBar;
		final TextView messageView = this.messageView;
		final MainActivity activity = this.activity;
		final Throwable error = this.error;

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
					String msg = error.getMessage();
					// getMessage may be null, so the generic error text is substituted to keep the
					// formatted string readable.
					msg = msg != null ? msg : activity.getString(R.string.generic_error);
					message = msg;
				}
				messageView.setText(activity.getString(R.string.activation_failed, message));

				messageView.setVisibility(View.VISIBLE);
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
					String msg = error.getMessage();
					msg = msg != null ? msg : activity.getString(R.string.generic_error);
					message = msg;
				}
				messageView.setText(activity.getString(R.string.admin_action_failed, message));

				messageView.setVisibility(View.VISIBLE);
			}
		}
	}
}
