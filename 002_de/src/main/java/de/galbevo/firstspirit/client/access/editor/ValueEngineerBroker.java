package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.agency.AbstractSpecialistsBroker;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

/**
 * Specialist broker providing its own ReferenceTransformationAgent and delegating all other specialist types.
 */
class ValueEngineerBroker extends AbstractSpecialistsBroker {

    private final SpecialistsBroker _broker;
    private ReferenceTransformationAgentImpl _referenceTransformationAgent;

    ValueEngineerBroker(final SpecialistsBroker broker) {
        _broker = broker;
    }

    @Override
    public <S> S requestSpecialist(final SpecialistType<S> type) {
        // try local first
        if (ReferenceTransformationAgent.TYPE.equals(type)) {
            // Created on first request and returned for every later one, so all callers share one
            // agent.
            if (_referenceTransformationAgent == null) {
                // Built on the wrapped broker, not on this one.
                _referenceTransformationAgent = new ReferenceTransformationAgentImpl(_broker);
            }
            return type.cast(_referenceTransformationAgent);
        }
        // then delegate to the wrapped broker
        return _broker.requestSpecialist(type);
    }
}
