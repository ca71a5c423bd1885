/*
 * Holds one Link value and presents it either as an inline sub-form shown in an embedded viewport
 * or as a read-only text field, depending on the link mode and on whether the context supports
 * inline viewports. Select and clear toolbar buttons, drag-and-drop style transfer handlers,
 * suppliers and a validator all read or replace the value through getValue and setValue. setValue
 * re-renders the display and refreshes button state, and integrity problems are cached until the
 * value changes. The component and the toolbar are built lazily, so the text field, viewport and
 * button models stay null until getComponent and assemble have run.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.link;

import de.galbevo.common.util.OrderDecoratingSet;
import de.galbevo.common.util.OrderedSet;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLink;
import de.galbevo.firstspirit.access.store.templatestore.gom.LinkMode;
import de.galbevo.firstspirit.agency.FormValidationReport;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.client.access.link.LinkFactory;
import de.galbevo.firstspirit.client.access.link.Links;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.CreateLinkDialog;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.forms.rules.Rules;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.IntegrityValidating;
import de.galbevo.firstspirit.ui.gadgets.aspects.StatefulProblem;
import de.galbevo.firstspirit.ui.gadgets.aspects.focus.SwingFocusable;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ShowSubFormOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.FormHandle;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.NoSuchSubFormException;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubForm;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubFormContaining;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.Viewport;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.Toolbar;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarAssembling;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarButton;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.HandlerHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.SupplierHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferHandling;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferSupplying;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferValidating;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ValidatorHost;
import de.galbevo.firstspirit.ui.gadgets.swing.AbstractValueHoldingSwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContextImpl;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.java.dev.designgridlayout.DesignGridLayout;

/**
 * SwingGadget implementation for link gadget.
 **/
class LinkSwingGadget extends AbstractValueHoldingSwingGadget<Link, GomLink> implements ToolbarAssembling, SwingFocusable, SubFormContaining, IntegrityValidating, TransferSupplying, TransferHandling, TransferValidating {

	/**
	 * Fixed at construction from the context; _mode and _inlineViewportEnabled together decide
	 * inline versus text-field presentation for the gadget's whole life.
	 */
	private final Store.Type _storeType;
	private final LinkMode _mode;
	private final boolean _inlineViewportEnabled;
	private final IDProvider _element;
	/**
	 * Lazily built by getComponent; in inline mode it is the viewport's panel, otherwise a panel
	 * holding the label and _linkField.
	 */
	private JPanel _component;
	private boolean _editable;
	/**
	 * The link currently held; null means empty.
	 */
	private Link _link;
	/**
	 * Non-null while a form for the link is open, either inline or during the edit dialog;
	 * getValue and validateIntegrity defer to it while it exists.
	 */
	private LinkSubForm _subForm;
	/**
	 * Cached result of validateIntegrity; null means not yet computed, and setValue and
	 * editLinkInDialog reset it.
	 */
	private Set<? extends IntegrityValidating.Problem> _problems;
	private SelectButtonModel _selectButtonModel;
	private ClearButtonModel _clearButtonModel;
	private FsTextField _linkField;
	private LinkViewport _viewport;

	LinkSwingGadget(final SwingGadgetContext<GomLink> context) {
		super(context);
		_element = context.getElement();
		_storeType = context.getStoreType();
		_mode = context.getGom().mode();
		// The cast requires the context to be a SwingGadgetContextImpl; any other implementation
		// raises ClassCastException here.
		_inlineViewportEnabled = ((SwingGadgetContextImpl) context).supportsInlineViewports();
		// The gadget serves as its own implementation for every aspect it supports.
		addAspect(ToolbarAssembling.TYPE, this);
		addAspect(SwingFocusable.TYPE, this);
		addAspect(SubFormContaining.TYPE, this);
		addAspect(IntegrityValidating.TYPE, this);
		addAspect(TransferSupplying.TYPE, this);
		addAspect(TransferHandling.TYPE, this);
		addAspect(TransferValidating.TYPE, this);
	}

