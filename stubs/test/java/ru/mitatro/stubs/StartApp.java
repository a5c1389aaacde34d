package ru.mitatro.stubs;

// The start command of the README, not a test: launches ru.mitatro.app.MainActivity in its host,
// Robolectric, with the stand-ins running (HostSetup: server on 127.0.0.1, the settings pointing at
// it, keystore provider installed) and prints what the main screen shows.

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ru.mitatro.app.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = HostSetup.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The account refresh runs on the activity's executor and posts back to the main thread.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        System.out.println("== " + activity.getTitle() + " (stand-in server " + server.baseUrl() + ")");
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + "[" + view.getClass().getSimpleName() + "] " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
