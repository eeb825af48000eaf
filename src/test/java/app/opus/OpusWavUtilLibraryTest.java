/*
 * Tests the media-parsing and coroutine helpers in OpusWavUtil against byte layouts built by hand.
 * bytes() concatenates mixed parts into one array, with be, le and be64 supplying big- and
 * little-endian numbers, and dataAtom wraps a payload in a 16-byte atom header. The parsers run
 * over a ParsableByteArray, and both their results and the position they leave behind are checked.
 * The coroutine tests cover context folding, continuation interception and reuse, and the
 * exception path that ends at the thread's uncaught-exception handler, restoring any shared
 * handler state they change.
 */
package app.opus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import coroutines.ContinuationInterceptor;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import util.ParsableByteArray;

@RunWith(RobolectricTestRunner.class)
public class OpusWavUtilLibraryTest {

    /** Integers as bytes, strings as UTF-8, byte arrays as they are. */
    static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            // An Integer keeps only its low 8 bits, so 181 or 0xFF each become one byte. Any part
            // that is neither an Integer nor a String must be a byte[], or the cast throws.
            byte[] b = part instanceof Integer ? new byte[] {(byte) (int) (Integer) part}
                    : part instanceof String ? ((String) part).getBytes(StandardCharsets.UTF_8) : (byte[]) part;
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    /**
     * Big-endian, because that is ByteBuffer's default order.
     */
    static byte[] be(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    static byte[] le(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    static byte[] be64(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    @Test
    public void seiCaptionsReachEveryOutput() {
        byte[] atsc = {(byte) 0xFC, (byte) 0x94, 0x20, (byte) 0xFC, (byte) 0x94, 0x2C};
        byte[] directv = {(byte) 0xFC, 0x01, 0x02};
        // All five messages sit in one array and are walked in order, each read by its type and
        // size. Only caption payloads reach the outputs.
        ParsableByteArray sei = new ParsableByteArray(bytes(
                // type 4 (ATSC, "GA94", type 3): two 3-byte entries after the flags and em_data bytes.
                4, 16, 181, 0, 49, "GA94", 3, 0x42, 0xFF, atsc,
                // type 260 is skipped whole.
                255, 5, 2, 1, 2,
                // type 4 from DirecTV (provider 47, one length byte skipped): one entry.
                4, 10, 181, 0, 47, 3, 9, 0x41, 0xFF, directv,
                // ATSC without the 0x40 flag gives nothing.
                4, 13, 181, 0, 49, "GA94", 3, 0x02, 0xFF, new byte[3],
                // A payload longer than what is left ends the walk.
                4, 200, 181));
        extract.TrackOutput first = new extract.TrackOutput();
        extract.TrackOutput second = new extract.TrackOutput();
        // Every caption sample is written to each output at the given time of 1000 us.
        OpusWavUtil.consumeSeiMessages(1000L, sei, new extract.TrackOutput[] {first, second});
        for (extract.TrackOutput output : List.of(first, second)) {
            // Each output gets the two accepted payloads in input order. The message without the
            // flag and the oversized one add nothing.
            assertArrayEquals(new byte[][] {atsc, directv}, output.samples.toArray());
            assertEquals(List.of(1000L, 1000L), output.timesUs);
            assertEquals(List.of(1, 1), output.flags);
        }
        // The oversized last message ends the walk with the reader at its limit, and no exception
        // is thrown.
        assertEquals(sei.limit, sei.position);
    }

    @Test
    public void vorbisCommentsAndSeekTable() throws Exception {
        // A leading 3 and "vorbis", then a little-endian vendor length and vendor, a comment count
        // of 2, two length-prefixed comments, and a final byte of 1.
        byte[] header = bytes(3, "vorbis", le(4), "test", le(2), le(8), "ARTIST=x", le(8), "TITLE=Hi", 1);
        extract.VorbisCommentHeader comments = OpusWavUtil.readVorbisCommentHeader(new ParsableByteArray(header), true, true);
        assertEquals("test", comments.vendor);
        assertArrayEquals(new String[] {"ARTIST=x", "TITLE=Hi"}, comments.comments);
        // length counts every byte consumed, including the final byte.
        assertEquals(header.length, comments.length);
        // With these arguments, a final byte of 0 instead of 1 makes the parser throw
        // ParserException.
        header[header.length - 1] = 0;
        assertThrows(extract.ParserException.class, () -> OpusWavUtil.readVorbisCommentHeader(new ParsableByteArray(header), true, true));

        // Big-endian ints throughout: a 9-byte MIME type, a 1-byte description, width 1, height 2,
        // then 3 data bytes.
        byte[] picture = bytes(be(3), be(9), "image/png", be(1), "d", be(1), be(2), be(24), be(0), be(3), 9, 8, 7);
        // Only the first '=' splits a comment, so TITLE=a=b gives a=b. The comment without '=' and
        // the picture that can't be parsed are both dropped, leaving 2 entries.
        metadata.Metadata list = OpusWavUtil.parseVorbisComments(List.of("TITLE=a=b", "broken",
                "METADATA_BLOCK_PICTURE=" + Base64.getEncoder().encodeToString(picture),
                "METADATA_BLOCK_PICTURE=AAAA"));
        assertEquals(2, list.entries.size());
        assertEquals("a=b", ((metadata.VorbisComment) list.entries.get(0)).value);
        metadata.PictureFrame art = (metadata.PictureFrame) list.entries.get(1);
        assertEquals("image/png d 1x2", art.mimeType + " " + art.description + " " + art.width + "x" + art.height);
        assertArrayEquals(new byte[] {9, 8, 7}, art.data);
        // When no entry survives, the result is null rather than an empty Metadata.
        assertNull(OpusWavUtil.parseVorbisComments(List.of("broken")));

        // Three 18-byte points; the third is a placeholder (-1) that ends the table.
        ParsableByteArray table = new ParsableByteArray(bytes(3, 0, 0, 54, be64(0), be64(0), 0, 0, be64(4096), be64(1000), 0, 0,
                be64(-1), be64(0), 0, 0, 0x7E));
        extract.SeekTable seekTable = OpusWavUtil.parseSeekTable(table);
        assertArrayEquals(new long[] {0, 4096}, seekTable.sampleNumbers);
        assertArrayEquals(new long[] {0, 1000}, seekTable.offsets);
        // 58 = 4 + 54: the trailing 0x7E is left unread. Only the 2 points before the -1
        // placeholder are kept.
        assertEquals(58, table.position);
    }

    @Test
    public void xmpMotionPhotoDescriptions() throws Exception {
        String head = "<x:xmpmeta><rdf:Description ";
        String tail = "</x:xmpmeta>";
        extract.MotionPhotoDescription microVideo = OpusWavUtil.parseXmp(head + "GCamera:MicroVideo='1' GCamera:MicroVideoOffset='3000'"
                + " GCamera:MicroVideoPresentationTimestampUs='-1'/>" + tail);
        // A timestamp of -1 in the XMP becomes -9223372036854775807, which is Long.MIN_VALUE + 1.
        assertEquals(-9223372036854775807L, microVideo.presentationTimestampUs);
        // Each item is described as "mime length padding". MicroVideo gives a primary JPEG of
        // length 0 and an MP4 whose length is the offset, 3000.
        assertEquals("image/jpeg 0 0, video/mp4 3000 0", describe((List) microVideo.items));

        extract.MotionPhotoDescription motionPhoto = OpusWavUtil.parseXmp(head + "Camera:MotionPhoto='1' Camera:MicroVideo='0'"
                + " Camera:MotionPhotoPresentationTimestampUs='1500'><Container:Directory><rdf:Seq>"
                + "<rdf:li><Container:Item Item:Mime='image/jpeg' Item:Semantic='Primary' Item:Padding='8'/></rdf:li>"
                + "<rdf:li><Container:Item Item:Mime='video/mp4' Item:Semantic='MotionPhoto' Item:Length='2048'/>"
                + "</rdf:li></rdf:Seq></Container:Directory></rdf:Description>" + tail);
        assertEquals(1500L, motionPhoto.presentationTimestampUs);
        // Directory items take their own Length and Padding, and a missing value counts as 0.
        assertEquals("image/jpeg 0 8, video/mp4 2048 0", describe((List) motionPhoto.items));

        // The first flag present decides; an item without a semantic drops the directory.
        assertNull(OpusWavUtil.parseXmp(head + "GCamera:MotionPhoto='0' Camera:MicroVideo='1'/>" + tail));
        assertNull(OpusWavUtil.parseXmp(head + "Camera:MotionPhoto='1'><GContainer:Directory>"
                + "<GContainer:Item GContainerItem:Mime='image/jpeg'/></GContainer:Directory></rdf:Description>" + tail));
        // Input without an xmpmeta element throws rather than returning null.
        assertThrows(extract.ParserException.class, () -> OpusWavUtil.parseXmp("<rdf:RDF/>"));
    }

    private static String describe(List<extract.ContainerItem> items) {
        return items.stream().map(i -> i.mime + " " + i.length + " " + i.padding).collect(Collectors.joining(", "));
    }

    /** A data atom: size, "data", type and flags, locale, then the payload. */
    static ParsableByteArray dataAtom(int flags, Object... payload) {
        byte[] body = bytes(payload);
        // The size field covers the whole atom: 16 header bytes plus the payload, for example 17
        // for a 1-byte payload.
        return new ParsableByteArray(bytes(be(16 + body.length), "data", be(flags), be(0), body));
    }

    private static List<String> values(metadata.Id3Frame frame) {
        return ((metadata.TextInformationFrame) frame).values;
    }

    @Test
    public void metadataAtoms() {
        int tmpo = 0x746D706F;
        // A one-byte payload reads as 5. With the first boolean set, the result is a text frame
        // under the given id.
        assertEquals(List.of("5"), values(OpusWavUtil.parseIntegerAttribute(tmpo, "TBPM", dataAtom(21, 5), true, false)));
        // With the first boolean false, the value goes into a comment frame with language und and
        // the id as description. The bytes 1, 2 read big-endian as 258.
        metadata.CommentFrame track = (metadata.CommentFrame) OpusWavUtil.parseIntegerAttribute(tmpo, "ID", dataAtom(21, 1, 2), false, false);
        assertEquals("und ID 258", track.language + " " + track.description + " " + track.text);
        // With both booleans set, the non-zero value 7 comes back as "1".
        assertEquals(List.of("1"), values(OpusWavUtil.parseIntegerAttribute(tmpo, "X", dataAtom(21, 7), true, true)));
        // The bytes 0 1 0 0 read as 65536. A four-byte value with the top bit set gives null.
        assertEquals(List.of("65536"), values(OpusWavUtil.parseIntegerAttribute(tmpo, "X", dataAtom(21, 0, 1, 0, 0), true, false)));
        assertNull(OpusWavUtil.parseIntegerAttribute(tmpo, "X", dataAtom(21, 0x80, 0, 0, 0), true, false));

        // The trailing zero bytes do not end up in the returned text value.
        assertEquals(List.of("Song"), OpusWavUtil.parseTextAttribute(0, dataAtom(1, "Song", 0, 0), "TIT2").values);
        metadata.CommentFrame comment = OpusWavUtil.parseCommentAttribute(0, dataAtom(1, "Nice"));
        // A comment atom puts the same text in both description and text, with language und.
        assertEquals("und Nice Nice", comment.language + " " + comment.description + " " + comment.text);
        // An atom whose type is not data gives null.
        assertNull(OpusWavUtil.parseTextAttribute(0, new ParsableByteArray(bytes(be(20), "free", new byte[12])), "TIT2"));

        // The atom's flags word selects the format: 13 gives image/jpeg, 14 gives image/png, and 5
        // gives null.
        metadata.ApicFrame cover = OpusWavUtil.parseCoverArt(dataAtom(13, 1, 2, 3));
        assertEquals("image/jpeg", cover.mimeType);
        assertArrayEquals(new byte[] {1, 2, 3}, cover.data);
        assertEquals("image/png", OpusWavUtil.parseCoverArt(dataAtom(14, 1)).mimeType);
        assertNull(OpusWavUtil.parseCoverArt(dataAtom(5, 1)));
    }

    /** A context element that a child coroutine gets its own copy of. */
    static final class Copied extends coroutines.ContextElement implements coroutines.ContextFold.Copyable {
        final String name;

        Copied(Object key, String name) {
            super(key);
            this.name = name;
        }

        public coroutines.CoroutineContext copyForChild() {
            return new Copied(key, name + "'");
        }
    }

    @Test
    public void contextsCombineByKey() {
        // a and a2 share the key A, and elements are looked up by key.
        coroutines.ContextElement a = new coroutines.ContextElement("A");
        coroutines.ContextElement b = new coroutines.ContextElement("B");
        coroutines.ContextElement a2 = new coroutines.ContextElement("A");
        // Folding two keys keeps both, folding in EMPTY returns the left side itself, and a
        // repeated key takes the right element.
        assertSame(b, OpusWavUtil.foldContext(a, b).get("B"));
        assertSame(a, OpusWavUtil.foldContext(a, coroutines.ContextElement.EMPTY));
        assertSame(a2, OpusWavUtil.foldContext(a, a2));

        // The default dispatcher joins a context without one; a context's own dispatcher stays.
        coroutines.CoroutineContext context = OpusWavUtil.newCoroutineContext(new coroutines.CoroutineScope(a), b);
        assertSame(a, context.get("A"));
        assertSame(b, context.get("B"));
        assertSame(coroutines.Dispatchers.DEFAULT, context.get(ContinuationInterceptor.KEY));
        coroutines.CoroutineDispatcher own = new coroutines.CoroutineDispatcher();
        assertSame(own, OpusWavUtil.newCoroutineContext(new coroutines.CoroutineScope(a), own).get(ContinuationInterceptor.KEY));
        // A copyable element of the scope is copied for the child unless the child brings its own.
        Copied scoped = new Copied("C", "scope");
        assertEquals("scope'", ((Copied) OpusWavUtil.newCoroutineContext(new coroutines.CoroutineScope(scoped), b).get("C")).name);
        assertEquals("child", ((Copied) OpusWavUtil.newCoroutineContext(new coroutines.CoroutineScope(scoped),
                new Copied("C", "child")).get("C")).name);
        // A copyable element brought only by the added context is copied as well, which gives
        // mine'.
        assertEquals("mine'", ((Copied) OpusWavUtil.newCoroutineContext(new coroutines.CoroutineScope(a),
                new Copied("C", "mine")).get("C")).name);
    }

    @Test
    public void continuationsAreInterceptedAndReused() {
        coroutines.CoroutineDispatcher dispatcher = new coroutines.CoroutineDispatcher();
        coroutines.ContinuationImpl impl = new coroutines.ContinuationImpl(null, dispatcher);
        // A continuation whose context holds a dispatcher is wrapped in a DispatchedContinuation.
        // The wrapper is cached, so the second call returns the same one.
        coroutines.DispatchedContinuation dispatched = (coroutines.DispatchedContinuation) OpusWavUtil.intercepted(impl);
        assertTrue(dispatched.dispatcher == dispatcher && dispatched.continuation == impl);
        assertSame(dispatched, OpusWavUtil.intercepted(impl));
        coroutines.ContinuationImpl plain = new coroutines.ContinuationImpl(null, new coroutines.ContextElement("A"));
        // With no dispatcher in the context, the continuation is returned unchanged.
        assertSame(plain, OpusWavUtil.intercepted(plain));

        // A continuation that is not dispatched gets mode 1; only a DispatchedContinuation takes
        // the reusable path with mode 2.
        assertEquals(1, OpusWavUtil.getCancellableContinuation(plain).mode);
        // Nothing to reuse: the slot is claimed and a reusable continuation is made.
        coroutines.CancellableContinuation fresh = OpusWavUtil.getCancellableContinuation(dispatched);
        assertEquals(2, fresh.mode);
        assertSame(coroutines.DispatchedContinuation.REUSABLE_CLAIMED, dispatched.reusable);
        // A parked continuation is claimed and reset.
        fresh.state = "done";
        fresh.decisionAndIndex = 0;
        dispatched.reusable = fresh;
        // The parked object is returned with its state set back to ACTIVE and decisionAndIndex set
        // to 536870911, as the next asserts check.
        assertSame(fresh, OpusWavUtil.getCancellableContinuation(dispatched));
        assertSame(coroutines.CancellableContinuation.ACTIVE, fresh.state);
        assertEquals(536870911, fresh.decisionAndIndex);
        // One completed by a repeatable resume is detached instead.
        fresh.state = new coroutines.CompletedContinuation("r", "token");
        dispatched.reusable = fresh;
        // A state of CompletedContinuation blocks reuse: the old object is marked detached and a
        // new one is returned.
        assertNotSame(fresh, OpusWavUtil.getCancellableContinuation(dispatched));
        assertTrue(fresh.detached);
    }

    @Test
    public void uncaughtCoroutineExceptionsReachTheThreadHandler() {
        List<Throwable> reported = new ArrayList<>();
        Thread thread = Thread.currentThread();
        // The handler and the shared PLATFORM list are restored in finally, because both outlive
        // this test.
        Thread.UncaughtExceptionHandler previous = thread.getUncaughtExceptionHandler();
        RuntimeException failingHandler = new RuntimeException("handler");
        // This pre-handler throws, so the test can check that its failure is reported and the
        // original error is still delivered.
        coroutines.AndroidExceptionPreHandler throwing = new coroutines.AndroidExceptionPreHandler() {
            public void handleException(coroutines.CoroutineContext context, Throwable e) { throw failingHandler; }
        };
        thread.setUncaughtExceptionHandler((t, e) -> reported.add(e));
        coroutines.ExceptionHandlers.PLATFORM.add(throwing);
        try {
            IllegalStateException error = new IllegalStateException("boom");
            OpusWavUtil.handleCoroutineException(new coroutines.ContextElement("A"), error);
            // There are two reports: first an exception whose cause is the handler's failure, with
            // the original suppressed inside it, then the original error itself.
            assertEquals(2, reported.size());
            assertSame(failingHandler, reported.get(0).getCause());
            assertSame(error, reported.get(0).getSuppressed()[0]);
            assertSame(error, reported.get(1));
            // The original error also carries a DiagnosticCoroutineContextException as a
            // suppressed exception.
            assertTrue(error.getSuppressed()[0] instanceof coroutines.DiagnosticCoroutineContextException);
        } finally {
            coroutines.ExceptionHandlers.PLATFORM.remove(throwing);
            thread.setUncaughtExceptionHandler(previous);
        }
    }
}
