/*
 * Appends bytes to a circular list of Segment objects and can expose the result as a ByteString.
 * write(byte[]) fills the tail segment, which is head.prev, and links in a fresh 8192-byte segment
 * whenever the tail cannot take more. write(ByteString) goes through the string's writeTo, which
 * calls back into write(byte[]). snapshot passes the live buffer and its size, cast to int, to
 * SegmentedByteString.
 */
package app.bytes;

public final class Buffer {
    /**
     * Null until the first write; after that head.prev is always the tail that write appends to.
     */
    Segment head;
    long size;

    public Buffer write(byte[] source) {
        int offset = 0;
        while (offset < source.length) {
            Segment tail = (this.head == null) ? null : this.head.prev;
            // A new segment is needed when the list is empty, when the tail's array may not be
            // appended to, or when the tail is full.
            if (tail == null || !tail.owner || tail.limit == tail.data.length) {
                Segment segment = new Segment(new byte[8192], 0, 0, false, true);
                if (tail == null) {
                    // A lone segment links to itself, so head.prev and head.next work the same way
                    // for one segment as for many.
                    segment.prev = segment;
                    segment.next = segment;
                    this.head = segment;
                } else {
                    tail.push(segment);
                }
                tail = segment;
            }
            // Copies as much as fits in the tail. Writing 10000 bytes to an empty buffer puts 8192
            // in the first segment, and the second pass puts 1808 in a new one.
            int count = Math.min(source.length - offset, tail.data.length - tail.limit);
            System.arraycopy(source, offset, tail.data, tail.limit, count);
            tail.limit += count;
            offset += count;
            this.size += count;
        }
        return this;
    }

    public Buffer write(ByteString byteString) {
        byteString.writeTo(this);
        return this;
    }

    // The buffer's bytes as a ByteString that shares its segments; the buffer keeps them.
    public ByteString snapshot() {
        if (this.size == 0) return new ByteString(new byte[0]);
        return new SegmentedByteString(this, (int) this.size);
    }
}
