package app.ui;

import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.format.DateTimeFormatter;

import kotlin.jvm.internal.Intrinsics;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

/**
 * UI-thread error handler: mode 0 reports a failed code send in danger colour, any other mode
 * reports a failed admin action.
 */
public final class ErrorDisplayTask implements Runnable {
    public final int mode;
    public final Button button;
    public final ProgressBar progressBar;
    public final TextView messageView;
    public final MainActivity activity;
    public final Throwable error;
    public ErrorDisplayTask(Button button, ProgressBar progressBar, TextView textView, MainActivity mainActivity, Throwable th, int i) {
        this.mode = i;
        this.button = button;
        this.progressBar = progressBar;
        this.messageView = textView;
        this.activity = mainActivity;
        this.error = th;
    }

    @Override
    public final void run() {
        TextView textView = this.messageView;
        MainActivity mainActivity = this.activity;
        Throwable th = this.error;
        ProgressBar progressBar = this.progressBar;
        Button button = this.button;
        switch (this.mode) {
            case 0:
                DateTimeFormatter dateTimeFormatter = MainActivity.DATE_FORMATTER;
                button.setEnabled(true);
                progressBar.setVisibility(8);
                // Only the code-send path sets the danger colour; the admin path keeps the view's
                // current colour.
                textView.setTextColor(mainActivity.getColor(R.color.danger));
                String message = th.getMessage();
                if (message == null) {
                    message = mainActivity.getString(R.string.generic_error);
                    Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                }
                textView.setText(mainActivity.getString(R.string.account_code_send_failed, message));
                textView.setVisibility(0);
                break;
            default:
                DateTimeFormatter dateTimeFormatter2 = MainActivity.DATE_FORMATTER;
                button.setEnabled(true);
                progressBar.setVisibility(8);
                String message2 = th.getMessage();
                if (message2 == null) {
                    message2 = mainActivity.getString(R.string.generic_error);
                    Intrinsics.checkNotNullExpressionValue(message2, "getString(...)");
                }
                textView.setText(mainActivity.getString(R.string.admin_action_failed, message2));
                textView.setVisibility(0);
                break;
        }
    }
}
