/*
 * Renders a conditional: print evaluates the condition and prints the then branch only when the
 * value is Boolean.TRUE; otherwise it prints the optional else branch. Undefined and null
 * conditions produce warnings, but they then fall through to the else branch like any other value
 * that is not true. printSource rebuilds the template text and chains an else-if branch without an
 * extra else token.
 */
package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.CmsIf;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.TemplateElement;
import de.galbevo.firstspirit.parser.Printable;
import de.galbevo.firstspirit.parser.eval.Undefined;

import java.io.IOException;
import java.io.PrintWriter;

public class CmsIfImpl extends AbstractPrintable implements CmsIf {

    final Expression _condition;
    Printable _then;
    Printable _else;

    public CmsIfImpl(final int line, final int col, final Expression condition) {
        super(line, col);
        _condition = condition;
    }

    @Override
    public TemplateElement getCondition() {
        return _condition;
    }

    @Override
    public String getInfo() {
        return "$CMS_IF( " + _condition + " )$";
    }

    public void setThen(final Printable value) {
        _then = value;
    }

    @Override
    public TemplateElement getThen() {
        return _then;
    }

    public void setElse(final Printable value) {
        _else = value;
    }

    @Override
    public TemplateElement getElse() {
        return _else;
    }

    @Override
    public int getChildCount() {
        // The condition and the then branch are always children; the else branch adds a third
        // child only when it is set.
        if (_else == null) {
            return 2;
        } else {
            return 3;
        }
    }

    @Override
    public TemplateElement getChildAt(final int index) {
        switch (index) {
        case 0:
            return _condition;
        case 1:
            return _then;
        case 2:
            // Index 2 without an else branch falls out of the switch to the exception below, which
            // matches a getChildCount of 2.
            if (_else != null) {
                return _else;
            }
            break;
        default:
            // intentionally ignored
            break;
        }
        throw new IndexOutOfBoundsException(Integer.toString(index));
    }

    @Override
    public void print(final Evaluator e) throws IOException {
        try {
            final Object condition = _condition.eval(e);

            if (condition instanceof Undefined) {
                ((Undefined) condition).warn(e);
            } else if (condition == null) {
                if (e.isDebugging()) {
                    e.logWarning("condition is <null>");
                }
            }

            // Only Boolean.TRUE selects the then branch. A String "true", a nonzero number,
            // Undefined or null all select the else branch, or print nothing when there is none.
            if (Boolean.TRUE.equals(condition)) {
                e.print(_then);
            } else if (_else != null) {
                e.print(_else);
            }
        } catch (final Exception ex) {
            rethrowOrLog(e, ex);
        }
    }

    @Override
    public void printSource(final PrintWriter out) {
        out.print(Token.TOKEN_CMS_IF.getText());
        _condition.printSource(out);
        out.print(Token.TOKEN_CLOSE.getText());
        _then.printSource(out);
        if (_else != null) {
            // An else branch that is a CmsElsif is printed directly, without the else token in
            // front.
            if (!(_else instanceof CmsElsif)) {
                out.print(Token.TOKEN_CMS_ELSE.getText());
            }
            _else.printSource(out);
        }
        out.print(Token.TOKEN_CMS_END_IF.getText());
    }
}
