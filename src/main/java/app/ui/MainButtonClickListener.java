package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.api.AccountInfo;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.EmptyList;
import kotlin.collections.EmptySet;
import app.update.UpdateManager;
import app.update.VpnUtilsKt;
import app.vpn.VpnProfile;
import app.vpn.VpnRoute;
import app.vpn.runtime.VpnStateStore;
import kotlin.collections.CollectionsKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;
import ru.mitatro.app.SubscriptionActivity;
import ru.mitatro.app.vpn.MitaTroService;

/**
 * Click handler for the main screen, where the action code chosen at construction selects the
 * branch; any code not listed in the switch falls to the update check.
 */
public final class MainButtonClickListener implements View.OnClickListener {

    public final int action;
    public final MainActivity activity;

    public MainButtonClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Several branches read MainActivity.DATE_FORMATTER into an unused local, which only
        // touches the static field and has no other effect.
        switch (action) {
            case 0:
                DateTimeFormatter formatter = MainActivity.DATE_FORMATTER;
                this.activity.openSettings();
                return;
            case 1:
                MainActivity activity = this.activity;
                DateTimeFormatter instant = MainActivity.DATE_FORMATTER;
                VpnStateStore stateStore = VpnStateStore.INSTANCE;
                // This toggles the connection, so an active VPN is stopped and an inactive one is
                // started after clearing vpnRequested.
                if (!VpnStateStore.snapshot.isActive()) {
                    activity.vpnRequested = false;
                    activity.connect();
                    return;
                } else {
                    VpnUtilsKt.stopVpnService(activity);
                    return;
                }
            case 2:
                MainActivity mainActivity = this.activity;
                AccountInfo account = mainActivity.account;
                // With no signed-in account, the account dialog is replaced by the login dialog.
                if (account == null) {
                    mainActivity.showLoginDialog();
                    return;
                }
                String plan = mainActivity.getString(Intrinsics.areEqual(account.role, "owner") ? ru.mitatro.app.R.string.account_role_owner : ru.mitatro.app.R.string.account_role_member);
                String accountGroups;
                // An "unlimited" access kind wins over any expiry, and a null expiry that is not
                // unlimited is shown as subscription access.
                if (Intrinsics.areEqual(account.accessKind, "unlimited")) {
                    accountGroups = mainActivity.getString(ru.mitatro.app.R.string.account_access_unlimited);
                } else {
                    Long accessExpiresAt = account.accessExpiresAt;
                    if (accessExpiresAt != null) {
                        // accessExpiresAt is read as epoch seconds, not milliseconds, so a value
                        // of 86400 formats as one day after the epoch.
                        accountGroups = mainActivity.getString(ru.mitatro.app.R.string.account_access_until, MainActivity.DATE_FORMATTER.format(Instant.ofEpochSecond(accessExpiresAt.longValue())));
                    } else {
                        accountGroups = mainActivity.getString(ru.mitatro.app.R.string.account_access_subscription);
                    }
                }
                String message = account.plan;
                // Any plan string not in the list, including new server values, is shown with the
                // legacy label; account.plan must be non-null or equals throws.
                String message2 = mainActivity.getString(message.equals("trial") ? ru.mitatro.app.R.string.account_plan_trial : message.equals("solo") ? ru.mitatro.app.R.string.account_plan_solo : message.equals("plus") ? ru.mitatro.app.R.string.account_plan_plus : message.equals("max") ? ru.mitatro.app.R.string.account_plan_max : message.equals("owner") ? ru.mitatro.app.R.string.account_plan_owner : ru.mitatro.app.R.string.account_plan_legacy);
                String accessGroupName = account.status;
                // Any status other than "active" or "inactive" is shown as suspended.
                String aboutSubtitle = mainActivity.getString(accessGroupName.equals("active") ? ru.mitatro.app.R.string.account_status_active : accessGroupName.equals("inactive") ? ru.mitatro.app.R.string.account_status_inactive : ru.mitatro.app.R.string.account_status_suspended);
                View childView = mainActivity.getLayoutInflater().inflate(ru.mitatro.app.R.layout.dialog_account_actions, (ViewGroup) null);
                TextView user = (TextView) childView.findViewById(ru.mitatro.app.R.id.accountDetails);
                String android = account.email;
                if (android == null) {
                    android = mainActivity.getString(ru.mitatro.app.R.string.account_email_missing);
                }
                // The argument order must match the placeholders in account_details: role, email,
                // plan, access, status, device limit.
                user.setText(mainActivity.getString(ru.mitatro.app.R.string.account_details, new Object[]{plan, android, message2, accountGroups, aboutSubtitle, Integer.valueOf(account.maxDevices)}));
                Button device = (Button) childView.findViewById(ru.mitatro.app.R.id.ownerManageButton);
                // The owner sees the manage button and never the delete button, and every other
                // role sees the reverse; 0 is VISIBLE and 8 is GONE.
                device.setVisibility(Intrinsics.areEqual(account.role, "owner") ? 0 : 8);
                Button reset = (Button) childView.findViewById(ru.mitatro.app.R.id.deleteAccountButton);
                reset.setVisibility(!Intrinsics.areEqual(account.role, "owner") ? 0 : 8);
                // The dialog is created before the button listeners so that each listener can hold
                // it and dismiss it.
                AlertDialog dialog = new AlertDialog.Builder(mainActivity).setTitle(account.username).setView(childView).setNegativeButton(ru.mitatro.app.R.string.action_close, (DialogInterface.OnClickListener)null).create();
                device.setOnClickListener(new DialogActionListener(dialog, account, mainActivity));
                ((Button) childView.findViewById(ru.mitatro.app.R.id.changePasswordButton)).setOnClickListener(new AccountButtonClickListener(dialog, mainActivity, 2));
                ((Button) childView.findViewById(ru.mitatro.app.R.id.manageDevicesButton)).setOnClickListener(new AccountButtonClickListener(dialog, mainActivity, 3));
                ((Button) childView.findViewById(ru.mitatro.app.R.id.accountServicesButton)).setOnClickListener(new AccountButtonClickListener(dialog, mainActivity, 4));
                ((Button) childView.findViewById(ru.mitatro.app.R.id.changeEmailButton)).setOnClickListener(new AccountButtonClickListener(dialog, mainActivity, 5));
                ((Button) childView.findViewById(ru.mitatro.app.R.id.logoutButton)).setOnClickListener(new AccountButtonClickListener(dialog, mainActivity, 6));
                reset.setOnClickListener(new AccountButtonClickListener(dialog, mainActivity, 7));
                dialog.show();
                return;
            case 3:
                MainActivity mainActivity4 = this.activity;
                VpnProfile profile = mainActivity4.profile;
                // With no profile, or a profile with no routes, the click does nothing.
                if (profile != null) {
                    List routes = profile.routes;
                    if (!routes.isEmpty()) {
                        UpdateManager routePreferences = new UpdateManager(mainActivity4, 1);
                        // A null preferred id matches no route, so the automatic entry ends up
                        // selected.
                        String preferredRouteId = ((SharedPreferences) routePreferences.getTarget()).getString("preferred_route_id", null);
                        Collection automaticItem = VpnUtilsKt.singletonListOf(mainActivity4.getString(R.string.server_automatic));
                        int capacity = CollectionsKt.collectionSizeOrDefault(routes, 10);
                        ArrayList routeNames = new ArrayList<>(capacity);
                        Iterator routeIterator = routes.iterator();
                        while (routeIterator.hasNext()) {
                            routeNames.add(((VpnRoute) routeIterator.next()).displayName);
                        }
                        int automaticCount = automaticItem.size();
                        int itemCount = routeNames.size() + automaticCount;
                        ArrayList items = new ArrayList<>(itemCount);
                        // Automatic must come first, because DialogClickListener subtracts one
                        // from the clicked index to find the route.
                        items.addAll(automaticItem);
                        items.addAll(routeNames);
                        Iterator selectionIterator = routes.iterator();
                        int routeIndex = 0;
                        // Linear search for the stored route id, where -1 means the id is absent
                        // or stale and falls back to automatic.
                        while (true) {
                            if (!selectionIterator.hasNext()) {
                                routeIndex = -1;
                                break;
                            }
                            if (Intrinsics.areEqual(((VpnRoute) selectionIterator.next()).id, preferredRouteId)) {
                                break;
                            }
                            routeIndex++;
                        }
                        // The automatic entry occupies the first row, so routes are shifted by one.
                        int selectedIndex;
                        if (routeIndex < 0) {
                            selectedIndex = 0;
                        } else {
                            // For example, a preferred route at list position 2 is shown checked
                            // at row 3.
                            selectedIndex = routeIndex + 1;
                        }
                        AlertDialog serverDialog = new AlertDialog.Builder(mainActivity4).setTitle(R.string.server_selection_title)
                                .setSingleChoiceItems((CharSequence[]) items.toArray(new String[0]), selectedIndex,
                                new DialogClickListener(profile, routePreferences, mainActivity4)).setNegativeButton(R.string.action_cancel, null).create();
                        // The show listener receives the same selected index, which it needs once
                        // the list view exists.
                        serverDialog.setOnShowListener(new ListFocusListener(mainActivity4, serverDialog, selectedIndex));
                        serverDialog.show();
                        return;
                    }
                }
                return;
            case 4:
                MainActivity mainActivity6 = this.activity;
                // The subscription screen opens only for a signed-in account, and otherwise the
                // login dialog is shown.
                if (mainActivity6.account == null) {
                    mainActivity6.showLoginDialog();
                    return;
                } else {
                    mainActivity6.startActivity(new Intent(mainActivity6, SubscriptionActivity.class));
                    return;
                }
            case 5:
                MainActivity mainActivity5 = this.activity;
                DateTimeFormatter oldSelected2 = MainActivity.DATE_FORMATTER;
                mainActivity5.openHelp();
                return;
            case 6:
                MainActivity mainActivity11 = this.activity;
                DateTimeFormatter packageName = MainActivity.DATE_FORMATTER;
                Intent arrayList = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER");
                // On API 33 and later the flags come from PackageQuery.defaultResolveFlags();
                // older levels pass 0.
                List<ResolveInfo> list = Build.VERSION.SDK_INT >= 33 ? mainActivity11.getPackageManager().queryIntentActivities(arrayList, PackageQuery.defaultResolveFlags()) : mainActivity11.getPackageManager().queryIntentActivities(arrayList, 0);
                Sequence mutableSet = SequencesKt.mapNotNull(CollectionsKt.asSequence(list), new DownloadProgressListener(mainActivity11, 1));
                PackageNameProperty per = PackageNameProperty.INSTANCE;
                LabelComparator list2 = new LabelComparator();
                LabelThenPackageComparator countText = new LabelThenPackageComparator(list2);
                ArrayList installedApps = new ArrayList();
                Sequence distinctApps = SequencesKt.distinctBy(mutableSet, per);
                // The iterator is keyed by package name, so an app with several launcher
                // activities is listed once.
                Iterator appIterator = distinctApps.iterator();
                while (appIterator.hasNext()) {
                    installedApps.add(appIterator.next());
                }
                // Sorting uses the label first and then the package name, so the order is stable
                // even when labels repeat.
                if (installedApps.size() > 1) {
                    Collections.sort(installedApps, countText);
                }
                Iterator sortedIterator = installedApps.iterator();
                List sortedApps;
                // The sorted result is copied into an empty, singleton or array list according to
                // its size.
                if (!sortedIterator.hasNext()) {
                    sortedApps = EmptyList.INSTANCE;
                } else {
                    Object result = sortedIterator.next();
                    if (!sortedIterator.hasNext()) {
                        sortedApps = VpnUtilsKt.singletonListOf(result);
                    } else {
                        ArrayList endAction = new ArrayList();
                        endAction.add(result);
                        do {
                            endAction.add(sortedIterator.next());
                        } while(sortedIterator.hasNext());
                        sortedApps = endAction;
                    }
                }
                LinkedHashSet installedPackages = new LinkedHashSet();
                Iterator handleActionIntent = sortedApps.iterator();
                while (handleActionIntent.hasNext()) {
                    Object obj = handleActionIntent.next();
                    InstalledApp title = (InstalledApp)obj;
                    installedPackages.add(title.packageName);
                }
                SharedPreferences splitPreferences = mainActivity11.getApplicationContext().getSharedPreferences("split_tunneling", 0);
                Set emptySet = EmptySet.INSTANCE;
                Set<String> storedPackages = splitPreferences.getStringSet("excluded_packages", emptySet);
                // A null stored set is treated as empty.
                Iterable excludedPackages = storedPackages != null ? storedPackages : emptySet;
                LinkedHashSet selectedPackages = new LinkedHashSet();
                // Stored exclusions for apps that are no longer installed are dropped from the
                // selection, though the stored preference itself stays unchanged until saved.
                for (Object excluded : excludedPackages) {
                    if (installedPackages.contains(excluded)) {
                        selectedPackages.add(excluded);
                    }
                }
                View currentTheme = mainActivity11.getLayoutInflater().inflate(ru.mitatro.app.R.layout.dialog_split_tunneling, (ViewGroup) null);
                EditText list3 = (EditText) currentTheme.findViewById(ru.mitatro.app.R.id.splitAppSearch);
                TextView isDarkTheme = (TextView) currentTheme.findViewById(ru.mitatro.app.R.id.splitSelectedCount);
                ListView appName = (ListView) currentTheme.findViewById(ru.mitatro.app.R.id.splitAppList);
                TextView applyThemeToWebView = (TextView) currentTheme.findViewById(ru.mitatro.app.R.id.splitEmpty);
                LayoutInflater layoutInflater = mainActivity11.getLayoutInflater();
                SplitTunnelCountUpdater selectionCounter = new SplitTunnelCountUpdater(isDarkTheme, mainActivity11, selectedPackages);
                InstalledAppAdapter isTv = new InstalledAppAdapter(layoutInflater, sortedApps, selectedPackages, selectionCounter);
                appName.setAdapter(isTv);
                appName.setEmptyView(applyThemeToWebView);
                appName.setOnItemClickListener(new SelectionClickListener(isTv));
                list3.addTextChangedListener(new FilterTextWatcher(isTv));
                // The counter starts at the pruned selection size, not the stored one.
                isDarkTheme.setText(mainActivity11.getString(ru.mitatro.app.R.string.split_tunneling_count, new Object[]{Integer.valueOf(selectedPackages.size())}));
                // All three buttons are given null listeners here and rewired on show, so that
                // Clear and Save can act without the dialog closing.
                AlertDialog webView = new AlertDialog.Builder(mainActivity11).setTitle(ru.mitatro.app.R.string.split_tunneling_title).setView(currentTheme).setNegativeButton(ru.mitatro.app.R.string.action_cancel, (DialogInterface.OnClickListener)null).setNeutralButton(ru.mitatro.app.R.string.split_tunneling_clear, (DialogInterface.OnClickListener)null).setPositiveButton(ru.mitatro.app.R.string.action_save, (DialogInterface.OnClickListener)null).create();
                webView.setOnShowListener(new DialogButtonsListener(webView, isTv, mainActivity11));
                webView.show();
                return;
            default:
                MainActivity mainActivity16 = this.activity;
                DateTimeFormatter parseEvent = MainActivity.DATE_FORMATTER;
                String site_url = mainActivity16.getString(ru.mitatro.app.R.string.action_checking_update);
                mainActivity16.showProgress(false, site_url);
                // The status line is set before the update check is handed to the background
                // executor.
                mainActivity16.executor.execute(new MainActivityTask(mainActivity16, 2));
                return;
        }
    }
}
