/*
 * Static helpers for bounds checks and byte-range comparison, used by ByteString.
 */
package app.bytes;

final class Util {
    private Util() {
    }

    static void checkOffsetAndCount(long size, long offset, long byteCount) {
        // byteCount is tested against size - offset only after offset <= size holds, so the sum
        // offset + byteCount is never formed.
        if (offset < 0 || byteCount < 0 || offset > size || byteCount > size - offset) {
            throw new ArrayIndexOutOfBoundsException("size=" + size + " offset=" + offset + " byteCount=" + byteCount);
        }
    }

    static boolean arrayRangeEquals(byte[] a, int aOffset, byte[] b, int bOffset, int byteCount) {
        // Nothing is bounds-checked here; callers check the ranges first.
        for (int i = 0; i < byteCount; i++) {
            if (a[aOffset + i] != b[bOffset + i]) return false;
        }
        return true;
    }
}
