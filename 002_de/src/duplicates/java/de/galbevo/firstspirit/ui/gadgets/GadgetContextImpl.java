package de.galbevo.firstspirit.ui.gadgets;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.module.GadgetContext;

/**
 * Implements the {@link GadgetContext} interface.
 *
 * @param <G>
 *            GOM type param of context
 *
 */
public class GadgetContextImpl<G extends GomElement> implements GadgetContext<G> {

	/**
	 * All state is final and set once, so a context never changes after creation.
	 */
	private final SpecialistsBroker _broker;
	private final GadgetSteward _steward;
	private final G _gom;
	private final Store.Type _storeType;
	private final IDProvider _element;
	private final Language _persistencyLanguage;
	private final boolean _release;
	private final boolean _defaultMode;

	/**
	 * Factory method to instantiate a context.
	 *
	 * @param <G>
	 *            the GOM type
	 * @param broker
	 *            the delegate services
	 * @param steward
	 *            the related steward
	 * @param gom
	 *            the related gom
	 * @param storeType
	 *            type of the store
	 * @param element
	 *            transient or persistent
	 * @param persistencyLanguage
	 *            language if applicable
	 * @param release
	 *            the edit mode
	 * @param defaultMode
	 *            true if it's default mode
	 * @return the new context
	 */
	public static <G extends GomElement> GadgetContextImpl<G> with(final SpecialistsBroker broker,
			final GadgetSteward steward, final G gom, final Store.Type storeType,
			final IDProvider element, final Language persistencyLanguage,
			final boolean release, final boolean defaultMode) {
		// Arguments are passed through in the same order; no checks are made, so null values are
		// stored as given.
		return new GadgetContextImpl<>(broker, steward, gom, storeType,
				element, persistencyLanguage,
				release, defaultMode);
	}

	/**
	 * Constructor for an implementation.
	 *
	 * @param broker
	 *            service broker
	 * @param steward
	 *            parent steward
	 * @param gom
	 *            the gom.
	 * @param storeType
	 *            is store or infostore
	 * @param element
	 *            owner element
	 * @param persistencylanguage
	 *            language
	 * @param release
	 *            release mode
	 * @param defaultMode
	 *            true if it's writing the default mode
	 */
	protected GadgetContextImpl(final SpecialistsBroker broker,
			final GadgetSteward steward, final G gom,
			final Store.Type storeType, final IDProvider element,
			final Language persistencylanguage, final boolean release, final boolean defaultMode) {
		// Fields are stored without null checks; callers supply whatever applies to the store and
		// element.
		_storeType = storeType;
		_element = element;
		_gom = gom;
		_persistencyLanguage = persistencylanguage;
		_steward = steward;
		_release = release;
		_broker = broker;
		_defaultMode = defaultMode;
	}

	@Override
	public boolean isRelease() {
		return _release;
	}

	@Override
	public boolean isDefault() {
		return _defaultMode;
	}

	@Override
	public String getFormUid() {
		// Not cached: each call asks the steward, so the result follows the steward's current
		// form.
		return _steward.getFormUid();
	}

	@Override
	public G getGom() {
		return _gom;
	}

	@Override
	public Language getPersistencyLanguage() {
		return _persistencyLanguage;
	}

	@Override
	public Language getDisplayLanguage() {
		// Also delegated, so the value follows the language currently selected in the steward,
		// unlike the fixed persistency language.
		return _steward.getDisplayLanguage();
	}

	@Override
	public SpecialistsBroker getBroker() {
		return _broker;
	}

	@Override
	public IDProvider getElement() {
		return _element;
	}

	@Override
	public Store.Type getStoreType() {
		return _storeType;
	}

	/**
	 * Only subclasses and classes in this package reach the steward.
	 */
	protected GadgetSteward getSteward() {
		return _steward;
	}

}
