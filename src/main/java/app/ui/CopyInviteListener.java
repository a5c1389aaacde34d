package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.widget.Toast;

import java.time.format.DateTimeFormatter;

import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

/**
 * Dialog button listener that copies the invite text to the clipboard and confirms with a short
 * toast.
 */
public final class CopyInviteListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String inviteText;

    public CopyInviteListener(MainActivity mainActivity, String inviteText) {
        this.activity = mainActivity;
        this.inviteText = inviteText;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity mainActivity = this.activity;
        String text = this.inviteText;
        DateTimeFormatter dateTimeFormatter = MainActivity.DATE_FORMATTER;
        // The clipboard service is assumed to exist; a null here would throw on the cast call.
        Object systemService = mainActivity.getSystemService(ClipboardManager.class);
        ((ClipboardManager) systemService).setPrimaryClip(ClipData.newPlainText("1k invite", text));
        Toast.makeText(mainActivity, R.string.admin_invite_copied, 0).show();
    }
}
