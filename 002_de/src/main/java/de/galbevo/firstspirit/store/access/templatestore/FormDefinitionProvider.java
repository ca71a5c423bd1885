/*
 * Interface for fetching a form definition as a GomEditorProvider, controlled by an EnumSet of
 * VALIDATE, UPDATE and RELEASE options; failures surface as ParsingError or GomValidationError.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomValidationError;
import de.galbevo.firstspirit.access.template.ParsingError;

import java.util.EnumSet;

public interface FormDefinitionProvider {

    @SuppressWarnings("javadoc")
      enum Option {
        VALIDATE,
        UPDATE,
        RELEASE
    };

    GomEditorProvider getFormDefinition (EnumSet<Option> options) throws ParsingError, GomValidationError;
}
