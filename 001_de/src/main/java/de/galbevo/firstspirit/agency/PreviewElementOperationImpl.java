package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.ui.operations.PreviewOperation;

import java.util.EventObject;

/**
 * Default implementation of {@link PreviewElementOperation}: media go to the
 * {@link MediaPreviewOperation}, other elements to the {@link PreviewOperation}.
 */
public class PreviewElementOperationImpl implements PreviewElementOperation {

    private final SpecialistsBroker _broker;
    private Language _language;
    private EventObject _inputEvent;

    public PreviewElementOperationImpl(final SpecialistsBroker broker) {
        _broker = broker;
    }

    @Override
    public void setLanguage(final Language language) {
        _language = language;
    }

    @Override
    public void configureFrom(final EventObject inputEvent) {
        _inputEvent = inputEvent;
    }

    @Override
    public void perform(final IDProvider element) {
        // Both kinds of operation are fetched from the same operation agent.
        final OperationAgent operationAgent = _broker.requireSpecialist(OperationAgent.TYPE);
        if (element instanceof Media) {
            final MediaPreviewOperation operation = operationAgent.getOperation(MediaPreviewOperation.TYPE);
            // No registered media preview means nothing is shown and nothing is reported.
            if (operation != null) {
                if (_inputEvent != null) {
                    operation.configureFrom(_inputEvent);
                }
                // The language is passed on even when null, which asks for the
                // language-independent preview.
                operation.setLanguage(_language);
                operation.perform((Media) element);
            }
        } else {
            final PreviewOperation operation = operationAgent.getOperation(PreviewOperation.TYPE);
            if (operation != null) {
                // Only media use the language and the input event; other elements get the plain
                // preview.
                operation.setElement(element);
                operation.perform();
            }
        }
    }
}
