package app.bytes;

import java.io.Closeable;
import java.io.Flushable;

public interface Sink
        extends Closeable, Flushable
{
    @Override
    public abstract void close();

    @Override
    public abstract void flush();

    public abstract Timeout timeout();

    public abstract void write(Buffer source, long byteCount);
}
