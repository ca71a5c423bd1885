package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

/**
 * Default implementation of {@link ShowLockMessageOperation}: shows the lock error through a
 * {@link RequestOperation}.
 */
public class ShowLockMessageOperationImpl implements ShowLockMessageOperation {

    private final SpecialistsBroker _broker;
    /**
     * Both fields are set before perform; either may be null.
     */
    private GuiStoreElement _element;
    private LockException _exception;

    public ShowLockMessageOperationImpl(final SpecialistsBroker broker) {
        _broker = broker;
    }

    @Override
    public void setLockedElement(final GuiStoreElement element) {
        _element = element;
    }

    @Override
    public void setLockException(final LockException exception) {
        _exception = exception;
    }

    @Override
    public void perform() {
        final LocalizationAgent localization = _broker.requireSpecialist(LocalizationAgent.TYPE);
        // Without an exception the message is given a null user.
        final String user = _exception != null ? _exception.getUserLoginName() : null;
        final String details;
        if (_element != null) {
            // With an element the message names its label and id, e.g. "Home (ID=42)"; otherwise
            // the shorter message names only the user.
            details = localization.getMessage("de.galbevo.firstspirit.client_NodeLockedByMsg", _element.getLabel() + " (ID=" + _element.getId() + ")", user);
        } else {
            details = localization.getMessage("de.galbevo.firstspirit.client_NodeLockedMsg", user);
        }
        final RequestOperation operation = _broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE);
        // If no request operation is available, nothing is shown.
        if (operation != null) {
            operation.setKind(RequestOperation.Kind.ERROR);
            // The generic error line comes first, and the details follow on the next line.
            operation.perform(localization.getMessage("de.galbevo.firstspirit.client_NodeLockErrorMsg") + '\n' + details);
        }
    }
}
