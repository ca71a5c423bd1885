package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomValidationError;
import de.galbevo.firstspirit.access.template.ParsingError;

/**
 * A provider for {@link GomEditorProvider}s.
 */
public interface FormProvider {

    /**
     * Returns the form definition.
     * @return the form definition
     * @throws de.galbevo.firstspirit.access.template.ParsingError in case of parsing exceptions
     * @throws de.galbevo.firstspirit.access.store.templatestore.gom.GomValidationError in case of
     * validation exceptions
     */
    GomEditorProvider getForm() throws ParsingError, GomValidationError;
}
