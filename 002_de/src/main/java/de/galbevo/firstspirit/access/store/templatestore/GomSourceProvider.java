package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomValidationError;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.forms.FormData;

/**
 * Provides access to sources defining the data model.
 */
public interface GomSourceProvider extends IDProvider {
    /**
     * Returns the GOM source.
     *
     * @return the source as a String.
     */
    String getGomSource();

    /**
     * Sets the GOM definition to this store element.
     *
     * @param source the GOM definition.
     * @throws de.galbevo.firstspirit.access.template.ParsingError if parsing failed for this command
     */
    void setGomSource(final String source) throws ParsingError;

    /**
     * Returns the form layout default values of the command.
     *
     * @return the form layout default values as a {@link FormData} object.
     */
    FormData getFormDefaults();

    /**
     * Sets the form layout default values to the command.
     *
     * @param defaults the form layout default values as a {@link FormData} object.
     */
    void setFormDefaults(FormData defaults);

    /**
     * Returns the form layout default values of the command.
     * @return the form layout default values as a {@link Data} object.
     * @throws de.galbevo.firstspirit.access.template.ParsingError if parsing failed for this command
     * @deprecated use {@link #getFormDefaults()}
     */
    @Deprecated
    Data getDefaults() throws ParsingError;

    /**
     * Sets the form layout default values to the command.
     *
     * @param defaults the form layout default values as a {@link Data} object.
     * @deprecated use {@link #setFormDefaults(FormData)}
     */
    @Deprecated
    void setDefaults(Data defaults);

    /**
     * Returns the GOM editor definition object for the command.
     *
     * @return the GOM editor configuration.
     * @throws de.galbevo.firstspirit.access.template.ParsingError if parsing failed for this command
     */
    GomEditorProvider getGomProvider() throws ParsingError;

    /**
     * Sets the GOM editor definition object for the command.
     *
     * @param provider  the GOM editor configuration.
     * @throws de.galbevo.firstspirit.access.template.ParsingError if parsing failed for this command
     * @throws GomValidationError if the configuration is not valid
     */
    void setGomProvider(final GomEditorProvider provider) throws ParsingError, GomValidationError;
}
