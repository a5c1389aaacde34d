package app.vpn.runtime;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import ru.mitatro.app.vpn.MitaTroService;

public abstract class ForegroundNotifier {

    public static void startForeground(MitaTroService svc, Notification notification) {
        // The id 2401 must match the one used for later notify calls so updates replace this
        // notification.
        svc.startForeground(2401, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
}
