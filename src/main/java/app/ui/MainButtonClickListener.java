/*
 * Dispatches clicks from the main screen's buttons by an action number set at construction, so one
 * class serves every button. The actions open settings and start or stop the VPN based on the
 * shared VpnStateStore snapshot. Others show account details or the login prompt, or offer a
 * single-choice server picker. Others open the subscription screen or help, or build the split
 * tunneling app picker, and the default starts an update check. Follow-up work from the dialogs it
 * builds goes to other listeners in this package, which get the dialog, the activity and any
 * shared selection state.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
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

public final class MainButtonClickListener implements View.OnClickListener {

    /**
     * Any value outside 0 to 6 falls through to the update check branch.
     */
    public final int action;
    public final MainActivity activity;

    public MainButtonClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                this.activity.openSettings();
                return;
            case 1:
                // When the VPN is inactive, vpnRequested is reset before connect is called. When
                // it is active, the click stops the service, so the button toggles.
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
                // Without a signed-in account, the login dialog is shown in place of the account
                // details.
                if (account == null) {
                    mainActivity.showLoginDialog();
                    return;
                }
                // Any role other than exactly owner gets the member label.
                String roleLabel = mainActivity.getString(Intrinsics.areEqual(account.role, "owner") ? ru.mitatro.app.R.string.account_role_owner : ru.mitatro.app.R.string.account_role_member);
                String accountGroups;
                // The access text is chosen in order: unlimited first, then an expiry date built
                // from epoch seconds with DATE_FORMATTER, then the subscription label when no
                // expiry is known.
                if (Intrinsics.areEqual(account.accessKind, "unlimited")) {
                    accountGroups = mainActivity.getString(ru.mitatro.app.R.string.account_access_unlimited);
                } else {
                    Long accessExpiresAt = account.accessExpiresAt;
                    if (accessExpiresAt != null) {
                        accountGroups = mainActivity.getString(ru.mitatro.app.R.string.account_access_until, MainActivity.DATE_FORMATTER.format(Instant.ofEpochSecond(accessExpiresAt.longValue())));
                    } else {
                        accountGroups = mainActivity.getString(ru.mitatro.app.R.string.account_access_subscription);
                    }
                }
                String plan = account.plan;
                // Plan and status must not be null, since equals is called on them. An unknown
                // plan maps to the legacy label, and any status other than active or inactive
                // shows as suspended.
                String planLabel = mainActivity.getString(plan.equals("trial") ? ru.mitatro.app.R.string.account_plan_trial : plan.equals("solo") ? ru.mitatro.app.R.string.account_plan_solo : plan.equals("plus") ? ru.mitatro.app.R.string.account_plan_plus : plan.equals("max") ? ru.mitatro.app.R.string.account_plan_max : plan.equals("owner") ? ru.mitatro.app.R.string.account_plan_owner : ru.mitatro.app.R.string.account_plan_legacy);
                String status = account.status;
                String statusLabel = mainActivity.getString(status.equals("active") ? ru.mitatro.app.R.string.account_status_active : status.equals("inactive") ? ru.mitatro.app.R.string.account_status_inactive : ru.mitatro.app.R.string.account_status_suspended);
                View actionsView = mainActivity.getLayoutInflater().inflate(ru.mitatro.app.R.layout.dialog_account_actions, (ViewGroup) null);
                TextView detailsView = (TextView) actionsView.findViewById(ru.mitatro.app.R.id.accountDetails);
                // A missing email is shown with a placeholder string and not left blank.
                String email = account.email;
                if (email == null) {
                    email = mainActivity.getString(ru.mitatro.app.R.string.account_email_missing);
                }
                // The six arguments fill account_details in this order: role, email, plan, access
                // text, status and device limit.
                detailsView.setText(mainActivity.getString(ru.mitatro.app.R.string.account_details, new Object[]{roleLabel, email, planLabel, accountGroups, statusLabel, Integer.valueOf(account.maxDevices)}));
                Button manageButton = (Button) actionsView.findViewById(ru.mitatro.app.R.id.ownerManageButton);
                // The owner sees the manage button and never the delete button, and every other
                // role sees the reverse.
                manageButton.setVisibility(Intrinsics.areEqual(account.role, "owner") ? View.VISIBLE : View.GONE);
                Button deleteButton = (Button) actionsView.findViewById(ru.mitatro.app.R.id.deleteAccountButton);
                deleteButton.setVisibility(!Intrinsics.areEqual(account.role, "owner") ? View.VISIBLE : View.GONE);
                // The dialog is created before any button is wired, so each listener can be given
                // it. The close button has a null listener, which only dismisses the dialog.
                AlertDialog dialog = new AlertDialog.Builder(mainActivity).setTitle(account.username).setView(actionsView).setNegativeButton(ru.mitatro.app.R.string.action_close, (DialogInterface.OnClickListener)null).create();
                // Manage goes to DialogActionListener with the account. The other buttons share
                // AccountButtonClickListener, told apart by action numbers 2 to 7.
                manageButton.setOnClickListener(new DialogActionListener(dialog, account, mainActivity));
                ((Button) actionsView.findViewById(ru.mitatro.app.R.id.changePasswordButton)).setOnClickListener(new AccountButtonClickListener(dialog, mainActivity, 2));
                ((Button) actionsView.findViewById(ru.mitatro.app.R.id.manageDevicesButton)).setOnClickListener(new AccountButtonClickListener(dialog, mainActivity, 3));
                ((Button) actionsView.findViewById(ru.mitatro.app.R.id.accountServicesButton)).setOnClickListener(new AccountButtonClickListener(dialog, mainActivity, 4));
                ((Button) actionsView.findViewById(ru.mitatro.app.R.id.changeEmailButton)).setOnClickListener(new AccountButtonClickListener(dialog, mainActivity, 5));
                ((Button) actionsView.findViewById(ru.mitatro.app.R.id.logoutButton)).setOnClickListener(new AccountButtonClickListener(dialog, mainActivity, 6));
                deleteButton.setOnClickListener(new AccountButtonClickListener(dialog, mainActivity, 7));
                dialog.show();
                return;
            case 3:
                // Nothing happens when no profile is loaded or the profile has no routes.
                VpnProfile profile = activity.profile;
                if (profile != null) {
                    List routes = profile.routes;
                    if (!routes.isEmpty()) {
                        // The target of this UpdateManager is read as SharedPreferences. The same
                        // instance is passed to the click listener, so the stored id is read and
                        // written through one object.
                        UpdateManager routePreferences = new UpdateManager(activity, 1);
                        String preferredRouteId = ((SharedPreferences) routePreferences.getTarget()).getString("preferred_route_id", null);
                        // items holds the automatic label first and then each route's display name
                        // in route order, so row i + 1 stands for routes[i].
                        Collection automaticItem = VpnUtilsKt.singletonListOf(activity.getString(R.string.server_automatic));
                        int capacity = CollectionsKt.collectionSizeOrDefault(routes, 10);
                        ArrayList routeNames = new ArrayList<>(capacity);
                        Iterator routeIterator = routes.iterator();
                        while (routeIterator.hasNext()) {
                            routeNames.add(((VpnRoute) routeIterator.next()).displayName);
                        }
                        int automaticCount = automaticItem.size();
                        int itemCount = routeNames.size() + automaticCount;
                        ArrayList items = new ArrayList<>(itemCount);
                        items.addAll(automaticItem);
                        items.addAll(routeNames);
                        Iterator selectionIterator = routes.iterator();
                        int routeIndex = 0;
                        // Linear search for the stored id. routeIndex ends at the first matching
                        // position, or -1 when no route's id equals the stored value.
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
                        // Example: an id matching the third route gives routeIndex 2 and a checked
                        // row of 3. No match gives row 0, the automatic entry.
                        if (routeIndex < 0) {
                            selectedIndex = 0;
                        } else {
                            selectedIndex = routeIndex + 1;
                        }
                        AlertDialog serverDialog = new AlertDialog.Builder(activity).setTitle(R.string.server_selection_title)
                                .setSingleChoiceItems((CharSequence[]) items.toArray(new String[0]), selectedIndex,
                                new DialogClickListener(profile, routePreferences, activity)).setNegativeButton(R.string.action_cancel, null).create();
                        // The checked row index goes to ListFocusListener, which runs once the
                        // dialog is shown.
                        serverDialog.setOnShowListener(new ListFocusListener(activity, serverDialog, selectedIndex));
                        serverDialog.show();
                        return;
                    }
                }
                return;
            case 4:
                // Opening subscriptions needs a signed-in account, and without one the login
                // dialog appears.
                if (activity.account == null) {
                    activity.showLoginDialog();
                    return;
                } else {
                    activity.startActivity(new Intent(activity, SubscriptionActivity.class));
                    return;
                }
            case 5:
                activity.openHelp();
                return;
            case 6:
                Intent launcherIntent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER");
                // From API 33 the flags-object overload is used with
                // PackageQuery.defaultResolveFlags, and older versions pass plain flags 0.
                List<ResolveInfo> launchers = Build.VERSION.SDK_INT >= 33 ? activity.getPackageManager().queryIntentActivities(launcherIntent, PackageQuery.defaultResolveFlags()) : activity.getPackageManager().queryIntentActivities(launcherIntent, 0);
                // Each launcher entry is mapped by DownloadProgressListener in mode 1, and entries
                // that map to null are dropped. The rest are made distinct by package name,
                // keeping the first seen, so an app with several launcher activities appears once.
                Sequence apps = SequencesKt.mapNotNull(CollectionsKt.asSequence(launchers), new DownloadProgressListener(activity, 1));
                PackageNameProperty packageNameKey = PackageNameProperty.INSTANCE;
                LabelComparator labelComparator = new LabelComparator();
                LabelThenPackageComparator comparator = new LabelThenPackageComparator(labelComparator);
                ArrayList installedApps = new ArrayList();
                Sequence distinctApps = SequencesKt.distinctBy(apps, packageNameKey);
                Iterator appIterator = distinctApps.iterator();
                while (appIterator.hasNext()) {
                    installedApps.add(appIterator.next());
                }
                if (installedApps.size() > 1) {
                    Collections.sort(installedApps, comparator);
                }
                Iterator sortedIterator = installedApps.iterator();
                List sortedApps;
                // The sorted apps are copied into a list kept in the same order. The empty case
                // uses the shared empty list, and a single app uses a one-element list.
                if (!sortedIterator.hasNext()) {
                    sortedApps = EmptyList.INSTANCE;
                } else {
                    Object first = sortedIterator.next();
                    if (!sortedIterator.hasNext()) {
                        sortedApps = VpnUtilsKt.singletonListOf(first);
                    } else {
                        ArrayList copy = new ArrayList();
                        copy.add(first);
                        do {
                            copy.add(sortedIterator.next());
                        } while(sortedIterator.hasNext());
                        sortedApps = copy;
                    }
                }
                // A LinkedHashSet of the offered package names gives fast contains checks and
                // keeps the sorted order.
                LinkedHashSet installedPackages = new LinkedHashSet();
                Iterator sortedAppIterator = sortedApps.iterator();
                while (sortedAppIterator.hasNext()) {
                    InstalledApp app = (InstalledApp) sortedAppIterator.next();
                    installedPackages.add(app.packageName);
                }
                SharedPreferences splitPreferences = activity.getApplicationContext().getSharedPreferences("split_tunneling", Context.MODE_PRIVATE);
                Set emptySet = EmptySet.INSTANCE;
                // The stored exclusions default to an empty set when the key is absent, and the
                // null check also handles a null return.
                Set<String> storedPackages = splitPreferences.getStringSet("excluded_packages", emptySet);
                Iterable excludedPackages = storedPackages != null ? storedPackages : emptySet;
                LinkedHashSet selectedPackages = new LinkedHashSet();
                // Only stored packages that are still in the offered list are selected, so apps no
                // longer present start out unselected and are left out of the count.
                for (Object excluded : excludedPackages) {
                    if (installedPackages.contains(excluded)) {
                        selectedPackages.add(excluded);
                    }
                }
                View splitView = activity.getLayoutInflater().inflate(ru.mitatro.app.R.layout.dialog_split_tunneling, (ViewGroup) null);
                EditText searchInput = (EditText) splitView.findViewById(ru.mitatro.app.R.id.splitAppSearch);
                TextView countText = (TextView) splitView.findViewById(ru.mitatro.app.R.id.splitSelectedCount);
                ListView appList = (ListView) splitView.findViewById(ru.mitatro.app.R.id.splitAppList);
                TextView emptyText = (TextView) splitView.findViewById(ru.mitatro.app.R.id.splitEmpty);
                LayoutInflater layoutInflater = activity.getLayoutInflater();
                // selectedPackages is one mutable set shared by this counter and the adapter. The
                // item click, search filter and dialog button listeners reach it through the
                // adapter, so every selection change acts on the same set.
                SplitTunnelCountUpdater selectionCounter = new SplitTunnelCountUpdater(countText, activity, selectedPackages);
                InstalledAppAdapter adapter = new InstalledAppAdapter(layoutInflater, sortedApps, selectedPackages, selectionCounter);
                appList.setAdapter(adapter);
                appList.setEmptyView(emptyText);
                appList.setOnItemClickListener(new SelectionClickListener(adapter));
                searchInput.addTextChangedListener(new FilterTextWatcher(adapter));
                // The count is set here once for the starting selection. The counter given to the
                // adapter holds the same set and count view for later refreshes.
                countText.setText(activity.getString(ru.mitatro.app.R.string.split_tunneling_count, new Object[]{Integer.valueOf(selectedPackages.size())}));
                // All three buttons are created with null listeners. The show listener gets the
                // dialog, the adapter and the activity to handle them once the dialog is on
                // screen.
                AlertDialog splitDialog = new AlertDialog.Builder(activity).setTitle(ru.mitatro.app.R.string.split_tunneling_title).setView(splitView).setNegativeButton(ru.mitatro.app.R.string.action_cancel, (DialogInterface.OnClickListener)null).setNeutralButton(ru.mitatro.app.R.string.split_tunneling_clear, (DialogInterface.OnClickListener)null).setPositiveButton(ru.mitatro.app.R.string.action_save, (DialogInterface.OnClickListener)null).create();
                splitDialog.setOnShowListener(new DialogButtonsListener(splitDialog, adapter, activity));
                splitDialog.show();
                return;
            default:
                // The update button is set to the checking state before MainActivityTask 2 is
                // queued, so it shows the check as soon as it starts.
                String checkingLabel = activity.getString(ru.mitatro.app.R.string.action_checking_update);
                activity.setUpdateButtonState(false, checkingLabel);
                activity.executor.execute(new MainActivityTask(activity, 2));
                return;
        }
    }
}
