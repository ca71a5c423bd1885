/*
 * Implements the CMS_TRIM block, which runs its body through a trimming writer. At parse time,
 * addParameter accepts only the named parameters level and char and checks both their types and
 * that neither appears twice. checkSyntax then insists that level was given. When printed, the
 * level is evaluated and, for 0 to 4, the evaluator's writer is swapped for a TrimWriter that uses
 * char as its line separator. The body prints into that writer, and finish completes it and puts
 * the previous writer back. Children are level, then char if present, then the body.
 */
package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.CmsTrim;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateElement;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

public class CmsTrimImpl extends CmsBlockImpl implements CmsTrim {
	private AbstractExpression _level;
	private AbstractExpression _char;

	public CmsTrimImpl( final int line, final int col ) {
		super( line, col );
	}

	@Override
	public String getName() {
		return "CMS_TRIM";
	}

	@Override
	public void addParameter( final Expression value ) {
		// Bare expressions are refused; every argument has to be written as name:value.
		if ( !( value instanceof NamedParameter ) ) {
			throw new ParsingError( "expected $CMS_TRIM(level:x [, char:y])$",
					value.getSourceLine(), value.getSourceColumn() );
		}

		final NamedParameter param = (NamedParameter) value;
		final AbstractExpression valueExpression = (AbstractExpression) param.getExpression();

		if ( "level".equals( param.getName() ) ) {
			if ( _level != null ) {
				throw new ParsingError( "duplicate parameter 'level'",
						value.getSourceLine(), value.getSourceColumn() );
			}
			// This is a static check on the expression's possible result type, so a value that
			// cannot produce a number is refused before evaluation.
			if ( !valueExpression.mayReturnNumber() ) {
				throw new ParsingError( "parameter 'level' must be of type number",
						value.getSourceLine(), value.getSourceColumn() );
			}
			setLevel( valueExpression );
		}

		else if ( "char".equals( param.getName() ) ) {
			if ( _char != null ) {
				throw new ParsingError( "duplicate parameter 'char'",
						value.getSourceLine(), value.getSourceColumn() );
			}
			// Likewise, char has to be an expression that may yield a string.
			if ( !valueExpression.mayReturnString() ) {
				throw new ParsingError( "illegal value for parameter 'char', must be a string",
						value.getSourceLine(), value.getSourceColumn() );
			}
			setChar( valueExpression );
		}

		else {
			throw new ParsingError( "Unsupported parameter for $CMS_TRIM()$: '" + param.getName() + "'",
					value.getSourceLine(), value.getSourceColumn() );
		}
	}

	/**
	 * Runs after all parameters are added; char may be omitted, but level may not.
	 */
	@Override
	public void checkSyntax() throws ParsingError {
		if ( _level == null ) {
			throw new ParsingError( "Parameter 'level' missing for $CMS_TRIM()$",
					getSourceLine(), getSourceColumn() );
		}
	}


	public void setLevel( final AbstractExpression value ) {
		_level = value;
	}

	@Override
	public TemplateElement getLevel() {
		return _level;
	}

	public void setChar( final AbstractExpression value ) {
		_char = value;
	}

	@Override
	public TemplateElement getChar() {
		return _char;
	}

	@Override
	public String getInfo() {
		if ( _char == null ) {
			return "$CMS_TRIM(level:" + _level + ")$";
		}
		return "$CMS_TRIM(level:" + _level + ", char:" + _char + ")$";
	}

	@Override
	public int getChildCount() {
		// The optional char shifts the body from index 1 to index 2.
		if ( _char != null ) {
			return 3;
		}
		return 2;
	}

	@Override
	public TemplateElement getChildAt( final int index ) {
		switch ( index ) {
			case 0:
				return _level;
			case 1:
				if ( _char != null ) {
					return _char;
				}
				return getBody();
			case 2:
				if ( _char != null ) {
					return getBody();
				}
		}

		throw new IndexOutOfBoundsException( Integer.toString( index ) );
	}

	@Override
	public void printSource( final PrintWriter out ) {
		out.print( "$CMS_TRIM(level:" );
		_level.printSource( out );
		if ( _char != null ) {
			out.print( ", char:" );
			_char.printSource( out );
		}
		out.print( ")$" );
		getBody().printSource( out );
		out.print( "$CMS_END_TRIM$" );
	}

	@Override
	public void print( final Evaluator evaluator ) throws IOException {
		try {
			final Writer oldOut = evaluator.getOut();
			// A level that does not evaluate to a number comes back as -1, so it means no
			// trimming.
			final int level = getLevel( evaluator );

			final Writer newOut;

			// -1 leaves the output untouched, 0 to 4 select a TrimWriter at that level, and any
			// other value, such as 7, logs a warning and also leaves output untouched.
			switch ( level ) {
				case -1:
					// Switch off trim writer
					newOut = oldOut;
					break;

				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
					newOut = TrimWriter.create( level, oldOut, getLineSeperator( evaluator ) );
					break;

				default:
					evaluator.logWarning( "invalid value for parameter 'level': " + level );
					newOut = oldOut;
			}

			// From here on, the body and anything it calls write into newOut.
			evaluator.setOut( newOut );

			try {
				getBody().print( evaluator );
				// finish restores the previous writer in its finally block, so later output is not
				// trimmed.
				finish( evaluator, newOut, oldOut );
			}
			catch ( IOException e ) {
				throw e;
			}
			catch ( Exception e ) {
				// After a non-IO failure in the body, the partial output is still finished and the
				// old writer restored before the error is logged.
				finish( evaluator, newOut, oldOut );
				evaluator.logError( getSourceLine(), getSourceColumn(), e.toString(), e );
			}
		}
		catch ( IOException e ) {
			throw e;
		}
		catch ( Exception e ) {
			evaluator.logError( getSourceLine(), getSourceColumn(), e.toString(), e );
		}
	}

	/**
	 * A TrimWriter needs finish to emit what it has buffered; a plain writer is only flushed.
	 */
	private void finish( final Evaluator evaluator, final Writer newOut, final Writer oldOut ) throws IOException {
		try {
			if ( newOut instanceof TrimWriter ) {
				((TrimWriter) newOut).finish();
			}
			else {
				newOut.flush();
			}
		}
		finally {
			evaluator.setOut( oldOut );
		}
	}

	/**
	 * char supplies the line separator handed to TrimWriter; without it, or when it does not
	 * evaluate to a String, "\n" is used.
	 */
	private String getLineSeperator( final Evaluator evaluator ) throws Exception {
		if(_char == null) return "\n";

		final Object o = _char.eval( evaluator );

		if ( !( o instanceof String ) ) {
			evaluator.logWarning( "parameter 'char' is no string: '" + o + "', fallback to'\\n'" );
			return "\n";
		}
		return o.toString();
	}

	private int getLevel( final Evaluator evaluator ) throws Exception {
		final Object o = _level.eval( evaluator );
		if ( o instanceof Number ) {
			// Fractional numbers are truncated, so a level of 2.7 becomes 2.
			return ( (Number) o ).intValue();
		}
		evaluator.logWarning( "invalid value for parameter 'level': " + o );
		return -1;
	}
}
