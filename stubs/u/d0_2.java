// Stand-in for a minified media-library class: platform facts (a_4 is the SDK level the code runs on).
package u;

import android.os.Build;

public final class d0_2 {
    public static final int a_4 = Build.VERSION.SDK_INT;
}
