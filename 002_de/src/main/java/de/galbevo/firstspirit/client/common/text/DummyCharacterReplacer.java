package de.galbevo.firstspirit.client.common.text;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Map;

/**
 * Dummy implementation of a <code>CharacterReplacer</code>.
 * Simply returns its arguments, does nothing.
 *
 */
public class DummyCharacterReplacer
		implements CharacterReplacer {

	private static DummyCharacterReplacer _instance = new DummyCharacterReplacer();

	private DummyCharacterReplacer() {
		// do not allow instantiation
	}

	/**
	 * Returns the singleton instance.
	 *
	 * @return instance
	 */
	public static DummyCharacterReplacer getInstance() {
		return _instance;
	}

	/* (non-Javadoc)
	 * @see de.galbevo.firstspirit.client.common.text.CharacterReplacer#processText(java.lang.CharSequence)
	 */
	public StringBuffer processText(CharSequence text) {
		// A StringBuffer argument is returned as the same instance, so later changes by the caller
		// show up in the result.
		if (text instanceof StringBuffer) {
			return (StringBuffer) text;
		} else {
			return new StringBuffer(text.toString());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see de.galbevo.firstspirit.client.common.text.CharacterReplacer#getWriter(java.io.Writer)
	 */
	public Writer getWriter(Writer out) {
		// No wrapping is done; closing the returned writer closes out itself.
		return out;
	}

	/*
	 * (non-Javadoc)
	 * @see de.galbevo.firstspirit.client.common.text.CharacterReplacer#getWriter(java.io.Writer,boolean)
	 */
	public Writer getWriter(Writer out, boolean compressWhiteSpaces) {
		if (compressWhiteSpaces) {
			// Unlike the replacing implementation, this writer always trims leading whitespace
			// because its mode starts at 1.
			return new CompressWhiteSpaceWriter(out);
		} else {
			return out;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see de.galbevo.firstspirit.client.common.text.CharacterReplacer#processText(java.lang.String)
	 */
	public String processText(String text) {
		return text;
	}

	/*
	 * (non-Javadoc)
	 * @see de.galbevo.firstspirit.client.common.text.CharacterReplacer#getMap()
	 */
	public Map getMap() {
		return Collections.EMPTY_MAP;
	}

	/**
	 * Writer, der Whitespace komprimiert und führenden Whitespace unterdrückt.
	 *
	 */
	private final class CompressWhiteSpaceWriter
			extends Writer {

		private final Writer _sink;
		private byte _whiteSpaceMode;

		private CompressWhiteSpaceWriter(final Writer sink) {
			if (sink == null) {
				throw new IllegalArgumentException("argument cannot be null");
			}
			_sink = sink;
			// Starting at 1 means whitespace before the first visible char becomes mode 3 and is
			// never written.
			_whiteSpaceMode = 1;
		}

		/*
		 * (non-Javadoc)
		 * @see java.io.Writer#write(int)
		 */
		public void write(final int c)
				throws IOException {
			write((char) c);
		}

		/*
		 * (non-Javadoc)
		 * @see java.io.Writer#write(char)
		 */
		public void write(final char c)
				throws IOException {
			if (Character.isWhitespace(c)) {
				_whiteSpaceMode |= 2;
			} else {
				// A space is emitted only for whitespace that follows visible text; mode 3
				// (leading whitespace) writes nothing.
				if (_whiteSpaceMode == 2) {
					_sink.write(' ');
				}
				_whiteSpaceMode = 0;
				_sink.write(c);
			}
		}

		/*
		 * (non-Javadoc)
		 * @see java.io.Writer#write(char[], int, int)
		 */
		public void write(final char[] cbuf, final int off, final int len)
				throws IOException {
			final int end = off + len;
			for (int i = off; i < end; i++) {
				write(cbuf[i]);
			}
		}


		/* (non-Javadoc)
		 * @see java.io.Writer#write(char[])
		 */
		public void write(final char[] cbuf)
				throws IOException {
			for (int i = 0; i < cbuf.length; i++) {
				write(cbuf[i]);
			}
		}


		/*
		 * (non-Javadoc)
		 * @see java.io.Writer#close()
		 */
		public void close()
				throws IOException {
			// Trailing whitespace is written as a single space on close, but flush leaves it
			// buffered.
			if (_whiteSpaceMode == 2) {
				_sink.write(' ');
			}
			_sink.close();
		}

		/*
		 * (non-Javadoc)
		 * @see java.io.Writer#flush()
		 */
		public void flush()
				throws IOException {
			_sink.flush();
		}

	}
}
