/*
 * Orders installed apps by label ignoring case, lowering both labels with Locale.ROOT so the order
 * does not depend on the device language.
 */
package app.ui;

import java.util.Comparator;
import java.util.Locale;

public final class LabelComparator implements Comparator {


    @Override
    public final int compare(Object leftObj, Object rightObj) {
        InstalledApp leftApp = (InstalledApp) leftObj;
        InstalledApp rightApp = (InstalledApp) rightObj;
        Locale rootLocale = Locale.ROOT;
        String leftLower = leftApp.label.toLowerCase(rootLocale);
        String rightLower = rightApp.label.toLowerCase(rootLocale);
        // Identical references give 0 at once; otherwise "camera" sorts before "Maps" because
        // "camera" < "maps".
        return leftLower == rightLower ? 0 : leftLower.compareTo(rightLower);
    }
}
