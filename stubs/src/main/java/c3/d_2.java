// Stands in for the library's IOUtils (quiet close).
package c3;

import java.io.Closeable;
import java.io.IOException;

public final class d_2 {
    private d_2() {
    }

    /** Closes c, if any, ignoring IOException. */
    public static void d(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
