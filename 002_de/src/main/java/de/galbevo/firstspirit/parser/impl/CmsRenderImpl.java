/*
 * Renders another template. The first parameter selects the template, and every later parameter
 * must be named and becomes a variable for that template. print evaluates those variables, pushes
 * them as a context, resolves the template and prints it, then pops the context. eval returns the
 * resolved template without pushing a context or printing anything. A template is taken as a
 * Printable value or looked up by String through the evaluator, and the first parameter's name, if
 * it has one, is passed along. Problems during print go to rethrowOrLog.
 */
package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.CmsRender;
import de.galbevo.firstspirit.access.template.Context;
import de.galbevo.firstspirit.access.template.EmptyTemplateDocument;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateElement;
import de.galbevo.firstspirit.parser.ContextImpl;
import de.galbevo.firstspirit.parser.Printable;
import de.galbevo.firstspirit.parser.ReadOnlyContextImpl;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CMS_RENDER: renders a template
 *
 */
public class CmsRenderImpl extends AbstractPrintable implements CmsRender {

    public static final String NAME = "CMS_RENDER";

    private final List<Expression> _params = new ArrayList<Expression>();

    public CmsRenderImpl(final int line, final int col) {
        super(line, col);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void addParameter(final Expression value) {
        // Only the first parameter may be positional; any later unnamed one is a ParsingError at
        // its own position.
        if (_params.size() > 0 && !(value instanceof NamedParameter)) {
            throw new ParsingError("expected named parameter", value.getSourceLine(), value.getSourceColumn());
        }
        _params.add(value);
    }

    @Override
    public void print(final Evaluator e) throws IOException {
        try {
            // Index 0 is the template selector and is skipped. Each later parameter's inner
            // expression is evaluated and stored under its name, and on a repeated name the last
            // one wins.
            final Map<String, Object> vars = new HashMap<String, Object>(_params.size() - 1);
            for (int i = 1; i < _params.size(); i++) {
                final NamedParameter param = (NamedParameter) _params.get(i);
                vars.put(param.getName(), param.getExpression().eval(e));
            }
            final Context context;
            // A variable "context" with the String value "this" selects a read-only context for
            // the rendered template; any other value, or no such variable, gives a ContextImpl.
            if ("this".equals(vars.get("context"))) {
                context = new ReadOnlyContextImpl(vars, NAME);
            } else {
                context = new ContextImpl(vars, NAME);
            }
            // The context is pushed before the template is looked up, so the lookup and the
            // printing both see these variables. finally pops it even when either one fails.
            e.pushContext(context);
            try {
                e.print(getPrintable(e, vars));
            } finally {
                e.popContext();
            }
        } catch (final Exception ex) {
            rethrowOrLog(e, ex);
        }
    }

    /**
     * When the first parameter is written as a named parameter, its name is passed to getTemplate
     * and its inner expression yields the template. A null value logs an error and returns the
     * empty document, so nothing is printed. A Printable is used directly, a String is looked up
     * and must be found, and any other type raises an IllegalArgumentException.
     */
    private Printable getPrintable(final Evaluator e, final Map<String, Object> vars) throws Exception {
        Expression expression = (Expression) getChildAt(0);
        final String name;

        if (expression instanceof NamedParameter) {
            name = ((NamedParameter) expression).getName();
            expression = ((NamedParameter) expression).getExpression();
        } else {
            name = null;
        }

        final Printable template;
        final Object o = expression.eval(e);

        if (o == null) {
            e.logError("no " + (name != null ? name : "template") + " specified, expression delivers null: " + expression);
            return EmptyTemplateDocument.INSTANCE;
        }
        
        if (o instanceof Printable) {
            template = (Printable) o;
        } else if (o instanceof String) {
            template = e.getTemplate(name, (String) o, vars);
            if (template == null) {
                throw new IllegalArgumentException(this + " - '" + o + "' not found");
            }
        } else {
            throw new IllegalArgumentException("invalid parameter template (" + o.getClass().getName() + ")");
        }
        return template;
    }

    @Override
    public Object eval(final Evaluator evaluator) throws Exception {
        // Builds the same variable map as print, but no context is pushed here, so the variables
        // reach only getTemplate.
        final Map<String, Object> vars = new HashMap<String, Object>(_params.size() - 1);
        for (int i = 1; i < _params.size(); i++) {
            final NamedParameter param = (NamedParameter) _params.get(i);
            vars.put(param.getName(), param.getExpression().eval(evaluator));
        }

        return getPrintable(evaluator, vars);
    }

    @Override
    public void printSource(final PrintWriter out) {
        out.print(Token.TOKEN_CMS_RENDER.getText());
        // len is the last index; -1 means there are no parameters, so only the opening and close
        // tokens are written.
        final int len = _params.size() - 1;
        if (len != -1) {
            int i = 0;
            while (i < len) {
                printParam(out, (Statement) _params.get(i));
                out.print(", ");
                i++;
            }
            printParam(out, (Statement) _params.get(len));
        }
        out.print(Token.TOKEN_CLOSE.getText());
    }

    private void printParam(final PrintWriter out, final Statement s) {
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
        if (_params.size() == 0) {
            throw new ParsingError("missing parameter render template name", getSourceLine(), getSourceColumn());
        }
    }
}
