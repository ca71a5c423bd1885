/*
 * Renders a loop statement: print evaluates the loop expression, turns the result into an Iterator
 * (an iterator, an iterable, a map's entries or an array), and hands it with the body to a fresh
 * LoopEvaluator. The LoopEvaluator pushes itself as a context, so the body can read the loop
 * variable and the "#for" object with its index, first and last flags; it pops itself when the
 * loop ends. Calling BREAK, CONT or CONTINUE on that object throws a shared singleton error, which
 * the loop catches to stop or to skip to the next element. Evaluation failures and values that
 * cannot be iterated are logged, and nothing is printed.
 */
package de.galbevo.firstspirit.parser.impl;

import de.galbevo.common.ApiDoc;
import de.galbevo.firstspirit.access.template.CmsFor;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.TemplateElement;
import de.galbevo.firstspirit.parser.AbstractContext;
import de.galbevo.firstspirit.parser.Printable;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/** CMS_FOR implementation */
public class CmsForImpl extends AbstractPrintable implements CmsFor {

    /**
     * Thrown by BREAK and caught around the whole loop in LoopEvaluator.eval. It extends Error
     * rather than Exception, so catch (Exception) blocks in body elements such as CmsIfImpl.print
     * let it pass up to the loop.
     */
    private static final class BreakIteration extends Error {
        static final BreakIteration INSTANCE = new BreakIteration();
        private static final long serialVersionUID = 0L;

        /**
         * No stack is captured, so the one shared instance is cheap to throw again and again.
         */
        @Override
        public Throwable fillInStackTrace() {
            return this;
        }
    }

    /**
     * Thrown by CONT and CONTINUE and caught around a single body print, so the loop moves on to
     * the next element. Like BreakIteration it is an Error, so catch (Exception) blocks in the
     * body do not swallow it.
     */
    private static final class ContinueIteration extends Error {
        static final ContinueIteration INSTANCE = new ContinueIteration();
        private static final long serialVersionUID = 0L;

        @Override
        public Throwable fillInStackTrace() {
            return this;
        }
    }

    /**
     * Context pushed for the length of one loop; it exposes the loop variable, and itself under
     * "#for". Its fields are overwritten on each step before the body prints.
     */
    public static class LoopEvaluator extends AbstractContext {
        private static final String NAME = "#for";

        private final String _variableName;

        private Object _variableValue;

        private boolean _first;

        private boolean _last;

        private int _index;

        /**
         * _first starts true, although eval sets it again on every step from the index.
         */
        private LoopEvaluator(final String variableName) {
            _variableName = variableName;
            _first = true;
        }

        @Override
        protected Object _getValue(final String variableName) {
            // The loop variable is checked before "#for", so a loop variable named "#for" hides
            // this object; any other name gives null here.
            if (_variableName.equals(variableName)) {
                return _variableValue;
            }
            if (NAME.equals(variableName)) {
                return this;
            }
            return null;
        }

        @Override
        public Set<String> getVariableNames() {
            final HashSet<String> names = new HashSet<String>();
            names.add(_variableName);
            names.add(NAME);
            return Collections.unmodifiableSet(names);
        }

        public int getIndex() {
            return _index;
        }

        public boolean isLast() {
            return _last;
        }

        public boolean isFirst() {
            return _first;
        }

        @Override
        public String getName() {
            return NAME;
        }

        @ApiDoc(comment = "break loop", since = "5.0.9")
        public void BREAK() {
            throw BreakIteration.INSTANCE;
        }

        @ApiDoc(comment = "continue with next loop iteration", since = "5.0.9")
        public void CONT() {
            throw ContinueIteration.INSTANCE;
        }

        @ApiDoc(comment = "continue with next loop iteration", since = "5.0.9")
        public void CONTINUE() {
            CONT();
        }

        @Override
        public void setVariableValue(final String variableName, final Object value) {
            // Assignments made inside the body go to the enclosing context, not to this one, so
            // only the iteration itself changes the loop variable.
            getParentContext().setVariableValue(variableName, value);
        }

