/*
 * Provides two static checks on data from the device's Wi-Fi transfer. isDeviceSsid matches a
 * network name against the SDK's hotspot prefixes. strip peels protocol bytes off the front of a
 * received file and reports, in a FlaggedValue, which kinds it found.
 */
package app.chip;

import app.header.HeaderState;

import com.lorralia.blesdk.wifi.LORRALIAWifiTransferConstants;

import wifi.transfer.FlaggedValue;

import java.util.Arrays;

/** Device hotspot names and the clean-up of a received audio file. */
public final class ChipUtils {
    private ChipUtils() {
    }

    /** A hotspot this app's recorders open: every such SSID starts with one of the device prefixes. */
    public static boolean isDeviceSsid(String ssid) {
        if (ssid == null) return false;
        // Leading and trailing whitespace is trimmed before the prefix test.
        String s = ssid.trim();
        return s.startsWith(LORRALIAWifiTransferConstants.SSID_PREFIX)
                || s.startsWith(LORRALIAWifiTransferConstants.LEGACY_SSID_PREFIX)
                || s.startsWith(LORRALIAWifiTransferConstants.WIFI_SSID_PREFIX)
                || s.startsWith(LORRALIAWifiTransferConstants.TELINK_SSID_PREFIX);
    }

    /**
     * Removes protocol bytes left at the front of a received file: copies of the device's file
     * header (the 49-byte name packet, see HeaderState; flagFirst) and of the start signal
     * (55 AA 99 66; flagSecond). The payload is the remaining bytes, or data itself when neither
     * was found.
     */
    public static FlaggedValue strip(byte[] data) {
        byte[] signal = LORRALIAWifiTransferConstants.TRANS_START_SIGNAL;
        int pos = 0;
        boolean headerFound = false;
        boolean signalFound = false;
        // Loops until neither mark sits at pos, so repeated or interleaved copies are all removed.
        // For example, a header followed by the signal leaves pos at 49 plus the signal's length,
        // with both flags set.
        while (true) {
            // The header start only counts when the whole 49-byte header fits. A shorter tail is
            // then tested as the signal and is otherwise kept.
            if (startsWith(data, pos, HeaderState.HEADER_START) && data.length - pos >= HeaderState.HEADER_LENGTH) {
                headerFound = true;
                pos += HeaderState.HEADER_LENGTH;
            } else if (startsWith(data, pos, signal)) {
                signalFound = true;
                pos += signal.length;
            } else {
                break;
            }
        }
        // When nothing was removed, the same array comes back uncopied; when everything was
        // removed, the payload is empty.
        byte[] payload = pos == 0 ? data : Arrays.copyOfRange(data, pos, data.length);
        return new FlaggedValue(payload, headerFound, signalFound);
    }

    private static boolean startsWith(byte[] data, int pos, byte[] prefix) {
        // A prefix longer than the remaining bytes never matches, which keeps every read inside
        // the array.
        if (data.length - pos < prefix.length) return false;
        for (int i = 0; i < prefix.length; i++) {
            if (data[pos + i] != prefix[i]) return false;
        }
        return true;
    }
}
