/*
 * Resolves every plain function call by name at evaluation time: createFunction pairs the object
 * from getMethodProvider with the name, and the evaluator's invokeMethod makes the call with the
 * evaluated arguments. Header functions are not provided here.
 */
package de.galbevo.firstspirit.parser.impl.functions;

import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.HeaderFunction;
import de.galbevo.firstspirit.access.template.Method;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.parser.impl.AbstractMethod;
import de.galbevo.firstspirit.parser.impl.NamedParameter;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Abstrakte FunctionFactory Basisklasse, die beliebige Methoden auf einer Instanz aufruft.
 */
public abstract class ReflectionFunctionFactory implements FunctionFactory {
	protected abstract Object getMethodProvider();


	@Override
	public HeaderFunction createHeaderFunction(final String functionName) {
		// With null here, HeaderParser reports every CMS_FUNCTION as an unknown function unless a
		// subclass overrides this method.
		return null;
	}

	@Override
	public Method createFunction(final String functionName) {
		// getMethodProvider is called once per created function, and no check that a method of
		// this name exists happens here.
		return new ReflectionMethod(getMethodProvider(), functionName);
	}

	private static class ReflectionMethod extends AbstractMethod {
		private final String _name;
		private final Object _instance;
		private final List<Expression> _params;

		public ReflectionMethod(final Object instance, final String name) {
			// No source position is known for these calls, so line and column are -1.
			super(-1, -1);

			_name = name;
			_instance = instance;
			_params = new LinkedList<Expression>();
		}

		@Override
		public String getName() {
			return _name;
		}

		@Override
		public void printSource(final PrintWriter out) {
			out.print(_name);
			out.print('(');
			// Arguments are printed comma-separated without spaces, as in "f(a,b)".
			if (_params.size() > 0) {
				final Iterator<Expression> it = _params.iterator();
				it.next().printSource(out);
				while (it.hasNext()) {
					out.print(',');
					it.next().printSource(out);
				}
			}
			out.print(')');
		}

		@Override
		public Object eval(final Evaluator evaluator) throws Exception {
			// Arguments are evaluated in the order they were added, all before the method is
			// invoked.
			final List<Object> params = new ArrayList<Object>(_params.size());

			for (final Expression expression : _params) {
				params.add(expression.eval(evaluator));
			}

			return evaluator.invokeMethod(_instance, _name, params);
		}

		@Override
		public void addParameter(final Expression value) {
			// Only positional arguments are accepted; a NamedParameter is rejected at its own
			// source position.
			if (value instanceof NamedParameter) {
				throw new ParsingError("illegal parameter '" + value + '\'', value.getSourceLine(), value.getSourceColumn());
			}
			_params.add(value);
		}
	}

}
