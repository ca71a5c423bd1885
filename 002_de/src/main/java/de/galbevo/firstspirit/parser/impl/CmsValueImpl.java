/*
 * Evaluates the CMS_VALUE expression and writes the result through the evaluator. A null or
 * Undefined result, a missing method or field, an evaluation error or any other non-IO exception
 * falls back to printDefault. An endless loop is only logged. printDefault prefers the tag's own
 * default expression, then the evaluator's global default, and otherwise prints nothing and logs a
 * warning. Children are the expression and, when set, the default.
 */
package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.CmsValue;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.TemplateElement;
import de.galbevo.firstspirit.parser.EndlessLoopException;
import de.galbevo.firstspirit.parser.eval.Undefined;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Represents a tag of the type $CMS_VALUE()$. Tags of this type evaluate their expression
 * and <b>print</b> the result.
 */
public class CmsValueImpl extends AbstractPrintable implements CmsValue {
	private Expression _expression;
	private Expression _default;

	public CmsValueImpl( final int line, final int col, final Expression expression ) {
		super( line, col );
		_expression = expression;
	}

	public void setDefault( final Expression value ) {
		_default = value;
	}

	@Override
	public Expression getDefault() {
		return _default;
	}

	@Override
	public int getChildCount() {
		return _default == null ? 1 : 2;
	}

	@Override
	public TemplateElement getChildAt( final int index ) {
		if( index == 0 ) {
			return _expression;
		}
		if( index == 1 && _default != null ) {
			return _default;
		}
		throw new IndexOutOfBoundsException( Integer.toString( index ) );
	}

	@Override
	public Expression getExpression() {
		return _expression;
	}

	@Override
	public void print( final Evaluator evaluator ) throws IOException {
		try {
			final Object value = _expression.eval( evaluator );
			// Null is treated like a missing value and gets the default with no extra message.
			if( value == null ) {
				printDefault( evaluator, null );
			} else {
				if( value instanceof Undefined ) {
					final Undefined undefined = (Undefined) value;
					printDefault( evaluator, undefined.getErrorMessage() );
				}
				else {
					evaluator.print( value );
				}
			}

		} catch( NoSuchMethodException e ) {
			// The exception text is passed along so it is appended to the debug or warning log
			// line.
			printDefault( evaluator, e.toString() );
		} catch( NoSuchFieldException e ) {
			printDefault( evaluator, e.toString() );
		} catch( EvalException e ) {
			// Evaluation errors are logged with their cause and then still replaced by the
			// default.
			evaluator.logError( e.getMessage(), e );
			printDefault( evaluator, null );
		} catch( EndlessLoopException e ) {
			// endless loop: only log, no default value
			evaluator.logError( e.getMessage() );
		} catch( IOException e ) {
			throw e;
		} catch( Exception e ) {
			// Any other non-IO exception is handled like an evaluation error: logged, then
			// replaced by the default.
			evaluator.logError( e.getMessage(), e );
			printDefault( evaluator, null );
		}
	}

	/**
	 * The message only enriches the log entry; it is never printed into the output.
	 */
	private void printDefault( final Evaluator evaluator, final String message ) throws IOException {
		if( _default == null ) {
			// With no tag-level default, a global default set on the evaluator is printed at debug
			// level; if there is none, nothing is printed and a warning is logged.
			final Object defaultExpression = evaluator.getDefaultExpression();
			if( defaultExpression != null ) {
				evaluator.print( defaultExpression );
				if( message == null ) {
					evaluator.logDebug( "Replacing null value with default!" );
				} else {
					evaluator.logDebug( "Replacing null value with default! " + message );
				}

			}
			else {
				if( message == null ) {
					evaluator.logWarning( "Replacing null value with empty default!" );
				} else {
					evaluator.logWarning( "Replacing null value with empty default! " + message );

				}
			}
		}
		else {
			// A failing default expression is only logged, so in that case the tag produces no
			// output at all.
			try {
				evaluator.print( _default.eval( evaluator ) );
			} catch( Exception e ) {
				evaluator.logError( "Evaluate default expression failed: " + e );
			}
		}

	}

	@Override
	public void printSource( final PrintWriter out ) {
		out.print( Token.TOKEN_CMS_VALUE.getText() );
		_expression.printSource( out );
		// The default is written back as a named ", default:" parameter inside the same tag.
		if( _default != null ) {
			out.print( ", default:" );
			_default.printSource( out );
		}
		out.print( Token.TOKEN_CLOSE.getText() );
	}
}
