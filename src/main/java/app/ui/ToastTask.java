/*
 * Shows a short toast for a string resource and then calls the AdminUserPanel callback, both in
 * one run, in that order.
 */
package app.ui;

import android.widget.Toast;

import ru.mitatro.app.MainActivity;

public final class ToastTask implements Runnable {

    public final MainActivity activity;

    public final AdminUserPanel callback;

    public final int messageRes;

    public ToastTask(MainActivity activity, int messageRes, AdminUserPanel callback) {
        this.activity = activity;
        this.messageRes = messageRes;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Toast.makeText(this.activity, this.messageRes, Toast.LENGTH_SHORT).show();
        this.callback.invoke();
    }
}
