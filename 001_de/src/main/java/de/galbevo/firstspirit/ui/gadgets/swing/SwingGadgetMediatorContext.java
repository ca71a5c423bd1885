package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Monoglot;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.comparison.ComparisonInformationProvider;
import de.galbevo.firstspirit.forms.RemoteFormData;
import de.galbevo.firstspirit.module.GadgetComponent;
import de.galbevo.firstspirit.module.GadgetComponentService;
import de.galbevo.firstspirit.ui.gadgets.GadgetMediatorContext;

/**
 * Encompasses the context of a certain {@link SwingGadgetMediator}. That is immutable
 * information that describes the value and gadget of a mediator.
 *
 * <p><b>NOTE: THIS CLASS IS NOT PART OF THE OFFICIALLY SUPPORTED PUBLIC API AND
 * SHOULD ONLY BE USED INTERNALLY!</b></p>
 *
 */
public class SwingGadgetMediatorContext<G extends GomElement, T> {

	/**
	 * Steward that mediators built from this context, or contexts derived from it, register with.
	 */
	private final SwingGadgetSteward _steward;

	private final boolean _supportsInlineViewports;

	private final SwingFormViewMode _viewMode;

	private final Monoglot _monoglot;

	/**
	 * Null when not comparing languages; comparison mode is derived from this field alone.
	 */
	private final ComparisonInformationProvider _comparisonInformation;

	private final GadgetMediatorContext<G, T> _gadgetMediatorContext;

	private final RemoteFormData _formData;

	private final boolean _isInDialog;

	/**
	 * @param specialistsBroker the specialist broker to use
	 * @param steward the steward to register the mediator at that will be build from this context
	 * @param gom the gom element of that mediator
	 * @param valueType the value type of that mediator
	 * @param storeType the {@link Store.Type} from which this gadget is called
	 * @param element the element that is associated with this gadget
	 * @param formData The currently edited form data. This may be <code>null</code>, if access is not possible.
	 * @param persistencyLanguage the persistency language of the mediator
	 * @param release {@code true} if in release mode
	 * @param monoglot The monoglot to be used instead of modifying the value.
	 * @param comparisonInformation The information provider for the multi-language-comparison.
	 * 			Is null when not in multi-language-mode.
	 * @param defaultMode whether this gadget is in default mode
	 * @param metaMode {@code true} if meta-editing is enabled
	 * @param modifiable {@code false} if the value is not modifiable
	 * @param supportsInlineViewports whether the interface supports inline viewports
	 * @param viewMode The view mode of the form to deliver to the gadget context.
	 */
	private SwingGadgetMediatorContext(final SpecialistsBroker specialistsBroker, final SwingGadgetSteward steward, final G gom, final Class<T> valueType, final Store.Type storeType, final IDProvider element, final RemoteFormData formData, final Language persistencyLanguage, final boolean release, final Monoglot monoglot, final ComparisonInformationProvider comparisonInformation, final boolean defaultMode, final boolean metaMode, boolean modifiable, final boolean supportsInlineViewports, final SwingFormViewMode viewMode, final boolean isInDialog) {
		// The generic context gets null for the argument after the persistency language; only the
		// Swing parts like form data, monoglot, viewports, view mode and dialog flag are kept
		// here.
		this(GadgetMediatorContext.from(specialistsBroker, steward, gom, valueType, storeType, element, persistencyLanguage, null, release, defaultMode, metaMode, modifiable), formData, steward, monoglot, comparisonInformation, supportsInlineViewports, viewMode, isInDialog);
	}

	/**
	 * @param gadgetMediatorContext the generic mediator context
	 * @param formData The currently edited form data. This may be <code>null</code>, if access is not possible.
	 * @param steward the steward to register the mediator at that will be build from this context
	 * @param monoglot The monoglot to be used instead of modifying the value.
	 * @param comparisonInformation The information provider for the multi-language-comparison.
	 * @param supportsInlineViewports whether the interface supports inline viewports
	 * @param viewMode The view mode of the form to deliver to the gadget context.
	 */
	private SwingGadgetMediatorContext(final GadgetMediatorContext<G, T> gadgetMediatorContext, final RemoteFormData formData, final SwingGadgetSteward steward, final Monoglot monoglot, final ComparisonInformationProvider comparisonInformation, final boolean supportsInlineViewports, final SwingFormViewMode viewMode, final boolean isInDialog) {
		_gadgetMediatorContext = gadgetMediatorContext;
		_formData = formData;
		_steward = steward;
		_monoglot = monoglot;
		_comparisonInformation = comparisonInformation;
		_supportsInlineViewports = supportsInlineViewports;
		_viewMode = viewMode;
		_isInDialog = isInDialog;
	}

