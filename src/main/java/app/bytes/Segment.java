/*
 * Holds one window into a byte array and links to its neighbours. Buffer appends into the tail
 * segment and links new ones in with push.
 */
package app.bytes;

// One piece of a Buffer: data[pos, limit) holds its bytes; segments form a circular list through next/prev.
final class Segment {
    final byte[] data;
    int pos;
    int limit;
    // Its data is also seen by a snapshot or another buffer.
    boolean shared;
    // This segment's buffer may append to data.
    final boolean owner;
    Segment next;
    Segment prev;

    Segment(byte[] data, int pos, int limit, boolean shared, boolean owner) {
        this.data = data;
        this.pos = pos;
        this.limit = limit;
        this.shared = shared;
        this.owner = owner;
    }

    // Links segment in right after this one and returns it.
    Segment push(Segment segment) {
        // Called on the tail, the new segment's next becomes head, so the new segment becomes the
        // tail.
        segment.prev = this;
        segment.next = this.next;
        this.next.prev = segment;
        this.next = segment;
        return segment;
    }
}
