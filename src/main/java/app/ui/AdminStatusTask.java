package app.ui;

import org.json.JSONObject;

import app.actions.ActionRunner;
import app.api.ApiClient;
import app.api.AuthRepository;
import app.api.ManagedUser;
import app.collections.ArgChecks;
import ru.mitatro.app.MainActivity;

/**
 * Background action that sets a managed user's status via the admin API, using the current bearer
 * token.
 */
public final class AdminStatusTask implements ActionRunner {

    public final MainActivity activity;
    public final ManagedUser account;
    public final String status;

    public AdminStatusTask(MainActivity activity, ManagedUser account, String status) {
        this.activity = activity;
        this.account = account;
        this.status = status;
    }

    @Override
    public final void run() {
        try {
            AuthRepository repository = this.activity.repository;
            if (repository != null) {
                String username = this.account.account.username;
                String status = this.status;
                String bearerAuth = repository.getToken();
                ApiClient apiClient = repository.apiClient;
                // The final argument 8 is passed to sendRequestWithDefaults exactly as written.
                ApiClient.sendRequestWithDefaults(apiClient, "/v1/admin/users/status", new JSONObject().put("username", username).put("status", status), bearerAuth, 8);
                return;
            }
            ArgChecks.throwUninitializedPropertyAccessException("repository");
            throw null;
        } catch (Throwable thrown) {
            // Checked exceptions from JSON or network calls leave unwrapped, so the runner sees
            // the original type.
            throw rethrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
