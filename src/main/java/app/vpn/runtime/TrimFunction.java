/*
 * Kotlin function-reference object wrapping trim, passed where a Function1 from string to string
 * is needed, with INSTANCE as its shared copy.
 */
package app.vpn.runtime;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class TrimFunction extends FunctionReferenceImpl implements Function1 {
    public static final TrimFunction INSTANCE = new TrimFunction(1, StringsKt.class, "trim", "trim(Ljava/lang/String;)Ljava/lang/String;", 1);

    public TrimFunction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object invoke(Object text) {
        Intrinsics.checkNotNullParameter(text, "p0");
        // Strips leading and trailing whitespace and returns a String, so "  abc " becomes "abc";
        // a null argument fails the p0 check first.
        return StringsKt.trim((CharSequence) text).toString();
    }
}
