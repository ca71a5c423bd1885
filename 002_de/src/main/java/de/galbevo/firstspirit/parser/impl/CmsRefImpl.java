/*
 * Builds a reference from its parameters. eval splits them into positional values, kept in order,
 * and named values keyed by name, and passes both to Evaluator.resolveReference; print writes that
 * result. printSource rebuilds the template text, with named parameters written as
 * name:expression, and checkSyntax rejects a reference that has no parameters.
 */
package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.CmsRef;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateElement;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CMS_REF: create a reference to cms elements
 *
 */
public class CmsRefImpl extends AbstractPrintable implements CmsRef {

    public static final String NAME = "CMS_REF";

    private final List<Expression> _params = new ArrayList<Expression>();

    public CmsRefImpl(final int line, final int col) {
        super(line, col);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void addParameter(final Expression value) {
        _params.add(value);
    }

    @Override
    public void print(final Evaluator e) throws IOException {
        try {
			// Failures while evaluating or resolving are rethrown or logged with a prefix that
			// marks them as reference errors.
			e.print(eval(e));
        } catch (final Exception ex) {
            rethrowOrLog(e, ex, "Error resolving reference - ");
        }
    }

	@Override
	public Object eval(final Evaluator evaluator) throws Exception {
		final ArrayList<Object> arguments = new ArrayList<Object>(_params.size());
		final Map<String, Object> map = new HashMap<String, Object>(_params.size());

		// Positional and named parameters may be mixed in any order. The positional list keeps
		// their relative order, and a name given twice keeps its last value.
		for (final Expression param : _params) {
			if (param instanceof NamedParameter) {
				final NamedParameter namedParam = (NamedParameter) param;
				map.put(namedParam.getName(), namedParam.eval(evaluator));
			} else {
				arguments.add(param.eval(evaluator));
			}
		}

		return evaluator.resolveReference(arguments, map);
	}

    @Override
    public void printSource(final PrintWriter out) {
        out.print(Token.TOKEN_CMS_REF.getText());
        // len is the last index, and -1 means there are no parameters, so only the opening and
        // close tokens are written. With three parameters the loop writes parameters 0 and 1, each
        // followed by ", ", and then writes parameter 2.
        final int len = _params.size() - 1;
        if (len != -1) {
            int i = 0;
            while (i < len) {
                printParam(out, _params.get(i));
                out.print(", ");
                i++;
            }
            printParam(out, _params.get(len));
        }
        out.print(Token.TOKEN_CLOSE.getText());
    }

    /**
     * Named parameters print as their name, a colon and the inner expression; other elements print
     * their own source.
     */
    private void printParam(final PrintWriter out, final TemplateElement s) {
        if (s instanceof NamedParameter) {
            final NamedParameter param = (NamedParameter) s;
            out.print(param.getName());
            out.print(':');
            param.getExpression().printSource(out);
        } else {
            s.printSource(out);
        }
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
    public void checkSyntax() throws ParsingError {
        if (_params.isEmpty()) {
            throw new ParsingError("missing parameter", getSourceLine(), getSourceColumn());
        }
    }
}
