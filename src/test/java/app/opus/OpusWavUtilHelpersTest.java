/*
 * Unit tests for the standalone helpers in OpusWavUtil, run on the plain JUnit runner. They cover
 * integer arithmetic and rounding, string formatting and case mapping, null-check messages, style
 * merging and key-template lookup, bit-stream readers over ParsableBitArray, and the normalising
 * of 14-bit little-endian frames. Each test calls the static helpers with small hand-built inputs
 * and checks exact results, so the expected values double as worked examples of each helper's
 * rules. bits() turns a readable binary string into the reader that the bit-stream tests start
 * from.
 */
package app.opus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.RoundingMode;
import java.security.GeneralSecurityException;
import java.util.Map;
import kotlin.UninitializedPropertyAccessException;
import org.junit.Test;
import util.ParsableBitArray;

public class OpusWavUtilHelpersTest {

    /** The bits of a binary string ("01 1..."; spaces ignored), padded with zeros to whole bytes. */
    static ParsableBitArray bits(String binary) {
        // Spaces only group fields for the reader and are removed before any bits are counted.
        binary = binary.replace(" ", "");
        // Rounds up to whole bytes: 13 bits need (13 + 7) / 8 = 2 bytes, and the last 3 bits stay
        // 0.
        byte[] data = new byte[(binary.length() + 7) / 8];
        for (int i = 0; i < binary.length(); i++) {
            // Bit i goes into byte i / 8, most significant bit first, so "101" sets 0x80 and 0x20
            // of byte 0.
            data[i / 8] |= (binary.charAt(i) - '0') << (7 - i % 8);
        }
        // The reader starts at byte 0, bit 0.
        return new ParsableBitArray(data, 0, 0);
    }

    @Test
    public void arithmeticGivesTheDocumentedResults() {
        assertEquals(6L, OpusWavUtil.gcd(12, 18));
        // A negative argument throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> OpusWavUtil.gcd(-4, 2));
        // Each row divides its value by 2. -7 / 2 = -3.5 becomes -4 under FLOOR and UP (away from
        // zero) and -3 under DOWN and CEILING. Under HALF_EVEN, 3.5 goes to the even 4 and 2.5 to
        // the even 2.
        Object[][] divisions = {
                {-7L, RoundingMode.FLOOR, -4L}, {-7L, RoundingMode.DOWN, -3L}, {-7L, RoundingMode.UP, -4L},
                {-7L, RoundingMode.CEILING, -3L}, {7L, RoundingMode.HALF_EVEN, 4L}, {5L, RoundingMode.HALF_EVEN, 2L},
                {7L, RoundingMode.HALF_DOWN, 3L}, {-7L, RoundingMode.HALF_UP, -4L}, {8L, RoundingMode.UNNECESSARY, 4L},
        };
        for (Object[] row : divisions) {
            assertEquals(row[0] + " " + row[1], row[2], OpusWavUtil.divide((Long) row[0], 2, (RoundingMode) row[1]));
        }
        // UNNECESSARY accepts only exact quotients: 8 / 2 passes above, while 7 / 2 throws.
        assertThrows(ArithmeticException.class, () -> OpusWavUtil.divide(7, 2, RoundingMode.UNNECESSARY));
        // Small sizes grow by about a third plus one (10 gives 14, 2 gives 3), and 1 << 30 gives
        // Integer.MAX_VALUE.
        assertEquals(14, OpusWavUtil.capacity(10));
        assertEquals(3, OpusWavUtil.capacity(2));
        assertEquals(Integer.MAX_VALUE, OpusWavUtil.capacity(1 << 30));
        assertThrows(ArithmeticException.class, () -> OpusWavUtil.checkedAdd(Long.MAX_VALUE, 1));
        // A product that would overflow clamps to the bound with the true result's sign. MIN_VALUE
        // * -1 gives MAX_VALUE, MAX_VALUE * -2 gives MIN_VALUE, and 2^32 * 2^31 = 2^63 gives
        // MAX_VALUE.
        assertEquals(Long.MAX_VALUE, OpusWavUtil.saturatedMultiply(Long.MIN_VALUE, -1));
        assertEquals(Long.MIN_VALUE, OpusWavUtil.saturatedMultiply(Long.MAX_VALUE, -2));
        assertEquals(Long.MAX_VALUE, OpusWavUtil.saturatedMultiply(1L << 32, 1L << 31));
        // Must agree with Long.hashCode, which XORs the high 32 bits into the low ones. A value
        // whose low half is zero, like this one, still hashes by its high half.
        assertEquals(Long.hashCode(-5L << 33), OpusWavUtil.hashLong(-5L << 33));
    }

