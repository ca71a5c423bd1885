package de.galbevo.firstspirit.parser.eval;

import de.galbevo.common.ApiDoc;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.parser.ContextImpl;
import de.galbevo.firstspirit.parser.Printable;
import de.galbevo.firstspirit.parser.impl.Closure;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Map;

/**
 * Functions of the {@link de.galbevo.firstspirit.parser.Printable Printable} interface.
 */
public final class PrintableEnhancer {
    // prevent instantiation
    private PrintableEnhancer() {
    }

    /**
     * Prints a given Printable instance.
     *
     * @param evaluator - the current evaluator
     * @param printable - the printable
     */
    public static void print(final Evaluator evaluator, final Printable printable) throws IOException {
        printable.print(evaluator);
    }

    /**
     * A string representation of both Printables is concatenated
     */
    public static String plus(final Evaluator evaluator, final Printable printable, final Printable append) throws Exception {
        return toString(evaluator, printable) + toString(evaluator, append);
    }

    /**
     * A string representation of the given Printable is appended with the given object
     */
    public static Object plus(final Evaluator evaluator, final Printable printable, final Object append) throws Exception {
        // The concatenation is delegated back to the evaluator so the right side picks the string
        // plus overload matching its runtime type.
        return evaluator.invokeMethod(toString(evaluator, printable), "plus", Collections.singletonList(append));
    }

    /**
     * Returns a string representation of the given printable.
     */
    public static String toString(final Evaluator evaluator, final Printable printable) throws IOException {
        final Writer oldOut = evaluator.getOut();
        final StringWriter out = new StringWriter();

        // Output is redirected into a buffer and restored in finally, so the caller's writer comes
        // back even if printing throws.
        evaluator.setOut(out);
        try {
            printable.print(evaluator);
        } finally {
            evaluator.setOut(oldOut);
        }

        return out.toString();
    }

    /**
     * Runs a AST::Expressions printing.
     * Puts a new "eval" context onto the stack and removes it afterwards.
     *
     * @param evaluator - the current evaluator
     * @param expr - the expression
     */
    public static void eval(final Evaluator evaluator, final Printable expr) throws IOException {
        // The "eval" context is always popped in finally, keeping the context stack balanced when
        // printing fails.
        evaluator.pushContext(new ContextImpl("eval"));
        try {
            evaluator.print(expr);
        } finally {
            evaluator.popContext();
        }
    }

    /**
     * Creates a new Closure based on the given AST::Expressions.
     *
     * @return new Closure
     * @see de.galbevo.firstspirit.parser.impl.Closure
     */
    public static Closure eval(final Evaluator evaluator, final Printable expr, final Map<String, Object> locals) {
        return new Closure(expr, locals, evaluator);
    }

    @ApiDoc(comment = "Converts the text to a number. This may fail if the text does not contain a valid number.", since = "3.1")
    @SuppressWarnings("unused")
    public static Number toNumber(final Evaluator evaluator, final Printable self) throws IOException {
        // The printable is rendered to text first; parsing may fail if the output is not a valid
        // number.
        final String string = toString(evaluator, self);
        return StringEnhancer.toNumber(evaluator, string);
    }
}
