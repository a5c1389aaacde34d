/*
 * Asks the server to reset the devices of a managed user, wrapped as a Function0 for a caller to
 * run. On invoke it reads the activity's repository and takes the current token. It then POSTs
 * only the username to the admin device reset endpoint and returns Unit.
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

public final class DeviceResetTask implements Function0 {

    public final MainActivity activity;
    public final ManagedUser account;

    public DeviceResetTask(MainActivity activity, ManagedUser account) {
        this.activity = activity;
        this.account = account;
    }

    @Override
    public final Object invoke() {
        try {
            AuthRepository repository = this.activity.repository;
            if (repository != null) {
                String username = this.account.account.username;
                String token = repository.getToken();
                ApiClient api = repository.apiClient;
                // The result of sendRequest is ignored, so only a thrown error tells the caller
                // the reset failed.
                api.sendRequest("/v1/admin/devices/reset", new JSONObject().put("username", username), token, "POST");
                return Unit.INSTANCE;
            }
            // This throws if the activity's repository was never initialised, and no request is
            // sent.
            Intrinsics.throwUninitializedPropertyAccessException("repository");
            throw null;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
