/*
 * Shows the stored account's subscription details and keeps them fresh. onCreate finds the views
 * and wires the back, buy and refresh buttons to ViewClickListener with indices 0, 1 and 2. It
 * then loads the saved account and closes the screen if there is none, otherwise it fills the
 * fields. Each onStart with an account loaded disables the refresh button and queues a RefreshTask
 * on one background thread, and onDestroy interrupts that thread. bindSubscription reads only the
 * shared subscription field, so it can be rerun whenever that field is replaced.
 */
package ru.mitatro.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import app.api.AccountInfo;
import app.api.AuthRepository;
import app.update.VpnUtilsKt;
import app.ui.RefreshTask;
import app.ui.ViewClickListener;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SubscriptionActivity extends Activity {
  /**
   * Day.month.year and 24-hour time, rendered in the device zone read once when the class loads.
   */
  public static final DateTimeFormatter dateFormat =
      DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault());
  // Plans for which the buy button offers an extension instead of a purchase.
  public static final Set<String> paidPlans = VpnUtilsKt.setOf(new String[] {"solo", "plus", "max"});

  /**
   * One thread runs refresh tasks one after another in submission order; shutdownNow in onDestroy
   * interrupts a running task and drops queued ones.
   */
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  public AuthRepository repository;
  /**
   * Stays null when no account is stored; onStart and bindSubscription both skip their work while
   * it is null.
   */
  public AccountInfo subscription;
  public TextView planValue;
  public TextView statusValue;
  public TextView expiryValue;
  public TextView devicesValue;
  public TextView emailValue;
  public TextView renewalValue;
  public Button buyButton;
  public Button refreshButton;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_subscription);
    repository = new AuthRepository(this);
    planValue = findViewById(R.id.subscriptionPlanValue);
    statusValue = findViewById(R.id.subscriptionStatusValue);
    expiryValue = findViewById(R.id.subscriptionExpiryValue);
    devicesValue = findViewById(R.id.subscriptionDevicesValue);
    emailValue = findViewById(R.id.subscriptionEmailValue);
    renewalValue = findViewById(R.id.subscriptionRenewalValue);
    buyButton = findViewById(R.id.subscriptionBuyButton);
    refreshButton = findViewById(R.id.subscriptionRefreshButton);
    ImageButton back = findViewById(R.id.subscriptionBackButton);
    back.setOnClickListener(new ViewClickListener(0, this));
    buyButton.setOnClickListener(new ViewClickListener(1, this));
    refreshButton.setOnClickListener(new ViewClickListener(2, this));

    // Without a stored account the activity finishes before any binding, and the null check in
    // onStart keeps a refresh from being queued.
    subscription = repository.loadAccount();
    if (subscription == null) {
      finish();
      return;
    }
    bindSubscription();
  }

  @Override
  public void onStart() {
    super.onStart();
    if (subscription != null) {
      // The button is disabled before the task is queued, so a tap cannot queue a second refresh
      // behind the pending one.
      setRefreshing(true);
      executor.execute(new RefreshTask(this, false));
    }
  }

  @Override
  public void onDestroy() {
    executor.shutdownNow();
    super.onDestroy();
  }

  /**
   * True dims the button to 55% opacity, disables it and shows the in-progress label; false
   * restores full opacity and the normal label.
   */
  public void setRefreshing(boolean refreshing) {
    refreshButton.setEnabled(!refreshing);
    refreshButton.setText(
        refreshing ? R.string.subscription_refreshing : R.string.subscription_refresh);
    refreshButton.setAlpha(refreshing ? 0.55f : 1f);
  }

  public void bindSubscription() {
    AccountInfo current = subscription;
    if (current == null) {
      return;
    }
    // Plan names outside trial, solo, plus, max and owner fall through to the legacy label; any
    // status other than active or inactive is shown as suspended.
    planValue.setText(
        getString(
            current.plan.equals("trial")
                ? R.string.account_plan_trial
                : current.plan.equals("solo")
                    ? R.string.account_plan_solo
                    : current.plan.equals("plus")
                        ? R.string.account_plan_plus
                        : current.plan.equals("max")
                            ? R.string.account_plan_max
                            : current.plan.equals("owner")
                                ? R.string.account_plan_owner
                                : R.string.account_plan_legacy));
    statusValue.setText(
        getString(
            current.status.equals("active")
                ? R.string.account_status_active
                : current.status.equals("inactive")
                    ? R.string.account_status_inactive
                    : R.string.account_status_suspended));
    devicesValue.setText(getString(R.string.subscription_device_limit, current.maxDevices));
    emailValue.setText(current.email != null ? current.email : getString(R.string.account_email_missing));
    // Unlimited access reads as renewal not required; every other access kind reads as renewal
    // off.
    renewalValue.setText(
        "unlimited".equals(current.accessKind)
            ? R.string.subscription_renewal_not_required
            : R.string.subscription_renewal_off);
    // Unlimited access, or a missing expiry time, shows the no-expiry text instead of a countdown.
    expiryValue.setText(
        "unlimited".equals(current.accessKind) || current.accessExpiresAt == null
            ? getString(R.string.subscription_no_expiry)
            : formatRemainingAccess(current.accessExpiresAt));
    // Owners and unlimited accounts get no buy button; otherwise paid plans see extend and the
    // rest see buy, e.g. plus shows extend and trial shows buy.
    buyButton.setVisibility(
        "owner".equals(current.role) || "unlimited".equals(current.accessKind)
            ? View.GONE
            : View.VISIBLE);
    buyButton.setText(
        paidPlans.contains(current.plan)
            ? R.string.subscription_extend
            : R.string.subscription_buy);
  }

  /**
   * Returns the expiry date and time, a newline, then the largest whole unit left. An expiry
   * 90,000 seconds ahead has 1 whole day, so it shows days. At 5,400 seconds there are 0 days and
   * 1 hour, so it shows hours. At 1,800 seconds it shows less than an hour. An expiry now or in
   * the past returns only the expired text, without a date.
   */
  private String formatRemainingAccess(long accessExpiresAtSeconds) {
    Instant expiresAt = Instant.ofEpochSecond(accessExpiresAtSeconds);
    Duration duration = Duration.between(Instant.now(), expiresAt);
    if (duration.isNegative() || duration.isZero()) {
      return getString(R.string.subscription_expired);
    }
    String remaining;
    long days = duration.toDays();
    if (days > 0) {
      remaining = getString(R.string.subscription_remaining_days, days);
    } else {
      long hours = duration.toHours();
      if (hours > 0) {
        remaining = getString(R.string.subscription_remaining_hours, hours);
      } else {
        remaining = getString(R.string.subscription_remaining_less_hour);
      }
    }
    return dateFormat.format(expiresAt) + "\n" + remaining;
  }
}
