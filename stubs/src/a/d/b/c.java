// Stand-in for Kotlin's parameter null check under its shrunk name: hands on to Intrinsics.checkNotNullParameter.
package a.d.b;

public final class c {
    private c() {
    }

    /** Throws NullPointerException naming the parameter when value is null. */
    public static void b(Object value, String paramName) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, paramName);
    }
}