	/**
	 * Builds a context with the specified parameters. For an explanation of the parameters
	 * consult {@link #SwingGadgetMediatorContext(SpecialistsBroker, SwingGadgetSteward, GomElement, Class, Store.Type, IDProvider, RemoteFormData, Language, boolean, Monoglot, ComparisonInformationProvider, boolean, boolean, boolean, boolean, SwingFormViewMode, boolean)}.
	 *
	 * @param specialistsBroker the specialist broker to use
	 * @param gom the gom element of that mediator
	 * @param valueType the value type of that mediator
	 * @param storeType the {@link Store.Type} from which this gadget is called
	 * @param element the element that is associated with this gadget
	 * @param formData The currently edited form data. This may be <code>null</code>, if access is not possible.
	 * @param persistencyLanguage the persistency language of the mediator
	 * @param release {@code true} if in release mode
	 * @param monoglot The monoglot to be used instead of modifying the value.
	 * @param comparisonInformation The information provider for the multi-language-comparison.
	 * 			Is null when not in multi-language-mode.
	 * @param defaultMode whether this gadget is in default mode
	 * @param metaMode {@code true} if meta-editing is enabled
	 * @param modifiable {@code false} if the value is not modifiable
	 * @param supportsInlineViewports whether the interface supports inline viewports
	 * @param viewMode The view mode of the form to deliver to the gadget context.
	 *
	 * @param <G> the gom element type
	 * @param <T> the value type
	 * @return the built context
	 * @see #SwingGadgetMediatorContext(SpecialistsBroker, SwingGadgetSteward, GomElement, Class, Store.Type, IDProvider, RemoteFormData, Language, boolean, Monoglot, ComparisonInformationProvider, boolean, boolean, boolean, boolean, SwingFormViewMode, boolean)
	 */
	public static <G extends GomElement, T> SwingGadgetMediatorContext<G, T> from(final SpecialistsBroker specialistsBroker, final SwingGadgetSteward parent, final G gom, final Class<T> valueType, final Store.Type storeType, final IDProvider element, final RemoteFormData formData, final Language persistencyLanguage, final boolean release, final Monoglot monoglot, final ComparisonInformationProvider comparisonInformation, final boolean defaultMode, final boolean metaMode, final boolean modifiable, final boolean supportsInlineViewPorts, final SwingFormViewMode viewMode, final boolean isInDialog) {
		return new SwingGadgetMediatorContext<>(specialistsBroker, parent, gom, valueType, storeType, element, formData, persistencyLanguage, release, monoglot, comparisonInformation, defaultMode, metaMode, modifiable, supportsInlineViewPorts, viewMode, isInDialog);
	}

	/**
	 * @return the steward this context is to be registered to
	 */
	public SwingGadgetSteward getSteward() {
		return _steward;
	}
	/**
	 * @return the represented gom element
	 */
	public G getGom() {
		return _gadgetMediatorContext.getGom();
	}
	/**
	 * @return {@code true} if in release mode
	 */
	public boolean isInReleaseMode() {
		return _gadgetMediatorContext.isInReleaseMode();
	}
	/**
	 * @return {@code true} if in default mode
	 */
	public boolean isInDefaultMode() {
		return _gadgetMediatorContext.isInDefaultMode();
	}
	/**
	 * @return {@code true} if the meta mode is enabled
	 */
	public boolean isInMetaMode() {
		return _gadgetMediatorContext.isInMetaMode();
	}
	/**
	 * @return {@code false} if gadgets are not to be modifiable
	 */
	public boolean isModifiable() {
		return _gadgetMediatorContext.isModifiable();
	}
	/**
	 * @return the value type T that is handled by the gadget
	 */
	public Class<T> getValueType() {
		return _gadgetMediatorContext.getValueType();
	}
	/**
	 * @return the language this context belongs to. <code>null</code> indicates that
	 * no language information is known.
	 */
	public Language getPersistencyLanguage() {
		return _gadgetMediatorContext.getPersistencyLanguage();
	}

