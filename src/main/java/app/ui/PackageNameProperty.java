/*
 * A single shared property reference to InstalledApp.packageName that also serves as a
 * one-argument function. get casts its receiver to InstalledApp and returns that app's package
 * name. Equality and hashing use the owner, name and signature handed to the superclass. toString
 * describes the property by name.
 */
package app.ui;

import app.collections.PropertyReference;
import kotlin.jvm.internal.CallableReference;
import kotlin.jvm.functions.Function1;
import reflect.KPropertyLike;

public final class PackageNameProperty extends PropertyReference implements Function1, KPropertyLike {
    public static final PackageNameProperty INSTANCE;
    static {
        PackageNameProperty property = new PackageNameProperty();
        INSTANCE = property;
    }

    public final boolean isSynthetic;
    @Override
    public final Object get(Object receiver) {
        return ((InstalledApp) receiver).packageName;
    }

    @Override
    public final KPropertyLike computeReflected() {
        return this;
    }

    /**
     * With isSynthetic false, the first call finds no cached value, computes this object through
     * computeReflected and caches it; later calls return the cached object.
     */
    public final KPropertyLike reflected(){
        KPropertyLike reflected = this;
        if (!isSynthetic) {
            reflected = cachedReflection;
            if (reflected == null) {
                reflected = computeReflected();
                cachedReflection = this;
            }
        }
        return reflected;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other instanceof PackageNameProperty) {
            PackageNameProperty that = (PackageNameProperty) other;
            // References match when owner, name and signature agree; the receiver check compares
            // NO_RECEIVER with itself and so always passes.
            if (this.owner().equals(that.owner())
                    && this.name.equals(that.name)
                    && this.signature.equals(that.signature)) {
                Object noReceiver = CallableReference.NO_RECEIVER;
                if (noReceiver.equals(noReceiver)) {
                    return true;
                }
            }
            return false;
        } else if (other instanceof PackageNameProperty) {
            return other.equals(reflected());
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // Hashes the same three values that equals checks, as (owner*31 + name)*31 + signature, so
        // references that are equal hash alike.
        return (this.owner().hashCode() * 31 +
                this.name.hashCode()) * 31 +
                this.signature.hashCode();
    }

    @Override
    public final String toString() {
        // When reflected() returns this object, as it does after caching itself, the fallback
        // branch runs and prints "property packageName (Kotlin reflection is not available)".
        KPropertyLike reflected = reflected();
        if (reflected != this) {
            return reflected.toString();
        } else {
            String name = this.name;
            return "property " + name + " (Kotlin reflection is not available)";
        }
    }

    public PackageNameProperty(){
        // Passes the owner class, the property name and the getter's JVM signature, which equals
        // and hashCode later compare.
        super(InstalledApp.class, "packageName", "getPackageName()Ljava/lang/String;", false);
        isSynthetic = false;
    }

}
