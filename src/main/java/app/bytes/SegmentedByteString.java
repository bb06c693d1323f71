/*
 * Presents the readable bytes at the front of a Buffer as a ByteString without copying them. It
 * keeps a reference to each segment's backing array plus a directory that maps logical positions
 * to those arrays. The constructor flags every borrowed segment as shared. getByte and the
 * rangeEquals overloads binary-search the directory to find the segment holding a position. Most
 * other operations first copy everything into a flat ByteString through toByteArray and delegate
 * to it.
 */
package app.bytes;

import java.util.Arrays;

final class SegmentedByteString extends ByteString {
    /**
     * One entry per segment, in buffer order, holding the segment's own data array rather than a
     * copy.
     */
    final byte[][] segments;

    // First half: cumulative end offsets of each segment; second half: start position inside each segment's data.
    final int[] directory;

    /**
     * byteCount must not exceed buffer.size. A first pass only counts segments so both arrays can
     * be sized exactly before a second pass fills them.
     */
    SegmentedByteString(Buffer buffer, int byteCount) {
        super(null);
        int pos = 0;
        Util.checkOffsetAndCount(buffer.size, 0L, byteCount);
        // Walk through the buffer to count how many segments we'll need.
        int offset = 0;
        int segmentCount = 0;
        Segment s;
        // Stops as soon as the running total reaches byteCount, so segments after that point are
        // not counted; an empty segment in the chain is treated as a broken invariant.
        for (s = buffer.head; offset < byteCount; s = s.next) {
            if (s.limit == s.pos) {
                throw new AssertionError("s.limit == s.pos");
            }
            offset += s.limit - s.pos;
            segmentCount++;
        }

        this.segments = new byte[segmentCount][];
        this.directory = new int[segmentCount * 2];

        // Walk through the buffer again to assign segments and build the directory.
        int segment = 0;
        s = buffer.head;
        for (; pos < byteCount; s = s.next) {
            this.segments[segment] = s.data;
            pos += s.limit - s.pos;
            // The last segment may hold more bytes than requested; clamping keeps the final end
            // offset equal to byteCount, e.g. byteCount 10 over segments of 6 and 7 bytes records
            // 6 then 10, not 13.
            if (pos > byteCount) pos = byteCount;
            this.directory[segment] = pos;
            this.directory[this.segments.length + segment] = s.pos;
            // Flags the segment as shared because this string now reads its data array.
            s.shared = true;
            segment++;
        }
    }

    /**
     * Finds the segment containing logical position pos by searching for pos + 1 among the end
     * offsets, which yields the first segment whose end exceeds pos. With ends {3, 8, 10}, pos 3
     * searches 4, misses with insertion point 1 and returns segment 1; pos 2 searches 3, hits
     * index 0.
     */
    private int segmentIndex(int pos) {
        int index = Arrays.binarySearch(this.directory, 0, this.segments.length, pos + 1);
        return index < 0 ? -(index + 1) : index;
    }

    private ByteString asByteString() {
        return new ByteString(toByteArray());
    }

    @Override
    public String base64() {
        return asByteString().base64();
    }

    @Override
    public ByteString copyOf() {
        return asByteString().copyOf();
    }

    @Override
    public byte getByte(int pos) {
        // After the bounds check against the total size, pos is moved into array space by
        // subtracting the bytes of earlier segments and adding the segment's start index. With
        // ends {3, 8, 10} and starts {4, 0, 8}, pos 9 is in segment 2 at array index 9 - 8 + 8 =
        // 9.
        Util.checkOffsetAndCount(this.directory[this.segments.length - 1], pos, 1L);
        int segment = segmentIndex(pos);
        int segmentOffset = (segment == 0) ? 0 : this.directory[segment - 1];
        int segmentPos = this.directory[this.segments.length + segment];
        return this.segments[segment][pos - segmentOffset + segmentPos];
    }

    @Override
    public String hex() {
        return asByteString().hex();
    }

    @Override
    public int hashCode() {
        // A cached value of 0 means not yet computed. The hash starts at 1 and folds in each
        // logical byte with a factor of 31, walking every segment's slice in order.
        int result = this.hash;
        if (result != 0) return result;
        result = 1;
        int offset = 0;
        int segmentCount = this.segments.length;
        for (int s = 0; s < segmentCount; s++) {
            byte[] data = this.segments[s];
            int i = this.directory[segmentCount + s];
            int nextOffset = this.directory[s];
            // The array index just past this segment's slice: its byte count (nextOffset - offset)
            // added to its start index i.
            int limit = nextOffset - offset + i;
            while (i < limit) {
                result = result * 31 + data[i];
                i++;
            }
            offset = nextOffset;
        }
        this.hash = result;
        return result;
    }

