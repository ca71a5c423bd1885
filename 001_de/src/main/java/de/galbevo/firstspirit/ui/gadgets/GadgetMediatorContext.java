package de.galbevo.firstspirit.ui.gadgets;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.module.GadgetComponent;
import de.galbevo.firstspirit.module.GadgetComponentService;

import java.awt.ComponentOrientation;
import java.util.Locale;

/**
 * A class containing context information for gadget mediators and factories.
 *
 * @param <G> the type of the gom element of this context
 * @param <T> the value type the gadget supports
 *
 */
public class GadgetMediatorContext<G extends GomElement, T> {
	public final G _gom;
	public final Class<T> _valueType;
	/**
	 * These fields are public and, unlike the gom and the value type, not final, so code holding
	 * the context can reassign them after construction.
	 */
	public SpecialistsBroker _specialistsBroker;
	public Language _persistencyLanguage;
	public Language _formDefaultLanguage;
	public GadgetSteward _steward;
	public Store.Type _storeType;
	public IDProvider _element;
	public boolean _release;
	private final boolean _defaultMode;
	private final boolean _modifiable;
	private final boolean _metaMode;

	/**
	 * Creates a new {@link GadgetMediatorContext} with the given arguments.
	 *
	 * @param broker the broker to use
	 * @param steward the steward in use
	 * @param gom the gom element of this context
	 * @param valueType the value type of the gadget mediator
	 * @param storeType the store type
	 * @param elementProvider the element id provider
	 * @param persistencyLanguage the language
	 * @param formDefaultLanguage the default form language
	 * @param release whether in release mode
	 * @param defaultMode whether in default mode
	 * @param metaMode determines whether the results are used to generate a gadget tree or for transfer interactions
	 * @param modifiable if the component has to be modifiable
	 */
	private GadgetMediatorContext(
		final SpecialistsBroker broker, final GadgetSteward steward, final G gom, final Class<T> valueType,
		final Store.Type storeType, final IDProvider elementProvider, final Language persistencyLanguage,
		final Language formDefaultLanguage, final boolean release, final boolean defaultMode,
		final boolean metaMode, final boolean modifiable) {
		_specialistsBroker = broker;
		_gom = gom;
		_valueType = valueType;
		_storeType = storeType;
		_element = elementProvider;
		_persistencyLanguage = persistencyLanguage;
		_formDefaultLanguage = formDefaultLanguage;
		_steward = steward;
		_release = release;
		_defaultMode = defaultMode;
		_metaMode = metaMode;
		_modifiable = modifiable;
	}

	/**
	 * Creates a new {@link GadgetMediatorContext} with the given arguments.
	 *
	 * @param <G> the type of the gom element
	 * @param <T> the value type the gadget supports
	 * @param broker the broker to use
	 * @param steward the steward in use
	 * @param gom the gom element of this context
	 * @param valueType the value type of the gadget mediator
	 * @param storeType the store type
	 * @param elementProvider the element id provider
	 * @param persistencyLanguage the language
	 * @param formDefaultLanguage the default language of the form
	 * @param release whether in release mode
	 * @param defaultMode whether in default mode
	 * @param metaMode determines whether the results are used to generate a gadget tree or for transfer interactions
	 * @param modifiable if the component has to be modifiable
	 * @return a new context initialized with the given parameters
	 */
	public static <G extends GomElement, T> GadgetMediatorContext<G, T> from(final SpecialistsBroker broker,
		final GadgetSteward steward, final G gom, final Class<T> valueType,
		final Store.Type storeType,
		final IDProvider elementProvider,
		final Language persistencyLanguage, final Language formDefaultLanguage, final boolean release,
		final boolean defaultMode, final boolean metaMode, final boolean modifiable) {
		return new GadgetMediatorContext<G, T>(
			broker,
			steward,
			gom,
			valueType,
			storeType,
			elementProvider,
			persistencyLanguage,
			formDefaultLanguage,
			release,
			defaultMode,
			metaMode,
			modifiable
		);
	}

	/**
	 * Returns the associated gom element.
	 *
	 * @return the gom element
	 */
	public G getGom() {
		return _gom;
	}

	/**
	 * Returns whether the specialist is in release mode.
	 *
	 * @return whether the specialist is in release mode
	 */
	public boolean isInReleaseMode() {
		return _release;
	}

