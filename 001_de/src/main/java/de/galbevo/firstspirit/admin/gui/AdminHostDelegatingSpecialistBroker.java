/*
 * Supplies a specialists broker over a GuiHost whose createSpecialist only builds an
 * OperationAgent and returns null for every other specialist type. That agent builds request,
 * form-dialog and process operations bound to this broker. It hands any other operation type to
 * the delegate broker's own agent, or answers null when there is none.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.agency.AbstractGuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.OperationType;
import de.galbevo.firstspirit.agency.ProcessOperation;
import de.galbevo.firstspirit.agency.ProcessOperationImpl;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.RequestOperationImpl;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.operations.ShowFormDialogOperation;
import de.galbevo.firstspirit.ui.operations.ShowFormDialogOperationImpl;

public class AdminHostDelegatingSpecialistBroker extends AbstractGuiHostDelegatingSpecialistsBroker {
    public AdminHostDelegatingSpecialistBroker(GuiHost guiHost) {
        super(guiHost, null);
    }

    @Override
    protected <S> S createSpecialist(final SpecialistType<S> specialistType) {
        // The agent keeps this broker for the operations it builds itself, and the delegate broker
        // only to look up a fallback agent.
        if (OperationAgent.TYPE.equals(specialistType)) {
            return specialistType.cast(new OperationAgentImpl(this, getBrokerDelegate(specialistType)));
        }
        return null;
    }

    private static class OperationAgentImpl implements OperationAgent {
        private final SpecialistsBroker _broker;
        private final OperationAgent _delegateAgent;

        private OperationAgentImpl(final SpecialistsBroker broker, final SpecialistsBroker delegateBroker) {
            _broker = broker;
            // The fallback agent is fetched once, when the agent is created; without a delegate
            // broker, every operation not built here later resolves to null.
            _delegateAgent = delegateBroker != null ? delegateBroker.requestSpecialist(TYPE) : null;
        }

        @Override
        public <P> P getOperation(final OperationType<P> operationType) {
            if (RequestOperation.TYPE.equals(operationType)) {
                return operationType.cast(new RequestOperationImpl(_broker));
            }
            if (ShowFormDialogOperation.TYPE.equals(operationType)) {
                return operationType.cast(new ShowFormDialogOperationImpl(_broker));
            }
            if (ProcessOperation.TYPE.equals(operationType)) {
                return operationType.cast(new ProcessOperationImpl(_broker));
            }
            // Operation types other than the three above fall through to the delegate agent.
            return _delegateAgent == null ? null : _delegateAgent.getOperation(operationType);
        }
    }
}
