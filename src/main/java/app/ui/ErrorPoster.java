/*
 * Shows a failure toast on the main activity for one of three error sources picked by action.
 * Every branch takes the error's message, falls back to the generic error text when it is null,
 * and formats it into a branch-specific string. Code 0 and the default branch also re-enable the
 * update button with its check-update label.
 */
package app.ui;

import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

public final class ErrorPoster implements Runnable {
    /**
     * 0 means an update download failure, 1 an admin action failure, and any other value a general
     * update failure.
     */
    public final int action;
    public final MainActivity activity;
    public final Throwable error;

    public ErrorPoster(MainActivity activity, Throwable error, int action) {
        this.action = action;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                String checkUpdateLabel = activity.getString(R.string.action_check_update);
                Intrinsics.checkNotNullExpressionValue(checkUpdateLabel, "getString(...)");
                // The button is restored first, so the user can retry even though the toast comes
                // after.
                activity.setUpdateButtonState(true, checkUpdateLabel);
                String message = error.getMessage();
                if (message == null) {
                    message = activity.getString(R.string.generic_error);
                    Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                }
                Toast.makeText(activity, activity.getString(R.string.update_download_failed, message), Toast.LENGTH_LONG).show();
                return;
            }
            // Admin failures leave the update button untouched.
            case 1: {
                String message = error.getMessage();
                if (message == null) {
                    message = activity.getString(R.string.generic_error);
                    Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                }
                Toast.makeText(activity, activity.getString(R.string.admin_action_failed, message), Toast.LENGTH_LONG).show();
                return;
            }
            default: {
                String checkUpdateLabel = activity.getString(R.string.action_check_update);
                Intrinsics.checkNotNullExpressionValue(checkUpdateLabel, "getString(...)");
                // Same button reset as case 0. Only the message resource differs.
                activity.setUpdateButtonState(true, checkUpdateLabel);
                String message = error.getMessage();
                if (message == null) {
                    message = activity.getString(R.string.generic_error);
                    Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                }
                Toast.makeText(activity, activity.getString(R.string.update_failed, message), Toast.LENGTH_LONG).show();
                return;
            }
        }
    }
}
