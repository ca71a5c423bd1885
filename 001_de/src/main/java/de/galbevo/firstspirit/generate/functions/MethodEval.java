/*
 * Implements the inline "eval" function by parsing the given source string with a new factory from
 * FunctionFactoryImpl. Every function registered there is therefore usable inside the evaluated
 * text. Parse errors and stack overflows are reported as EvalException.
 */
package de.galbevo.firstspirit.generate.functions;

import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.parser.impl.EvalException;
import de.galbevo.firstspirit.parser.impl.Parser;

import java.io.IOException;
import java.io.StringReader;

public class MethodEval extends de.galbevo.firstspirit.parser.impl.MethodEval {

    public MethodEval() {
        super(-1, -1);
    }

    @Override
    protected Object eval(final String source) throws IOException, EvalException {
        try {
            return Parser.parseTemplate(new StringReader(source), FunctionFactoryImpl.createFunctionFactory());
        }
        catch (ParsingError e) {
            // The message quotes the source between --> and <--, so leading and trailing
            // whitespace in it stays visible.
            throw new EvalException("parsing error in 'eval': " + e.getMessage() + ", source -->" + source + "<--", this, null);
        }
        catch (StackOverflowError e) {
            // report a stack overflow from recursive evaluation as an eval exception
            throw new EvalException("stack overflow in 'eval'", this, null);
        }
    }

}
