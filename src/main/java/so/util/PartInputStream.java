package so.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one length-prefixed part: a 4-byte big-endian length, then that many bytes. len counts the
 * bytes still unread in the part.
 */
public class PartInputStream extends InputStream {

    private final InputStream in;
    private int len;
    private boolean closed = false;

    /**
     * The length prefix is consumed here. A stream shorter than 4 bytes fails with EOFException.
     */
    public PartInputStream(InputStream in) throws IOException {
        this.in = in;
        DataInputStream dis = null;
        if (in instanceof DataInputStream) {
            dis = (DataInputStream) in;
        } else {
            dis = new DataInputStream(in);
        }
        this.len = dis.readInt();
    }

    @Override
    public synchronized int available() throws IOException {
        int val = in.available();
        if (len < 0) {
            val = 0;
        } else {
            val = Math.min(val, len);
        }
        return val;
    }

    @Override
    public synchronized long skip(long n) throws IOException {
        long real = 0;
        if (len > 0) {
            n = Math.min(n, len);
            real = in.skip(n);
            if (real > 0) {
                len -= real;
            }
        }
        return real;
    }

    /**
     * Skips the rest of the part so the underlying stream is left at the next part, or at its end
     * when the part is shorter than its header says. The underlying stream itself stays open.
     */
    @Override
    public synchronized void close() throws IOException {
        if (!closed) {
            // skip gives 0 at the end of the underlying stream; read tells that end apart.
            while (len > 0 && (skip(len) > 0 || read() != -1)) {
            }
            closed = true;
        }
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    /**
     * The request is clamped to the bytes left, so a read never crosses into the next part. For
     * example, with 10 bytes left a request for 4096 reads at most 10.
     */
    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (this.len <= 0) {
            return -1;
        }
        len = Math.min(len, this.len);
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || off > b.length
                || len < 0 || off + len > b.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }
        len = this.in.read(b, off, len);
        if (len > 0) {
            this.len -= len;
        }
        return len;
    }

    @Override
    public synchronized int read() throws IOException {
        if (len <= 0) {
            return -1;
        }
        int b = in.read();
        if (b >= 0) {
            len--;
        }
        return b;
    }
}
