package app.ui;

import app.api.DeviceInfo;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;
import text.StringUtils;

/**
 * Click handler with two behaviours: variant 0 asks to confirm revoking a device, variant 1
 * submits a single text input.
 */
public final class ActionClickListener implements android.view.View.OnClickListener {
    public final int variant;
    /**
     * target, actionView and payload hold different types per variant, so the casts in onClick are
     * valid only for the variant that built them.
     */
    public final Object target;
    public final android.widget.TextView messageView;
    public final android.view.View actionView;
    public final Object payload;
    public final MainActivity activity;

    public ActionClickListener(android.widget.Button button, android.widget.TextView textView, DeviceRefreshAction deviceRefreshAction, DeviceInfo deviceInfo, MainActivity mainActivity) {
        this.variant = 0;
        this.activity = mainActivity;
        this.target = deviceInfo;
        this.actionView = button;
        this.payload = deviceRefreshAction;
        this.messageView = textView;
    }

    public ActionClickListener(android.app.AlertDialog alertDialog, android.widget.EditText editText, android.widget.ProgressBar progressBar, android.widget.TextView textView, MainActivity mainActivity) {
        this.variant = 1;
        this.target = editText;
        this.messageView = textView;
        this.actionView = progressBar;
        this.payload = alertDialog;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(android.view.View v) {
        switch (this.variant) {
            case 0:
            {
                java.time.format.DateTimeFormatter dateFormatter = MainActivity.DATE_FORMATTER;
                MainActivity mainActivity = activity;
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mainActivity);
                // Nothing is revoked here; only the dialog's positive button starts the
                // revocation, with the device model shown in the prompt.
                builder.setMessage(mainActivity.getString(R.string.device_revoke_confirm, ((DeviceInfo) target).model))
                        .setNegativeButton(R.string.action_cancel, null)
                        .setPositiveButton(R.string.action_revoke_device,
                        new ExecutorClickListener((android.widget.Button) actionView, messageView,
                        (DeviceRefreshAction) payload, (DeviceInfo) target, mainActivity))
                        .show();
                return;
            }
            default:
            {
                java.time.format.DateTimeFormatter dateFormatter = MainActivity.DATE_FORMATTER;
                String input = ((android.widget.EditText) target).getText().toString();
                android.widget.TextView textView = messageView;
                // Empty input shows a message and leaves everything enabled; the input is sent
                // untrimmed.
                if (StringUtils.isBlank(input)) {
                    textView.setText(R.string.account_input_required);
                    textView.setVisibility(android.view.View.VISIBLE);
                    return;
                }
                ((android.widget.EditText) target).setEnabled(false);
                android.widget.ProgressBar progressBar = (android.widget.ProgressBar) actionView;
                progressBar.setVisibility(android.view.View.VISIBLE);
                textView.setVisibility(android.view.View.GONE);
                ((android.app.AlertDialog) payload).getButton(-1).setEnabled(false);
                activity.executor.execute(new AccountActionTask(activity, input, (android.app.AlertDialog) payload, (android.widget.EditText) target, progressBar, textView));
                return;
            }
        }
    }

}
