/*
 * Buffers everything written in memory and, on close, writes it to the underlying stream as one
 * part: a four-byte big-endian length from DataOutputStream.writeInt, followed by the bytes.
 * Writes after close throw IOException.
 */
package so.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/// 输出头字节流
public class PartOutputStream extends OutputStream {

    private DataOutputStream out;
    private boolean closed = false;
    private ByteArrayOutputStream baos = new ByteArrayOutputStream();

    public PartOutputStream(OutputStream out) throws IOException {
        if (!(out instanceof DataOutputStream)) {
            out = new DataOutputStream(out);
        }
        this.out = (DataOutputStream) out;
    }

    @Override
    public synchronized void close() throws IOException {
        if (!closed) {
            baos.flush();
            // The length is known only once writing is done, which is why the whole part is
            // buffered until close.
            int len = baos.size();
            out.writeInt(len);
            baos.writeTo(out);
            out.flush();
            baos.close();
            baos = null;
            closed = true;
            // The underlying stream is flushed but not closed, so further parts can follow; a
            // second close does nothing.
            out = null;
        }
    }

    @Override
    public synchronized void write(byte[] b) throws IOException {
        if (closed) {
            throw new IOException("The stream has been closed yet!");
        } else {
            baos.write(b);
        }
    }

    @Override
    public synchronized void write(int b) throws IOException {
        if (closed) {
            throw new IOException("The stream has been closed yet!");
        }
        baos.write(b);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("The stream has been closed yet!");
        }
        baos.write(b, off, len);
    }
}
