/*
 * Formats a VPN diagnostic event as one line: the epoch-millisecond timestamp through
 * MainActivity.TIME_FORMATTER, two spaces, then the message.
 */
package app.ui;

import java.time.Instant;

import app.vpn.runtime.VpnDiagnosticEvent;
import kotlin.jvm.functions.Function1;
import ru.mitatro.app.MainActivity;

public final class EventFormatter implements Function1 {
    @Override
    public final Object invoke(Object value) {
        VpnDiagnosticEvent event = (VpnDiagnosticEvent) value;
        return MainActivity.TIME_FORMATTER.format(Instant.ofEpochMilli(event.timestampMillis)) + "  " + event.message;
    }
}
