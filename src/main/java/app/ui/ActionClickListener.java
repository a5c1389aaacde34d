/*
 * Handles two different clicks, and which constructor built the listener decides the kind. The
 * revoke path only opens a confirmation dialog. That dialog's positive button hands the same
 * button, message view, refresh action and device to an ExecutorClickListener. The password path
 * checks the input, locks the form and runs an AccountActionTask on the activity's executor. The
 * Object fields hold different types on each path and are cast back in onClick.
 */
package app.ui;

import app.api.DeviceInfo;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;
import text.StringUtils;

public final class ActionClickListener implements android.view.View.OnClickListener {
    /**
     * The revoke constructor sets this to 0 and the password constructor sets it to 1; onClick
     * sends every value other than 0 down the password path.
     */
    public final int variant;
    public final Object target;
    public final android.widget.TextView messageView;
    public final android.view.View actionView;
    public final Object payload;
    public final MainActivity activity;

    public ActionClickListener(android.widget.Button revokeButton, android.widget.TextView messageView, DeviceRefreshAction refreshAction, DeviceInfo device, MainActivity activity) {
        this.variant = 0;
        this.activity = activity;
        this.target = device;
        this.actionView = revokeButton;
        this.payload = refreshAction;
        this.messageView = messageView;
    }

    public ActionClickListener(android.app.AlertDialog dialog, android.widget.EditText passwordInput, android.widget.ProgressBar progressBar, android.widget.TextView messageView, MainActivity activity) {
        this.variant = 1;
        this.target = passwordInput;
        this.messageView = messageView;
        this.actionView = progressBar;
        this.payload = dialog;
        this.activity = activity;
    }

    @Override
    public final void onClick(android.view.View v) {
        switch (this.variant) {
            case 0:
            {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
                // The device model is formatted into the confirmation text; the negative button
                // has no listener, so pressing it only closes the dialog.
                builder.setMessage(activity.getString(R.string.device_revoke_confirm, ((DeviceInfo) target).model))
                        .setNegativeButton(R.string.action_cancel, null)
                        .setPositiveButton(R.string.action_revoke_device,
                        new ExecutorClickListener((android.widget.Button) actionView, messageView,
                        (DeviceRefreshAction) payload, (DeviceInfo) target, activity))
                        .show();
                return;
            }
            default:
            {
                String password = ((android.widget.EditText) target).getText().toString();
                if (StringUtils.isBlank(password)) {
                    messageView.setText(R.string.account_input_required);
                    messageView.setVisibility(android.view.View.VISIBLE);
                    return;
                }
                ((android.widget.EditText) target).setEnabled(false);
                android.widget.ProgressBar progressBar = (android.widget.ProgressBar) actionView;
                progressBar.setVisibility(android.view.View.VISIBLE);
                messageView.setVisibility(android.view.View.GONE);
                ((android.app.AlertDialog) payload).getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                activity.executor.execute(new AccountActionTask(activity, password, (android.app.AlertDialog) payload, (android.widget.EditText) target, progressBar, messageView));
                return;
            }
        }
    }

}
