/*
 * Responds to a dialog button press for one device by queuing a BackgroundTask on the activity's
 * executor. The task receives the button, the status text, the DeviceRefreshAction and the device,
 * all captured when the listener was created. The click itself changes no views; any visible
 * result comes from the queued task.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import app.api.DeviceInfo;
import ru.mitatro.app.MainActivity;

public final class ExecutorClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final Button button;
    public final DeviceInfo device;
    public final DeviceRefreshAction refresher;
    public final TextView statusText;
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.activity.executor.execute(new BackgroundTask(
                button,
                statusText,
                refresher,
                device,
                activity));
    }

    public ExecutorClickListener(Button button, TextView statusText, DeviceRefreshAction refresher, DeviceInfo device, MainActivity activity) {
        this.activity = activity;
        this.button = button;
        this.device = device;
        this.refresher = refresher;
        this.statusText = statusText;
    }

}
