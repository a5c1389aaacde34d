package ru.mitatro.engine.vpnengine;

import go.Seq;

/**
 * Static bindings to the native engine; the private constructor means the class is never
 * instantiated.
 */
public abstract class Vpnengine {

    static {
        // The shared library must be loaded before _init runs.
        Seq.touch(); // for loading the shared lib
        _init();
    }

    private Vpnengine() {
    }

    // touch is called from other bound packages to initialize this package
    public static void touch() {
    }

    private static native void _init();

    public static native void start(String config, long tunFd);

    public static native void stop();

    public static native String version();

    public static native void validate(String config);

    public static native void probe(String host, long port, String path, long timeoutMillis);
}
