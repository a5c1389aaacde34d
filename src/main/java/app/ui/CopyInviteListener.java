/*
 * Handles a dialog button press by copying the given invite text to the system clipboard as plain
 * text, then confirms the copy with a short toast.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.widget.Toast;

import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

public final class CopyInviteListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String inviteText;

    public CopyInviteListener(MainActivity activity, String inviteText) {
        this.activity = activity;
        this.inviteText = inviteText;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The clipboard service is assumed to exist; a null here would throw when the clip is set.
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // The first argument of newPlainText is only the clip's label; what gets pasted is
        // inviteText.
        clipboard.setPrimaryClip(ClipData.newPlainText("1k invite", inviteText));
        Toast.makeText(activity, R.string.admin_invite_copied, Toast.LENGTH_SHORT).show();
    }
}
