package de.galbevo.firstspirit.access.template;

/**
 * A <i>headerValue</i> represents i.e. the content of a template between tags looking like this:
 * <BR><code>$(:FOO)this</code>
 * <BR>or
 * <BR><code>$(:BAR|en)that</code>
 * They support multiple languages.
 */
public interface HeaderValue extends TemplateElement {
    /**
     * Returns the name of the variable.
     * 
     * @return the name of the variable.
     */
    String getVariableName();

    /**
     * Sets the name of the variable.
     * 
     * @param variableName
     *            the new name of the variable.
     */
    void setVariableName(String variableName);

    /**
     * Sets the value for the given locale and with the given info.
     * 
     * @param locale
     *            the locale for which the value should be set.
     * @param info
     *            information about the new value.
     * @param document
     *            the new value.
     */
    void setValue(String locale, String info, TemplateDocument document);

    /**
     * Returns the value for the given locale.
     * 
     * @param locale
     *            the locale for which the value should be retrieved.
     * @param info
     *            information about the value.
     * @return the value for the given locale or <code>null</code>.
     */
    TemplateDocument getValue(String locale, String info);
}
