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
 * Context describing the touched part of the GOM and the type of its value.
 *
 * @param <G>
 *            GOM type param of context
 * @param <T>
 *            type of the touched value
 *
 */
public class GadgetMediatorContext<G extends GomElement, T> {

	/**
	 * Public mutable fields are accessible to callers; only the mode flags, gom and value type are
	 * final.
	 */
	public final G _gom;
	public final Class<T> _valueType;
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

	private GadgetMediatorContext(final SpecialistsBroker specialistsBroker,
								  final GadgetSteward steward,
								  final G gom,
								  final Class<T> valueType,
								  final Store.Type storeType,
								  final IDProvider element,
								  final Language persistencyLanguage,
								  final Language formDefaultLanguage,
								  final boolean release,
								  final boolean defaultMode,
								  final boolean metaMode,
								  final boolean modifiable) {
		_specialistsBroker = specialistsBroker;
		_gom = gom;
		_valueType = valueType;
		_storeType = storeType;
		_element = element;
		_persistencyLanguage = persistencyLanguage;
		_formDefaultLanguage = formDefaultLanguage;
		_steward = steward;
		_release = release;
		_defaultMode = defaultMode;
		_metaMode = metaMode;
		_modifiable = modifiable;
	}

	public static <G extends GomElement, T> GadgetMediatorContext<G, T> from(
			final SpecialistsBroker specialistsBroker,
			final GadgetSteward steward,
			final G gom,
			final Class<T> valueType,
			final Store.Type storeType,
			final IDProvider element,
			final Language persistencyLanguage,
			final Language formDefaultLanguage,
			final boolean release,
			final boolean defaultMode,
			final boolean metaMode,
			final boolean modifiable
	) {
		return new GadgetMediatorContext<>(
				specialistsBroker,
				steward,
				gom,
				valueType,
				storeType,
				element,
				persistencyLanguage,
				formDefaultLanguage,
				release,
				defaultMode,
				metaMode,
				modifiable
		);
	}

	public G getGom() {
		return _gom;
	}

	public boolean isInReleaseMode() {
		return _release;
	}

	public boolean isInDefaultMode() {
		return _defaultMode;
	}

	public boolean isInMetaMode() {
		return _metaMode;
	}

	/**
	 * Determines whether to display right-to-left. Forms not using languages follow their default language.
	 *
	 * @return true if right-to-left should be used
	 */
	public boolean isRightToLeft() {
		// The sole-language marker never renders right-to-left.
		if(EditorValue.SOLE_LANGUAGE.equals(_persistencyLanguage)) {
			return false;
		} else if(_gom instanceof GomFormElement && !((GomFormElement) _gom).usesLanguages()) {
			// No default language falls back to left-to-right.
			if(_formDefaultLanguage == null) {
				return false;
			} else {
				final Locale locale = _formDefaultLanguage.getLocale();
				final ComponentOrientation orientation = ComponentOrientation.getOrientation(locale);
				return !orientation.isLeftToRight();
			}
		} else {
			// _persistencyLanguage must not be null here, or getLocale throws.
			final Locale locale = _persistencyLanguage.getLocale();
			final ComponentOrientation orientation = ComponentOrientation.getOrientation(locale);
			return !orientation.isLeftToRight();
		}
	}

	/**
	 * Returns whether the content element may be changed, even if there is never a direct change in this context.
	 *
	 * @return whether the containig content element may be changed
	 */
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
	 * Uses the broker and steward passed in, not the ones stored here; form default language, meta
	 * mode and modifiable are not carried over.
	 */
	public GadgetContextImpl<G> toGadgetContext(final SpecialistsBroker specialistsBroker, final GadgetSteward steward) {
		return GadgetContextImpl.with(
				specialistsBroker,
				steward,
				_gom,
				_storeType,
				_element,
				_persistencyLanguage,
				_release,
				_defaultMode
		);
	}

	public Class<?> determineValueTypeOf(final GomElement gom) {
		// Looks the component up by the GOM tag; a missing service or component throws a
		// NullPointerException.
		final GadgetComponentService gadgetComponentService = _specialistsBroker.requireSpecialist(ServicesBroker.TYPE).getService(GadgetComponentService.class);
		final GadgetComponent gadgetComponent = gadgetComponentService.getComponent(gom.getGomElementTag());
		final GadgetComponent.ValueType valueType = gadgetComponent.getValueType();
		// Components with no value type map to Void.class, so callers never receive null.
		return valueType == null ? Void.class : valueType.getType();
	}

	/**
	 * Creates a derived copy of this context which touches another part of the GOM, represented by a value of a different type.
	 *
	 * @param gom the GOM to touch
	 * @param valueType the type of the value contained
	 * @param <G> the GOM type
	 * @param <T> the value type
	 * @return a copy
	 */
	public <G extends GomElement, T> GadgetMediatorContext<G, T> deriveFor(final G gom, final Class<T> valueType) {
		// All mode flags and languages are copied; only gom and value type change.
		return new GadgetMediatorContext<>(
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