        /**
         * Precondition: the iterator has at least one element, because next is called before
         * hasNext; print checks this. Each step reads the next element and then asks hasNext, so
         * _last is known before the body prints. For a two-element list, step 0 has first=true and
         * last=false, and step 1 has index 1, first=false and last=true.
         */
        private void eval(final Iterator<?> it, final Evaluator e, final Printable body) throws IOException {
            e.pushContext(this);
            try {
                _index = 0;
                boolean hasNext = true;
                for (; hasNext; ++_index) {
                    _first = 0 == _index;
                    _variableValue = it.next();
                    hasNext = it.hasNext();
                    _last = !hasNext;
                    try {
                        body.print(e);
                    } catch (final ContinueIteration ci) {
                        continue;
                    }
                }
            } catch (final BreakIteration bi) {
                return;
            } finally {
                e.popContext();
            }
        }
    }

    private String _variableName;
    private Expression _loopExpression;
    private Printable _body;

    public CmsForImpl(final int line, final int col) {
        super(line, col);
    }

    @Override
    public String getInfo() {
        return "$CMS_FOR( " + _variableName + ", " + _loopExpression + " )$";
    }

    public void setVariableName(final String variableName) {
        _variableName = variableName;
    }

    @Override
    public String getVariableName() {
        return _variableName;
    }

    public void setLoopExpression(final Expression loopExpression) {
        _loopExpression = loopExpression;
    }

    @Override
    public TemplateElement getLoopExpression() {
        return _loopExpression;
    }

    public void setBody(final Printable body) {
        _body = body;
    }

    @Override
    public TemplateElement getBody() {
        return _body;
    }

    @Override
    public int getChildCount() {
        return 2;
    }

    @Override
    public TemplateElement getChildAt(final int index) {
        switch (index) {
        case 0:
            return _loopExpression;
        case 1:
            return _body;
        default:
            throw new IndexOutOfBoundsException(Integer.toString(index));
        }
    }

    @Override
    public void print(final Evaluator e) throws IOException {
        final Object toIterate;
        try {
            toIterate = _loopExpression.eval(e);
        } catch (final Exception exc) {
            e.logError("Cannot evaluate loop expression: " + exc, exc);
            return;
        }
        if (toIterate == null) {
            e.logError("Loop expression evaluates to null");
            return;
        }
        // The order of checks matters: an Iterator is used as is and is consumed, an Iterable
        // supplies a new iterator, and a Map yields its Map.Entry objects.
        final Iterator<?> it;
        if (toIterate instanceof Iterator<?>) {
            it = (Iterator<?>)toIterate;
        } else if (toIterate instanceof Iterable<?>) {
            it = ((Iterable<?>)toIterate).iterator();
        } else if (toIterate instanceof Map<?, ?>) {
            it = ((Map<?, ?>)toIterate).entrySet().iterator();
        } else if (toIterate.getClass().isArray()) {
            final int len = Array.getLength(toIterate);
            it = new Iterator<Object>() {
                int index;

                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public boolean hasNext() {
                    return index < len;
                }

                @Override
                public Object next() {
                    if (index == len) {
                        throw new NoSuchElementException();
                    }
                    // The finally advances index only after Array.get has read the current slot.
                    try {
                        return Array.get(toIterate, index);
                    } finally {
                        ++index;
                    }
                }
            };
        } else {
            e.logError("Cannot iterate over: " + toIterate.getClass());
            return;
        }
        try {
            // An empty source never creates a LoopEvaluator, so the body is not printed and no
            // context is pushed.
            if (it.hasNext()) {
                new LoopEvaluator(_variableName).eval(it, e, _body);
            }
        } catch (final Exception ex) {
            rethrowOrLog(e, ex);
        }
    }

    @Override
    public void printSource(final PrintWriter out) {
        // Rebuilds the template text: the opening token, the variable name and the expression, the
        // close token, the body and the end token.
        out.print(Token.TOKEN_CMS_FOR.getText());
        out.print(_variableName);
        out.print(", ");
        _loopExpression.printSource(out);
        out.print(Token.TOKEN_CLOSE.getText());
        _body.printSource(out);
        out.print(Token.TOKEN_CMS_END_FOR.getText());
    }
}
