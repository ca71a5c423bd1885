/*
 * Concrete action context that hands the broker, an optional source and the scope to its base
 * class.
 */
package de.galbevo.firstspirit.ui.actions;

import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

public class DefaultActionContext extends AbstractActionContext {

    public DefaultActionContext(final SpecialistsBroker broker, final Scope scope) {
        // Contexts built without a source pass null as their source.
        this(broker, null, scope);
    }

    public DefaultActionContext(final SpecialistsBroker broker, final Object source, final Scope scope) {
        super(broker, source, scope);
    }

    public <S> S requestLocalSpecialist(final SpecialistType<S> specialistType) {
        // Every local specialist lookup yields null, whatever type is asked for.
        return null;
    }
}
