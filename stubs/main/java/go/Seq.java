// Stand-in for gomobile's go.Seq, which ships with the native engine's bindings (not available here):
// only the member that Vpnengine calls, loading the engine's library as gomobile's does.
package go;

public abstract class Seq {

    private Seq() {
    }

    public static void touch() {
        System.loadLibrary("gojni");
    }
}
