/*
 * Adapts a swing gadget to the mediator interface for GOM elements that are neither form elements
 * nor editor providers. It holds no form data, so validation, loading, storing and language
 * adoption do nothing. The constructor builds the gadget context and then the gadget. If the
 * element has a name, it also registers a property processor and a form identifier, which decide
 * which requests handle answers. Aspect lookups check the mediator's own map before the gadget's.
 * The component is fetched lazily, and transfer validators and handlers are wired to it on the
 * first getComponent call, only when the mediator is modifiable.
 */
package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.validation.ValidationResult;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLangInfoProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomNameable;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.aspects.AspectMap;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.rules.FormProperty;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.aspects.DisplaySettingsAware;
import de.galbevo.firstspirit.ui.gadgets.aspects.Editable;
import de.galbevo.firstspirit.ui.gadgets.aspects.PropertyProcessing;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferHandling;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferValidating;
import de.galbevo.firstspirit.ui.gadgets.swing.error.ErrorSwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetFailure;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetResponse;

import java.util.Collections;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * A mediator not backed by an actual edit panel, but by a swing gadget over the uio.
 */
public class DescriptiveSwingGadgetMediator<G extends GomElement> implements SwingGadgetMediator<G> {

	/**
	 * Either the gadget built from the context or, if building it threw, an error gadget, so it is
	 * never null after construction.
	 */
	@Nonnull private final SwingGadget _gadget;
	/**
	 * Local aspects take priority over the gadget's in getAspect.
	 */
	@Nonnull private final AspectMap _aspects = new AspectMap();
	@Nullable private String _formName;
	/**
	 * Stays null when the element is not GomNameable or has a null name; handle then answers every
	 * request with notResponsible.
	 */
	@Nullable private GadgetIdentifier _formIdentifier;
	/**
	 * Null until getComponent runs; the property processor reads it and treats a null component as
	 * not visible.
	 */
	@Nullable JComponent _component;
	@Nonnull private final SwingGadgetContextImpl<? extends GomElement> _gadgetContext;
	private boolean _editable;
	private final boolean _modifiable;

	/**
	 * Aspects go into the local map before the gadget exists; only the gadget context is needed to
	 * build the gadget.
	 */
	private DescriptiveSwingGadgetMediator(@Nonnull final SwingGadgetMediatorContext<?, ?> context) {
		// Registering the mediator itself means callers asking for DisplaySettingsAware reach
		// onDisplayLanguageChange here, which then forwards to the gadget's own aspect without
		// looping back.
		_aspects.put(DisplaySettingsAware.TYPE, this);

		final GomElement gom = context.getGom();
		if (gom instanceof GomNameable) {
			final String name = ((GomNameable) gom).name();
			if (name != null) {
				_formName = FormProperty.toReferenceName(name);
				// The identifier combines the reference name, the fixed "_FORM_" part and the
				// persistency language; handle answers only requests addressed to it.
				_formIdentifier = GadgetIdentifier.on(_formName, "_FORM_").forLanguage(context.getPersistencyLanguage());
				_aspects.put(PropertyProcessing.TYPE, new PropertyProcessor());
			}
		}

		final SpecialistsBroker specialistsBroker = context.getSpecialistsBroker();
		// The context must exist before the gadget, because SwingGadgets.create takes it as its
		// only input.
		_gadgetContext = context.toGadgetContext(specialistsBroker, new NotificationHostAdapter());

		SwingGadget gadget;
		try {
			gadget = SwingGadgets.create(_gadgetContext);
		} catch (final RuntimeException e) {
			// A RuntimeException from gadget creation is turned into an ErrorSwingGadget, so the
			// constructor does not fail on a broken gadget.
			gadget = new ErrorSwingGadget(specialistsBroker, context.getGom().getGomElementTag(), e, false);
		}
		_gadget = gadget;
		_modifiable = context.isModifiable();
	}

	@Nonnull
	@Override
	public <R extends SwingGadgetResponse> R handle(@Nonnull final SwingGadgetRequest<R> request) throws SwingGadgetFailure {
		if (_formIdentifier != null) {
			// A response counts only if its identifier equals the request's; any other response is
			// discarded in favour of notResponsible.
			final R response = request.handle(_formIdentifier, this);
			if (response.getIdentifier().equals(request.getIdentifier())) {
				return response;
			}
		}

		return request.notResponsible();
	}

	@Nonnull
	@Override
	public Set<ValidationResult> validate() {
		return Collections.emptySet();
	}

	@Override
	public void invalidate() {
		// nothing
	}

	@Override
	public void load(@Nonnull final FormData data) {
		// nothing
	}

	@Override
	public void store(@Nonnull final FormData data) {
		// nothing
	}

	@Override
	public void setEditable(final boolean value) {
		// A mediator that is not modifiable always ends up non-editable, e.g. _modifiable false
		// and value true gives false.
		_editable = _modifiable && value;

		// The flag is forwarded only if the gadget offers an Editable aspect.
		final Editable editable = _gadget.getAspect(Editable.TYPE);
		if (editable != null) {
			editable.setEditable(_editable);
		}
	}

	@Override
	public void addSibling(@Nonnull final SwingGadgetMediator<G> sibling, @Nonnull final SiblingType siblingType) {
		// ignore
	}

	@Override
	public void removeSibling(@Nonnull final SwingGadgetMediator<G> sibling) {
		// ignore
	}

