// Stand-in for a minified media-library class: the exception for malformed media data.
package r;

import java.io.IOException;

public class t0_2 extends IOException {
    public t0_2(String message, Throwable cause) {
        super(message, cause);
    }

    public static t0_2 a(String message, Throwable cause) {
        return new t0_2(message, cause);
    }
}
