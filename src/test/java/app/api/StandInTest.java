package app.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Before;
import org.robolectric.Robolectric;

import ru.mitatro.stubs.HostSetup;
import ru.mitatro.stubs.StandInServer;

/** Starts a fresh stand-in server for each test and gives it the app's repository. */
public abstract class StandInTest {
    protected static final String PASSWORD = "secret-pass-1";
    protected StandInServer server;
    protected AuthRepository repo;

    @Before
    public void startStandIn() {
        server = HostSetup.start();
        // Both the server and the repository are new for every test, so no session carries over.
        repo = new AuthRepository(Robolectric.buildActivity(Activity.class).create().get());
    }

    /** Registers a member through the app with the e-mailed code; it stays signed in. */
    protected AuthSession register(String username, String invite) {
        String email = username + "@mitatro.test";
        repo.requestRegistrationCode(email);
        // The code is taken from the server as if read from the email.
        return repo.register(username, email, server.lastCode(email), PASSWORD, invite);
    }

    /** Runs a worker task off the main thread, then the UI posts it made. */
    protected static void runWorker(Runnable task) throws InterruptedException {
        Thread thread = new Thread(task);
        thread.start();
        // The wait is capped at 30 seconds; the test goes on even if the thread still runs.
        thread.join(30_000);
        // Runs what the worker posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
