package de.galbevo.firstspirit.ui.views.swing.templatestore;

/**
 * The {@link TextFocus} is a representation of a cursor position. It can be boiled down to an offset which is used by
 * Java's text framework (e.g. {@link javax.swing.JTextArea}).
 */
public class TextFocus {
	private final int _line;
	private final int _column;

	/**
	 * Defaults to zero, meaning no selection; it is the only mutable field, so the same instance
	 * is changed by selectionLength().
	 */
	private int _selection;


	////////////////////////////////////////////////////////////////
	///////////////////////////////////////////// CONSTRUCTION /////
	////////////////////////////////////////////////////////////////

	private TextFocus(final int line, final int column) {
		_line = line;
		_column = column;
	}

	/**
	 * Creates a new text focus for the given position.
	 *
	 * @param line
	 *            the zero-based line index. First line = 0.
	 * @param column
	 *            the zero-based column index. First column = 0.
	 * @return a text focus for the given position.
	 */
	public static TextFocus create(final int line, final int column) {
		return new TextFocus(line, column);
	}

	/**
	 * Creates a new text focus for the given position.
	 *
	 * @param text
	 *            the text which is used by the text component.
	 * @param position
	 *            the offset of the text focus in the given text.
	 * @return a text focus for the given position.
	 */
	public static TextFocus create(final String text, final int position) {
		// Converts an absolute offset into a zero-based line and column, counting only '\n' as a
		// line break. Example: in "ab\ncd", offset 4 is line 1, column 1.
		int indexLineBreak = text.indexOf('\n');
		int line = 0;
		// With no break before the offset, the offset itself is the column on line 0; it is not
		// checked against the text length.
		if (indexLineBreak == -1 || indexLineBreak >= position) {
			return create(line, position);
		}

		// walk the line breaks in front of the position; the column is relative to the last of them
		while (true) {
			line++;
			final int nextLineBreak = text.indexOf('\n', indexLineBreak + 1);

			if (nextLineBreak == -1 || nextLineBreak >= position) {
				// The column counts from the character after the last break in front of the
				// position.
				return create(line, position - indexLineBreak - 1);
			}
			indexLineBreak = nextLineBreak;
		}
	}


	////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////// ACCESSORS /////
	////////////////////////////////////////////////////////////////

	/**
	 * Returns the line's index.
	 *
	 * @return the zero-based index of the line which is addressed by this text focus. Note that the first line of the
	 * text is addressed by number zero.
	 */
	public int getLine() {
		return _line;
	}

	/**
	 * Returns the column's index.
	 *
	 * @return the zero-based index of the column which is addressed by this text focus. Note that the first column of
	 * the text is addressed by number zero.
	 */
	public int getColumn() {
		return _column;
	}

	/**
	 * Returns the selection length to be applied when this focus is associated with a text component.
	 *
	 * @return the number of characters to be selected.
	 */
	public int getSelectionLength() {
		return _selection;
	}


	////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////// APIS //////////
	////////////////////////////////////////////////////////////////

	/**
	 * Returns the absolute offset of this text focus.
	 *
	 * @param text
	 *            the text of the text component. It's used to determine the text position of the requested cursor
	 *            position.
	 * @return the absolute offset of this text focus, or -1 if the position it addresses doesn't exist in the given
	 *         text.
	 */
	public int toOffset(final String text) {
		// Skips one line break per line to find where the line starts. Example: line 1, column 1
		// in "ab\ncd" gives 3 + 1 = 4.
		int l = _line;
		int p = 0;

		for (int i = 0; i < l; i++) {
			p = text.indexOf('\n', p);

			if (p == -1) {
				return -1;
			}

			p++;
		}

		final int column = p + _column;

		// A column may equal the text length, which addresses the end of the text; a column past
		// the line end but within the text rolls over into later lines.
		if (column > text.length()) {
			return -1;
		}

		return column;
	}

	/**
	 * Applies a selection length of the text component caret when this text focus is applied to it.
	 *
	 * @param len
	 *            the number of characters which are to be selected.
	 * @return the applied text focus.
	 */
	public TextFocus selectionLength(final int len) {
		// Changes this instance and returns it for chaining rather than creating a copy.
		_selection = len;
		return this;
	}
}
