/*
 * Both helpers set the same filter field and return the builder for chaining, so whichever is
 * called last wins.
 */
package app.todo;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;

/** Scan filters on an advertising data type (API 33): a device's complete or its short name. */
public final class ScanFilterBuilders {
    private ScanFilterBuilders() {
    }

    public static ScanFilter.Builder setAdvertisingDataType(ScanFilter.Builder b) {
        return b.setAdvertisingDataType(ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE);
    }

    public static ScanFilter.Builder setAlternateAdvertisingDataType(ScanFilter.Builder b) {
        return b.setAdvertisingDataType(ScanRecord.DATA_TYPE_LOCAL_NAME_SHORT);
    }
}
