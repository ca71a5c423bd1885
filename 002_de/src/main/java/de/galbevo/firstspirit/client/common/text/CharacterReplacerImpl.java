package de.galbevo.firstspirit.client.common.text;

import de.galbevo.common.io.Drainable;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Map;

/**
 * Implements a <code>CharacterReplacer</code>.
 *
 */
public final class CharacterReplacerImpl
    implements CharacterReplacer {

	/**
	 * Die Map, welche für die Ersetzung der Zeichen verantwortlich ist
	 */
	final Map<CharContainer, String> _map;

	/**
	 * Erzeugt einen internen CharacterReplacer, welcher die Ersetzung von Zeichen
	 * innerhalb von Zeichenketten durchführen kann.
	 *
	 * @param map Verwendete Ersetzungsliste
	 */
	public CharacterReplacerImpl(final Map<CharContainer, String> map) {
		_map = map;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param text {@inheritDoc}
	 * @return {@inheritDoc}
	 */
	public String processText(final String text) {
		return this.processText((CharSequence) text).toString();
	}

	/**
	 * Nimmt eine Zeichenfolge entgegen und ersetzt die enthaltenen Zeichen mit
	 * der hinterlegten Ersetzung oder belässt das Zeichen, wenn keine Ersetzung
	 * vorhanden ist.
	 *
	 * @param text Die Zeichenfolge, in der die Ersetzungen stattfinden sollen.
	 * @return Die Zeichenfolge, in welcher alle Ersetzungen zum Zeitpunkt
	 * des Aufrufs stattgefunden haben.
	 */
	public StringBuffer processText(final CharSequence text) {
		// mutabler char container, um unnoetige objektallokationen bei lookups
		// in der map zu vermeiden
		final MutableCharContainer c = new MutableCharContainer();
		// A null text fails here with NullPointerException; an empty text yields an empty buffer.
		final int len = text.length();
		// Capacity is a guess that allows each char to expand to two on average; longer
		// replacements only cause the buffer to grow.
		final StringBuffer result = new StringBuffer(len * 2);

		for (int i = 0; i < len; i++) {
			final char character = text.charAt(i);
			// One mutable probe is reused for every lookup, so no container object is allocated
			// per character.
			c.setChar(character);

			// The probe matches stored keys only because equals and hashCode compare just the char
			// value.
			final String mapped = _map.get(c);
			if (mapped != null) {
				result.append(mapped);
			} else {
				result.append(character);
			}
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see de.galbevo.firstspirit.client.common.text.CharacterReplacer#getWriter(java.io.Writer)
	 */
	public Writer getWriter(final Writer out) {
		return getWriter(out, false);
	}

  /*
   * (non-Javadoc)
   * @see de.galbevo.firstspirit.client.common.text.CharacterReplacer#getWriter(java.io.Writer,boolean)
   */
  public Writer getWriter(final Writer out, final boolean compressWhiteSpaces) {
    if (compressWhiteSpaces) {
      return new CompressWhiteSpaceWriter(out);
    }
    return new ReplacementWriter(out);
  }

  /*
	 * (non-Javadoc)
	 * @see de.galbevo.firstspirit.client.common.text.CharacterReplacer#getMap()
	 */
	public Map<CharContainer, String> getMap() {
		// Callers get a read-only view that still reflects later changes to the map passed to the
		// constructor.
		return Collections.unmodifiableMap(_map);
	}

	/**
	 * Einfacher ReplacementWriter.
	 *
	 */
	private final class ReplacementWriter
			extends Writer {

		private final Writer _sink;
		private final MutableCharContainer _mcc;

		/**
		 * Erzeugt einen internen ReplacementWriter.
		 *
		 * @param sink Das Ziel, an welche der ReplacementWriter weiterreichen soll.
		 */
		private ReplacementWriter(final Writer sink) {
			if (sink == null) {
				throw new IllegalArgumentException("argument cannot be null");
			}
			_sink = sink;
			_mcc = new MutableCharContainer();
		}

		/*
		 * (non-Javadoc)
		 * @see java.io.Writer#write(int)
		 */
		public void write(final int c)
				throws IOException {
			// Narrowing keeps only the low 16 bits of c, matching how Writer treats write(int).
			write((char) c);
		}

		/*
		 * (non-Javadoc)
		 * @see java.io.Writer#write(char)
		 */
		public void write(final char c)
				throws IOException {
			// The probe field is shared by all writes of this writer, so one instance must not be
			// written from several threads at once.
			_mcc.setChar(c);
			final String mapped = _map.get(_mcc);
			if (mapped != null) {
				_sink.write(mapped);
			} else {
				_sink.write(c);
			}
		}

		/*
		 * (non-Javadoc)
		 * @see java.io.Writer#write(char[], int, int)
		 */
		public void write(final char[] cbuf, final int off, final int len)
				throws IOException {
			// No bounds are checked here; an off or len outside cbuf throws
			// ArrayIndexOutOfBoundsException partway, after earlier chars were already written.
			final int end = off + len;
			for (int i = off; i < end; i++) {
				write(cbuf[i]);
			}
		}

		/*
		 * (non-Javadoc)
		 * @see java.io.Writer#write(char[])
		 */
		public void write(final char[] cbuf)
				throws IOException {
			for (char c : cbuf) {
				write(c);
			}
		}

		/*
		 * (non-Javadoc)
		 * @see java.io.Writer#close()
		 */
		public void close()
				throws IOException {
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

	/**
	 * Writer, der Whitespace komprimiert (wenn eine Ersetzung möglich ist,
	 * wird stets die Ersetzung ausgegeben, selbst wenn es sich um ein Whitespace-Zeichen handelt).
	 *
	 */
	private final class CompressWhiteSpaceWriter
			extends Writer
			implements Drainable {

		private final Writer _sink;
		private final MutableCharContainer _mcc;
		/**
		 * Bit 1 means leading whitespace is suppressed; bit 2 means whitespace is pending. Only
		 * the value 2 alone emits a space.
		 */
		private byte _whiteSpaceMode;

		/**
		 * Erzeugt einen internen CompressWhiteSpaceWriter.
		 *
		 * @param sink Das Ziel, an welche der CompressWhiteSpaceWriter weiterreichen soll.
		 */
		private CompressWhiteSpaceWriter(final Writer sink) {
			this(sink, false);
		}

		/**
		 * Erzeugt einen internen CompressWhiteSpaceWriter.
		 *
		 * @param sink                 Das Ziel, an welche der CompressWhiteSpaceWriter weiterreichen soll.
		 * @param trimLeadingWhitespaces Unterdruecke white space zu beginn.
		 */
		private CompressWhiteSpaceWriter(final Writer sink, final boolean trimLeadingWhitespaces) {
			if (sink == null) {
				throw new IllegalArgumentException("argument cannot be null");
			}

			_mcc = new MutableCharContainer();
			_sink = sink;

			if (trimLeadingWhitespaces) {
				// Starting at 1 means whitespace before the first visible char is dropped: the
				// mode becomes 3, never equals 2, and drain resets it to 0.
				_whiteSpaceMode = 1;
			} else {
				_whiteSpaceMode = 0;
			}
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
			_mcc.setChar(c);
			final String mapped = _map.get(_mcc);
			if (mapped != null) {
				// Pending whitespace is written before a replacement, even when the mapped char is
				// itself whitespace, so mapped chars are never compressed.
				drain();
				_sink.write(mapped);
			} else {
				if (Character.isWhitespace(c)) {
					// Whitespace is only recorded; any run of it, e.g. "a \t\n b", collapses to
					// one space when the next visible char or a drain arrives.
					_whiteSpaceMode |= 2;
				} else {
					drain();
					// no real whitespace, let's write out the value we received
					_sink.write(c);
				}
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
			for (char c : cbuf) {
				write(c);
			}
		}


		/*
		 * (non-Javadoc)
		 * @see java.io.Writer#close()
		 */
		public void close()
				throws IOException {
			// Draining before close writes trailing whitespace as one space; closing first would
			// lose it.
			drain();
			_sink.close();
		}

		/*
		 * (non-Javadoc)
		 * @see java.io.Writer#flush()
		 */
		public void flush()
				throws IOException {
			// Pending whitespace is part of the output, so it is written before the sink is
			// flushed.
			drain();
			_sink.flush();
		}

		/**
		 * Dieser Writer puffert Whitespace. Es kann also vorkommen,
		 * dass bei vorhandenem Whitespace weitere Ausgaben folgen, ohne dass der
		 * Ausgabepuffer geleert wurde.
		 * Drain sorgt dafuer, dass eventueller Whitespace in den Ausgabepuffer geschrieben wird.
		 *
		 * @see Drainable#drain()
		 */
		public void drain()
				throws IOException {
			if (_whiteSpaceMode == 2) {
				// real whitespace -> output is compressed to a single ' '
				_sink.write(' ');
			}
			// The reset also clears the leading-trim bit, so trimming applies only until the first
			// drain.
			_whiteSpaceMode = 0;
		}

	}
}
