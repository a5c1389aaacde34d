package app.vpn.runtime;

import action.ActionRunner;
import ru.mitatro.app.vpn.MitaTroService;

/**
 * ActionRunner that hands a VpnConnectTask for its mode to the service's handler instead of
 * running it on the calling thread.
 */
public final class ServiceTask implements ActionRunner {
    public final int mode;
    public final MitaTroService service;

    public ServiceTask(MitaTroService mitaTroService, int mode) {
        this.service = mitaTroService;
        this.mode = mode;
    }

    @Override
    public final void postTask() {
        MitaTroService mitaTroService = this.service;
        mitaTroService.handler.post(new VpnConnectTask(mitaTroService, this.mode, 0));
    }
}
