/*
 * Stores a CMS_SWITCH condition together with an ordered list of case expressions and bodies, plus
 * a default body. The parser registers each part through addCase, and a null case value marks the
 * default. When printed, the condition is evaluated once and compared against each case value in
 * list order. The first case whose isCase call returns true prints its body and stops the search;
 * if none matches, the default body is printed. Children put the default at index 0 and the cases
 * after it.
 */
package de.galbevo.firstspirit.parser.impl;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.TemplateElement;
import de.galbevo.firstspirit.parser.Printable;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Representation of CMS_SWITCH tag.
 */
public class CmsSwitchImpl extends AbstractPrintable {
	private final Expression _switchCondition;

	private Printable _defaultCase;

	private final List<Pair<Expression, Printable>> _cases;

	public CmsSwitchImpl( final int line, final int col, final Expression condition ) {
		super( line, col );
		_switchCondition = condition;
		_cases = new ArrayList<Pair<Expression, Printable>>();
	}

	@Override
	public String getInfo() {
		return "$CMS_SWITCH( " + _switchCondition + " )$";
	}

	void addCase( final Expression caseValue, final Printable printable ) {
		if( caseValue == null ) {
			// Only one default is expected; the assert checks this only when assertions are
			// enabled.
			assert _defaultCase == null;
			_defaultCase = printable;
		} else {
			_cases.add( Pair.create( caseValue, printable ) );
		}
	}

	@Override
	public void print( final Evaluator evaluator ) throws IOException {
		try {
			// The condition is evaluated a single time and reused as the sole argument for every
			// isCase call.
			final List<Object> args = Collections.singletonList( _switchCondition.eval( evaluator )  );
			for( final Pair<Expression, Printable> caze : _cases ) {
				final Object caseValue = caze.getKey().eval( evaluator );
				// isCase is invoked on the case value with the condition as argument, and only
				// Boolean.TRUE counts; a null or non-Boolean result moves on to the next case.
				if( Boolean.TRUE.equals( evaluator.invokeMethod( caseValue, "isCase", args ) ) ) {
					// current case value fits.
					caze.getValue().print( evaluator );
					return;
				}
			}
			_defaultCase.print( evaluator );
		} catch( IOException ex ) {
			// Write failures propagate; any other exception is logged at the condition's source
			// position, and nothing more is printed.
			throw ex;
		} catch( Exception e ) {
			evaluator.logError( _switchCondition.getSourceLine(),
				_switchCondition.getSourceColumn(), e.getMessage(), e );
		}
	}

	@Override
	public void printSource( final PrintWriter out ) {
		out.print( Token.TOKEN_CMS_SWITCH.getText() );
		_switchCondition.printSource( out );
		out.print( Token.TOKEN_CLOSE.getText() );

		// The default body is written straight after the opening tag, ahead of the CMS_CASE
		// sections.
		_defaultCase.printSource( out );

		for( Pair<Expression, Printable> caze : _cases  ) {
			out.print( Token.TOKEN_CMS_CASE.getText() );
			caze.getKey().printSource( out );
			out.print( Token.TOKEN_CLOSE.getText() );
			caze.getValue().printSource( out  );
		}
		out.print( Token.TOKEN_CMS_END_SWITCH.getText() );
	}

	@Override
	public int getChildCount() {
		return _cases.size() + 1;
	}

	@Override
	public TemplateElement getChildAt( final int index ) {
		// Index 0 is the default; index 2, for example, maps to _cases.get(1), the second case's
		// body.
		if( index == 0 ) return _defaultCase;
		return _cases.get( index - 1 ).getValue();
	}
}
