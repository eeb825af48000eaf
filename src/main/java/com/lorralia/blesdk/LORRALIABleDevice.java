/*
 * Holds one device's scan data (its Bluetooth handle, signal strength and advertised name)
 * together with the state its info packet reports. The manager passes each info payload to
 * applyInfo, which overwrites the fields in place, and callers read them through the public fields
 * and getters. text pulls zero-padded UTF-8 strings out of fixed-size slots, and the manager's
 * download code uses it as well.
 */
package com.lorralia.blesdk;

import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A scanned or connected recording device. The device's info packet fills its state.
 */
public class LORRALIABleDevice {
    /** Length of the info packet's payload that applyInfo reads. */
    static final int INFO_LENGTH = 90;

    public final BluetoothDevice device;
    public final int rssi;
    /** The advertised name; may be null. */
    public final String name;
    public String typeKey = "";
    public String typeLabel = "";

    public int battery;
    public long storageUsed;
    public long storageTotal;
    public String firmwareVersion = "";
    public String sn = "";
    public int deviceType;
    public int chipType;
    public int audioFormat;
    public boolean recording;
    public boolean paused;
    public boolean charging;
    /** Seconds. */
    public long recordDuration;
    public String recordingFileName = "";
    public boolean wifiFastTransfer;
    /**
     * Starts empty; handleList replaces it with each file list the device sends.
     */
    public List<LORRALIABleFile> fileList = new ArrayList<>();

    public LORRALIABleDevice(BluetoothDevice device, int rssi, String name) {
        this.device = device;
        this.rssi = rssi;
        this.name = name;
    }

    /**
     * Info payload, little-endian: battery %, flags (bit 0 recording, 1 paused, 2 charging,
     * 3 Wi-Fi fast transfer), device type, chip type, audio format, a reserved byte, storage used
     * and total in bytes (8 each), record duration in seconds (4), then zero-padded UTF-8 texts:
     * firmware (16), SN (16) and the recording's file name (32). A shorter payload is ignored.
     */
    void applyInfo(byte[] p) {
        // 90 bytes cover 6 single bytes, two 8-byte longs, a 4-byte int and the 16, 16 and 32 byte
        // text slots, so every read below stays within the payload.
        if (p.length < INFO_LENGTH) return;
        ByteBuffer b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
        // Single bytes are masked with 0xff so that values from 128 to 255 stay positive.
        battery = b.get() & 0xff;
        int flags = b.get() & 0xff;
        deviceType = b.get() & 0xff;
        chipType = b.get() & 0xff;
        audioFormat = b.get() & 0xff;
        // The reserved byte is read only to move the buffer on to offset 6.
        b.get();
        storageUsed = b.getLong();
        storageTotal = b.getLong();
        // The mask reads the field as unsigned, so a raw value of FF FF FF FF gives 4294967295
        // seconds rather than -1.
        recordDuration = b.getInt() & 0xffffffffL;
        // The texts are read at absolute offsets: 6 + 8 + 8 + 4 = 26 for the firmware, then 26 +
        // 16 = 42 for the SN and 42 + 16 = 58 for the file name.
        firmwareVersion = text(p, 26, 16);
        sn = text(p, 42, 16);
        recordingFileName = text(p, 58, 32);
        // For example, flags 5 (binary 0101) give recording and charging, not paused and no Wi-Fi
        // fast transfer.
        recording = (flags & 1) != 0;
        paused = (flags & 2) != 0;
        charging = (flags & 4) != 0;
        wifiFastTransfer = (flags & 8) != 0;
    }

    /** UTF-8 text of at most max bytes at offset, ending at the first zero byte. */
    static String text(byte[] data, int offset, int max) {
        int end = offset;
        while (end < offset + max && end < data.length && data[end] != 0) end++;
        // The loop stops at the first zero byte, at the slot's end or at the array's end,
        // whichever comes first. A slot with four text bytes and then zeros decodes 4 bytes, and a
        // slot with no zero decodes all max bytes.
        return new String(data, offset, end - offset, StandardCharsets.UTF_8);
    }

    public String getAddress() { return device.getAddress(); }

    public String getStorageStr() {
        // Both sides use formatSize, so 1536 used of 2048 total reads "1.5 KB / 2.0 KB".
        return LORRALIABleFile.formatSize(storageUsed) + " / " + LORRALIABleFile.formatSize(storageTotal);
    }

    public boolean isRecording() { return recording; }

    public boolean isPaused() { return paused; }

    public boolean isCharging() { return charging; }

    public boolean supportsWifiFastTransfer() { return wifiFastTransfer; }
}
