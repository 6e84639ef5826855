/*
 * Turns ByteBuffers queued by addBuffer into an InputStream, with endBlock marking the end of
 * data. In blocking mode a read takes the head buffer, waiting until one arrives, and puts a
 * partly read buffer back in front; an EOF marker queued by endBlock ends the stream. In
 * unblockable mode a read only peeks at the head, gives 0 when the queue is empty, and drops a
 * buffer once drained. In that mode the end shows once endBlock ran and the queue is empty.
 */
package so.util.nio.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.Deque;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class ByteBuffersInputStream extends InputStream {

	private static final ByteBuffer EOF = ByteBuffer.wrap(new byte[0]);
	private boolean unblockable;
	private boolean closed = false;
	private boolean eof;
	private final Deque<ByteBuffer> bufs;

	public ByteBuffersInputStream(boolean unblockable) {
		this.unblockable = unblockable;
		bufs = new LinkedBlockingDeque<>();
	}

	public void addBuffer(ByteBuffer buf) {
		if (buf == null) throw new IllegalArgumentException("Buf cannot be null");
		// Empty buffers, and any added after close or endBlock, are dropped.
		if (closed || eof || !buf.hasRemaining()) return;
		bufs.addLast(buf);
	}

	public void endBlock() {
		eof = true;
		// Unblockable mode needs no marker: the end shows once the queue drains.
		if (!unblockable) {
			bufs.addLast(EOF);
		}
	}

	private void ensureOpened() throws IOException {
		if (closed) throw new IOException("Stream closed");
	}

	private ByteBuffer popBlock() throws IOException {
		try {
			// The cast holds since bufs is always a LinkedBlockingDeque.
			return unblockable ? bufs.peekFirst() : ((BlockingDeque<ByteBuffer>) bufs).takeFirst();
		} catch (InterruptedException ex) {
			throw new InterruptedIOException();
		}
	}

	/**
	 * Blocking mode took the buffer off the queue, so it goes back only if bytes remain;
	 * unblockable mode only peeked, so the buffer leaves only once drained.
	 */
	private void pushBack(ByteBuffer buf) {
		if (!unblockable && buf.hasRemaining()) {
			bufs.addFirst(buf);
		} else if (unblockable && !buf.hasRemaining()) {
			bufs.pollFirst();
		}
	}

	public boolean isEofReached() {
		if (!eof) return false;
		return bufs.isEmpty() || bufs.peekFirst() == EOF;
	}

	private boolean isEofReached(ByteBuffer buf) {
		// A taken end marker goes back, so every later read sees the end too.
		if (buf == EOF && !unblockable) bufs.addFirst(EOF);
		return (buf == EOF) || (buf == null && eof);
	}

	public synchronized int read() throws IOException {
		ensureOpened();
		ByteBuffer buf = popBlock();
		if (isEofReached(buf)) return -1;
		if (buf == null) return 0;
		int c;
		if (!buf.hasRemaining()) {
			// empty buffer, read from the next one
			c = read();
		} else {
			c = buf.get() & 0xFF;
			pushBack(buf);
		}
		return c;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		ensureOpened();
		if (b == null) {
			throw new NullPointerException();
		} else if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return 0;
		}
		ByteBuffer buf = popBlock();
		if (isEofReached(buf)) return -1;
		if (buf == null) return 0;
		int max = buf.remaining();
		max = max < len ? max : len;
		buf.get(b, off, max);
		pushBack(buf);
		return max;
	}

	public int read(ByteBuffer b) throws IOException {
		ensureOpened();
		int len = b.remaining();
		ByteBuffer buf = popBlock();
		if (isEofReached(buf)) return -1;
		if (len == 0 || buf == null) {
			if (buf != null) pushBack(buf);
			return 0;
		}
		int max = buf.remaining();
		if (len > max) {
			b.put(buf);
		} else {
			// Narrows the limit so put copies exactly len bytes: with position 4 and len 3 the
			// limit becomes 7, then is restored.
			int limit = buf.limit();
			buf.limit(buf.position() + len);
			b.put(buf);
			buf.limit(limit);
			max = len;
		}
		pushBack(buf);
		return max;
	}

	public long skip(long n) throws IOException {
		long remaining = n;
		if (n <= 0) return 0;
		ByteBuffer buf = popBlock();
		// Stops at the end of data or, in unblockable mode, at an empty queue.
		while (remaining > 0 && buf != null && !isEofReached(buf)) {
			int len = buf.remaining();
			int max = len < remaining ? len : (int) remaining;
			buf.position(buf.position() + max);
			remaining -= max;
			pushBack(buf);
			if (remaining > 0) buf = popBlock();
		}
		return n - remaining;
	}

	public int available() throws IOException {
		// Counts only the head buffer.
		ByteBuffer buf = bufs.peek();
		return buf != null ? buf.remaining() : 0;
	}

	public void close() throws IOException {
		if (!closed) {
			// Later reads throw through ensureOpened.
			closed = true;
			bufs.clear();
		}
	}

	public void mark(int readlimit) {
	}

	public void reset() throws IOException {
		throw new IOException("mark/reset not supported");
	}

	public boolean markSupported() {
		return false;
	}
}
