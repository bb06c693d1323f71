package app.bytes;

import java.io.Closeable;
import java.io.IOException;

public abstract interface Source extends Closeable
{
    @Override
    public abstract void close() throws IOException;

    public abstract long read(Buffer sink, long byteCount);

    public abstract Timeout timeout();
}