	private boolean isInline() {
		return _inlineViewportEnabled && _mode == LinkMode.INLINE;
	}

	public Link getValue() {
		// Pulls pending edits from an open sub-form into the link first, so callers see changes
		// the form has not yet stored.
		if(_subForm != null && _subForm.isModified()) {
			_subForm.store();
		}
		return _link;
	}

	public void setValue(final Link value) {
		// Stores the result of LinkFactory.cloneLink rather than the argument itself; null stays
		// null.
		_link = (value == null) ? null : LinkFactory.cloneLink(value, getBroker(), getPersistencyLanguage());
		// Drops cached problems so the next validateIntegrity re-validates the new value.
		_problems = null;
		notifyValueChange(getGadgetId());
		updateDisplay();
		updateActionsState();
	}

	public boolean isEmpty() {
		return _link == null;
	}

	public void setEditable(final boolean editable) {
		_editable = editable;
		updateActionsState();
	}

	private void updateDisplay() {
		if(isInline()) {
			updateInlineForm();
		} else {
			updateTextField();
		}
	}

	private void updateTextField() {
		// The text field exists only after getComponent has run in non-inline mode, so earlier
		// calls do nothing.
		if(_linkField == null) {
			return;
		}
		if(_link == null) {
			_linkField.setText("");
		} else {
			String text = _link.getText();
			if(text == null || text.isEmpty()) {
				// A link with null or empty text shows this placeholder, keeping it
				// distinguishable from an empty gadget, which shows an empty field.
				text = "<no text>";
			}
			_linkField.setText(text);
		}
	}

	private void updateActionsState() {
		// The button models exist only after assemble, so either may still be null.
		if(_selectButtonModel != null) {
			_selectButtonModel.updateState();
		}
		if(_clearButtonModel != null) {
			_clearButtonModel.updateState();
		}
	}

	/* JComponent */

	public JComponent getComponent() {
		// Built once; later calls return the same panel.
		if(_component == null) {
			if(isInline()) {
				_viewport = new LinkViewport();
				_component = _viewport.getComponent();
			} else {
				_component = new JPanel();
				final DesignGridLayout layout = new DesignGridLayout(_component);
				layout.margins(0);
				_linkField = new FsTextField();
				_linkField.setEditable(false);
				layout.row().grid(new JLabel(getLocalizationAgent().getMessage("de.galbevo.firstspirit.client_ReferenceMsg"))).add(_linkField);
			}
			// Fills the freshly built component with the current value, which may have been set
			// before the component existed.
			updateDisplay();
		}
		return _component;
	}

	/* ToolbarAssembling */

	public void assemble(final ToolbarHost host) {
		// Inline forms get the toolbar above the viewport; the text field gets it on the right.
		final Toolbar toolbar = host.create(isInline() ? ToolbarHost.Position.TOP : ToolbarHost.Position.RIGHT);
		_selectButtonModel = new SelectButtonModel();
		toolbar.addButton(_selectButtonModel);
		_clearButtonModel = new ClearButtonModel();
		toolbar.addButton(_clearButtonModel);
		toolbar.addGlue();
		updateActionsState();
	}

	public void acceptFocus(final SwingFocusable.Handler handler) {
		// In inline mode _linkField is never created, so the handler receives null.
		handler.focusOn(_linkField);
	}

	public Set<? extends IntegrityValidating.Problem> validateIntegrity() {
		// While a sub-form is open its last reported state decides, and that result is not cached;
		// a null state (nothing reported yet) counts as no problem.
		if(_subForm != null) {
			final ValueState state = _subForm.getState();
			if(state == ValueState.ERROR || state == ValueState.WARN) {
				return Collections.singleton(createProblem(state));
			} else {
				return Collections.emptySet();
			}
		}
		if(_problems == null) {
			Set<? extends IntegrityValidating.Problem> problems = Collections.emptySet();
			final Link link = _link;
			if(link != null) {
				// ERROR takes precedence over WARN: reports holding both keys yield a single ERROR
				// problem, and only one problem is ever returned.
				final Map<ValueState, FormValidationReport> reports = Links.validate(link, ContainerType.CMS_INPUT_LINK, getPersistencyLanguage(), _element, getBroker());
				if(reports.containsKey(ValueState.ERROR)) {
					problems = Collections.singleton(createProblem(ValueState.ERROR));
				} else if(reports.containsKey(ValueState.WARN)) {
					problems = Collections.singleton(createProblem(ValueState.WARN));
				}
			}
			_problems = problems;
		}
		return _problems;
	}