	@Override
	public void adoptFromLanguage(@Nonnull final Language language) {
		// nothing
	}

	@Override
	public void onDisplayLanguageChange() {
		final DisplaySettingsAware displaySettingsAware = _gadget.getAspect(DisplaySettingsAware.TYPE);
		if (displaySettingsAware != null) {
			displaySettingsAware.onDisplayLanguageChange();
		}
	}

	@Nonnull
	@Override
	public JComponent getComponent() {
		// The component is cached, so handler registration below runs once per mediator.
		if (_component == null) {
			_component = _gadget.getComponent();

			if (_modifiable) {
				// Stays null when the gadget has no TransferValidating aspect, and the handler
				// host is then built without a validator host.
				ValidatorHostImpl validatorHost = null;
				final TransferValidating transferValidating = _gadget.getAspect(TransferValidating.TYPE);
				if (transferValidating != null) {
					validatorHost = new ValidatorHostImpl();
					transferValidating.registerValidator(validatorHost);
				}

				final TransferHandling transferHandling = _gadget.getAspect(TransferHandling.TYPE);
				if (transferHandling != null) {
					// The transfer host gives the handler host live access to the editable flag
					// and the cached component.
					final HandlerHostImpl handlerHost = new HandlerHostImpl(null, _gadgetContext.getBroker(), new SwingTransferHost() {
						@Override
						public boolean isLocked() {
							return _editable;
						}

						@Nonnull
						@Override
						public JComponent getComponent() {
							return _component;
						}
					}, validatorHost);
					transferHandling.registerHandlers(handlerHost);
					// Handlers are installed only after the gadget has registered them on the
					// host.
					handlerHost.installHandlers();
				}
			}
		}
		return _component;
	}

	@Nullable
	@Override
	public <T> T getAspect(@Nonnull final AspectType<T> aspect) {
		// Example: PropertyProcessing resolves to the local processor when the element was named,
		// and otherwise to whatever the gadget provides.
		final T localAspect = _aspects.get(aspect);
		if (localAspect != null) {
			return localAspect;
		} else {
			return _gadget.getAspect(aspect);
		}
	}

	@CheckForNull
	public static <G extends GomElement> SwingGadgetMediator<G> create(@Nonnull final SwingGadgetMediatorContext<G, ?> context) {
		// Returns null for form elements and editor providers; only other element kinds get a
		// descriptive mediator.
		if (!(context.getGom() instanceof GomFormElement) && !(context.getGom() instanceof GomEditorProvider)) {
			return new DescriptiveSwingGadgetMediator<>(context);
		}
		return null;
	}

	/**
	 * Answers VISIBLE, FOCUS and LABEL itself. Unknown names, and any other FormProperty value
	 * through the default branch, go to the gadget's PropertyProcessing, or raise
	 * NoSuchPropertyException if the gadget has none.
	 */
	private class PropertyProcessor implements PropertyProcessing {
		@Nullable
		@Override
		public Object getProperty(@Nonnull final String name) throws NoSuchPropertyException {
			final FormProperty property = FormProperty.from(name);
			if (property != null) {
				switch (property) {
					case VISIBLE:
						// Reports false while the component has not been created yet.
						return _component != null && _component.isVisible();

					case FOCUS:
						return false;

					case LABEL: {
						final GomElement gom = _gadgetContext.getGom();
						if (gom instanceof GomLangInfoProvider) {
							// The label is looked up by the abbreviation of the display language,
							// not the persistency language.
							return ((GomLangInfoProvider) gom).label(_gadgetContext.getDisplayLanguage().getAbbreviation());
						} else {
							return null;
						}
					}

					default:
				}
			}

			final PropertyProcessing propertyProcessing = _gadget.getAspect(PropertyProcessing.TYPE);
			if (propertyProcessing != null) {
				return propertyProcessing.getProperty(name);
			} else {
				throw new NoSuchPropertyException();
			}
		}

		@Override
		public boolean setProperty(@Nonnull final String name, @Nullable final Object value) throws NoSuchPropertyException, InvalidValueException {
			final FormProperty property = FormProperty.from(name);
			if (property != null) {
				switch (property) {
					case VISIBLE:
						if (_component != null) {
							// Anything but a Boolean, including null, raises InvalidValueException
							// through castTo.
							final Boolean setVisible = castTo(Boolean.class, value);
							// The XOR schedules work only when the requested state differs, e.g.
							// request true while hidden gives true ^ false = true.
							if (setVisible ^ _component.isVisible()) {
								// the visibility change is applied later on the event dispatch thread
								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										_component.setVisible(setVisible);
									}
								});
							}
						}
						// Reports success even when the component is still null and nothing was
						// changed.
						return true;

					case FOCUS:
						return false;

					case LABEL:
						return false;

					default:
				}
			}

			final PropertyProcessing propertyProcessing = _gadget.getAspect(PropertyProcessing.TYPE);
			if (propertyProcessing != null) {
				return propertyProcessing.setProperty(name, value);
			} else {
				throw new NoSuchPropertyException();
			}
		}

		@Nonnull
		private <T> T castTo(@Nonnull final Class<T> type, @Nullable final Object value) throws InvalidValueException {
			// isInstance is false for null, so a null value always fails the cast check.
			if (type.isInstance(value)) {
				return type.cast(value);
			} else {
				throw new InvalidValueException();
			}
		}
	}
}