	/**
	 * Returns whether the specialist is in default mode.
	 *
	 * @return whether the specialist is in default mode
	 */
	public boolean isInDefaultMode() {
		return _defaultMode;
	}

	/**
	 * Determines if the context is in meta mode. Meaning, the specialists using the context attempt to find some
	 * meta information from the GOM. These results are not used to rendering but to generate a tree or to operate for the
	 * transfer process.
	 *
	 * @return return <code>true</code> if this context is in <i>meta</i> mode
	 */
	public boolean isInMetaMode() {
		return _metaMode;
	}

	/**
	 * Determines if the context percepts a right-to-left content, which is obtained via the object's {@link Locale}.
	 *
	 * @return return <code>true</code> if the content of this context is oriented right-to-left
	 */
	public boolean isRightToLeft() {
		// RTL is not relevant in the <EditorValue.SOLE_LANGUAGE>
		if (EditorValue.SOLE_LANGUAGE.equals(_persistencyLanguage)) {
			return false;
		} else if (_gom instanceof GomFormElement && !((GomFormElement) _gom).usesLanguages()) {
			// A form that does not use languages takes its orientation from the form default
			// language; without one, left-to-right is assumed.
			if (_formDefaultLanguage == null) {
				return false;
			}
			final Locale locale = _formDefaultLanguage.getLocale();
			// ComponentOrientation derives the direction from the locale's language; for example
			// Arabic or Hebrew yields right-to-left.
			final ComponentOrientation orientation = ComponentOrientation.getOrientation(locale);
			return !orientation.isLeftToRight();
		}
		// Reached when the persistency language is a real language and either the gom is not a
		// form element or its form uses languages. A null persistency language would throw here.
		final Locale locale = _persistencyLanguage.getLocale();
		final ComponentOrientation orientation = ComponentOrientation.getOrientation(locale);
		return !orientation.isLeftToRight();
	}

	public boolean isModifiable() {
		return _modifiable;
	}

	public Class<T> getValueType() {
		return _valueType;
	}

	public Language getPersistencyLanguage() {
		return _persistencyLanguage;
	}

	public SpecialistsBroker getSpecialistsBroker() {
		return _specialistsBroker;
	}

	public Store.Type getStoreType() {
		return _storeType;
	}

	public IDProvider getElement() {
		return _element;
	}

	/**
	 * The gadget context carries over neither the value type, the form default language, meta mode
	 * nor modifiable. The caller's broker and steward replace this context's own.
	 */
	public GadgetContextImpl<G> toGadgetContext(final SpecialistsBroker broker, final GadgetSteward steward) {
		return GadgetContextImpl.<G>with(
			broker,
			steward,
			_gom,
			_storeType,
			_element,
			_persistencyLanguage,
			_release,
			_defaultMode
		);
	}

	/**
	 * Resolves the value type of the specified gom element. A missing (<code>null</code>) value type is resolved as <code>Void</code>.
	 *
	 * @param gom the element to query the value type for
	 * @return the resolved value type of the given element
	 */
	public Class<?> determineValueTypeOf(final GomElement gom) {
		// The value type is looked up through the registered gadget component for the element's
		// tag. This fails if the broker, the service or the component for that tag is missing.
		final ServicesBroker servicesBroker = _specialistsBroker.requireSpecialist(ServicesBroker.TYPE);
		final GadgetComponentService gadgetComponentService = servicesBroker.getService(GadgetComponentService.class);
		final GadgetComponent gadgetComponent = gadgetComponentService.getComponent(gom.getGomElementTag());

		final GadgetComponent.ValueType valueType = gadgetComponent.getValueType();
		// A component with no declared value type resolves to Void.class, so callers never receive
		// null.
		return (valueType == null) ? Void.class : valueType.getType();
	}

	/**
	 * Creates a child context for a sub element. Every setting except the gom and the value type
	 * is inherited unchanged, including meta mode and modifiable. The method's type parameters
	 * shadow the class's own.
	 */
	public <G extends GomElement, T> GadgetMediatorContext<G, T> deriveFor(final G gom, final Class<T> valueType) {
		return new GadgetMediatorContext<G, T>(
			_specialistsBroker,
			_steward,
			gom,
			valueType,
			_storeType,
			_element,
			_persistencyLanguage,
			_formDefaultLanguage,
			_release,
			_defaultMode,
			_metaMode,
			_modifiable
		);
	}
}
