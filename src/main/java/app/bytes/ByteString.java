/*
 * Wraps a byte array and derives new values from it: hex, Base64 and UTF-8 text, case-mapped,
 * reversed and cut copies, each returned as a new object. equals and hashCode compare content.
 * equals goes through the other object's rangeEquals, so a subclass that keeps its bytes elsewhere
 * can still take part. writeTo feeds the bytes into a Buffer.
 */
package app.bytes;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

// An immutable string of bytes. Methods that a subclass overrides work on data only; data is null in SegmentedByteString.
public class ByteString {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    final byte[] data;
    /**
     * Cached hashCode, where 0 means not computed yet. Content whose real hash is 0 is therefore
     * recomputed on every call.
     */
    int hash;

    /**
     * Keeps the array without copying, so package code that passes one in must not change it
     * afterwards.
     */
    ByteString(byte[] data) {
        this.data = data;
    }

    public static ByteString of(byte... data) {
        // The clone keeps later changes to the caller's array out of this string.
        return new ByteString(data.clone());
    }

    public String base64() {
        return Base64.getEncoder().encodeToString(this.data);
    }

    public ByteString copyOf() {
        return new ByteString(this.data.clone());
    }

    public byte getByte(int pos) {
        return this.data[pos];
    }

    public String hex() {
        char[] result = new char[this.data.length * 2];
        for (int i = 0; i < this.data.length; i++) {
            // The shift sign-extends negative bytes, and the mask keeps only the high nibble. Byte
            // -1 gives 'f' twice, and byte 10 gives '0' then 'a'.
            result[i * 2] = HEX_DIGITS[(this.data[i] >> 4) & 0xf];
            result[i * 2 + 1] = HEX_DIGITS[this.data[i] & 0xf];
        }
        return new String(result);
    }

    @Override
    public int hashCode() {
        int result = this.hash;
        if (result != 0) return result;
        result = Arrays.hashCode(this.data);
        this.hash = result;
        return result;
    }

    public int size() {
        return this.data.length;
    }

    public ByteString toAsciiLowercase() {
        byte[] result = this.data.clone();
        for (int i = 0; i < result.length; i++) {
            // Only A to Z change. Bytes outside ASCII are negative as Java bytes, so they fail
            // both tests and stay as they are.
            if (result[i] >= 'A' && result[i] <= 'Z') result[i] += 'a' - 'A';
        }
        return new ByteString(result);
    }

    public ByteString toAsciiUppercase() {
        byte[] result = this.data.clone();
        for (int i = 0; i < result.length; i++) {
            if (result[i] >= 'a' && result[i] <= 'z') result[i] -= 'a' - 'A';
        }
        return new ByteString(result);
    }

    public byte[] toByteArray() {
        return this.data.clone();
    }

    @Override
    public String toString() {
        return "[size=" + size() + " hex=" + hex() + "]";
    }

    void writeTo(Buffer buffer) {
        buffer.write(this.data);
    }

    public String utf8() {
        return new String(this.data, StandardCharsets.UTF_8);
    }

    public ByteString substring(int beginIndex, int endIndex) {
        // The count is endIndex - beginIndex, so a reversed pair gives a negative count and
        // throws. With size 5, (2, 6) also throws because 4 > 5 - 2.
        Util.checkOffsetAndCount(this.data.length, beginIndex, endIndex - beginIndex);
        return new ByteString(Arrays.copyOfRange(this.data, beginIndex, endIndex));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof ByteString)) return false;
        ByteString other = (ByteString) obj;
        // Sizes are compared first. The other string's rangeEquals then reads its own storage
        // against this array, which also works when it is a SegmentedByteString.
        return other.size() == this.data.length && other.rangeEquals(0, this.data, 0, this.data.length);
    }

    public ByteString reverse() {
        byte[] result = new byte[this.data.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = this.data[result.length - 1 - i];
        }
        return new ByteString(result);
    }

    public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
        // Out-of-range input returns false instead of throwing. With length 4, offset 2 and
        // byteCount 3, the check fails because 2 > 4 - 3.
        if (offset < 0 || offset > this.data.length - byteCount || otherOffset < 0 || otherOffset > other.length - byteCount)
            return false;
        return Util.arrayRangeEquals(this.data, offset, other, otherOffset, byteCount);
    }

    public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
        // The roles are swapped so that other, which may be a subclass, compares its own bytes
        // against this data.
        return other.rangeEquals(otherOffset, this.data, offset, byteCount);
    }
}
