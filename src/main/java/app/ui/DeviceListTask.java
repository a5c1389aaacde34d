/*
 * Runnable that does one of three jobs, picked by which constructor built it. Each constructor
 * stores its arguments into the same six fields under different roles, so run casts payload and
 * container back according to mode. Mode 1 is the only branch that does blocking work: it calls
 * the repository and then passes the list or the error to the UI thread through runOnUiThread,
 * inside AccountActionTask or ErrorMessageTask. Modes 0 and 2 change views directly, so they have
 * to run on the UI thread. Mode 0 builds one row per device and links each row's revoke button to
 * a single shared DeviceRefreshAction.
 */
package app.ui;

import android.view.View;
import kotlin.collections.CollectionsKt;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import app.api.AuthRepository;
import app.api.DeviceInfo;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Result;
import result.ResultUtils;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

/**
 * Three modes chosen by constructor: 0 renders a device list, 1 loads the owner panel's user list
 * in the background, 2 restores the UI after a code was sent. payload and container hold
 * different types per mode, and the casts depend on that.
 */
public final class DeviceListTask implements Runnable
{
	public final ProgressBar progressBar;
	/**
	 * Holds a List of DeviceInfo in mode 0, the message TextView in mode 1 and the Button in mode
	 * 2.
	 */
	public final Object payload;
	public final TextView statusText;
	public final MainActivity activity;
	/**
	 * The LinearLayout of rows in modes 0 and 1, and the code EditText in mode 2.
	 */
	public final View container;
	/**
	 * Set only by a constructor, to 0, 1 or 2; any value other than 0 or 1 reaches the default
	 * branch, which is written for mode 2.
	 */
	public final int mode;
	
	public DeviceListTask(ProgressBar progressBar, MainActivity activity, List devices, LinearLayout layout, TextView statusText)
	{
		this.mode = 0;
		this.progressBar = progressBar;
		this.activity = activity;
		this.payload = devices;
		this.container = layout;
		this.statusText = statusText;
	}

	public DeviceListTask(Button button, ProgressBar progressBar, TextView statusText, MainActivity activity, EditText codeInput)
	{
		this.mode = 2;
		this.payload = button;
		this.progressBar = progressBar;
		this.statusText = statusText;
		this.activity = activity;
		this.container = codeInput;
	}

	/**
	 * Mode 1: summaryText becomes statusText and messageText becomes payload. The error path shows
	 * messages only in payload, while the success task receives both views.
	 */
	public DeviceListTask(LinearLayout usersList, ProgressBar progressBar, TextView summaryText, TextView messageText, MainActivity activity)
	{
		this.mode = 1;
		this.activity = activity;
		this.progressBar = progressBar;
		this.statusText = summaryText;
		this.container = usersList;
		this.payload = messageText;
	}
	
