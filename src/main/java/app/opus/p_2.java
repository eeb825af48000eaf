package app.opus;

import java.util.Collections;
import java.util.List;

/**
 * The shared empty list that OpusWavUtil.asList returns for no elements.
 */
public final class p_2 {
    public static final List a_4 = Collections.emptyList();
}
