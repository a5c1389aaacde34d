package app.collections;

import reflect.KPropertyLike;

/**
 * Base of a property reference: the owner, name and getter signature it names, and its reflected
 * form once computed. Invoking it reads the property from the receiver.
 */
public abstract class PropertyReference {
    public final Class ownerClass;
    public final String name;
    public final String signature;
    public final boolean isTopLevel;
    /**
     * Starts null and nothing in this class assigns it; computeReflected is what produces a value.
     */
    public KPropertyLike cachedReflection;

    public PropertyReference(Class owner, String name, String signature, boolean isTopLevel) {
        this.ownerClass = owner;
        this.name = name;
        this.signature = signature;
        this.isTopLevel = isTopLevel;
    }

    public abstract Object get(Object receiver);

    public abstract KPropertyLike computeReflected();

    /**
     * Returns the owner Class itself, typed as Object.
     */
    public final Object owner() {
        return this.ownerClass;
    }

    /**
     * invoke only delegates to get, so a subclass implements get alone.
     */
    public final Object invoke(Object receiver) {
        return get(receiver);
    }
}
