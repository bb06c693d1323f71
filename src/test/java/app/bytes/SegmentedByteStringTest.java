/*
 * Checks that a buffer snapshot spanning several segments behaves like a ByteString over the same
 * bytes: reads, encodings, equality, hashing, substrings, case changes, reversal and range
 * comparison, and finally writing the snapshot into other buffers. The second test checks that
 * out-of-range indices make rangeEquals return false and make the other calls throw
 * ArrayIndexOutOfBoundsException.
 */
package app.bytes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class SegmentedByteStringTest {
    private static String text() {
        StringBuilder text = new StringBuilder();
        // Each entry is 13 bytes plus its digits, with "Ä" taking two UTF-8 bytes. That gives
        // 13,000 + 2,890 digit bytes = 15,890 bytes, enough for more than one segment.
        for (int i = 0; i < 1000; i++) text.append("Byte ").append(i).append(" of Ä; ");
        return text.toString();
    }

    // A buffer's bytes taken as a segmented byte string, over several segments.
    @Test
    public void snapshotOverSeveralSegments() {
        String text = text();
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ByteString plain = ByteString.of(bytes);
        Buffer buffer = new Buffer().write(bytes);
        ByteString snapshot = buffer.snapshot();

        assertTrue(((SegmentedByteString) snapshot).segments.length > 1);
        assertEquals(bytes.length, snapshot.size());
        // Reading on both sides of index 8192 crosses from one part of the data to the next.
        assertEquals(bytes[8191], snapshot.getByte(8191));
        assertEquals(bytes[8192], snapshot.getByte(8192));
        assertArrayEquals(bytes, snapshot.toByteArray());
        assertEquals(text, snapshot.utf8());
        assertEquals(plain.hex(), snapshot.hex());
        // The expected hex and base64 values are of the text's leading bytes, read through a
        // substring of the snapshot.
        assertEquals("4279746520", snapshot.substring(0, 5).hex());
        assertEquals("Qnl0ZQ==", snapshot.substring(0, 4).base64());
        assertEquals(plain, snapshot);
        assertEquals(snapshot, plain);
        assertEquals(plain.hashCode(), snapshot.hashCode());
        // The other string has the same length but all zero bytes, so equality must compare
        // contents, not size alone.
        assertNotEquals(snapshot, ByteString.of(new byte[bytes.length]));
        assertArrayEquals(Arrays.copyOfRange(bytes, 8000, 8300), snapshot.substring(8000, 8300).toByteArray());
        // Fourteen bytes cover "Byte 0 of Ä; " exactly. Only ASCII letters change case; the
        // two-byte Ä is left as it is.
        assertEquals("BYTE 0 OF Ä; ", snapshot.toAsciiUppercase().substring(0, 14).utf8());
        assertEquals("byte 0 of Ä; ", snapshot.toAsciiLowercase().substring(0, 14).utf8());
        // The reversed data begins with a space, ";" and Ä's two bytes swapped. Starting at 4
        // skips those, and the next 12 bytes are "Byte 999 of " backwards.
        assertEquals(" fo 999 etyB", snapshot.reverse().substring(4, 16).utf8());
        assertTrue(snapshot.rangeEquals(8000, bytes, 8000, 1000));
        assertTrue(snapshot.rangeEquals(8000, plain, 8000, 1000));
        // Shifting one offset by a single byte makes the ranges differ.
        assertFalse(snapshot.rangeEquals(8000, bytes, 8001, 1000));
        assertFalse(snapshot.rangeEquals(8000, plain, 8001, 1000));

        // Written back into an empty buffer and after bytes already there; later writes to either buffer stay apart.
        Buffer copy = new Buffer().write(snapshot).write(ByteString.of((byte) '!'));
        // Written after the snapshot was taken; the final assertion shows the snapshot still holds
        // only the old bytes.
        buffer.write(new byte[] {'?'});
        assertEquals(text + "!", copy.snapshot().utf8());
        assertEquals(text + "?", buffer.snapshot().utf8());
        Buffer joined = new Buffer().write(ByteString.of((byte) '>')).write(snapshot);
        assertEquals(">" + text, joined.snapshot().utf8());
        assertEquals(plain, snapshot);
    }

    @Test
    public void rangesOutOfBounds() {
        byte[] bytes = text().getBytes(StandardCharsets.UTF_8);
        Buffer buffer = new Buffer().write(bytes);
        ByteString snapshot = buffer.snapshot();
        int size = bytes.length;

        assertFalse(snapshot.rangeEquals(-1, bytes, 0, 1));
        // A start of size - 5 with a length of 6 runs one byte past the end.
        assertFalse(snapshot.rangeEquals(size - 5, bytes, size - 5, 6));
        assertFalse(snapshot.rangeEquals(0, bytes, size - 5, 6));
        assertFalse(snapshot.rangeEquals(-1, ByteString.of(bytes), 0, 1));
        assertFalse(snapshot.rangeEquals(0, ByteString.of(bytes), size - 5, 6));
        assertThrows(() -> snapshot.getByte(size));
        assertThrows(() -> snapshot.getByte(-1));
        assertThrows(() -> snapshot.substring(0, size + 1));
        // The byte count asked for is larger than the buffer holds.
        assertThrows(() -> new SegmentedByteString(buffer, size + 1));
    }

    private static void assertThrows(Runnable call) {
        // Narrows JUnit's assertThrows to the one exception type these bounds checks are expected
        // to raise.
        org.junit.Assert.assertThrows(ArrayIndexOutOfBoundsException.class, call::run);
    }
}
