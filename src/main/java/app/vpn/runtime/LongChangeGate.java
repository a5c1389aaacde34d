/*
 * Remembers the last long seen and reports whether a new value differs, under the object's monitor
 * so concurrent callers agree.
 */
package app.vpn.runtime;

public final class LongChangeGate {
    
    public boolean pending;
    
    public Long lastValue;

    public final synchronized boolean updateIfChanged(long candidate) {
        
        var previous = this.lastValue;
        // While lastValue is null any value counts as a change: null then 5 gives true, then 5
        // again gives false.
        if (previous == null || previous.longValue() != candidate) {
            this.lastValue = candidate;
            return true;
        }
        
        return false;
    }
}