	@Override
	public final void run()
	{
		final Object payload = this.payload;
		final View container = this.container;
		final ProgressBar progressBar = this.progressBar;
		
		switch(mode)
		{
			// Arrow-form cases never fall through, so exactly one branch runs; this default branch
			// handles mode 2 and casts payload to Button and container to EditText.
			default -> //2
			{
				/*Снова включает кнопку, скрывает индикатор, сообщает об отправке кода
				и переводит фокус на поле ввода.*/
				final MainActivity activity = this.activity;
				
				final TextView statusText = this.statusText;
				
				((Button)payload).setEnabled(true);
				progressBar.setVisibility(View.GONE);
				statusText.setTextColor(activity.getColor(R.color.ink_muted));
				statusText.setText(R.string.account_code_sent);
				statusText.setVisibility(View.VISIBLE);
				
				((EditText)container).requestFocus();
			}
			
			case 1 ->  
			{
				/**
				Загружает список пользователей в фоне и передаёт в UI-поток
				либо список, либо ошибку.
				*/
				
				final MainActivity activity = this.activity;
				// Ends up as either the list returned by listUsers or a Result.Failure that wraps
				// whatever was thrown, including the uninitialized-property exception raised when
				// repository was never set.
				final Object result;
				{
					Object outcome;
					
					try
					{
						final AuthRepository repository = activity.repository;

						// The Kotlin intrinsic throws, so listUsers is reached only with a
						// non-null repository.
						if(repository == null) Intrinsics.throwUninitializedPropertyAccessException("repository");

						outcome = repository.listUsers(); 
					}
					catch(final Throwable thrown) { outcome = new Result.Failure(thrown); }
					
					result = outcome;
				}

				// A value that is not a Failure is taken to be the user list. The summary view,
				// the list container and the message view then go to AccountActionTask on the UI
				// thread.
				if(!(result instanceof Result.Failure)) 
				{
					final List users = (List)result;

					activity.runOnUiThread(new AccountActionTask(progressBar, activity, users, statusText, 
																(LinearLayout)container, (TextView)payload));
				}

				// The error task is posted only when exceptionOrNull returns a throwable;
				// ErrorMessageTask with mode 1 shows it through admin_action_failed, or uses
				// generic_error when the throwable has no message.
				final Throwable error = ResultUtils.exceptionOrNull(result);
				if(error != null) activity.runOnUiThread(new ErrorMessageTask(progressBar, (TextView)payload, activity, error, 1));
			}
			
			case 0 -> 
			{
				/**
				Отображает список устройств. Для активных устройств, кроме текущего,
				показывает кнопку отзыва.
				*/
				final MainActivity activity = this.activity;
				
				// The indicator is hidden before anything else, so it goes away even when the list
				// is empty.
				progressBar.setVisibility(View.GONE);

				final LinearLayout layout = (LinearLayout)container;
				Intrinsics.checkNotNull(layout);
				final TextView status = this.statusText;
				Intrinsics.checkNotNull(status);

				// One refresh action is shared by the revoke listener of every row.
				final DeviceRefreshAction refresh = new DeviceRefreshAction(layout, progressBar, status, activity);

				// Old rows are removed first, so running the task again replaces the list instead
				// of appending to it.
				layout.removeAllViews();
				
				List<DeviceInfo> deviceList = (List<DeviceInfo>)payload;
				
				// An empty list leaves the layout empty and shows devices_empty in the muted
				// color. For a non-empty list the status view is not touched, so it keeps whatever
				// visibility it had.
				if(deviceList.isEmpty())
				{
					status.setTextColor(activity.getColor(R.color.ink_muted));
					status.setText(R.string.devices_empty);
					status.setVisibility(View.VISIBLE);
				}
				else
				{
					for(final DeviceInfo device : deviceList)
					{
						final View row = activity.getLayoutInflater().inflate(R.layout.item_account_device, layout, false);

						// The current flag is checked first, so a current device gets
						// device_current whatever its status. Any status other than the exact
						// string active gets device_revoked. An active device that is not current
						// keeps a null label, so its name line is only the model.
						String label = null;

						if(device.current)
						{
							label = activity.getString(R.string.device_current);
						}
						else if(!Intrinsics.areEqual(device.status, "active"))
						{
							label = activity.getString(R.string.device_revoked);
						}

						TextView nameView = (TextView)row.findViewById(R.id.deviceName);
						String[] candidates = {device.model, label};
						// Null entries are dropped before joining. A null model with a label gives
						// only the label, and a null model with a null label gives an empty
						// string.
						final ArrayList<String> parts = new ArrayList<>();
						for(final String part : candidates)
						{
							if(part != null) parts.add(part);
						}
						// Parts are joined with a middle dot and no prefix or postfix. The limit
						// of -1 means no limit, so the ellipsis marker is never used; for example,
						// model X on the current device gives X, the dot, then the device_current
						// text.
						String nameText = CollectionsKt.joinToString(parts, " · ", "", "", -1, "...", null);
						nameView.setText(nameText);
						TextView detailsView = (TextView)row.findViewById(R.id.deviceDetails);
						// lastSeenAt is read as seconds since the epoch.
						String lastSeen = MainActivity.DATE_FORMATTER.format(Instant.ofEpochSecond(device.lastSeenAt));
						Object[] args = new Object[]{device.androidVersion, device.appVersion, lastSeen};
						detailsView.setText(activity.getString(R.string.device_details, args));
						Button revokeButton = (Button)row.findViewById(R.id.revokeDeviceButton);
						// Revoke is shown only for a device that is not current and whose status
						// is active. The listener is attached in every case, but a button set to
						// GONE cannot be clicked.
						revokeButton.setVisibility(!device.current && Intrinsics.areEqual(device.status, "active") ? View.VISIBLE : View.GONE);

						revokeButton.setOnClickListener(new ActionClickListener(revokeButton, status, refresh, device, activity));

						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

						// 8 dp converted to pixels: density 2.0 gives 16 px, and the cast
						// truncates, so density 1.3 gives 10.4, stored as 10.
						params.bottomMargin = (int)(8 * activity.getResources().getDisplayMetrics().density);
						row.setLayoutParams(params);

						layout.addView(row);
					}
				}
			}
		}
	}
}
