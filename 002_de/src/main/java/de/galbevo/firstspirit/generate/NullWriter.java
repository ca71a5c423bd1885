package de.galbevo.firstspirit.generate;

import java.io.Writer;

/**
 * A writer that discards everything written to it.
 */
public final class NullWriter extends Writer {

	/**
	 * Holds no state, so this one shared instance serves every caller; the private constructor
	 * keeps it the only one.
	 */
	public static final NullWriter INSTANCE = new NullWriter();

	private NullWriter() {
	}

	@Override
	public void write(final char[] cbuf, final int off, final int len) {
	}

	@Override
	public void write(final int c) {
	}

	@Override
	public void write(final String str, final int off, final int len) {
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
