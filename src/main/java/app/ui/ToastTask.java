package app.ui;

import android.widget.Toast;

import ru.mitatro.app.MainActivity;

/**
 * Shows a short toast and then reloads the admin panel; run on the UI thread.
 */
public final class ToastTask implements Runnable {

    public final MainActivity activity;

    public final AdminUserPanel callback;

    public final int messageRes;

    public ToastTask(MainActivity mainActivity, int i, AdminUserPanel adminUserPanel) {
        this.activity = mainActivity;
        this.messageRes = i;
        this.callback = adminUserPanel;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        // Duration 0 is Toast.LENGTH_SHORT.
        Toast.makeText(mainActivity, this.messageRes, 0).show();
        this.callback.invoke();
    }
}