	private StatefulProblem createProblem(final ValueState state) {
		return new StatefulProblem(Links.getValidationMessageCode(state), state);
	}

	public SubForm getSubForm(final Serializable subFormIdentifier) throws NoSuchSubFormException {
		// The identifier is ignored; the gadget has at most one sub-form, and asking while none is
		// open throws.
		if(_subForm != null) {
			return _subForm;
		} else {
			throw new NoSuchSubFormException(subFormIdentifier);
		}
	}

	public boolean requireValidation() {
		return true;
	}

	public boolean supportsIdentification() {
		return true;
	}

	private boolean ensureValid(final Link link) {
		// Null fails silently; the error dialog is shown only when a link exists but its template
		// cannot be resolved.
		if(link == null) {
			return false;
		}
		final SpecialistsBroker broker = getBroker();
		final OperationAgent operationAgent = broker.requireSpecialist(OperationAgent.TYPE);
		final LinkTemplate template = link.getTemplate();
		if(template == null) {
			final String templateName = link.getTemplateName();
			// The message is filled with the template name so the user sees which template is
			// missing.
			final String notFound = broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("de.galbevo.firstspirit.client.views.ContentView.SectionContent.TemplateNotFound", templateName);
			final RequestOperation operation = operationAgent.getOperation(RequestOperation.TYPE);
			assert operation != null;
			operation.setKind(RequestOperation.Kind.ERROR);
			operation.addOk();
			operation.perform(notFound);
			return false;
		} else {
			return true;
		}
	}

	private void updateInlineForm() {
		final Link link = _link;
		final LinkSubForm subForm = _subForm;
		if(subForm != null) {
			// Identity comparison: the same link instance keeps the current form, while any other
			// instance, including an equal one, rebuilds it.
			if(link == subForm.getLink()) {
				return;
			} else {
				// The old form is torn down as not confirmed, so its unsaved edits are not stored
				// into the replaced link.
				subForm.triggerTearDown();
				_subForm = null;
			}
		}
		// A null link or one without a template leaves no sub-form, and the viewport keeps its
		// previous content.
		if(ensureValid(link)) {
			_subForm = new LinkSubForm(link);
			final SpecialistsBroker broker = getBroker();
			final OperationAgent operationAgent = broker.requireSpecialist(OperationAgent.TYPE);
			final ShowSubFormOperation operation = Objects.requireNonNull(operationAgent.getOperation(ShowSubFormOperation.TYPE));
			operation.setLanguages(Collections.singleton(getPersistencyLanguage()));
			operation.perform(1L);
		}
	}

	private void editLinkInDialog(final Link link, final boolean initiallyModified) {
		// Callers must pass a link with a template; ensureValid is checked before this is reached.
		final LinkTemplate template = Objects.requireNonNull(link.getTemplate());
		final SpecialistsBroker broker = getBroker();
		final OperationAgent operationAgent = broker.requireSpecialist(OperationAgent.TYPE);
		// Only links whose template uses the "genericLink" editor are edited here; for others the
		// method does nothing.
		if("genericLink".equals(template.getEditorName())) {
			// Set while the operation runs so getSubForm and getValue can reach the form, then
			// cleared once perform returns.
			final LinkSubForm subForm = _subForm = new LinkSubForm(link);
			final ShowSubFormOperation operation = Objects.requireNonNull(operationAgent.getOperation(ShowSubFormOperation.TYPE));
			operation.setTitle("Link: " + template.getDisplayName(getDisplayLanguage()));
			operation.setLanguages(Collections.singleton(getPersistencyLanguage()));
			operation.setModified(initiallyModified);
			operation.perform(1L);
			_subForm = null;
			_problems = null;
			// Changes reach the link only when the form was both modified and confirmed;
			// cancelling or closing without edits leaves it as it was.
			if(subForm.isModified() && subForm.isConfirmed()) {
				link.setFormData(subForm.getFormData());
				updateTextField();
			}
		}
	}

