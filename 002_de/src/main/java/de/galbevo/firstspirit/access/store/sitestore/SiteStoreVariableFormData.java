package de.galbevo.firstspirit.access.store.sitestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;

/**
 * Provides methods to modify/delete the data of a site store.
 * Set values with put(&lt;language&gt;, &lt;variable name&gt;, &lt;new value&gt;).
 * Access values with get(&lt;language&gt;, &lt;variable name&gt;).
 *
 * @see FormData
 * @see SiteStoreFolder#getFormData()
 */
public interface SiteStoreVariableFormData extends FormData {

    /**
     * Creates a new variable in the site store.
     *
     * @param language     the language
     * @param variableName the name of the variable
     * @return the created FormField
     */
    FormField<String> createVariable(Language language, String variableName);

    /**
     * Removes a variable from the site store.
     *
     * @param variableName the variable name
     */
    void removeVariable(String variableName);

    /**
     * {@inheritDoc}
     */
    @Override
    FormField<String> get(Language language, String variableName) throws NoSuchFormFieldException;

}
