package app.ui;

import android.widget.Toast;

import java.time.format.DateTimeFormatter;

import kotlin.jvm.internal.Intrinsics;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

/**
 * Shows an error toast. Action 0 reports an update download failure, 1 an admin action failure,
 * and any other value an update failure.
 */
public final class ErrorPoster implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final Throwable error;

    public ErrorPoster(MainActivity mainActivity, Throwable th, int i) {
        this.action = i;
        this.activity = mainActivity;
        this.error = th;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                MainActivity activity = this.activity;
                Throwable th = this.error;
                DateTimeFormatter dateTimeFormatter = MainActivity.DATE_FORMATTER;
                String string = activity.getString(R.string.action_check_update);
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                activity.showProgress(true, string);
                // A null exception message is replaced by the generic error text. All three
                // branches use the long toast duration.
                String message = th.getMessage();
                if (message == null) {
                    message = activity.getString(R.string.generic_error);
                    Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                }
                Toast.makeText(activity, activity.getString(R.string.update_download_failed, message), 1).show();
                return;
            case 1:
                MainActivity activity2 = this.activity;
                Throwable th2 = this.error;
                DateTimeFormatter dateTimeFormatter2 = MainActivity.DATE_FORMATTER;
                // Unlike the update branches, this branch leaves the progress display untouched.
                String message2 = th2.getMessage();
                if (message2 == null) {
                    message2 = activity2.getString(R.string.generic_error);
                    Intrinsics.checkNotNullExpressionValue(message2, "getString(...)");
                }
                Toast.makeText(activity2, activity2.getString(R.string.admin_action_failed, message2), 1).show();
                return;
            default:
                MainActivity activity3 = this.activity;
                Throwable th3 = this.error;
                DateTimeFormatter dateTimeFormatter3 = MainActivity.DATE_FORMATTER;
                String string2 = activity3.getString(R.string.action_check_update);
                Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
                activity3.showProgress(true, string2);
                String message3 = th3.getMessage();
                if (message3 == null) {
                    message3 = activity3.getString(R.string.generic_error);
                    Intrinsics.checkNotNullExpressionValue(message3, "getString(...)");
                }
                Toast.makeText(activity3, activity3.getString(R.string.update_failed, message3), 1).show();
                return;
        }
    }
}