	/* TransferValidating */

	public void registerValidator(final ValidatorHost host) {
		host.register(new ValidatorHost.Validator() {
			public boolean accept(final CommodityContainer commodities, final Point location) {
				final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
				// The dedicated link type is checked first and the raw value type is the fallback,
				// the same order handleTransfer uses.
				List<Link> links = commodities.get(getLinkTransferType(transferAgent));
				if(links.isEmpty()) {
					links = commodities.get(transferAgent.getRawValueType(Link.class));
				}
				return links.isEmpty() ? false : true;
			}
		});
	}

	/* TransferHandling */

	public void registerHandlers(final HandlerHost host) {
		final HandlerHost.Handler handler = new HandlerHost.Handler() {
			public void handle(final CommodityContainer commodities, final Point location) {
				handleTransfer(commodities);
			}
		};
		final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
		final Set<TransferType<?>> transferTypes = new HashSet<TransferType<?>>();
		transferTypes.add(getLinkTransferType(transferAgent));
		transferTypes.add(transferAgent.getRawValueType(Link.class));
		// Registered for the text field and the gadget as a whole; in inline mode the field
		// argument is null.
		host.registerHandler(_linkField, handler, transferTypes);
		host.registerGadgetHandler(handler, transferTypes);
	}

	private void handleTransfer(final CommodityContainer commodities) {
		final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
		List<Link> links = commodities.get(getLinkTransferType(transferAgent));
		if(links.isEmpty()) {
			links = commodities.get(transferAgent.getRawValueType(Link.class));
		}
		// Only the first link of a multi-item transfer is taken; an empty transfer leaves the
		// value untouched.
		if(!links.isEmpty()) {
			setValue(links.get(0));
			notifyValueChange(getGadgetId());
		}
	}

	/* TransferSupplying */

	public void registerSuppliers(final SupplierHost host) {
		final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
		// Field suppliers support erasure, so a cut-style transfer clears the gadget through
		// eraseTransferValue.
		final SupplierHost.ErasureSupportingSupplier<Link> linkSupplier = new SupplierHost.ErasureSupportingSupplier<Link>() {
			public List<Link> supply() {
				return getTransferValue();
			}

			public void erase() {
				eraseTransferValue();
			}
		};
		final TransferType<Link> linkType = getLinkTransferType(transferAgent);
		host.register(_linkField, linkType, linkSupplier);
		final SupplierHost.ErasureSupportingSupplier<String> stringSupplier = new SupplierHost.ErasureSupportingSupplier<String>() {
			public List<String> supply() {
				return getTextTransferValue();
			}

			public void erase() {
				eraseTransferValue();
			}
		};
		host.register(_linkField, transferAgent.getPlainTextType(), stringSupplier);
		// The gadget-level raw value suppliers offer no erasure.
		final SupplierHost.Supplier<Link> rawGadgetValueSupplier = new SupplierHost.Supplier<Link>() {
			public List<Link> supply() {
				return getTransferValue();
			}
		};
		host.register(transferAgent.getRawValueType(Link.class), rawGadgetValueSupplier);
		final TransferType<String> rawValueToStringType = transferAgent.getRawValueToStringType();
		final SupplierHost.Supplier<String> rawGadgetValueToStringSupplier = new SupplierHost.Supplier<String>() {
			public List<String> supply() {
				return getTextTransferValue();
			}
		};
		host.register(rawValueToStringType, rawGadgetValueToStringSupplier);
	}

