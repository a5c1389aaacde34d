/*
 * Wraps an SSLSocketFactory so that connections to one chosen host go to an address resolved once
 * at construction, while TLS still uses that host's name. The host-string createSocket overloads
 * call matchesFixedHost to test for serverName or fixedAddress. On a match, openFixedSocket
 * connects a plain socket to fixedInetAddress and hands it to the delegate with serverName; any
 * other host goes straight to the delegate. The InetAddress overloads and the cipher-suite queries
 * always pass through unchanged, and the layered overload changes only the handshake host.
 */
package app.api;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

public final class FixedAddressSocketFactory extends SSLSocketFactory {
    public final SSLSocketFactory delegate;
    public final String serverName;
    public final String fixedAddress;
    /**
     * Resolved once in the constructor, so every rerouted connection in this class reuses this
     * address without a further lookup.
     */
    public final InetAddress fixedInetAddress;
    /**
     * Connect timeout for rerouted sockets only, in milliseconds as Socket.connect expects: 10000
     * is ten seconds.
     */
    public final int timeoutMillis;

    public FixedAddressSocketFactory(
        SSLSocketFactory delegate,
        String serverName,
        String fixedAddress) throws UnknownHostException {
        super();
        Intrinsics.checkNotNullParameter(fixedAddress, "fixedAddress");
        this.delegate = delegate;
        this.serverName = serverName;
        this.fixedAddress = fixedAddress;
        this.timeoutMillis = 10000;
        // getByName returns a literal IP directly but looks up a host name, so construction can
        // block and throws UnknownHostException when the name cannot be resolved.
        this.fixedInetAddress = InetAddress.getByName(this.fixedAddress);
    }

    @Override
    public final String[] getDefaultCipherSuites() {
        String[] defaultCipherSuites = this.delegate.getDefaultCipherSuites();
        Intrinsics.checkNotNullExpressionValue(defaultCipherSuites, "getDefaultCipherSuites(...)");
        return defaultCipherSuites;
    }

    @Override
    public final String[] getSupportedCipherSuites() {
        String[] supportedCipherSuites = this.delegate.getSupportedCipherSuites();
        Intrinsics.checkNotNullExpressionValue(supportedCipherSuites, "getSupportedCipherSuites(...)");
        return supportedCipherSuites;
    }

    @Override
    public final Socket createSocket(String host, int port) throws IOException {
        Intrinsics.checkNotNullParameter(host, "host");
        // A matching host is rerouted with no local binding; the 0 port is ignored because
        // openFixedSocket binds only when the local address is non-null.
        if (matchesFixedHost(host)) {
            return openFixedSocket(port, null, 0);
        }
        Socket socket = this.delegate.createSocket(host, port);
        Intrinsics.checkNotNull(socket);
        return socket;
    }

    @Override
    public final Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        Intrinsics.checkNotNullParameter(host, "host");
        Intrinsics.checkNotNullParameter(localAddress, "localAddress");
        if (matchesFixedHost(host)) {
            return openFixedSocket(port, localAddress, localPort);
        }
        Socket socket = this.delegate.createSocket(host, port, localAddress, localPort);
        Intrinsics.checkNotNull(socket);
        return socket;
    }

    @Override
    public final Socket createSocket(InetAddress address, int port) throws IOException {
        Intrinsics.checkNotNullParameter(address, "address");
        // Address-based requests are never rerouted, even when the address equals
        // fixedInetAddress, because only host strings are matched.
        Socket socket = this.delegate.createSocket(address, port);
        Intrinsics.checkNotNullExpressionValue(socket, "createSocket(...)");
        return socket;
    }

    @Override
    public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Intrinsics.checkNotNullParameter(address, "address");
        Intrinsics.checkNotNullParameter(localAddress, "localAddress");
        Socket socket = this.delegate.createSocket(address, port, localAddress, localPort);
        Intrinsics.checkNotNullExpressionValue(socket, "createSocket(...)");
        return socket;
    }

    @Override
    public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        Intrinsics.checkNotNullParameter(socket, "socket");
        Intrinsics.checkNotNullParameter(host, "host");
        // The caller has already connected this socket, so only the handshake name changes: a
        // connection made to fixedAddress still presents serverName to the delegate.
        String handshakeHost = matchesFixedHost(host) ? this.serverName : host;
        Socket tlsSocket = this.delegate.createSocket(socket, handshakeHost, port, autoClose);
        Intrinsics.checkNotNullExpressionValue(tlsSocket, "createSocket(...)");
        return tlsSocket;
    }

    // Connects to the fixed address, then layers TLS on top using the server name.
    public final Socket openFixedSocket(int port, InetAddress localAddress, int localPort) throws IOException {
        // The socket starts unconnected so that the optional bind can run before connect.
        Socket socket = new Socket();
        try {
            if (localAddress != null) {
                socket.bind(new InetSocketAddress(localAddress, localPort));
            }
            socket.connect(new InetSocketAddress(this.fixedInetAddress, port), this.timeoutMillis);
            // With autoClose true, closing the returned TLS socket also closes this plain socket,
            // so the caller needs to manage only the wrapper.
            return this.delegate.createSocket(socket, this.serverName, port, true);
        } catch (Throwable failure) {
            try {
                socket.close();
            } catch (Throwable ignored) {
            }
            throw failure;
        }
    }

    /**
     * Exact match, so only serverName itself counts, and a literal address equal to fixedAddress
     * counts as well.
     */
    public final boolean matchesFixedHost(String host) {
        return Intrinsics.areEqual(host, this.serverName) || Intrinsics.areEqual(host, this.fixedAddress);
    }
}
