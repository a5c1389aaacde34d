/*
 * Returns a failed action's controls to an idle state: it re-enables the button, hides the spinner
 * and shows the error text. Mode 0 shows the message in the danger colour inside
 * account_code_send_failed. Any other mode formats it into admin_action_failed and keeps
 * messageView's current colour. In both modes, a throwable with no message is shown as
 * generic_error.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

public final class ErrorDisplayTask implements Runnable {
    public final int mode;
    public final Button button;
    public final ProgressBar progressBar;
    public final TextView messageView;
    public final MainActivity activity;
    public final Throwable error;
    /**
     * The mode is passed in by the caller; AccountActionTask uses 0 after a failed registration
     * code request.
     */
    public ErrorDisplayTask(Button button, ProgressBar progressBar, TextView messageView, MainActivity activity, Throwable error, int mode) {
        this.mode = mode;
        this.button = button;
        this.progressBar = progressBar;
        this.messageView = messageView;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                button.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                // The text colour is set only in this branch.
                messageView.setTextColor(activity.getColor(R.color.danger));
                String message = error.getMessage();
                if (message == null) {
                    message = activity.getString(R.string.generic_error);
                    Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                }
                messageView.setText(activity.getString(R.string.account_code_send_failed, message));
                messageView.setVisibility(View.VISIBLE);
                break;
            }
            // Every value other than 0 lands here.
            default: {
                button.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                String message = error.getMessage();
                if (message == null) {
                    message = activity.getString(R.string.generic_error);
                    Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                }
                messageView.setText(activity.getString(R.string.admin_action_failed, message));
                messageView.setVisibility(View.VISIBLE);
                break;
            }
        }
    }
}
