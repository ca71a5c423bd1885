package de.galbevo.firstspirit.parser.impl;

import de.galbevo.common.io.CharInput;
import de.galbevo.firstspirit.access.template.ParsingError;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Splits template source into the {@link Token}s read by the {@link Parser}.
 * <p>
 * Outside of a tag the source is plain text (type {@link Token#TEXT}) up to the next
 * <code>$CMS_...</code> tag, <code>$-- comment --$</code> or <code>&lt;CMS_HEADER&gt;</code>
 * block. A tag ending in '(' (e.g. <code>$CMS_VALUE(</code>) starts an expression, which ends
 * with <code>)$</code> outside of any brackets. A tokenizer made for an expression reads the whole
 * input as one expression.
 * </p>
 * Line and column are those of the token consumed last.
 */
public class Tokenizer
{
	/**
	 * The tags of the template language, longer ones first where one starts another.
	 */
	private static final List<Token> TAGS = new ArrayList<Token>();
	/**
	 * Matching takes the first tag the input starts with, so reordering can let a shorter tag
	 * shadow a longer one with the same start.
	 */
	static
	{
		TAGS.add(Token.TOKEN_CMS_VALUE);
		TAGS.add(Token.TOKEN_CMS_SET);
		TAGS.add(Token.TOKEN_CMS_SWITCH);
		TAGS.add(Token.TOKEN_CMS_CASE);
		TAGS.add(Token.TOKEN_CMS_FOR);
		TAGS.add(Token.TOKEN_CMS_IF);
		TAGS.add(Token.TOKEN_CMS_ELSIF);
		TAGS.add(Token.TOKEN_CMS_ELSE);
		TAGS.add(Token.TOKEN_CMS_REF);
		TAGS.add(Token.TOKEN_CMS_RENDER);
		TAGS.add(Token.TOKEN_CMS_TRIM);
		TAGS.add(Token.TOKEN_CMS_INCLUDE);
		TAGS.add(Token.TOKEN_CMS_BLOCK);
		TAGS.add(Token.TOKEN_CMS_END_IF);
		TAGS.add(Token.TOKEN_CMS_END_FOR);
		TAGS.add(Token.TOKEN_CMS_END_SET);
		TAGS.add(Token.TOKEN_CMS_END_SWITCH);
		TAGS.add(Token.TOKEN_CMS_END_TRIM);
		TAGS.add(Token.TOKEN_CMS_END_BLOCK);
	}

	private static final String COMMENT_START = "$--";
	private static final String COMMENT_END = "--$";
	private static final String HEADER_START = "<CMS_HEADER";
	private static final String HEADER_END = "</CMS_HEADER>";

	protected final CharInput _in;
	private final boolean _expressionOnly;
	private final LinkedList<Positioned> _lookahead = new LinkedList<Positioned>();

	/**
	 * Whether the next token is read as part of an expression.
	 */
	private boolean _inExpression;

	/**
	 * The number of brackets opened and not yet closed in the current expression.
	 */
	private int _depth;

	private int _line;
	private int _column;

	/**
	 * @param in the source
	 * @param expression {@code true} to read the source as one expression, {@code false} for a template
	 */
	public Tokenizer(final CharInput in, final boolean expression)
	{
		_in = in;
		_expressionOnly = expression;
		// In expression-only mode the tokenizer never leaves expression mode, because the close
		// check is skipped.
		_inExpression = expression;
		_line = in.getLine();
		_column = in.getColumn();
	}

	/**
	 * Returns the i-th token ahead (1 for the next one) without consuming it.
	 */
	public Token la(final int i) throws IOException
	{
		// Mode changes happen while tokens are read ahead, not when they are consumed. Buffered
		// tokens after a tag opening an expression are therefore already read as expression
		// tokens.
		while (_lookahead.size() < i)
		{
			if (_inExpression)
			{
				// Skipped before the position is recorded, so the stored line and column point at
				// the token, not at the whitespace before it.
				skipWhitespace();
			}
			final int line = _in.getLine();
			final int column = _in.getColumn();
			_lookahead.add(new Positioned(next(), line, column));
		}
		return _lookahead.get(i - 1)._token;
	}

	/**
	 * Returns the next token and moves on.
	 */
	public Token consume() throws IOException
	{
		// Fills the buffer first, so removeFirst never runs on an empty list.
		la(1);
		final Positioned next = _lookahead.removeFirst();
		// Only consume moves the reported position; la leaves it unchanged.
		_line = next._line;
		_column = next._column;
		return next._token;
	}

	public int getLine()
	{
		return _line;
	}

	public int getColumn()
	{
		return _column;
	}

	private Token next() throws IOException
	{
		if (_inExpression)
		{
			return expressionToken();
		}
		// A 0 from peek is taken as end of input here and in every loop below.
		if (_in.peek() == 0)
		{
			return Token.TOKEN_EOF;
		}
		return templateToken();
	}

	/**
	 * Reads the next token outside of an expression: a tag, a comment, a header or text.
	 */
	protected Token templateToken() throws IOException
	{
		final char c = _in.peek();
		if (c == '$')
		{
			// Comments are checked before tags, so "$--" never reaches tag matching.
			if (startsWith(COMMENT_START))
			{
				return new SimpleToken(Token.COMMENT, readUpTo(COMMENT_START, COMMENT_END));
			}
			for (final Token tag : TAGS)
			{
				final String text = tag.getText();
				if (startsWith(text))
				{
					_in.read(text.length());
					// Only tags ending in '(' open an expression; the others go straight back to
					// template text.
					if (text.endsWith("("))
					{
						startExpression();
					}
					return tag;
				}
			}
		}
		else if (c == '<' && startsWith(HEADER_START))
		{
			// The empty header form is tried first; otherwise the whole block up to the closing
			// tag becomes one token.
			if (startsWith(Token.TOKEN_CMS_HEADER_EMPTY.getText()))
			{
				_in.read(Token.TOKEN_CMS_HEADER_EMPTY.getText().length());
				return Token.TOKEN_CMS_HEADER_EMPTY;
			}
			return new SimpleToken(Token.CMS_HEADER, readUpTo(HEADER_START, HEADER_END));
		}
		// Also reached for a '$' or '<' that starts nothing. Reading the first character
		// unconditionally consumes it as text instead of looping on it.
		final StringBuilder text = new StringBuilder();
		text.append(_in.read());
		while (_in.peek() != 0 && !startsSpecial())
		{
			text.append(_in.read());
		}
		return new SimpleToken(Token.TEXT, text.toString());
	}

	/**
	 * @return whether a tag, comment or header starts at the current position
	 */
	private boolean startsSpecial() throws IOException
	{
		final char c = _in.peek();
		if (c == '$')
		{
			if (startsWith(COMMENT_START))
			{
				return true;
			}
			for (final Token tag : TAGS)
			{
				if (startsWith(tag.getText()))
				{
					return true;
				}
			}
		}
		return c == '<' && startsWith(HEADER_START);
	}

	/**
	 * Switches to reading an expression; used after a tag opening one.
	 */
	protected final void startExpression()
	{
		_inExpression = true;
		_depth = 0;
	}

	/**
	 * Returns the length of the sequence ending the expression at the current position, 0 if the
	 * expression does not end here; a template expression ends with ")$" outside of brackets.
	 */
	protected int closeLength() throws IOException
	{
		// peek(2) is the second character ahead; lookahead positions count from 1.
		return _in.peek() == ')' && _in.peek(2) == '$' ? 2 : 0;
	}

	/**
	 * @return the token standing for the end of an expression
	 */
	protected Token closeToken()
	{
		return Token.TOKEN_CLOSE;
	}

	private Token expressionToken() throws IOException
	{
		skipWhitespace();
		final char c = _in.peek();
		if (c == 0)
		{
			return Token.TOKEN_EOF;
		}
		// The close is only checked at depth 0. For example, in "$CMS_VALUE(f(x))$" the first ')'
		// closes the call and only the following ")$" ends the expression. In expression-only mode
		// ")$" is a bracket followed by an unexpected '$'.
		if (!_expressionOnly && _depth == 0)
		{
			final int closeLength = closeLength();
			if (closeLength > 0)
			{
				_in.read(closeLength);
				_inExpression = false;
				return closeToken();
			}
		}
		if (c == '"' || c == '\'')
		{
			return new SimpleToken(Token.CONSTANT, readString());
		}
		if (c >= '0' && c <= '9')
		{
			return readNumber();
		}
		// '#' may start a name but not continue it.
		if (Character.isLetter(c) || c == '_' || c == '#')
		{
			final StringBuilder name = new StringBuilder();
			name.append(_in.read());
			while (Character.isLetterOrDigit(_in.peek()) || _in.peek() == '_')
			{
				name.append(_in.read());
			}
			final String identifier = name.toString();
			// Case sensitive: "True" stays an identifier.
			if ("true".equals(identifier))
			{
				return new SimpleToken(Token.CONSTANT, Boolean.TRUE);
			}
			if ("false".equals(identifier))
			{
				return new SimpleToken(Token.CONSTANT, Boolean.FALSE);
			}
			return new SimpleToken(Token.IDENTIFIER, identifier);
		}
		// Taken before the character is consumed, so an error points at the character itself.
		final int line = _in.getLine();
		final int column = _in.getColumn();
		_in.read();
		// Peeked after c is consumed; skip then consumes this second character of a two-character
		// operator.
		final char next = _in.peek();
		switch (c)
		{
			case '(':
				_depth++;
				return Token.TOKEN_BRACKET_OPEN;
			case ')':
				_depth--;
				return Token.TOKEN_BRACKET_CLOSE;
			case '[':
				_depth++;
				return Token.TOKEN_LIST_OPEN;
			case ']':
				_depth--;
				return Token.TOKEN_LIST_CLOSE;
			case '{':
				_depth++;
				return Token.TOKEN_SET_OPEN;
			case '}':
				_depth--;
				return Token.TOKEN_SET_CLOSE;
			case '.':
				return next == '.' ? skip(Token.TOKEN_DOTDOT) : Token.TOKEN_DOT;
			case ',':
				return Token.TOKEN_COMMA;
			case ':':
				return Token.TOKEN_DOUBLE_COLON;
			case '!':
				return next == '=' ? skip(Token.TOKEN_NEQUAL) : Token.TOKEN_NOT;
			case '&':
				// A single '&' or '|' gives the same token as the doubled form.
				return next == '&' ? skip(Token.TOKEN_AND) : Token.TOKEN_AND;
			case '|':
				return next == '|' ? skip(Token.TOKEN_OR) : Token.TOKEN_OR;
			case '=':
				if (next == '=')
				{
					return skip(Token.TOKEN_EQUAL);
				}
				if (next == '>')
				{
					return skip(Token.TOKEN_IMPLIES);
				}
				// A lone '=' is no operator and ends in the error below.
				break;
			case '<':
				return next == '=' ? skip(Token.TOKEN_LTEQUAL) : Token.TOKEN_LESS;
			case '>':
				return next == '=' ? skip(Token.TOKEN_GTEQUAL) : Token.TOKEN_GREATER;
			case '-':
				return next == '>' ? skip(Token.TOKEN_LAMBDA) : Token.TOKEN_MINUS;
			case '+':
				return Token.TOKEN_ADD;
			case '*':
				return Token.TOKEN_MULT;
			case '/':
				return Token.TOKEN_DIV;
			case '%':
				return Token.TOKEN_MOD;
			default:
				break;
		}
		throw new ParsingError("unexpected character '" + c + '\'', line, column);
	}

	private void skipWhitespace() throws IOException
	{
		while (Character.isWhitespace(_in.peek()))
		{
			_in.read();
		}
	}

	private Token skip(final Token token) throws IOException
	{
		_in.read();
		return token;
	}

	/**
	 * Reads a quoted string; backslash escapes \n, \t, \r, \b, \f, \\uXXXX and the escaped character itself.
	 */
	private String readString() throws IOException
	{
		final int line = _in.getLine();
		final int column = _in.getColumn();
		final char quote = _in.read();
		final StringBuilder value = new StringBuilder();
		while (true)
		{
			final char c = _in.read();
			// The error carries the position of the opening quote, not of the end of input.
			if (c == 0)
			{
				throw new ParsingError("unclosed string", line, column);
			}
			if (c == quote)
			{
				return value.toString();
			}
			if (c != '\\')
			{
				value.append(c);
				continue;
			}
			final char escaped = _in.read();
			switch (escaped)
			{
				case 'n':
					value.append('\n');
					break;
				case 't':
					value.append('\t');
					break;
				case 'r':
					value.append('\r');
					break;
				case 'b':
					value.append('\b');
					break;
				case 'f':
					value.append('\f');
					break;
				case 'u':
					final StringBuilder hex = new StringBuilder();
					for (int i = 0; i < 4; i++)
					{
						hex.append(_in.read());
					}
					try
					{
						value.append((char) Integer.parseInt(hex.toString(), 16));
					}
					catch (final NumberFormatException e)
					{
						throw new ParsingError("invalid unicode escape '\\u" + hex + '\'', _in.getLine(), _in.getColumn());
					}
					break;
				case 0:
					throw new ParsingError("unclosed string", line, column);
				// Any other escaped character stands for itself, so \" , \' and \\ give the plain
				// character.
				default:
					value.append(escaped);
					break;
			}
		}
	}

	/**
	 * Reads a whole number (a {@link BigInteger}) or a decimal number (a {@link BigDecimal});
	 * "1..2" is a range of two whole numbers.
	 */
	private Token readNumber() throws IOException
	{
		final StringBuilder digits = new StringBuilder();
		while (Character.isDigit(_in.peek()))
		{
			digits.append(_in.read());
		}
		// A dot starts a fraction only when a digit follows. "1.5" gives a BigDecimal, while
		// "1..2" gives 1, then the range token. No sign or exponent is read here; '-' is a token
		// of its own.
		if (_in.peek() == '.' && Character.isDigit(_in.peek(2)))
		{
			digits.append(_in.read());
			while (Character.isDigit(_in.peek()))
			{
				digits.append(_in.read());
			}
			return new SimpleToken(Token.CONSTANT, new BigDecimal(digits.toString()));
		}
		return new SimpleToken(Token.CONSTANT, new BigInteger(digits.toString()));
	}

	private boolean startsWith(final String text) throws IOException
	{
		for (int i = 0; i < text.length(); i++)
		{
			if (_in.peek(i + 1) != text.charAt(i))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads the start sequence and on up to and including the end sequence, or up to the end of the input.
	 */
	private String readUpTo(final String start, final String end) throws IOException
	{
		final StringBuilder text = new StringBuilder();
		for (int i = 0; i < start.length(); i++)
		{
			text.append(_in.read());
		}
		// An unclosed comment or header runs to the end of input without an error.
		while (_in.peek() != 0)
		{
			text.append(_in.read());
			// The length guard stops an end that overlaps the start from matching: "$--$" would
			// otherwise end the comment right after its start.
			if (text.length() >= start.length() + end.length() && text.lastIndexOf(end) == text.length() - end.length())
			{
				break;
			}
		}
		return text.toString();
	}

	private static final class Positioned
	{
		final Token _token;
		final int _line;
		final int _column;

		Positioned(final Token token, final int line, final int column)
		{
			_token = token;
			_line = line;
			_column = column;
		}
	}
}
