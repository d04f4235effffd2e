/*
 * Wraps an output stream; each write goes through to it first and then raises a running total that
 * getBytesCount returns.
 */
package com.hcl.design.room.exporter.ui.impl;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts the bytes written through it.
 */
public class ByteCountingStream extends FilterOutputStream {
	long count;

	public ByteCountingStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		count++;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		// A write that throws never reaches this line, so bytes from a failed write stay
		// uncounted.
		count += len;
	}

	public long getBytesCount() {
		return count;
	}
}
