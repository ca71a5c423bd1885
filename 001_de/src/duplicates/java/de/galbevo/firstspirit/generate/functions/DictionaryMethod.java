/*
 * A 'dictionary' template method that accepts only named parameters and, when evaluated, builds a
 * Dictionary mapping each parameter name to the Map its expression yields. Null values and values
 * that are neither Map nor Set are logged and skipped, and Sets are skipped without a message. In
 * a generation context, the project's master language abbreviation becomes the dictionary's
 * fallback.
 */
package de.galbevo.firstspirit.generate.functions;

import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.generate.AbstractGenerationContext;
import de.galbevo.firstspirit.parser.impl.MethodImpl;
import de.galbevo.firstspirit.parser.impl.NamedParameter;

import java.util.Map;
import java.util.Set;

public class DictionaryMethod extends MethodImpl {

    public static final String NAME = "dictionary";

    public DictionaryMethod(int line, int col) {
        super(NAME, line, col);
    }

    @Override
    public void addParameter(Expression param) throws ParsingError {
        // Positional arguments are rejected when the template is parsed, not when it is evaluated.
        if (!(param instanceof NamedParameter)) {
            throw new ParsingError("illegal argument for 'dictionary'", param.getSourceLine(), param.getSourceColumn());
        }
        super.addParameter(param);
    }

    public Object eval(Evaluator evaluator) throws Exception {
        Dictionary dictionary = new Dictionary();
        for (Expression param : fs_access_066()) {
            if (param instanceof NamedParameter) {
                NamedParameter np = (NamedParameter) param;
                Expression expr = np.getExpression();
                Object o = expr.eval(evaluator);
                if (o == null) {
                    evaluator.logError(expr.getSourceLine(), expr.getSourceColumn(), "illegal value for dictionary: null");
                    continue;
                }
                if (! (o instanceof Map)) {
                    // A Set value is dropped silently; only other non-Map types are logged.
                    if (! (o instanceof Set)) {
                        evaluator.logError(expr.getSourceLine(), expr.getSourceColumn(), "illegal value for dictionary: " + o.getClass());
                    }
                    continue;
                }
                dictionary.put(np.getName(), (Map) o);
            }
        }
        // Other evaluators leave the fallback unset.
        if (evaluator instanceof AbstractGenerationContext) {
            dictionary.setFallback(((AbstractGenerationContext) evaluator).getUserService().getProject().getMasterLanguage().getAbbreviation());
        }
        return dictionary;
    }

}
