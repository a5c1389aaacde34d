/*
 * Function0 that, when invoked, posts a VpnConnectTask built from the service, mode and 0 to the
 * service's main handler, then returns Unit without waiting.
 */
package app.vpn.runtime;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import ru.mitatro.app.vpn.MitaTroService;

public final class ServiceTask implements Function0 {
    public final int mode;
    public final MitaTroService service;

    public ServiceTask(MitaTroService service, int mode) {
        this.service = service;
        this.mode = mode;
    }

    @Override
    public final Object invoke() {
        this.service.mainHandler.post(new VpnConnectTask(this.service, this.mode, 0));
        return Unit.INSTANCE;
    }
}
