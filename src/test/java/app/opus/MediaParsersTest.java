package app.opus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import u.u_2;

@RunWith(RobolectricTestRunner.class)
public class MediaParsersTest {

    /** Integers as single bytes, strings as UTF-8, byte arrays as they are. */
    static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            byte[] b = part instanceof Integer ? new byte[] {(byte) (int) (Integer) part}
                    : part instanceof String ? ((String) part).getBytes(StandardCharsets.UTF_8) : (byte[]) part;
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    static byte[] int32(long value, ByteOrder order) {
        return ByteBuffer.allocate(4).order(order).putInt((int) value).array();
    }

    static byte[] be(long value) {
        return int32(value, ByteOrder.BIG_ENDIAN);
    }

    static byte[] le(long value) {
        return int32(value, ByteOrder.LITTLE_ENDIAN);
    }

    static byte[] be64(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    @Test
    public void seiCaptionsReachEveryOutput() {
        byte[] atsc = {(byte) 0xFC, (byte) 0x94, 0x20, (byte) 0xFC, (byte) 0x94, 0x2C};
        byte[] directv = {(byte) 0xFC, 0x01, 0x02};
        u_2 sei = new u_2(bytes(
                // type 4 (ATSC, "GA94", type 3): two 3-byte entries after the flags and em_data bytes.
                4, 16, 181, 0, 49, "GA94", 3, 0x42, 0xFF, atsc,
                // type 255 + 5 is skipped whole.
                255, 5, 2, 1, 2,
                // type 4 from DirecTV (provider 47, one length byte skipped): one entry.
                4, 10, 181, 0, 47, 3, 9, 0x41, 0xFF, directv,
                // ATSC without the 0x40 flag gives nothing.
                4, 13, 181, 0, 49, "GA94", 3, 0x02, 0xFF, new byte[3],
                // A payload longer than what is left ends the walk.
                4, 200, 181));
        s0.h0_2 first = new s0.h0_2();
        s0.h0_2 second = new s0.h0_2();
        OpusWavUtil.consumeSeiMessages(1000L, sei, new s0.h0_2[] {first, second});
        for (s0.h0_2 output : List.of(first, second)) {
            assertEquals(2, output.samples.size());
            assertArrayEquals(atsc, output.samples.get(0));
            assertArrayEquals(directv, output.samples.get(1));
            assertEquals(List.of(1000L, 1000L), output.timesUs);
            assertEquals(List.of(1, 1), output.flags);
        }
        assertEquals(sei.c, sei.b);
    }

    @Test
    public void vorbisCommentsAndSeekTable() throws Exception {
        byte[] header = bytes(3, "vorbis", le(4), "test", le(2), le(8), "ARTIST=x", le(8), "TITLE=Hi", 1);
        z.c0_2 comments = OpusWavUtil.readVorbisCommentHeader(new u_2(header), true, true);
        assertEquals("test", comments.vendor);
        assertArrayEquals(new String[] {"ARTIST=x", "TITLE=Hi"}, comments.comments);
        assertEquals(header.length, comments.length);
        header[header.length - 1] = 0;
        assertThrows(r.t0_2.class, () -> OpusWavUtil.readVorbisCommentHeader(new u_2(header), true, true));
        header[0] = 1;
        assertThrows(r.t0_2.class, () -> OpusWavUtil.readVorbisCommentHeader(new u_2(header), true, false));

        byte[] picture = bytes(be(3), be(9), "image/png", be(1), "d", be(1), be(2), be(24), be(0), be(3), 9, 8, 7);
        r.q0_2 list = OpusWavUtil.parseVorbisComments(List.of("TITLE=a=b", "broken",
                "METADATA_BLOCK_PICTURE=" + Base64.getEncoder().encodeToString(picture),
                "METADATA_BLOCK_PICTURE=AAAA"));
        assertEquals(2, list.entries.size());
        i1.a_2 title = (i1.a_2) list.entries.get(0);
        assertEquals("TITLE a=b", title.key + " " + title.value);
        d1.a_2 art = (d1.a_2) list.entries.get(1);
        assertEquals("image/png d 1x2", art.mimeType + " " + art.description + " " + art.width + "x" + art.height);
        assertArrayEquals(new byte[] {9, 8, 7}, art.data);
        assertNull(OpusWavUtil.parseVorbisComments(List.of("broken")));

        // Three 18-byte points; the third is a placeholder (-1) that ends the table.
        u_2 table = new u_2(bytes(3, 0, 0, 54, be64(0), be64(0), 0, 0, be64(4096), be64(1000), 0, 0,
                be64(-1), be64(0), 0, 0, 0x7E));
        y.p0_2 seekTable = OpusWavUtil.parseSeekTable(table);
        assertArrayEquals(new long[] {0, 4096}, seekTable.sampleNumbers);
        assertArrayEquals(new long[] {0, 1000}, seekTable.offsets);
        assertEquals(58, table.b);
    }

    @Test
    public void xmpMotionPhotoDescriptions() throws Exception {
        String head = "<x:xmpmeta xmlns:x='adobe:ns:meta/'><rdf:RDF><rdf:Description ";
        String tail = "</rdf:RDF></x:xmpmeta>";
        k0.g1_2 microVideo = OpusWavUtil.parseXmp(head + "GCamera:MicroVideo='1' GCamera:MicroVideoOffset='3000'"
                + " GCamera:MicroVideoPresentationTimestampUs='-1'/>" + tail);
        assertEquals(-9223372036854775807L, microVideo.presentationTimestampUs);
        assertEquals("image/jpeg 0 0, video/mp4 3000 0", describe(microVideo.items));

        k0.g1_2 motionPhoto = OpusWavUtil.parseXmp(head + "Camera:MotionPhoto='1' Camera:MicroVideo='0'"
                + " Camera:MotionPhotoPresentationTimestampUs='1500'><Container:Directory><rdf:Seq>"
                + "<rdf:li><Container:Item Item:Mime='image/jpeg' Item:Semantic='Primary' Item:Padding='8'/></rdf:li>"
                + "<rdf:li><Container:Item Item:Mime='video/mp4' Item:Semantic='MotionPhoto' Item:Length='2048'/>"
                + "</rdf:li></rdf:Seq></Container:Directory></rdf:Description>" + tail);
        assertEquals(1500L, motionPhoto.presentationTimestampUs);
        assertEquals("image/jpeg 0 8, video/mp4 2048 0", describe(motionPhoto.items));

        // The first flag present decides; an item without a semantic drops the directory.
        assertNull(OpusWavUtil.parseXmp(head + "GCamera:MotionPhoto='0' Camera:MicroVideo='1'/>" + tail));
        assertNull(OpusWavUtil.parseXmp(head + "Camera:MotionPhoto='1'><GContainer:Directory>"
                + "<GContainer:Item GContainerItem:Mime='image/jpeg'/></GContainer:Directory></rdf:Description>" + tail));
        assertThrows(r.t0_2.class, () -> OpusWavUtil.parseXmp("<rdf:RDF/>"));
    }

    private static String describe(List<?> items) {
        List<String> parts = new ArrayList<>();
        for (Object o : items) {
            z0.b_2 item = (z0.b_2) o;
            parts.add(item.mime + " " + item.length + " " + item.padding);
        }
        return String.join(", ", parts);
    }

    /** A data atom: size, "data", type and flags, locale, then the payload. */
    static u_2 dataAtom(int flags, Object... payload) {
        byte[] body = bytes(payload);
        return new u_2(bytes(be(16 + body.length), "data", be(flags), be(0), body));
    }

    @Test
    public void metadataAtomsPcrAndFallbackOptions() {
        int tmpo = 0x746D706F;
        f1.o tempo = (f1.o) OpusWavUtil.parseIntegerAttribute(tmpo, "TBPM", dataAtom(21, 5), true, false);
        assertEquals("TBPM [5]", tempo.id + " " + tempo.values);
        f1.e_2 track = (f1.e_2) OpusWavUtil.parseIntegerAttribute(tmpo, "ID", dataAtom(21, 1, 2), false, false);
        assertEquals("und ID 258", track.language + " " + track.description + " " + track.text);
        assertEquals("[1]", ((f1.o) OpusWavUtil.parseIntegerAttribute(tmpo, "X", dataAtom(21, 7), true, true)).values.toString());
        assertEquals("[65536]", ((f1.o) OpusWavUtil.parseIntegerAttribute(tmpo, "X", dataAtom(21, 0, 1, 0, 0), true, false)).values.toString());
        assertNull(OpusWavUtil.parseIntegerAttribute(tmpo, "X", dataAtom(21, 0x80, 0, 0, 0), true, false));
        assertNull(OpusWavUtil.parseIntegerAttribute(tmpo, "X", dataAtom(21, 1, 2, 3, 4, 5), true, false));

        f1.o title = OpusWavUtil.parseTextAttribute(0, dataAtom(1, "Song", 0, 0), "TIT2");
        assertEquals("TIT2 [Song]", title.id + " " + title.values);
        f1.e_2 comment = OpusWavUtil.parseCommentAttribute(0, dataAtom(1, "Nice"));
        assertEquals("und Nice Nice", comment.language + " " + comment.description + " " + comment.text);
        u_2 notData = new u_2(bytes(be(20), "free", new byte[12]));
        assertNull(OpusWavUtil.parseTextAttribute(0, notData, "TIT2"));

        f1.a_2 cover = OpusWavUtil.parseCoverArt(dataAtom(13, 1, 2, 3));
        assertEquals("image/jpeg 3", cover.mimeType + " " + cover.pictureType);
        assertArrayEquals(new byte[] {1, 2, 3}, cover.data);
        assertEquals("image/png", OpusWavUtil.parseCoverArt(dataAtom(14, 1)).mimeType);
        assertNull(OpusWavUtil.parseCoverArt(dataAtom(5, 1)));

        // A TS packet on PID 256 with an adaptation field carrying a PCR base of 0x123456789.
        long base = 0x123456789L;
        byte[] packet = bytes(0x47, 0x01, 0x00, 0x20, 7, 0x10, (int) (base >> 25), (int) (base >> 17),
                (int) (base >> 9), (int) (base >> 1), (int) ((base & 1) << 7), 0, 0);
        assertEquals(base, OpusWavUtil.readPcr(0, 256, new u_2(packet)));
        assertEquals(-9223372036854775807L, OpusWavUtil.readPcr(0, 257, new u_2(packet)));
        packet[5] = 0;
        assertEquals(-9223372036854775807L, OpusWavUtil.readPcr(0, 256, new u_2(packet)));

        // Fallback options count the tracks still excluded now.
        long later = android.os.SystemClock.elapsedRealtime() + 60000L;
        q.c_2 options = OpusWavUtil.createFallbackOptions(new n0.c_2(new int[] {0, 1, 2}, new long[] {0, later, 0}));
        assertEquals("1 0 3 1", options.locations + " " + options.excludedLocations + " " + options.tracks + " "
                + options.excludedTracks);
    }
}
