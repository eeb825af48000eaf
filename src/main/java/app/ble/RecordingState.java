/*
 * Unchangeable snapshot of a recording's status whose toString prints the duration as a clock
 * time.
 */
package app.ble;

/**
 * Recording state snapshot.
 */
public final class RecordingState {
    public final boolean recording;
    public final boolean paused;
    public final long duration;
    public final String fileName;

    public RecordingState(boolean recording, boolean paused, long duration, String fileName) {
        this.recording = recording;
        this.paused = paused;
        this.duration = duration;
        // A null file name is stored as an empty string, so fileName is never null.
        this.fileName = fileName != null ? fileName : "";
    }

    @Override
    public String toString() {
        // Negative durations print as zero; the formatting reads the value as seconds.
        long total = Math.max(0, duration);
        long hrs = total / 3600;
        long mins = (total % 3600) / 60;
        long secs = total % 60;
        // Hours appear only when nonzero: 3725 gives 01:02:05, while 125 gives 02:05.
        String time = hrs > 0
                ? String.format("%02d:%02d:%02d", hrs, mins, secs)
                : String.format("%02d:%02d", mins, secs);
        return "LORRALIARecordingState{recording=" + recording
                + ", paused=" + paused
                + ", duration=" + time
                + ", fileName='" + fileName + '\'' + '}';
    }
}
