package net.belrerix.pki;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream over a native memory buffer, read through Util's buffer natives. The stream owns
 * its buffer handle and releases it on close().
 */
final class MemoryInputStream extends InputStream {
	private long hBuffer;

	/**
	 * Reads all of in into a new native buffer.
	 */
	MemoryInputStream(InputStream in) throws PkiException, IOException {
		hBuffer = Util.newBuffer();
		if (hBuffer == 0) {
			throw new JniException("newBuffer fail");
		}
		// done is set only after the last write, so a failing read or write frees the new buffer
		// before the exception leaves.
		boolean done = false;
		try {
			// Copied in 8192-byte chunks: a 20000-byte stream takes writes of 8192, 8192 and 3616.
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				Util.writeDataToBuffer(hBuffer, buf, 0, len);
			}
			done = true;
		} finally {
			if (!done) {
				close();
			}
		}
	}

	/**
	 * Reads a native buffer through a duplicate handle, so the caller may free its own handle.
	 */
	MemoryInputStream(long hBuffer) throws IOException {
		this.hBuffer = Util.dupBuffer(hBuffer);
		if (this.hBuffer == 0) {
			throw new IOException("dupBuffer fail");
		}
	}

	/**
	 * @return the native buffer handle, still owned by this stream
	 */
	long buffer() {
		// Zero after close(); the caller must not free it.
		return hBuffer;
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		int len = read(b, 0, 1);
		// The mask returns byte 0xFF as 255, keeping -1 for the end of the stream.
		return len == -1 ? -1 : (b[0] & 0xff);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// A zero-length read returns 0 without reaching the native side, as InputStream requires.
		if (len == 0) {
			return 0;
		}
		return Util.readDataFromBuffer(hBuffer, b, off, len);
	}

	@Override
	public int available() throws IOException {
		return Util.getAvailableLengthFromBuffer(hBuffer);
	}

	@Override
	public long skip(long n) throws IOException {
		if (n <= 0) {
			return 0;
		}
		// The native call takes an int, so n is clamped to Integer.MAX_VALUE and one call skips at
		// most that many.
		return Util.skipLengthFromBuffer(hBuffer, (int) Math.min(n, Integer.MAX_VALUE));
	}

	@Override
	public void close() {
		// hBuffer is zeroed after freeing, so close() may run again, from finalize() too, without
		// freeing twice.
		if (hBuffer != 0) {
			Util.freeBuffer(hBuffer);
			hBuffer = 0;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			synchronized (this) {
				close();
			}
		} finally {
			super.finalize();
		}
	}
}