	private TransferType<Link> getLinkTransferType(final TransferAgent transferAgent) {
		// The type is keyed by "x-firstspirit/" plus the class simple name, giving
		// "x-firstspirit/Link".
		return transferAgent.getType("x-firstspirit/" + Link.class.getSimpleName(), Link.class);
	}

	private void eraseTransferValue() {
		// On a read-only gadget erasure is ignored and the value stays.
		if(_editable) {
			setValue(null);
			notifyValueChange(getGadgetId());
		}
	}

	private List<String> getTextTransferValue() {
		final Link value = getValue();
		if(value != null) {
			// The list holds the link text as returned, which may be null.
			return Collections.singletonList(value.getText());
		} else {
			return Collections.emptyList();
		}
	}

	private List<Link> getTransferValue() {
		final Link element = getValue();
		return (element != null) ? Collections.singletonList(element) : Collections.<Link>emptyList();
	}

	private class SelectButtonModel implements ToolbarButton.Model {

		/**
		 * Link editors offered when a new link is created; wrapped in an order-keeping set when
		 * the form's set is not already an OrderedSet.
		 */
		private final OrderedSet<String> _linkEditors;
		private ToolbarButton _button;

		private SelectButtonModel() {
			Set<String> linkEditors = getForm().linkEditors();
			_linkEditors = (linkEditors instanceof OrderedSet) ? (OrderedSet<String>) linkEditors : new OrderDecoratingSet<String>(linkEditors);
		}

		public void setTool(final ToolbarButton button) {
			_button = button;
			_button.setIcon(IconLibrary.selectFile);
			_button.setTooltip(getLocalizationAgent().getMessage("global_Choose"));
			updateState();
		}

		public void onActivation(final ActionEvent event) {
			boolean hasCreatedLink = false;
			Link link = _link;
			// Without a current link the create dialog runs first; a null result fails ensureValid
			// below and the value is set to null.
			if(link == null) {
				final Frame frame = GuiUtil.getOwnerFrame(_component);
				link = CreateLinkDialog.createLink(getBroker(), frame, _linkEditors, getPersistencyLanguage());
				hasCreatedLink = true;
			}
			if(ensureValid(link)) {
				// A link created by the dialog is stored through setValue; an existing link is
				// passed through setValue again.
				setValue(link);
				// In inline mode setValue has already shown the link; only a newly created link is
				// flagged as modified, so the gadget reports a change.
				if(isInline()) {
					// setValue already shows the link in the inline subform; only a newly created link is marked as modified
					if(hasCreatedLink) {
						if(_subForm != null) {
							_subForm.onModification(true);
						}
						if(_viewport != null) {
							_viewport.onModification(true);
						}
					}
				} else {
					// Uses the stored _link, not the local variable, so the dialog edits the
					// gadget's held link, and a new link opens already marked modified.
					editLinkInDialog(_link, hasCreatedLink);
				}
			} else {
				setValue(null);
			}
		}

		public void updateState() {
			// Inline: enabled only for an editable, empty gadget, since an existing link is edited
			// in place. Text-field mode: enabled when editable or when a link exists, so a
			// read-only gadget holding a link still opens the dialog, and a read-only empty one is
			// disabled.
			if(isInline()) {
				_button.setEnabled(_editable && _link == null);
			} else {
				_button.setEnabled(_editable || _link != null);
			}
		}
	}

	private class ClearButtonModel implements ToolbarButton.Model {

		private ToolbarButton _button;

		public void setTool(final ToolbarButton button) {
			_button = button;
			_button.setIcon(IconLibrary.clearField);
			_button.setTooltip(getLocalizationAgent().getMessage("global_Remove"));
			updateState();
		}

		public void onActivation(final ActionEvent event) {
			setValue(null);
		}

		public void updateState() {
			// getValue may flush an open sub-form as a side effect.
			_button.setEnabled(_editable && getValue() != null);
		}
	}

