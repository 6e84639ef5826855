/*
 * Turns every write call into one self-contained block: a 4-byte little-endian length header, then
 * data. The data is gzip-compressed with a positive length when that is smaller, or raw with the
 * length negated. The stream is flushed after each block so that CompressedInputStream can decode
 * it at once.
 */
package so.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class CompressedOutputStream extends FilterOutputStream {

    private static final boolean DEBUG = false;

    public CompressedOutputStream(OutputStream o) {
        super(o);
    }

    /**
     * totalNdx counts the bytes callers handed in; sended counts the bytes written out, headers
     * included.
     */
    private long totalNdx = 0L;
    private long sended = 0L;
    private static final byte[] LENGTH_PLACEHOLDER = new byte[]{0, 0, 0, 0};

    /**
     * A one-byte buffer reused by write(int) under the same lock.
     */
    private final byte[] byteArray = new byte[1];

    private void writeArray(byte b[], int offset, int count) throws IOException {
        synchronized (this) {
            totalNdx += count;
            // Writes of 128 bytes or fewer skip the gzip attempt and always go out raw.
            if (count > 128) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream(count);
                // placeholder for the block length header
                baos.write(LENGTH_PLACEHOLDER);
                BufferedOutputStream zipOut = new BufferedOutputStream(new GZIPOutputStream(baos));
                zipOut.write(b, offset, count);
                zipOut.close();
                baos.close();
                byte[] compressed = baos.toByteArray();
                // compressed includes the 4-byte header. Compression is kept only if header plus
                // gzip data is shorter than the raw count: 1000 bytes into 300 total is kept with a
                // header of 296.
                if (compressed.length < count) {
                    writeInt(compressed, compressed.length - 4);
                    sended += compressed.length;
                    out.write(compressed);
                    out.flush();
                    return;
                }
            }
            // A 3-byte write becomes 7 bytes: the header -3 (FD FF FF FF), then the data.
            byte[] block = new byte[count + 4];
            System.arraycopy(b, offset, block, 4, count);
            // negative length marks an uncompressed block
            writeInt(block, -count);
            sended += block.length;
            out.write(block);
            out.flush();
        }
    }

    /**
     * Low byte first, matching readInt in CompressedInputStream.
     */
    private void writeInt(byte[] block, int length) throws IOException {
        block[0] = (byte) (length & 0xFF);
        block[1] = (byte) ((length & 0xFF00) >> 8);
        block[2] = (byte) ((length & 0xFF0000) >> 16);
        block[3] = (byte) ((length & 0xFF000000) >> 24);
    }

    /**
     * Each single byte becomes its own 5-byte raw block.
     */
    public void write(int b) throws IOException {
        synchronized (this) {
            byteArray[0] = (byte) (b & 0xFF);
            writeArray(byteArray, 0, 1);
        }
    }

    /**
     * An empty array produces a header of 0, which the reader treats as an empty raw block.
     */
    public void write(byte b[]) throws IOException {
        writeArray(b, 0, b.length);
    }

    public void write(byte b[], int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        }
        // avoid int overflow
        if (off < 0 || off > b.length ||
            len < 0 || off + len > b.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return;
        }
        writeArray(b, off, len);
    }

    /**
     * Every block is written and flushed as soon as it is made, so closing leaves nothing to emit
     * before the underlying stream is closed.
     */
    public void close() throws IOException {
        super.close();
    }
}