    @Override
    public int size() {
        return this.directory[this.segments.length - 1];
    }

    @Override
    public ByteString toAsciiLowercase() {
        return asByteString().toAsciiLowercase();
    }

    @Override
    public ByteString toAsciiUppercase() {
        return asByteString().toAsciiUppercase();
    }

    @Override
    public byte[] toByteArray() {
        // Copies each segment's slice into a new array of the total size; each slice's length is
        // the gap between consecutive end offsets. All the delegating methods here go through this
        // copy.
        int offset = 0;
        byte[] result = new byte[this.directory[this.segments.length - 1]];
        int segmentCount = this.segments.length;
        for (int s = 0; s < segmentCount; s++) {
            int segmentPos = this.directory[segmentCount + s];
            int nextOffset = this.directory[s];
            System.arraycopy(this.segments[s], segmentPos, result, offset, nextOffset - offset);
            offset = nextOffset;
        }
        return result;
    }

    @Override
    public String toString() {
        return asByteString().toString();
    }

    @Override
    void writeTo(Buffer buffer) {
        // Appends each slice to the buffer as a new Segment that wraps the same array over the
        // slice's range, so no bytes are copied; after the loop, offset equals the total size
        // added to buffer.size.
        int offset = 0;
        int segmentCount = this.segments.length;
        for (int s = 0; s < segmentCount; s++) {
            int segmentPos = this.directory[segmentCount + s];
            int nextOffset = this.directory[s];
            Segment segment = new Segment(this.segments[s], segmentPos, segmentPos + (nextOffset - offset), true, false);
            // An empty buffer gets the new segment as a one-element circular list pointing at
            // itself; otherwise the segment goes through push on the current tail, head.prev.
            if (buffer.head == null) {
                segment.prev = segment;
                segment.next = segment;
                buffer.head = segment;
            } else {
                buffer.head.prev.push(segment);
            }
            offset = nextOffset;
        }
        buffer.size += offset;
    }

    @Override
    public String utf8() {
        return asByteString().utf8();
    }

    @Override
    public ByteString substring(int beginIndex, int endIndex) {
        return asByteString().substring(beginIndex, endIndex);
    }

    @Override
    public boolean equals(Object obj) {
        // Equal to any ByteString of the same size whose bytes all match, compared through
        // rangeEquals so segment boundaries play no part.
        if (obj == this) return true;
        if (obj instanceof ByteString) {
            ByteString other = (ByteString) obj;
            if (other.size() != size() || !rangeEquals(0, other, 0, size()))
                return false;
            return true;
        }
        return false;
    }

    @Override
    public ByteString reverse() {
        return asByteString().reverse();
    }

    @Override
    public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
        // Out-of-range offsets on either side return false rather than throwing. The loop then
        // compares one chunk per segment, starting at the segment that holds offset.
        if (offset < 0 || offset > size() - byteCount || otherOffset < 0 || otherOffset > other.length - byteCount)
            return false;
        for (int s = segmentIndex(offset); byteCount > 0; s++) {
            int segmentOffset;
            if (s == 0) {
                segmentOffset = 0;
            } else {
                segmentOffset = this.directory[s - 1];
            }
            // E.g. with ends {3, 8, 10}, offset 2 and byteCount 4, segment 0 contributes min(4, 3
            // - 2) = 1 byte and segment 1 the remaining 3.
            int stepSize = Math.min(byteCount, this.directory[s] - offset);
            int segmentPos = this.directory[this.segments.length + s];
            if (!Util.arrayRangeEquals(this.segments[s], offset - segmentOffset + segmentPos, other, otherOffset, stepSize))
                return false;
            offset += stepSize;
            otherOffset += stepSize;
            byteCount -= stepSize;
        }
        return true;
    }

    @Override
    public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
        // Only this string's range is checked here. Each chunk is handed to other.rangeEquals with
        // the arguments swapped, so the other string compares its own range against this segment's
        // array slice.
        if (offset < 0 || offset > size() - byteCount)
            return false;
        for (int s = segmentIndex(offset); byteCount > 0; s++) {
            int segmentOffset;
            if (s == 0) {
                segmentOffset = 0;
            } else {
                segmentOffset = this.directory[s - 1];
            }
            int stepSize = Math.min(byteCount, this.directory[s] - offset);
            int segmentPos = this.directory[this.segments.length + s];
            if (!other.rangeEquals(otherOffset, this.segments[s], offset - segmentOffset + segmentPos, stepSize))
                return false;
            offset += stepSize;
            otherOffset += stepSize;
            byteCount -= stepSize;
        }
        return true;
    }
}
