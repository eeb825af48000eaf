/*
 * Immutable holder that pairs a serializable payload with two boolean flags, all fixed at
 * construction.
 */
package wifi.transfer;

import java.io.Serializable;

public final class FlaggedValue {
    public final Serializable payload;
    public final boolean flagFirst;
    public final boolean flagSecond;

    public FlaggedValue(Serializable payload, boolean flagFirst, boolean flagSecond) {
        this.payload = payload;
        this.flagFirst = flagFirst;
        this.flagSecond = flagSecond;
    }
}
