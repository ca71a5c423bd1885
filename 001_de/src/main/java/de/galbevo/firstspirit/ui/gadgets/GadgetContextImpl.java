package de.galbevo.firstspirit.ui.gadgets;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.module.GadgetContext;

/**
 * A class containing context information for gadgets.
 */
public class GadgetContextImpl<G extends GomElement> implements GadgetContext<G> {

	private final SpecialistsBroker _broker;
	private final GadgetSteward _steward;
	private final G _gom;
	private final Store.Type _storeType;
	private final IDProvider _element;
	private final Language _persistencyLanguage;
	private final boolean _release;
	private final boolean _defaultMode;


	/**
	 * Creates a new {@link GadgetContextImpl} with the given arguments.
	 *
	 * @param <G>			the type of the gom element
	 * @param broker		the broker to use
	 * @param steward		the current steward
	 * @param gom			the gom element
	 * @param storeType	    the store type
	 * @param element		the element id provider
	 * @param persistencyLanguage the language
	 * @param release		whether in release mode
	 * @param defaultMode	whether in default mode
	 * @return	a new context with the given parameters
	 */
	public static <G extends GomElement> GadgetContextImpl<G> with(final SpecialistsBroker broker,
		final GadgetSteward steward, final G gom, final Store.Type storeType, final IDProvider element,
		final Language persistencyLanguage, final boolean release, final boolean defaultMode) {
		// The static factory lets the gom type be inferred from the argument, so callers need not
		// spell out the generic type.
		return new GadgetContextImpl<G>(
			broker,
			steward,
			gom,
			storeType,
			element,
			persistencyLanguage,
			release,
			defaultMode
		);
	}

	/**
	 * Creates a new {@link GadgetContextImpl} with the given arguments.
	 *
	 * @param broker		the broker to use
	 * @param steward		the current steward
	 * @param gom			the gom element
	 * @param element		the element id provider
	 * @param storeType the store type
	 * @param persistencylanguage the language
	 * @param release		whether in release mode
	 * @param defaultMode	whether in default mode
	 */
	protected GadgetContextImpl(final SpecialistsBroker broker, final GadgetSteward steward, final G gom,
		final Store.Type storeType,
		final IDProvider element, final Language persistencylanguage, final boolean release, final boolean defaultMode) {
		// Every field is copied as given; no argument is checked for null here.
		_storeType = storeType;
		_element = element;
		_gom = gom;
		_persistencyLanguage = persistencylanguage;
		_steward = steward;
		_release = release;
		_broker = broker;
		_defaultMode = defaultMode;
	}

	public boolean isRelease() {
		return _release;
	}

	public boolean isDefault() {
		return _defaultMode;
	}

	/**
	 * Form UID and display language are never stored in this context; they are read from the
	 * steward on every call, so they follow the steward's current state.
	 */
	public String getFormUid() {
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

	/**
	 * Unlike the persistency language, which is fixed at construction, the display language always
	 * comes from the steward.
	 */
	public Language getDisplayLanguage() {
		return _steward.getDisplayLanguage();
	}

	public SpecialistsBroker getBroker() {
		return _broker;
	}

	public IDProvider getElement() {
		return _element;
	}

	public Store.Type getStoreType() {
		return _storeType;
	}

	/**
	 * The steward is exposed only to subclasses and the package, as the source of the form UID and
	 * the display language.
	 */
	protected GadgetSteward getSteward() {
		return _steward;
	}
}
