// Stand-in for the system's VPN manager behind android.net.VpnService.Builder, which Robolectric does
// not have: a disallowed app must be installed (else NameNotFoundException, as on a device), and
// establish() keeps the interface configuration the app asked for and hands back a descriptor of
// a scratch file in place of the tun device, or null while the app is not prepared for VPN. Address
// literals are parsed with java.net (libcore's InetAddress.parseNumericAddress is not on the host).
package ru.mitatro.stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The configuration of the last established interface. */
    public static volatile VpnConfig lastConfig;

    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws UnknownHostException {
        // getByName also resolves host names and throws UnknownHostException. The device builder
        // takes numeric literals only and throws IllegalArgumentException.
        return realBuilder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws UnknownHostException {
        return realBuilder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws UnknownHostException {
        return realBuilder.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        VpnConfig config = new VpnConfig(ReflectionHelpers.getField(realBuilder, "mConfig"));
        config.addresses = new ArrayList<>((List) ReflectionHelpers.getField(realBuilder, "mAddresses"));
        config.routes = new ArrayList<>((List) ReflectionHelpers.getField(realBuilder, "mRoutes"));
        lastConfig = config;
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    @Resetter
    public static void reset() {
        lastConfig = null;
    }
}
