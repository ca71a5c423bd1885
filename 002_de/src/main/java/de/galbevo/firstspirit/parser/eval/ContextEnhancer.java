/*
 * Static template helpers that read and change a Context through variable access by name, its
 * name, its parent and its variable names. Each helper delegates directly to the Context.
 */
package de.galbevo.firstspirit.parser.eval;

import de.galbevo.firstspirit.access.template.Context;
import de.galbevo.firstspirit.access.template.Evaluator;

import java.util.Set;

public final class ContextEnhancer {
    private ContextEnhancer() {
    }

    /**
     * Content is not inspected, so emptiness tests on a context always fail.
     */
    public static boolean isEmpty(final Evaluator evaluator, final Context instance) {
        // context is NEVER empty
        return false;
    }

    /**
     * Returns the context itself so that set calls can be chained.
     */
    public static Object set(final Evaluator evaluator, final Context context, final String attributeName, final Object attributeValue) {
        context.setVariableValue(attributeName, attributeValue);
        return context;
    }

    public static String name(final Evaluator evaluator, final Context context) {
        return context.getName();
    }

    /**
     * get and getVariableValue give the same result.
     */
    public static Object get(final Evaluator evaluator, final Context context, final String variableName) {
        return context.getVariableValue(variableName);
    }

    public static Object getVariableValue(final Evaluator evaluator, final Context context, final String variableName) {
        return context.getVariableValue(variableName);
    }

    public static void setVariableValue(final Evaluator evaluator, final Context context, final String variableName, final Object value) {
        context.setVariableValue(variableName, value);
    }
    
    public static Context getSuper(final Evaluator evaluator, final Context context) {
        return context.getParentContext();
    }

    public static Set variableNames(final Evaluator evaluator, final Context context) {
        return context.getVariableNames();
    }
}
