package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.agency.AbstractSpecialistsBroker;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

/**
 * Internal implementation of a {@link ValueEngineerContext}.
 *
 * @param <F> specifying the class of GOM form element the {@link ValueEngineer} relies on.
 */
final class ValueEngineerContextImpl<F extends GomFormElement> extends AbstractSpecialistsBroker implements ValueEngineerContext<F> {

    private final F _gom;
    private final Language _language;
    private final boolean _release;
    private final SpecialistsBroker _broker;

    ValueEngineerContextImpl(final SpecialistsBroker broker, final F gom, final Language language, final boolean release) {
        _broker = broker;
        _gom = gom;
        _language = language;
        _release = release;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public F getGom() {
        return _gom;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SpecialistsBroker getBroker() {
        // Returns this context rather than the wrapped broker. Specialists requested through it
        // pass through requestSpecialist below and receive the construction agent bound to this
        // context.
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Language getLanguage() {
        return _language;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRelease() {
        return _release;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <S> S requestSpecialist(final SpecialistType<S> type) {

        // construction agent bound to this context's language and release state
        if (ReferenceConstructionAgent.TYPE == type) {
            // Matched by identity, so only the TYPE constant itself is served here. Every request
            // gets a new agent carrying this context's language and release flag. Any other type
            // goes to the wrapped broker.
            return type.cast(new ReferenceConstructionAgentImpl(this, _language, _release));
        }

        // try parent
        return _broker.requestSpecialist(type);
    }
}
