// Stand-in for Kotlin's stream copy under its shrunk name: hands on to kotlin.io.ByteStreamsKt.copyTo.
package a.c;

import java.io.InputStream;
import java.io.OutputStream;

public final class a_2 {
    private a_2() {
    }

    /** Copies in to out with an 8 KiB buffer; closes neither. Returns the number of bytes copied. */
    public static long a(InputStream in, OutputStream out) {
        return kotlin.io.ByteStreamsKt.copyTo(in, out, 8192);
    }
}
