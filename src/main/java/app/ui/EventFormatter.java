package app.ui;

import java.time.Instant;

import app.vpn.runtime.VpnDiagnosticEvent;
import function.ItemFormatter;
import ru.mitatro.app.MainActivity;

/**
 * Formats a diagnostic event as local time, two spaces, then the message.
 */
public final class EventFormatter implements ItemFormatter {
    @Override
    public final Object format(Object obj) {
        VpnDiagnosticEvent vpnDiagnosticEvent = (VpnDiagnosticEvent) obj;
        // Uses MainActivity's shared formatter, so every entry has the same time layout.
        return MainActivity.TIME_FORMATTER.format(Instant.ofEpochMilli(vpnDiagnosticEvent.timestampMillis)) + "  " + vpnDiagnosticEvent.message;
    }
}
