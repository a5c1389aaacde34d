/*
 * Sends an admin request that sets a managed user's status, wrapped as a no-argument Function0 for
 * a caller to run. At invoke time it reads the activity's repository and takes the current token
 * from it. It then POSTs the username and the new status to the admin status endpoint and returns
 * Unit.
 */
package app.ui;

import org.json.JSONObject;

import app.api.ApiClient;
import app.api.AuthRepository;
import app.api.ManagedUser;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import ru.mitatro.app.MainActivity;

public final class AdminStatusTask implements Function0 {

    public final MainActivity activity;
    public final ManagedUser user;
    public final String status;

    public AdminStatusTask(MainActivity activity, ManagedUser user, String status) {
        this.activity = activity;
        this.user = user;
        this.status = status;
    }

    @Override
    public final Object invoke() {
        try {
            AuthRepository repository = this.activity.repository;
            if (repository != null) {
                String username = this.user.account.username;
                String token = repository.getToken();
                ApiClient apiClient = repository.apiClient;
                // The response from sendRequest is dropped, and success is signalled only by
                // returning normally.
                apiClient.sendRequest("/v1/admin/users/status", new JSONObject().put("username", username).put("status", this.status), token, "POST");
                return Unit.INSTANCE;
            }
            // A null repository means the activity's late-initialised property was never set, so
            // this throws before any request is made.
            Intrinsics.throwUninitializedPropertyAccessException("repository");
            throw null;
        } catch (Throwable thrown) {
            // The thrown type passes through unchanged, so a JSONException from put or any error
            // from sendRequest reaches the caller as it was thrown.
            throw rethrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