	/**
	 * The form session for one link: it tracks modification, confirmation, validation state and
	 * the handle that writes edits back.
	 */
	private class LinkSubForm implements SubForm {
		private final Link _target;
		private final Collection<Rule> _ruleset;
		private boolean _modified;
		private boolean _confirmed;
		private FormHandle _handle;
		private ValueState _state;

		private LinkSubForm(final Link link) {
			_target = link;
			// Rules come from the link's template, so the link must have one; callers check this
			// with ensureValid.
			_ruleset = Rules.from(link.getTemplate());
		}

		private Link getLink() {
			return _target;
		}

		public FormData getFormData() {
			return _target.getFormData();
		}

		public ContainerType getContainerType() {
			return ContainerType.CMS_INPUT_LINK;
		}

		public Collection<Rule> getRuleset() {
			return _ruleset;
		}

		public Store.Type getStoreType() {
			return _storeType;
		}

		public Viewport getViewport() {
			return _viewport;
		}

		/**
		 * The handle comes from the framework; until it arrives, store and triggerTearDown do
		 * nothing.
		 */
		public void setHandle(final FormHandle handle) {
			_handle = handle;
		}

		public FormHandle getFormHandle() {
			return _handle;
		}

		public void onModification(final boolean isModified) {
			_modified = isModified;
		}

		public void onTearDown(final boolean isConfirmed) {
			// Storing happens before the handle is dropped, because store is a no-op without a
			// handle.
			_confirmed = isConfirmed;
			if(_confirmed) {
				store();
			}
			_handle = null;
		}

		public void onValidation(final ValueState state) {
			_state = state;
		}

		private ValueState getState() {
			return _state;
		}

		private boolean isModified() {
			return _modified;
		}

		private boolean isConfirmed() {
			return _confirmed;
		}

		private void store() {
			if(_handle != null) {
				final FormData formData = _target.getFormData();
				// The handle writes the form's edits into the link's form data, which is then set
				// back on the link.
				_handle.store(formData);
				_target.setFormData(formData);
			}
		}

		private void triggerTearDown() {
			if(_handle != null) {
				// Passing false tears the form down as not confirmed, so onTearDown does not
				// store.
				_handle.tearDown(false);
			}
		}
	}

	/**
	 * A BorderLayout panel whose centre shows either the sub-form view or a "no choice"
	 * placeholder.
	 */
	private class LinkViewport implements Viewport {

		private JPanel _viewPanel;
		private JLabel _undefined;
		private JComponent _view;

		public void setView(final String title, final Serializable subFormIdentifier, final JComponent view) {
			_setView(view);
		}

		private void _setView(final JComponent view) {
			// Swapping replaces the old view so the centre never holds two components.
			if(_view != null) {
				_viewPanel.remove(_view);
			}
			_view = view;
			_viewPanel.add(_view, BorderLayout.CENTER);
			_viewPanel.revalidate();
			final Container parent = _viewPanel.getParent();
			// The parent is invalidated and repainted as well, so size changes of the new view
			// show up around the panel.
			if(parent != null) {
				parent.invalidate();
				parent.repaint();
			}
		}

		public void reset() {
			// Before getComponent creates the panel there is nothing to reset.
			if(_viewPanel != null) {
				if(_undefined == null) {
					final String text = getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.ui_NoChoiceMade");
					// Created on first use and reused; the message is wrapped in parentheses.
					_undefined = new JLabel('(' + text + ')');
				}
				_setView(_undefined);
			}
		}

		public void setVisible(final boolean visible) {
		}

		public void tearDown() {
			reset();
		}

		public void onModification(final boolean isModified) {
			// Any modification inside the inline form is reported as a value change of the whole
			// gadget.
			notifyValueChange(getGadgetId());
		}

		public void onValidation(final ValueState state) {
		}

		public JPanel getComponent() {
			if(_viewPanel == null) {
				_viewPanel = new JPanel(new BorderLayout());
				// A new panel starts out showing the placeholder.
				reset();
			}
			return _viewPanel;
		}
	}
}
