package de.galbevo.firstspirit.access.template;

import java.util.Set;

/**
 * Represents a value context of a template.
 */
public interface Context {
    /**
     * Returns the name of this context.
     *
     * @return the name of this context
     */
    String getName();

    /**
     * Returns the value for the given variable if it is defined within this or a parent context.
     *
     * @param name
     *         the name of the variable
     * @return the value of the variable or {@code null} if it is not defined
     */
    Object getVariableValue(String name);

    /**
     * Returns the value for the given variable only if it is defined <em>within this</em> context.
     *
     * @param name
     *         the name of the variable
     * @return the value of the variable or {@code null} if it is not defined
     */
    Object getDefinedVariableValue(String name);

    /**
     * Used to set the value for a variable in context.
     *
     * @param name
     *         the name of the variable
     * @param value
     *         the new value for the given variable
     */
    void setVariableValue(String name, Object value);

    /**
     * Used to remove the definition for a defined variable in context.
     * Returns the value of the removed variable.
     *
     * @param name
     *         the name of the variable
     * @return the value of the variable that was just removed
     */
    Object removeVariable(String name);

    /**
     * Sets the parent context for this context.
     *
     * @param parentContext
     *         the parent context
     * @see #getParentContext()
     */
    void setParentContext(Context parentContext);

    /**
     * Returns the parent context for this context.
     *
     * @return the parentContext The parent context or {@code null} if this is the main context
     * @see #setParentContext(Context)
     */
    Context getParentContext();

    /**
     * Returns the set of names of all variables defined within this context (excluding all parent
     * variable names).
     *
     * @return a set of names of all variable that are defined within this context (excluding all parent variable names)
     */
    Set<String> getVariableNames();
}
