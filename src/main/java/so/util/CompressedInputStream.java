/*
 * Reads the block format that CompressedOutputStream writes. Each block is a 4-byte little-endian
 * length followed by its data: gzip when the length is positive, raw bytes when it is negative.
 * readRest reads a header and limits the following bytes with a BlockInputStream, adding a
 * GZIPInputStream for compressed blocks. Reads drain the current block, then endBlock drops it and
 * the loop reads the next header. The stream ends once a header cannot be read in full.
 */
package so.util;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class CompressedInputStream extends FilterInputStream {

    public CompressedInputStream(InputStream in) {
        super(in);
    }

    /**
     * A null blockIn means the reader is between blocks. streamClosed becomes true once the
     * underlying stream returns -1 and never resets.
     */
    private InputStream blockIn = null;
    private boolean streamClosed = false;

    private void readRest() throws IOException {
        // E8 03 00 00 announces a 1000-byte gzip block; 18 FC FF FF (-1000) announces 1000 raw
        // bytes. A length of 0 makes an empty raw block, which the read loops skip.
        int blockLength = readInt();
        if (streamClosed) return;

        // positive length marks a gzip-compressed block, negative a raw one
        boolean isEncoded = blockLength > 0;
        if (blockLength < 0) blockLength = -blockLength;

        // A BlockInputStream sits under the gzip reader so that the reader cannot consume the next
        // block's header.
        InputStream block = new BlockInputStream(in, blockLength);
        if (isEncoded)
            blockIn = new GZIPInputStream(block);
        else
            blockIn = block;
    }

    /**
     * Closes the finished block reader, so a gzip block's inflater is ended at once.
     */
    private void endBlock() throws IOException {
        if (blockIn != null) blockIn.close();
        blockIn = null;
    }

    private int readByte() throws IOException {
        if (streamClosed) return -1;
        int b = in.read();
        if (b == -1) {
            streamClosed = true;
        }
        return b & 0xFF;
    }

    /**
     * Assembles the value little-endian, with the first byte lowest.
     */
    private int readInt() throws IOException {
        int b1 = readByte();
        int b2 = readByte();
        int b3 = readByte();
        int b4 = readByte();
        // If any of the four bytes hit the end, readRest stops before using the value as a length.
        if (streamClosed) return -1;

        return b1 | (b2 << 8) | (b3 << 16) | (b4 << 24);
    }

    public int read()
        throws IOException {
        synchronized (this) {
            // Loops so that empty or finished blocks are skipped and the byte comes from the next
            // block. The result is -1 only when no further header exists.
            while (true) {
                if (blockIn == null) {
                    readRest();
                    if (blockIn == null) return -1;
                }
                int b = -1;
                try {
                    b = blockIn.read();
                }
                catch (EOFException ex) {
                    endBlock();
                }
                if (b != -1) return b;
                endBlock();
            }
        }
    }


    public int read(byte b[])
        throws IOException {
        return read(b, 0, b.length);
    }


    public int read(byte b[], int off, int len)
        throws IOException {
        synchronized (this) {
            if (b == null) {
                throw new NullPointerException();
            }
            // avoid int overflow
            if (off < 0 || off > b.length ||
                len < 0 || off + len > b.length || off + len < 0) {
                throw new IndexOutOfBoundsException();
            }
            if (len == 0) {
                return 0;
            }
            int count = 0;
            // One call can span several blocks and keeps filling until len is met or the stream
            // ends.
            while (len > 0) {
                if (blockIn == null) {
                    readRest();
                    if (blockIn == null) break;
                }
                int read = -1;
                try {
                    read = blockIn.read(b, off, len);
                }
                catch (EOFException ex) {
                    endBlock();
                }
                if (read > 0) {
                    off += read;
                    len -= read;
                    count += read;
                }
                else if (read == -1) endBlock();
            }
            // -1 is returned only when nothing at all was read.
            return (count == 0) ? -1 : count;
        }
    }

    /**
     * Skips decoded bytes by reading them, since the underlying stream holds headers and
     * compressed data.
     */
    public long skip(long n) throws IOException {
        // The buffer holds at most 2048 bytes. For n <= 0 it is empty and the loop does not run,
        // so 0 is returned.
        byte[] skipped = new byte[(int) Math.max(0, Math.min(n, 2048))];
        long total = 0;
        while (total < n) {
            int count = read(skipped, 0, (int) Math.min(n - total, skipped.length));
            if (count == -1) break;
            total += count;
        }
        return total;
    }

    /**
     * Counts only what the current block can give without reading another header.
     */
    public int available() throws IOException {
        synchronized (this) {
            return blockIn == null ? 0 : Math.min(blockIn.available(), in.available());
        }
    }

    public void close() throws IOException {
        synchronized (this) {
            endBlock();
        }
        // endBlock runs first because BlockInputStream.close leaves the underlying stream open;
        // super.close then closes it.
        super.close();
    }


    /**
     * Limits reads on the shared underlying stream to the block's byte count, counting down as
     * bytes arrive.
     */
    private static class BlockInputStream extends FilterInputStream {

        /**
         * Number of bytes remaining to be read from the input stream.
         */
        private int size;

        BlockInputStream(InputStream in, int size) {
            super(in);
            this.size = size;
        }

        public int read()
            throws IOException {
            synchronized (this) {
                if (size > 0) {
                    int b = in.read();
                    // A premature end of the underlying stream zeroes the count, so later reads
                    // return -1.
                    if (b == -1) size = 0;
                    else size--;
                    return b;
                }
                return -1;
            }
        }

        public int read(byte b[])
            throws IOException {
            return read(b, 0, b.length);
        }


        public int read(byte b[], int off, int len)
            throws IOException {
            synchronized (this) {
                if (b == null) {
                    throw new NullPointerException();
                }
                // avoid int overflow
                if (off < 0 || off > b.length ||
                    len < 0 || off + len > b.length || off + len < 0) {
                    throw new IndexOutOfBoundsException();
                }
                if (len == 0) {
                    return 0;
                }
                if (size <= 0) {
                    return -1;
                }
                // Clamps the request to the bytes left, so the read never runs into the next
                // header.
                len = Math.min(size, len);
                len = in.read(b, off, len);
                if (len > 0) size -= len;
                else if (len == -1) size = 0;
                return len;
            }
        }

        /**
         * <b>For internal use only.</b>
         * Returns number of bytes remaining in the block.
         */
        public int available() throws IOException {
            synchronized (this) {
                return size;
            }
        }

        /**
         * <b>For internal use only.</b>
         * Marks the block as exhausted; the wrapped InputStream stays open.
         */
        public void close() throws IOException {
            synchronized (this) {
                size = 0;
            }
        }

        public long skip(long n)
            throws IOException {
            synchronized (this) {
                // Skips are clamped the same way, and size drops only by what was actually
                // skipped.
                n = Math.min(n, size);
                n = in.skip(n);
                if (n > 0) {
                    size -= (int) n;
                }
                return n;
            }
        }

    }

}
