/*
 * Kotlin function-reference object for the isNotEmpty text check, usable wherever a Function1 is
 * expected, with INSTANCE as its shared copy.
 */
package app.vpn.runtime;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class IsNotEmptyFunction extends FunctionReferenceImpl implements Function1 {
    public static final IsNotEmptyFunction INSTANCE = new IsNotEmptyFunction(1, StringsKt.class, "isNotEmpty", "isNotEmpty(Ljava/lang/CharSequence;)Z", 1);

    public IsNotEmptyFunction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object invoke(Object text) {
        Intrinsics.checkNotNullParameter(text, "p0");
        // Returns true when the length is above zero, so "" gives false and " " gives true; a null
        // argument fails the p0 check before the cast.
        return Boolean.valueOf(((String) text).length() > 0);
    }
}
