/*
 * Drives SubscriptionActivity against the test server. After a member registers, the test edits
 * that account on the server and opens the screen. It then checks the plan, status, device limit,
 * e-mail, renewal and expiry texts, as well as the refresh and buy buttons and the checkout link.
 * The screen does its requests on its own executor and posts results to the main looper, so every
 * step that causes a request is followed by settle before any view is read. A second test covers
 * the owner, an expired member, a stopped server and a missing session.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import ru.mitatro.app.R;
import ru.mitatro.app.SubscriptionActivity;
import ru.mitatro.stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest extends StandInTest {

    /**
     * setup takes the activity through create, start and resume, and settle then waits for the
     * refresh that starting it triggers.
     */
    private static SubscriptionActivity open() throws Exception {
        SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        settle(screen);
        return screen;
    }

    private static void settle(SubscriptionActivity screen) throws Exception {
        // Waiting on an empty task submitted after the screen's own work is how the test waits for
        // that work. The 30 second limit fails the test instead of hanging it.
        screen.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        // Results posted to the main looper are held by Robolectric until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(android.widget.TextView view) {
        return view.getText().toString();
    }

    @Test
    public void planStatusExpiryRefreshAndCheckout() throws Exception {
        register("subscriber", "");
        StandInServer.Account account = server.account("subscriber");
        account.plan = "solo";
        // Expiry is 2 days and 5 hours ahead in epoch seconds, so the remaining text shows 2 whole
        // days.
        account.accessExpiresAt = System.currentTimeMillis() / 1000 + 2 * 86400 + 5 * 3600;
        SubscriptionActivity screen = open();
        // the refresh at start already shows the server's plan
        assertEquals(screen.getString(R.string.account_plan_solo), text(screen.planValue));
        assertEquals(screen.getString(R.string.account_status_active), text(screen.statusValue));
        assertEquals(screen.getString(R.string.subscription_device_limit, 1), text(screen.devicesValue));
        assertEquals("subscriber@mitatro.test", text(screen.emailValue));
        assertEquals(screen.getString(R.string.subscription_renewal_off), text(screen.renewalValue));
        // The expiry text ends with a separate line giving the remaining days.
        assertTrue(text(screen.expiryValue).endsWith("\n" + screen.getString(R.string.subscription_remaining_days, 2)));
        // An account that is still active gets the extend label on the buy button.
        assertEquals(screen.getString(R.string.subscription_extend), text(screen.buyButton));
        assertEquals(View.VISIBLE, screen.buyButton.getVisibility());

        // Now 5 hours and 10 minutes remain, which is under a day, so the text switches to hours
        // and shows 5.
        account.accessExpiresAt = System.currentTimeMillis() / 1000 + 5 * 3600 + 600;
        // After the refresh completes, a toast confirms it.
        screen.refreshButton.performClick();
        settle(screen);
        assertEquals(screen.getString(R.string.subscription_refreshed), ShadowToast.getTextOfLatestToast());
        assertTrue(text(screen.expiryValue).endsWith("\n" + screen.getString(R.string.subscription_remaining_hours, 5)));

        screen.buyButton.performClick();
        settle(screen);
        // Buying starts an ACTION_VIEW intent that points at the server's /pay/ path, to be opened
        // outside the app.
        Intent checkout = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, checkout.getAction());
        assertTrue(checkout.getDataString().startsWith(server.baseUrl() + "/pay/"));
        // The test loads that page itself and looks for the awaiting-payment text.
        String page = new String(new URL(checkout.getDataString()).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page.contains("Ожидание оплаты"));
        // Once checkout is done, the buy button is enabled again.
        assertTrue(screen.buyButton.isEnabled());
    }

    @Test
    public void ownerExpiredAndFailedRefresh() throws Exception {
        // The owner has no expiry, so renewal is not required and the buy button is gone.
        repo.login(StandInServer.OWNER_LOGIN, StandInServer.OWNER_PASSWORD);
        SubscriptionActivity screen = open();
        assertEquals(screen.getString(R.string.account_plan_owner), text(screen.planValue));
        assertEquals(screen.getString(R.string.subscription_no_expiry), text(screen.expiryValue));
        assertEquals(screen.getString(R.string.subscription_renewal_not_required), text(screen.renewalValue));
        assertEquals(View.GONE, screen.buyButton.getVisibility());

        register("lapsed", "");
        // An expiry one minute in the past together with inactive status shows the expired text
        // and the buy label instead of extend.
        server.account("lapsed").accessExpiresAt = System.currentTimeMillis() / 1000 - 60;
        server.account("lapsed").status = "inactive";
        screen = open();
        assertEquals(screen.getString(R.string.subscription_expired), text(screen.expiryValue));
        assertEquals(screen.getString(R.string.account_status_inactive), text(screen.statusValue));
        assertEquals(screen.getString(R.string.subscription_buy), text(screen.buyButton));

        // With the server stopped, refresh shows a failure toast, re-enables its button and leaves
        // the expired text as it was.
        server.stop();
        screen.refreshButton.performClick();
        settle(screen);
        // Formatting the message with an empty argument gives the fixed text in front of the error
        // detail, so startsWith matches whatever detail follows.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(screen.getString(R.string.subscription_refresh_failed, "")));
        assertTrue(screen.refreshButton.isEnabled());
        assertEquals(screen.getString(R.string.subscription_expired), text(screen.expiryValue));
        screen.buyButton.performClick();
        settle(screen);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(screen.getString(R.string.subscription_checkout_failed, "")));

        // Without a session, a newly opened screen finishes at once.
        repo.prefs.clearSession();
        assertTrue(Robolectric.buildActivity(SubscriptionActivity.class).setup().get().isFinishing());
    }
}
