package de.galbevo.or.impl.generic;

import de.galbevo.common.function.UnaryFunction;
import de.galbevo.or.CaseMode;

import java.io.Serializable;
import java.util.Collection;

/**
 *  Interface to check for valid and unique column names.
 */
public interface IdentifierValidator extends Serializable {

    /**
     * Add a number of identifiers which will be not used to the list.
     * @param forbiddenIdentifieres the identifieres to add to the list
     */
    void addForbiddenIdentifieres(Collection<String> forbiddenIdentifieres);

    /**
     * Returns a valid database identifier.
     *
     * @param name  The original identifier name
     * @return      the valid name
     */
    String getValidIdentifier(String name);

    /**
     * Returns a valid and unique database identifier.
     *
     * @param name  The original identifier name
     * @return      the unique name
     */
    String unifyName(String name);

    /**
     * Returns a unique name based on {@code preferredName}.
     *
     * @param preferredName  The name of the column we want
     * @param alternatives   list of all fields
     * @return String        unique column name
     */
    String unifyName(String preferredName, Collection<String> alternatives);

    /**
     * Unify name.
     * @param preferredName the name to use
     * @param predicate function which is called to check if the name is ok
     * @return the unified name
     */
    String unifyName(String preferredName, UnaryFunction<Boolean, String> predicate);

    /**
     * Set a list of identifiers which may not be used.
     * @param identifiers the list of identifiers to add to the list
     */
    void setIdentifiersInUse(Collection<String> identifiers);

    /**
     * Returns whether this column name is already in use.
     *
     * @param alias  the potential column name
     * @return boolean status of usage
     */
    boolean isInUse(String alias);

    /**
     * Strip character if necessary...
     * @param name  column name
     * @return      unique name
     */
    String convert(String name);

    /**
     * Set the maximum allowed identifier length.
     * @param maxLength the maximum length
     */
    void setMaxLength(int maxLength);

    /**
     * Set the case mode of the current identifier set.
     * @param caseMode the case mode
     */
    void setCaseMode(CaseMode caseMode);
}
