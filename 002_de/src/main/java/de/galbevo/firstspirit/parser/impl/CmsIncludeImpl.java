/*
 * Represents an include statement. Its first parameter names what to include, and its later named
 * parameters are passed as a map to Evaluator.include, together with an include type. The type
 * defaults to "jar" and is replaced by the name of the first parameter when that parameter is
 * named. Only print is supported; eval throws.
 */
package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.Method;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateElement;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** CMS_INCLUDE implementation */
public class CmsIncludeImpl extends AbstractPrintable implements Method {

	private Expression _includeExpression;
	private final List<Expression> _params;
	private String _type = "jar";

	public CmsIncludeImpl(final int line, final int col) {
		super(line, col);
		_params = new ArrayList<Expression>();
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public void addParameter(final Expression expr) {
		// The first parameter, named or not, stays in _params as element 0, so child counts and
		// source output include it. For example, a first parameter named "file" sets _type to
		// "file" and uses its inner expression as the target. Every later parameter must be named,
		// or a ParsingError is raised at its position.
		if ( _params.size() == 0 ) {
            if (expr instanceof NamedParameter) {
                final NamedParameter includeParam = (NamedParameter) expr;
                _type = includeParam.getName();
                _includeExpression = includeParam.getExpression();
            } else {
                _includeExpression = expr;
                // fall through and add param to list
            }
		} else {
			if ( !(expr instanceof NamedParameter) ) {
				throw new ParsingError("unexpected expression '" + expr + "', expected named parameter", expr.getSourceLine(), expr.getSourceColumn());
			}
		}
		_params.add(expr);
	}

	@Override
	public int getChildCount() {
		return _params.size();
	}

	@Override
	public TemplateElement getChildAt(final int index) {
		return _params.get(index);
	}

	@Override
	public Object eval(final Evaluator e) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void print(final Evaluator e) throws IOException {
		try {
			final Object toInclude = _includeExpression.eval(e);

			final Map<String, Object> params = new HashMap<String, Object>(_params.size());
			// subList(1, …) skips element 0, the include target. A name given twice keeps its last
			// value.
			for (final Expression param : _params.subList(1, _params.size())) {
				final NamedParameter namedParam = (NamedParameter) param;
				params.put(namedParam.getName(), namedParam.eval(e));
			}

			e.include(_type, toInclude, params);
		} catch (final Exception ex) {
			rethrowOrLog(e, ex);
		}
	}

	@Override
	public void printSource(final PrintWriter out) {
		out.print(Token.TOKEN_CMS_INCLUDE.getText());
		// Parameters are written in the order they were added, with commas between them.
		if (_params.size() > 0) {
			final Iterator<Expression> it = _params.iterator();
			it.next().printSource(out);
			while (it.hasNext()) {
				out.print(", ");
				it.next().printSource(out);
			}
		}
		out.print(Token.TOKEN_CLOSE.getText());
	}
}
