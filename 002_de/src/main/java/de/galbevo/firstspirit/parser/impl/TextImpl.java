/*
 * Holds a run of literal template text and writes it to the evaluator's output. In template
 * inspection mode it writes the text one character at a time and counts how many lines and columns
 * it has advanced. The current source position methods then derive the position just after the
 * printed text from the start position and those counts. setText clears the counts, and getInfo
 * gives a short quoted preview of the text when no other info is set.
 */
package de.galbevo.firstspirit.parser.impl;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Text;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * Implements a 'TEXT' Production
 */
public class TextImpl extends AbstractPrintable implements Text
{
	//~ Instance fields ------------------------------------------------------------------------------------------------

	private String	_text;
	/**
	 * Lines and columns passed while printing in inspection mode; zero until then and after
	 * setText.
	 */
	private int		_lineDelta;
	private int		_colDelta;
	//~ Constructors ---------------------------------------------------------------------------------------------------

	public TextImpl(String text, int line, int col)
	{
		super(line, col);
		_text	= text;
	}

	//~ Methods --------------------------------------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	public String getText()
	{
		return _text;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setText(String text)
	{
		_text	= text;
		_lineDelta = 0;
		_colDelta = 0;
	}

	/* (non-Javadoc)
	 * @see de.galbevo.firstspirit.access.template.Text#getCurrentSourceLine()
	 */
	@Override
	public int getCurrentSourceLine()
	{
		// -1 marks an unknown position and is returned unchanged, with no delta added.
		if(_line == -1)
		{
			return _line;
		}
		return _line + _lineDelta;
	}

	/* (non-Javadoc)
	 * @see de.galbevo.firstspirit.access.template.Text#getCurrentSourceColumn()
	 */
	@Override
	public int getCurrentSourceColumn()
	{
		if(_col == -1)
		{
			return _col;
		}
		// After a newline the column counts from the start of the last line: "ab\ncd" gives
		// colDelta 2 and column 3, while "xy" at column 10 gives 12.
		if(_lineDelta > 0){
			return _colDelta+1;
		}
		return _col + _colDelta;
	}

	/**
	 * {@inheritDoc}
	 */
	public void print(Evaluator eval) throws IOException
	{
		final Writer out = eval.getOut();
		try
		{
			// Only inspection mode updates the deltas; normal output writes the whole text at once
			// and leaves them as they were.
			if(eval.isTemplateInspection())
			{
				printWithDelta(out);
			}
			else
			{
				out.write(_text);
			}
		}
		catch (RuntimeException e)
		{
			// Runtime failures are logged and printing goes on, but an IOException from the writer
			// still propagates.
			eval.logError(e.getMessage(), e);
		}
	}


	public void printSource(PrintWriter out)
	{
		out.print(_text);
	}


	public String getInfo()
	{
		String info	= super.getInfo();
		if (info != null)
		{
			return info;
		}

		info	= _text;
		// Cuts at 30 raw characters before whitespace is collapsed, so the preview may show fewer
		// visible characters.
		if (info.length() > 30)
		{
			info	= info.substring(0, 30) + "...";
		}
		// Every run of spaces, tabs and line breaks becomes a single space, and the result is
		// wrapped in double quotes.
		return '"' + info.replaceAll("[ \t\n\r]+", " ") + '"';
	}

	private void printWithDelta(Writer out) throws IOException
	{
		final String str = _text;
		if (str != null)
		{
			// Resets the counts so each print measures only this pass.
			_lineDelta = 0;
			_colDelta = 0;
			final int len = str.length();
			for (int i = 0; i < len; i++)
			{
				char c = str.charAt(i);
				out.write(c);
				// A newline starts a new line and resets the column; a carriage return moves
				// neither count.
				if(c == '\n'){
					_lineDelta++;
					_colDelta = 0;
				}
				else if(c != '\r'){
					_colDelta++;
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		return HashCodeBuilder.hash(73921731, _text);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Adds a null-safe text comparison to the base equality; hashCode uses only the text, so
		// equal objects share a hash.
		return super.equals(obj) && NullSafe.equal(_text, ((TextImpl) obj)._text);
	}
}
