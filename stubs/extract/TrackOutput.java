// Stand-in for a media library's track output: it collects sample bytes and sample metadata.
package extract;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import util.ParsableByteArray;

public class TrackOutput {
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    public final List<byte[]> samples = new ArrayList<>();
    public final List<Long> timesUs = new ArrayList<>();
    public final List<Integer> flags = new ArrayList<>();

    /** Appends the next length bytes of data to the pending sample bytes. */
    public void sampleData(int length, ParsableByteArray data) {
        byte[] bytes = new byte[length];
        data.readBytes(0, length, bytes);
        pending.write(bytes, 0, length);
    }

    /**
     * Closes a sample: its size bytes end offset bytes before the end of what was written. Those
     * trailing offset bytes stay pending for the next sample.
     */
    public void sampleMetadata(long timeUs, int flags, int size, int offset, Object cryptoData) {
        // cryptoData is ignored, so samples are stored as written. A media3 sample queue would
        // keep that data with each sample.
        byte[] written = pending.toByteArray();
        int end = written.length - offset;
        samples.add(Arrays.copyOfRange(written, end - size, end));
        timesUs.add(timeUs);
        this.flags.add(flags);
        pending.reset();
        pending.write(written, end, offset);
    }
}
