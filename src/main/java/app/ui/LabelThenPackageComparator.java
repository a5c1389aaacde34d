/*
 * Orders installed apps by case-insensitive label and breaks ties by package name, so two apps
 * both labelled Notes still get a fixed order.
 */
package app.ui;

import java.util.Comparator;

public final class LabelThenPackageComparator implements Comparator {

    public final LabelComparator labelComparator;

    public LabelThenPackageComparator(LabelComparator labelComparator) {
        this.labelComparator = labelComparator;
    }

    @Override
    public final int compare(Object leftObj, Object rightObj) {
        InstalledApp leftApp = (InstalledApp) leftObj;
        InstalledApp rightApp = (InstalledApp) rightObj;
        int order = labelComparator.compare(leftApp, rightApp);
        if (order == 0) {
            String leftPackage = leftApp.packageName;
            String rightPackage = rightApp.packageName;
            // Package names compare case-sensitively with String.compareTo; identical references
            // short-circuit to 0.
            order = leftPackage == rightPackage ? 0 : leftPackage.compareTo(rightPackage);
        }
        return order;
    }
}
