/*
 * When its dialog appears, it shows the progress bar, hides the text view and queues a
 * BackgroundTask on the activity's executor. The task gets the same container, bar and text view.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.mitatro.app.MainActivity;

public final class ProgressDialogShowListener implements DialogInterface.OnShowListener {

    public final MainActivity activity;
    public final LinearLayout container;
    public final ProgressBar progressBar;
    public final TextView textView;

    public ProgressDialogShowListener(LinearLayout container, ProgressBar progressBar, TextView textView, MainActivity activity) {
        this.progressBar = progressBar;
        this.textView = textView;
        this.activity = activity;
        this.container = container;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        ProgressBar progressBar = this.progressBar;
        // Visibility is switched before the task is queued, so the task starts with the loading
        // state already shown.
        progressBar.setVisibility(View.VISIBLE);
        TextView textView = this.textView;
        textView.setVisibility(View.GONE);
        MainActivity activity = this.activity;
        activity.executor.execute(new BackgroundTask(this.container, progressBar, textView, activity));
    }
}
