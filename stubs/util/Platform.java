// Stand-in for a media player's platform constants.
package util;

import android.os.Build;

/** The device's SDK level. */
public final class Platform {
    public static final int sdkLevel = Build.VERSION.SDK_INT;
}
