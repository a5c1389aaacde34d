/*
 * Runs one of five MainActivity jobs picked by mode. Mode 0 resets the main scroll view to the
 * top. Mode 1 tries to refresh the VPN profile from the server when an account is stored, and
 * posts the profile and account to the UI thread. Mode 2 fetches the latest app release and posts
 * an update task or an error. Mode 3 signs out and posts mode 4, which clears the activity's
 * account and profile, stops the VPN service and redraws from the current VPN snapshot. Modes 1 to
 * 3 hand view changes to runOnUiThread, while modes 0 and 4 change views directly.
 */
package app.ui;

import android.view.ViewGroup;
import android.widget.ScrollView;

import org.json.JSONObject;

import app.api.AccountInfo;
import app.api.ApiClient;
import app.api.ApiException;
import app.api.AuthRepository;
import kotlin.jvm.internal.Intrinsics;
import app.update.UpdateManager;
import app.update.VpnUtilsKt;
import app.update.AppRelease;
import app.vpn.VpnProfile;
import app.vpn.runtime.VpnStateStore;
import kotlin.Result;
import result.ResultUtils;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

public final class MainActivityTask implements Runnable {

    public final MainActivity activity;

    public final int mode;

    public MainActivityTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Object outcome;
        switch (this.mode) {
            case 0:
                ScrollView scrollView = (ScrollView) activity.findViewById(R.id.mainScroll);
                // With descendant focus blocked, the focus request below lands on the scroll view
                // itself and no child field grabs focus and scrolls the page away from the top.
                scrollView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                scrollView.requestFocus();
                scrollView.scrollTo(0, 0);
                break;
            case 1:
                // This check sits outside any try. Unlike the lookups inside the try below, a
                // missing repository here throws out of run() and is not turned into a Failure.
                AuthRepository authRepository = activity.repository;
                if (authRepository != null) {
                    VpnProfile profile;
                    // With no stored account, no request is made and the profile comes straight
                    // from loadProfile.
                    if (authRepository.loadAccount() != null) {
                        Object refreshedProfile;
                        try {
                            AuthRepository authRepository2 = activity.repository;
                            if (authRepository2 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("repository");
                                throw null;
                            }
                            UpdateManager prefs = authRepository2.prefs;
                            String token = prefs.readSecret("token");
                            // With no saved token there is nothing to authenticate with, so the
                            // refresh step uses loadProfile.
                            if (token == null) {
                                refreshedProfile = authRepository2.loadProfile();
                            } else {
                                String response;
                                try {
                                    if (false) {
                                        throw (ApiException) null;
                                    }
                                    ApiClient apiClient = authRepository2.apiClient;
                                    String deviceId = prefs.getInstallId();
                                    // The profile request sends the token, the install id, the
                                    // device key from getOrCreateDeviceKey and the repository's
                                    // device id. acceptProfile then turns the response into the
                                    // profile.
                                    response = apiClient.getProfile(token, deviceId, apiClient.getOrCreateDeviceKey(), authRepository2.getDeviceId());
                                } catch (ApiException e) {
                                    int statusCode = e.code;
                                    // An expired or rejected session is dropped before the error is passed on
                                    if (statusCode == 401 || statusCode == 403) {
                                        prefs.clearSession();
                                    }
                                    throw e;
                                }
                                refreshedProfile = authRepository2.acceptProfile(response);
                            }
                        } catch (Throwable th) {
                            refreshedProfile = new Result.Failure(th);
                        }
                        // Any failure in the refresh, including a 401 or 403 after its session was
                        // cleared, is replaced by the loadProfile result. A failed refresh
                        // therefore never reaches the UI as an error.
                        if (ResultUtils.exceptionOrNull(refreshedProfile) != null) {
                            AuthRepository authRepository3 = activity.repository;
                            if (authRepository3 != null) {
                                refreshedProfile = authRepository3.loadProfile();
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("repository");
                                throw null;
                            }
                        }
                        profile = (VpnProfile) refreshedProfile;
                    } else {
                        AuthRepository authRepository4 = activity.repository;
                        if (authRepository4 != null) {
                            profile = authRepository4.loadProfile();
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("repository");
                            throw null;
                        }
                    }
                    AuthRepository authRepository5 = activity.repository;
                    if (authRepository5 != null) {
                        // The account is read again here rather than reusing the check above, so
                        // it reflects storage after the refresh step.
                        AccountInfo accountInfo = authRepository5.loadAccount();
                        activity.runOnUiThread(new UiStateUpdate(activity, profile, accountInfo, 1));
                        break;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("repository");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("repository");
                    throw null;
                }
            case 2:
                try {
                    outcome = UpdateManager.fetchLatestRelease();
                } catch (Throwable thrown) {
                    outcome = new Result.Failure(thrown);
                }
                if (!(outcome instanceof Result.Failure)) {
                    // On success the release goes to UpdateCheckTask mode 0 on the UI thread. A
                    // failure goes to ErrorPoster instead.
                    activity.runOnUiThread(new UpdateCheckTask(activity, (AppRelease) outcome, 0));
                }
                Throwable error = ResultUtils.exceptionOrNull(outcome);
                if (error != null) {
                    activity.runOnUiThread(new ErrorPoster(activity, error, 2));
                    break;
                }
                break;
            case 3:
                AuthRepository repository = activity.repository;
                if (repository != null) {
                    UpdateManager prefs = repository.prefs;
                    // The token is read before clearSession, so it can still be sent with the
                    // logout request after the local session is gone.
                    String token = prefs.readSecret("token");
                    prefs.clearSession();
                    if (token != null) {
                        try {
                            ApiClient apiClient = repository.apiClient;
                            // A failed logout request is ignored. The local session is already
                            // cleared, and the UI reset below runs either way.
                            apiClient.sendRequest("/v1/auth/logout", new JSONObject(), token, "POST");
                        } catch (Throwable unused) {
                        }
                    }
                    // Mode 4 is posted to the UI thread because it changes activity state and
                    // redraws.
                    activity.runOnUiThread(new MainActivityTask(activity, 4));
                    break;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("repository");
                    throw null;
                }
            default:
                // With account and profile cleared, stopVpnService is called and applyState
                // redraws from the current VpnStateStore snapshot.
                activity.account = null;
                activity.profile = null;
                VpnUtilsKt.stopVpnService(activity);
                activity.applyState(VpnStateStore.snapshot);
                break;
        }
    }
}
