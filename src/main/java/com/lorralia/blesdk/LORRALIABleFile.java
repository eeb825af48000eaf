/*
 * A value object for one recording in the device's file list, with display helpers. getCreateTime
 * builds a timestamp from the string OpusWavUtil.digitsOnly returns for the name, and
 * getDurationStr formats the seconds. formatSize, which LORRALIABleDevice also uses for storage,
 * turns a byte count into B, KB, MB or GB with one decimal.
 */
package com.lorralia.blesdk;

import app.opus.OpusWavUtil;

import java.util.Locale;

/**
 * One recording held by the device, as its file list reports it.
 */
public class LORRALIABleFile {
    public final String fileName;
    /** Bytes. */
    public final long fileSize;
    public final int durationSec;

    public LORRALIABleFile(String fileName, long fileSize, int durationSec) {
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.durationSec = durationSec;
    }

    public String getFileName() { return fileName; }

    public long getFileSize() { return fileSize; }

    public String getFileSizeStr() { return formatSize(fileSize); }

    /**
     * The name's first 14 digits are the recording's start, yyyyMMddHHmmss; a name without them
     * gives "".
     */
    public String getCreateTime() {
        // Only the first 14 characters of what digitsOnly returns are used; anything after them is
        // ignored.
        String d = OpusWavUtil.digitsOnly(fileName);
        if (d.length() < 14) return "";
        return d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6, 8) + " "
                + d.substring(8, 10) + ":" + d.substring(10, 12) + ":" + d.substring(12, 14);
    }

    /** mm:ss, or hh:mm:ss from one hour on. */
    public String getDurationStr() {
        // For example, 3725 s gives h 1, m 2, s 5, so "01:02:05"; 125 s has no hours and gives
        // "02:05".
        int h = durationSec / 3600, m = durationSec % 3600 / 60, s = durationSec % 60;
        return h > 0 ? String.format(Locale.US, "%02d:%02d:%02d", h, m, s) : String.format(Locale.US, "%02d:%02d", m, s);
    }

    /** 1023 gives "1023 B", 1536 gives "1.5 KB"; units go up to GB. */
    static String formatSize(long bytes) {
        // Negative counts also take this branch, so -5 gives "-5 B".
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024));
        // For example, 1610612736 bytes gives "1.5 GB"; there is no unit above GB, so larger sizes
        // keep counting in GB.
        return String.format(Locale.US, "%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }
}