    @Test
    public void stringAndCheckHelpers() throws Exception {
        // Arguments beyond the %s placeholders are not dropped; they are appended in square
        // brackets.
        assertEquals("a 1 b [2]", OpusWavUtil.lenientFormat("a %s b", 1, 2));
        Object broken = new Object() { public String toString() { throw new IllegalStateException(); } };
        // A toString that throws does not propagate. Its placeholder becomes text ending in the
        // exception's class name.
        assertTrue(OpusWavUtil.lenientFormat("%s", broken).endsWith(" threw java.lang.IllegalStateException>"));
        assertEquals("abc-1", OpusWavUtil.toLowerCase("AbC-1"));
        // Only ASCII letters change case; Ä is left as it is.
        assertEquals("ÄBC", OpusWavUtil.toUpperCase("Äbc"));
        String lower = "abc";
        // A string with nothing to change comes back as the same instance.
        assertSame(lower, OpusWavUtil.toLowerCase(lower));
        assertTrue(OpusWavUtil.equalsIgnoreCase("Hello", "hELLO"));
        // '@' and '`' differ by 0x20, like an upper and lower case letter pair, but they are not
        // letters, so they must not match.
        assertFalse(OpusWavUtil.equalsIgnoreCase("@", "`"));
        StringBuilder builder = new StringBuilder();
        // A char is written as itself, null as "null", and a given transform is applied to the
        // element.
        OpusWavUtil.appendElement(builder, 'c', null);
        OpusWavUtil.appendElement(builder, null, null);
        OpusWavUtil.appendElement(builder, 5, o -> "<" + o + ">");
        assertEquals("cnull<5>", builder.toString());

        // The message names the caller, not OpusWavUtil.
        NullPointerException missing = assertThrows(NullPointerException.class,
                () -> OpusWavUtil.checkParameterIsNotNull(null, "p"));
        assertTrue(missing.getMessage(), missing.getMessage().startsWith(
                "Parameter specified as non-null is null: method app.opus.OpusWavUtilHelpersTest."));
        assertTrue(missing.getMessage().endsWith(", parameter p"));
        // The top frame of the stack trace is not in OpusWavUtil, so the trace starts at the
        // caller that passed null.
        assertFalse(missing.getStackTrace()[0].getClassName().equals(OpusWavUtil.class.getName()));
        assertEquals("lateinit property p has not been initialized", assertThrows(UninitializedPropertyAccessException.class,
                () -> OpusWavUtil.throwUninitializedProperty("p")).getMessage());
    }

    @Test
    public void stylesAndKeyTemplates() throws Exception {
        text.TtmlStyle red = new text.TtmlStyle();
        red.properties.put("color", "red");
        text.TtmlStyle big = new text.TtmlStyle();
        big.properties.putAll(Map.of("color", "blue", "size", "2"));
        Map<String, text.TtmlStyle> global = Map.of("a", red, "b", big);
        // One id gives the global style itself; several are merged into a new one, earlier ids first.
        assertSame(red, OpusWavUtil.resolveStyle(null, new String[] {"a"}, global));
        assertEquals(Map.of("color", "red", "size", "2"),
                OpusWavUtil.resolveStyle(null, new String[] {"a", "b"}, global).properties);
        // An empty id list gives null, not an empty style.
        assertNull(OpusWavUtil.resolveStyle(null, new String[0], global));

        // Registry.keyTemplates is a static map that getKeyTemplate looks names up in. This entry
        // stays there for any later test in the same JVM, and an unregistered name throws
        // GeneralSecurityException.
        crypto.KeyTemplate template = new crypto.KeyTemplate("type.example/AesGcmKey", new byte[] {16});
        crypto.Registry.keyTemplates.put("AES128_GCM", template);
        assertSame(template, OpusWavUtil.getKeyTemplate("AES128_GCM"));
        assertThrows(GeneralSecurityException.class, () -> OpusWavUtil.getKeyTemplate("NONE"));
    }

