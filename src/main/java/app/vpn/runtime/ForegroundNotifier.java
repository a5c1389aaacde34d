package app.vpn.runtime;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import ru.mitatro.app.vpn.MitaTroService;

public abstract class ForegroundNotifier {

    public static void startForeground(MitaTroService service, Notification notification) {
        // The id must match the one used for later notify calls so updates replace this
        // notification.
        service.startForeground(MitaTroService.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
}
