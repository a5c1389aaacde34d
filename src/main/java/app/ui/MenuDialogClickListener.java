/*
 * Maps a menu dialog's item index to an action on MainActivity: 0 shows diagnostics, 1 opens
 * SubscriptionActivity, 2 shows the privacy note, and any other index does nothing.
 */
package app.ui;

import ru.mitatro.app.MainActivity;
import ru.mitatro.app.SubscriptionActivity;

public final class MenuDialogClickListener implements android.content.DialogInterface.OnClickListener {
    public final MainActivity activity;

    public MenuDialogClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
        if (which == 0) {
            activity.showDiagnostics();
            return;
        }
        if (which == 1) {
            activity.startActivity(new android.content.Intent(activity, SubscriptionActivity.class));
            return;
        }
        if (which == 2) {
            activity.showPrivacyNote();
        }
    }
}
