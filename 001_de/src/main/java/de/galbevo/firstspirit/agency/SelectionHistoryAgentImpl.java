package de.galbevo.firstspirit.agency;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.ServiceNotFoundException;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.client.control.SelectionHistoryService;

import java.util.Collection;
import java.util.Collections;

/**
 * Default implementation of {@link SelectionHistoryAgent}: hands on to the {@link SelectionHistoryService}
 * the client registered at its connection.
 */
public class SelectionHistoryAgentImpl implements SelectionHistoryAgent {

    private final SpecialistsBroker _broker;

    public SelectionHistoryAgentImpl(final SpecialistsBroker broker) {
        _broker = broker;
    }

    /**
     * Every call looks up the service anew, so the agent works before login and uses the service
     * once the connection provides it.
     */
    @Override
    public Collection<IDProviderReference> getHistory() {
        final SelectionHistoryService service = getService();
        // Without a service the history is empty, never null.
        return service != null ? service.getHistory() : Collections.<IDProviderReference>emptyList();
    }

    @Override
    public void add(final IDProvider element, final String symbolicProjectName) {
        final SelectionHistoryService service = getService();
        // Without a service the selection is not remembered.
        if (service != null) {
            service.addElement(element, symbolicProjectName);
        }
    }

    @Override
    public IDProvider getLastElement(final Filter<StoreElement> filter) {
        final SelectionHistoryService service = getService();
        return service != null ? service.getLastElement(filter) : null;
    }

    private SelectionHistoryService getService() {
        // requestSpecialist may yield null; a missing services broker is treated like a missing
        // service.
        final ServicesBroker servicesBroker = _broker.requestSpecialist(ServicesBroker.TYPE);
        if (servicesBroker == null) {
            return null;
        }
        try {
            return servicesBroker.getService(SelectionHistoryService.class);
        } catch (final ServiceNotFoundException e) {
            // not logged in yet: no history
            return null;
        }
    }
}
