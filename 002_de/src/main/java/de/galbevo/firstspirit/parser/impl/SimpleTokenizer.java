package de.galbevo.firstspirit.parser.impl;

import de.galbevo.common.io.CharInput;
import de.galbevo.common.io.StringCharInput;

import java.io.IOException;

/**
 * Tokenizer for simple templates such as localized messages: the text holds no
 * <code>$CMS_...</code> tags, only values written as <code>${expression}</code>, which are read
 * like <code>$CMS_VALUE(expression)$</code>.
 */
public class SimpleTokenizer extends Tokenizer
{
	/**
	 * Shared constants, returned for every "${" and closing "}".
	 */
	private static final Token TOKEN_VALUE = new SimpleToken(Token.CMS_VALUE, "${");
	private static final Token TOKEN_CLOSE = new SimpleToken(Token.CLOSE, "}");

	public SimpleTokenizer(final String source, final boolean expression)
	{
		this(new StringCharInput(source), expression);
	}

	public SimpleTokenizer(final CharInput in, final boolean expression)
	{
		super(in, expression);
	}

	@Override
	protected Token templateToken() throws IOException
	{
		if (startsValue())
		{
			// Consumes the two characters "${" and switches to expression mode, so the expression
			// is read by the base class.
			_in.read(2);
			startExpression();
			return TOKEN_VALUE;
		}
		final StringBuilder text = new StringBuilder();
		// Read unconditionally, so a text token always holds at least one character. A lone '$'
		// not followed by '{' therefore stays text.
		text.append(_in.read());
		while (_in.peek() != 0 && !startsValue())
		{
			text.append(_in.read());
		}
		return new SimpleToken(Token.TEXT, text.toString());
	}

	private boolean startsValue() throws IOException
	{
		return _in.peek() == '$' && _in.peek(2) == '{';
	}

	@Override
	protected int closeLength() throws IOException
	{
		// Only checked at bracket depth 0, so in "${ {1,2} }" the inner '}' closes the set and the
		// last one closes the value.
		return _in.peek() == '}' ? 1 : 0;
	}

	@Override
	protected Token closeToken()
	{
		return TOKEN_CLOSE;
	}
}
