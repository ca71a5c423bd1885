package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;

/**
 * Collects the references held by a form element of type F; TYPE is the shared
 * ValueEngineerAspectType constant for this interface.
 */
public interface FormReferenceContaining<F extends GomFormElement> {

    ValueEngineerAspectType<FormReferenceContaining<?>> TYPE = new ValueEngineerAspectType<FormReferenceContaining<?>>() {
    };

    Iterable<Reference> collectFormReferences( F formElement );
}