	/**
	 * @return the Monoglot if declared by use mode and configuration
	 */
	public Monoglot getMonoglot() {
		return _monoglot;
	}

	/**
	 * @return the specialists broker
	 */
	public SpecialistsBroker getSpecialistsBroker() {
		return _gadgetMediatorContext.getSpecialistsBroker();
	}
	/**
	 * @return the store type
	 */
	public Store.Type getStoreType() {
		return _gadgetMediatorContext.getStoreType();
	}
	/**
	 * @return The element that owns the gadgets related to this mediator.
	 */
	public IDProvider getElement() {
		return _gadgetMediatorContext.getElement();
	}
	/**
	 * @return Indicates whether this element is in a comparison-mode.
	 */
	public boolean isInComparisonMode() {
		// Comparison mode is not stored separately; it is on exactly when comparison information
		// was supplied.
		return getComparisonInformation() != null;
	}

	/**
	 * @return the view-mode of the swing gadget form
	 */
	public SwingFormViewMode getViewMode() {
		return _viewMode;
	}

	/**
	 * @return The information provider for the multi-language-comparison. This is only
	 * 			set, when the comparison-mode is active.
	 */
	public ComparisonInformationProvider getComparisonInformation() {
		return _comparisonInformation;
	}

	/**
	 * @return {@code true} if this interface supports viewports
	 */
	public boolean supportsInlineViewports() {
		return _supportsInlineViewports;
	}

	/**
	 * Derives a new mediator context for the given element and steward from this one.
	 *
	 * @param parent the new steward
	 * @param gom the new gom element
	 * @param <F> the type of the new gom element
	 * @return the derived context
	 */
	@SuppressWarnings("unchecked")
	public <F extends GomElement> SwingGadgetMediatorContext<F, ?> deriveFor(final SwingGadgetSteward parent, final F gom) {
		// Looks up the gadget component for the element's tag to learn its value type; this
		// requires the services broker and a matching component.
		final GadgetComponentService gadgetComponentService = _gadgetMediatorContext.getSpecialistsBroker().requireSpecialist(ServicesBroker.TYPE).getService(GadgetComponentService.class);

		final GadgetComponent gadgetComponent = gadgetComponentService.getComponent(gom.getGomElementTag());
		final GadgetComponent.ValueType valueType = gadgetComponent.getValueType();

		// Elements whose component declares no value type get Void as value type.
		return deriveFor(parent, gom, (Class<Object>) (valueType == null ? Void.class : valueType.getType())); // The value type is only known at runtime; the result is typed with a wildcard anyway.
	}

	/**
	 * Derives a new mediator context for the given element and steward from this one.
	 *
	 * @param parent the new steward
	 * @param gom the new gom element
	 * @param valueType the type of the new value
	 * @param <F> the type of the new gom element
	 * @param <U> the type of the new value
	 * @return the derived context
	 */
	private <F extends GomElement, U> SwingGadgetMediatorContext<F, U> deriveFor(final SwingGadgetSteward parent, final F gom, final Class<U> valueType) {
		// A derived context keeps form data, monoglot, comparison information, viewport support,
		// view mode and dialog flag, and only swaps the steward, element and value type.
		return new SwingGadgetMediatorContext<>(_gadgetMediatorContext.deriveFor(gom, valueType), _formData, parent, _monoglot, _comparisonInformation, _supportsInlineViewports, _viewMode, _isInDialog);
	}

	/**
	 * Creates a new context based on this context.
	 * @param specialistsBroker The specialists broker to use.
	 * @param host The host used for change notifications.
	 * @return The created context.
	 */
	public SwingGadgetContextImpl<G> toGadgetContext(final SpecialistsBroker specialistsBroker, final NotificationHost host) {
		// The generic context is built with this context's steward, while the broker and
		// notification host come from the caller.
		return SwingGadgetContextImpl.with(_gadgetMediatorContext.toGadgetContext(specialistsBroker, _steward), _formData, host, _supportsInlineViewports, _viewMode, _monoglot);
	}

	/**
	 * @return {@code true} if the form is shown in a dialog
	 */
	public boolean isInDialog() {
		return _isInDialog;
	}
}
