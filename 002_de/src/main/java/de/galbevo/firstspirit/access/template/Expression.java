package de.galbevo.firstspirit.access.template;

/**
 * An expression is an element that can be evaluated to an object.
 */
public interface Expression extends TemplateElement {
    /**
     * Evaluates this expression and returns the result.
     *
     * @param evaluator The {@code Evaluator} to use for this expression.
     * @return The evaluated object of this expression (may be {@code null}).
     * @throws Exception if any error occurred during evaluation.
     */
    Object eval(Evaluator evaluator) throws Exception;
}