    @Test
    public void bitStreamReaders() {
        // Escape coding (5, 8, 16): all-ones fields add the next one.
        assertEquals(31 + 255 + 5, OpusWavUtil.readExtendedValue(bits("11111 11111111 0000000000000101"), 5, 8, 16));
        assertEquals(3, OpusWavUtil.readExtendedValue(bits("00011"), 5, 8, 16));
        // Running out of bits inside the second field gives -1: only 3 bits follow the all-ones
        // 5-bit field, and it needs 8.
        assertEquals(-1, OpusWavUtil.readExtendedValue(bits("11111000"), 5, 8, 16));
        // Prefix "10" reads 8 bits and adds 32; "0" reads 5; "111" reads 12 and adds 32 + 256 + 1024.
        int[] lengths = OpusWavUtil.LENGTH_TABLE_5_8_10_12;
        assertEquals(35, OpusWavUtil.readPrefixedBits(bits("10 00000011"), lengths));
        assertEquals(7, OpusWavUtil.readPrefixedBits(bits("0 00111"), lengths));
        // The 12-bit field's value is 1, added to the offset 32 + 256 + 1024 = 1312.
        assertEquals(1312 + 1, OpusWavUtil.readPrefixedBits(bits("111 000000000001"), lengths));

        String[][] skips = { // bits, then how many of them are skipped
                {"000 00000000 1 1 00000 000000", "24"}, {"000 00000000 0 1 000000", "19"},
                {"00 000000", "8"}, {"01 00010" + "0".repeat(21), "28"}, {"10 00000 0 1 0000000", "16"},
                // Two entries, but the first one's symmetric bit stands for the second.
                {"10 00001 0 0 00 000010 0 0 1 11111111", "20"},
        };
        for (int i = 0; i < skips.length; i++) {
            ParsableBitArray reader = bits(skips[i][0]);
            // The first two rows go through skipHeaderFlags and the rest through skipChunkList.
            // Each row's expected count is the reader's bit position afterwards.
            if (i < 2) {
                OpusWavUtil.skipHeaderFlags(reader);
            } else {
                OpusWavUtil.skipChunkList(reader);
            }
            // byteOffset * 8 + bitOffset is the absolute bit position. In the last row, skipping
            // stops at 20 of the 28 bits.
            assertEquals(skips[i][0], Integer.parseInt(skips[i][1]), reader.byteOffset * 8 + reader.bitOffset);
        }
    }

    @Test
    public void dtsFramesAreNormalisedToBigEndianSixteenBitWords() {
        // A 14-bit little-endian frame: eight words, each 2 junk bits and 14 data bits, bytes swapped.
        int[] words = {0x1FFF, 0x3A5C, 0x0001, 0x2000, 0x1234, 0x3FFF, 0x0F0F, 0x2AAA};
        // Eight 16-bit words. The first has its top two bits clear and the rest have them set, so
        // the normaliser must drop those bits whatever they hold.
        byte[] frame = new byte[16];
        for (int i = 0; i < words.length; i++) {
            int word = words[i] | (i == 0 ? 0 : 0xC000);
            // Low byte first, which makes the frame little-endian.
            frame[2 * i] = (byte) word;
            frame[2 * i + 1] = (byte) (word >> 8);
        }
        byte[] copy = frame.clone();
        ParsableBitArray normalized = OpusWavUtil.normalizeDtsFrame(frame);
        for (int word : words) {
            // The output is read as packed 14-bit values, so the junk bits must be gone and the
            // words must follow one another with no gaps.
            assertEquals(word, normalized.readBits(14));
        }
        // The input array must be left as it was, so normalising writes into separate storage.
        assertArrayEquals(copy, frame);
    }
}
