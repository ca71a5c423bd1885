/*
 * Shows a form field's options as a group of radio buttons and keeps the chosen option as the
 * gadget value. The outer gadget lazily builds and caches the option model, the renderer and the
 * panel. The inner OptionsView creates one button per option, lays the buttons out and maps
 * between buttons and options. Button clicks, drag-and-drop transfers and property writes all end
 * in a selection change followed by notifyValueChange. Changing a query parameter of the option
 * model rebuilds the whole view on the event thread. The view exists only after getComponent has
 * run, so setValue, focus and transfer registration need that call first.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.radiobutton;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.SortOrders;
import de.galbevo.firstspirit.access.editor.QueryProvider;
import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.access.editor.value.OptionModel;
import de.galbevo.firstspirit.access.editor.value.OptionRenderer;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomRadiobutton;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.ui.gadgets.GadgetProperty;
import de.galbevo.firstspirit.ui.gadgets.aspects.DefaultProblem;
import de.galbevo.firstspirit.ui.gadgets.aspects.DisplaySettingsAware;
import de.galbevo.firstspirit.ui.gadgets.aspects.IntegrityValidating;
import de.galbevo.firstspirit.ui.gadgets.aspects.PropertyProcessing;
import de.galbevo.firstspirit.ui.gadgets.aspects.focus.SwingFocusable;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.HandlerHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.SupplierHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferHandling;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferSupplying;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferValidating;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ValidatorHost;
import de.galbevo.firstspirit.ui.gadgets.swing.AbstractValueHoldingSwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingFormViewMode;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

class RadiobuttonSwingGadget
	extends AbstractValueHoldingSwingGadget<Option, GomRadiobutton>
	implements
		SwingFocusable,
		PropertyProcessing,
		DisplaySettingsAware,
		IntegrityValidating,
		TransferSupplying,
		TransferHandling,
		TransferValidating {


	private JPanel _component;
	private OptionModel _optionModel;
	private OptionRenderer _optionRenderer;
	/**
	 * The current value is held apart from the buttons so that it survives a view rebuild;
	 * updateOptionsView applies it again to the new buttons.
	 */
	private Option _selection;
	/**
	 * The editable flag is remembered so it can be applied again to freshly built buttons, and so
	 * eraseTransferValue can refuse to clear a read-only gadget.
	 */
	private boolean _editable;
	/**
	 * A new OptionsView replaces this one on every rebuild; it stays null until getComponent first
	 * runs.
	 */
	private OptionsView _optionsView;

	/**
	 * The gadget registers itself as the implementation of each aspect it declares, so the
	 * framework finds focus, language, integrity, transfer and property handling on this one
	 * object.
	 */
	RadiobuttonSwingGadget(SwingGadgetContext<GomRadiobutton> gadgetContext) {
		super(gadgetContext);
		addAspect(SwingFocusable.TYPE, this);
		addAspect(DisplaySettingsAware.TYPE, this);
		addAspect(IntegrityValidating.TYPE, this);
		addAspect(TransferSupplying.TYPE, this);
		addAspect(TransferHandling.TYPE, this);
		addAspect(TransferValidating.TYPE, this);
		addAspect(PropertyProcessing.TYPE, this);
	}

	/**
	 * The model is built once, from the broker, the persistency language and the release flag, and
	 * then cached, so query parameter changes act on this same instance and later reads see them.
	 */
	private OptionModel getOptionModel() {
		if (_optionModel == null) {
			_optionModel = getForm().getOptionFactory().getOptionModel(getBroker(), getPersistencyLanguage(), isRelease());
		}
		return _optionModel;
	}

	/**
	 * The form derives the number of grid columns from the model; only the non-toolbar layout uses
	 * it.
	 */
	private int getGridWidth() {
		return getForm().gridWidth(getOptionModel());
	}

	private int getGridHeight() {
		return getForm().gridHeight(getOptionModel());
	}

	/**
	 * The renderer is cached, and a display language change updates its language instead of
	 * building a new renderer.
	 */
	private OptionRenderer getOptionRenderer() {
		if (_optionRenderer == null) {
			_optionRenderer = new OptionRenderer(getDisplayLanguage(), getOptionModel());
		}
		return _optionRenderer;
	}

	@Override
	public Option getValue() {
		return _selection;
	}

	/**
	 * This does not notify listeners; callers such as handleTransfer do that. Null clears every
	 * selected button. An option that has no button becomes the value while the buttons stay as
	 * they are, and validateIntegrity then reports it.
	 */
	@Override
	public void setValue(final Option selection) {
		_selection = selection;
		_optionsView.setSelection(selection);
	}

	public boolean isEmpty() {
		return _selection == null;
	}

	/**
	 * Enabling or disabling the child components is what makes the buttons clickable or not.
	 */
	public void setEditable(final boolean editable) {
		_editable = editable;
		GuiUtil.setChildsEnabled(getComponent(), editable);
	}

	/**
	 * The value is read back from the buttons rather than kept. After a rebuild that no longer
	 * contains the chosen option, it becomes null, and then listeners are notified.
	 */
	private void onValueChange() {
		_selection = _optionsView.getSelection();
		notifyValueChange(getGadgetId());
	}

	/**
	 * The first call creates the BorderLayout holder and builds the buttons, which in turn creates
	 * the option model and the renderer.
	 */
	@Override
	public JComponent getComponent() {
		if (_component == null) {
			_component = new JPanel(new BorderLayout());
			updateOptionsView();
		}
		return _component;
	}

	/**
	 * A rebuild replaces the holder's only child. revalidate and repaint make Swing lay out and
	 * draw the new buttons. Nothing happens before getComponent has created the holder.
	 */
	private void updateOptionsView() {
		if (_component != null) {
			_optionsView = new OptionsView();
			final JComponent optionsComponent = _optionsView.createComponent();
			_optionsView.setSelection(_selection);
			_component.removeAll();
			_component.add(optionsComponent, BorderLayout.CENTER);
			_component.revalidate();
			_component.repaint();

			// apply the editable state to the newly created buttons
			setEditable(_editable);
		}
	}

	/**
	 * Focus goes to the first button in the map's iteration order, which follows the form's sort
	 * order; with no buttons, nothing is focused.
	 */
	@Override
	public void acceptFocus(final SwingFocusable.Handler handler) {
		final Collection<JRadioButton> radioButtons = _optionsView.getRadiobuttons();
		if (!radioButtons.isEmpty()) {
			handler.focusOn(radioButtons.iterator().next());
		}
	}

	/**
	 * The update is deferred to the event thread. The null check covers a language change that
	 * arrives before any view exists.
	 */
	@Override
	public void onDisplayLanguageChange() {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				if (_optionsView != null) {
					getOptionRenderer().setLanguage(getDisplayLanguage());
					_optionsView.updateLabels();
				}
			}
		});
	}

	/**
	 * An option counts as invalid when it has no button, which includes options skipped as ignored
	 * for the persistency language. For example, a selection with key "a" that is missing after a
	 * rebuild yields one problem whose "option" context is "a".
	 */
	@Override
	public Set<? extends Problem> validateIntegrity() {
		if (_selection != null && _optionsView != null && !_optionsView.offersSelection(_selection)) {
			final DefaultProblem problem = new DefaultProblem("fs-resource.fs.client.gadgets.swing.combobox_isNoValidOption");
			problem.putContext("option", _selection.getKey());
			return Collections.singleton(problem);
		}
		return Collections.emptySet();
	}

	@Override
	public void registerHandlers(final HandlerHost host) {
		// One handler object serves both the component and the gadget as a whole, and accepts
		// either real options or raw Option values.
		final HandlerHost.Handler optionHandler = new HandlerHost.Handler() {

			@Override
			public void handle(final CommodityContainer commodities, final Point location) {
				handleTransfer(commodities);
			}
		};
		final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
		final Set<TransferType<?>> handlerTypes = new HashSet<TransferType<?>>();
		handlerTypes.add(transferAgent.getOptionType());
		handlerTypes.add(transferAgent.getRawValueType(Option.class));
		host.registerHandler(_component, optionHandler, handlerTypes);
		host.registerGadgetHandler(optionHandler, handlerTypes);
	}

	/**
	 * Real options take precedence over raw values, and only the first item is used: a transfer
	 * carrying options A and B selects A. An empty transfer changes nothing and notifies nobody.
	 */
	private void handleTransfer(final CommodityContainer commodities) {
		final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
		// first try options
		List<Option> selectedOptions = commodities.get(transferAgent.getOptionType());
		if (selectedOptions.isEmpty()) {
			// if no options found, then try raw option value since options have higher precedence
			selectedOptions = commodities.get(transferAgent.getRawValueType(Option.class));
		}
		if (!selectedOptions.isEmpty()) {
			setValue(selectedOptions.get(0));
			notifyValueChange(getGadgetId());
		}
	}

	/**
	 * Four suppliers are registered. Option and plain text are tied to the component and support
	 * erase, as for a cut. The raw value and its string form are registered without a component
	 * and cannot erase.
	 */
	@Override
	public void registerSuppliers(final SupplierHost host) {
		final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
		final SupplierHost.ErasureSupportingSupplier<Option> optionSupplier = new SupplierHost.ErasureSupportingSupplier<Option>() {

			@Override
			public List<Option> supply() {
				return getTransferValue();
			}

			@Override
			public void erase() {
				eraseTransferValue();
			}
		};
		final TransferType<Option> optionType = transferAgent.getOptionType();
		host.register(_component, optionType, optionSupplier);
		final SupplierHost.ErasureSupportingSupplier<String> stringSupplier = new SupplierHost.ErasureSupportingSupplier<String>() {

			@Override
			public List<String> supply() {
				return getTextTransferValue();
			}

			@Override
			public void erase() {
				eraseTransferValue();
			}
		};
		host.register(_component, transferAgent.getPlainTextType(), stringSupplier);
		// register the raw gadget value
		final SupplierHost.Supplier<Option> rawGadgetValueSupplier = new SupplierHost.Supplier<Option>() {

			@Override
			public List<Option> supply() {
				return getTransferValue();
			}
		};
		host.register(transferAgent.getRawValueType(Option.class), rawGadgetValueSupplier);
		// same way as above, but with the raw gadget value as string
		final SupplierHost.Supplier<String> rawGadgetValueToStringSupplier = new SupplierHost.Supplier<String>() {

			@Override
			public List<String> supply() {
				return getTextTransferValue();
			}
		};
		host.register(transferAgent.getRawValueToStringType(), rawGadgetValueToStringSupplier);
	}

	/**
	 * When the gadget is not editable, erase leaves the value untouched and sends no notification.
	 */
	private void eraseTransferValue() {
		if (_editable) {
			setValue(null);
			notifyValueChange(getGadgetId());
		}
	}

	@Override
	public void registerValidator(final de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ValidatorHost host) {
		// Drops are accepted only when acceptsCommodities agrees; handleTransfer itself does not
		// check the model, so this validator is what limits drops to known options.
		host.register(new ValidatorHost.Validator() {

			@Override
			public boolean accept(final CommodityContainer commodityContainer, final Point point) {
				return acceptsCommodities(commodityContainer);
			}
		});
	}

	/**
	 * The precedence is the same as in handleTransfer. The check uses the model's contains, not
	 * the view's buttons, so an option ignored for the persistency language can still be accepted.
	 */
	private boolean acceptsCommodities(final CommodityContainer commodities) {
		final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
		List<Option> selectedOptions = commodities.get(transferAgent.getOptionType());
		if (selectedOptions.isEmpty()) {
			selectedOptions = commodities.get(transferAgent.getRawValueType(Option.class));
		}
		return !selectedOptions.isEmpty() && getOptionModel().contains(selectedOptions.get(0));
	}

	/**
	 * The text form is the option's label in the current display language, or an empty list when
	 * nothing is selected.
	 */
	private List<String> getTextTransferValue() {
		final Option value = getValue();
		if (value != null) {
			return Collections.singletonList(value.getLabel(getDisplayLanguage()));
		} else {
			return Collections.<String>emptyList();
		}
	}

	private List<Option> getTransferValue() {
		final Option element = getValue();
		return element != null ? Collections.singletonList(element) : Collections.<Option>emptyList();
	}

	@Override
	public Object getProperty(final String name) throws NoSuchPropertyException {
		// The ENTRY property yields the selected option's key, or null when nothing is selected.
		if (GadgetProperty.ENTRY.hasName(name)) {
			final Option option = getValue();
			return option == null ? null : option.getKey();
		}
		// A query-prefixed name reads that parameter from the model. When the model is not a
		// QueryProvider, or the parameter is unknown, the call falls through to
		// NoSuchPropertyException.
		final String queryProperty = GadgetProperty.forQuery(name);
		if (queryProperty != null) {
			try {
				final OptionModel options = getOptionModel();
				if (options instanceof QueryProvider) {
					return ((QueryProvider) options).getParam(queryProperty);
				}
			} catch (QueryProvider.NoSuchParameterException e) {
				// handle below
			}
		}
		throw new NoSuchPropertyException();
	}

	@Override
	public boolean setProperty(final String name, final Object value) throws NoSuchPropertyException, InvalidValueException {
		// Query parameters are tried first. An IllegalArgumentException means the name does not
		// apply here, so the call goes on to the SELECT check and then to NoSuchPropertyException.
		final String queryProperty = GadgetProperty.forQuery(name);
		if (queryProperty != null) {
			try {
				return setQueryParameter(queryProperty, value);
			} catch (IllegalArgumentException e) {
				// handle outside of try
			}
		}
		if (GadgetProperty.SELECT.hasName(name)) {
			if (value != null) {
				// The value is serialized to a string and matched against option keys. The return
				// value tells whether a click was scheduled.
				final String key = XmlSerializer.object2string(value);
				return _optionsView.setSelection(key);
			} else {
				throw new InvalidValueException();
			}
		}
		throw new NoSuchPropertyException();
	}

	/**
	 * Returns false when the serialized value equals the old one. Otherwise it returns true and
	 * schedules a rebuild followed by onValueChange, so the value is re-read from the new buttons.
	 * It throws IllegalArgumentException when the model is not a QueryProvider or lacks the
	 * parameter.
	 */
	private boolean setQueryParameter(final String parameterName, final Object value) {
		OptionModel options = getOptionModel();
		if (options instanceof QueryProvider) {
			try {
				final String newVal = value == null ? null : XmlSerializer.object2string(value);
				final String oldVal = ((QueryProvider) options).changeParam(parameterName, newVal);
				if (Objects.equal(newVal, oldVal)) {
					return false;
				}
				EventDispatchThreadHelper.invokeLater(new Runnable() {

					@Override
					public void run() {
						updateOptionsView();
						onValueChange();
					}
				});
				return true;
			} catch (QueryProvider.NoSuchParameterException e) {
				// handle outside of try
			}
		}
		throw new IllegalArgumentException();
	}

	private class OptionsView {

		private Map<Option, JRadioButton> _radiobuttons;
		private ButtonGroup _buttonGroup;
		private JPanel _panel;

		JComponent createComponent() {
			final OptionModel optionModel = getOptionModel();
			// The map is ordered by the form's sort order with the help of the renderer, and that
			// order drives the layout, focus and all lookups.
			this._radiobuttons = SortOrders.emptyMap(getForm().sortOrder(), getOptionRenderer());
			this._buttonGroup = new ButtonGroup();
			// Options ignored for the persistency language get no button. The action command
			// carries the option key, and each click triggers onValueChange.
			for (final Option option : optionModel) {
				if (option.ignore(getPersistencyLanguage())) {
					continue;
				}
				final JRadioButton button = new JRadioButton(getOptionRenderer().render(option).getKey());
				button.setOpaque(false);
				if (getViewMode() == SwingFormViewMode.TOOLBAR) {
					button.setForeground(FsColors.Font.MPP_PARAMETER);
				}
				button.setActionCommand(option.getKey());
				button.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(final ActionEvent e) {
						onValueChange();
					}
				});
				_buttonGroup.add(button);
				_radiobuttons.put(option, button);
			}
			_panel = new JPanel();
			// The toolbar mode uses a left-aligned flow without gaps, with 5-pixel struts after
			// each button. Otherwise the buttons fill a grid of the form-given rows and columns
			// with 5-pixel gaps.
			if (getViewMode() == SwingFormViewMode.TOOLBAR) {
				_panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
				for (final Map.Entry<Option, JRadioButton> entry : _radiobuttons.entrySet()) {
					_panel.add(entry.getValue());
					_panel.add(Box.createHorizontalStrut(5));
				}
			} else {
				_panel.setLayout(new GridLayout(getGridHeight(), getGridWidth(), 5, 5));
				for (final Map.Entry<Option, JRadioButton> entry : _radiobuttons.entrySet()) {
					_panel.add(entry.getValue());
				}
			}
			return _panel;
		}

		/**
		 * Re run through all radio buttons and set the text again
		 */
		void updateLabels() {
			// Only the button texts change; the buttons, the map and the selection stay as they
			// are.
			for (final Map.Entry<Option, JRadioButton> entry : _radiobuttons.entrySet()) {
				final Option option = entry.getKey();
				final JRadioButton button = entry.getValue();
				button.setText(getOptionRenderer().render(option).getKey());
			}
		}

		/**
		 * The ButtonGroup allows at most one selected button, so the first match is the selection;
		 * null means no button is selected.
		 */
		Option getSelection() {
			for (final Map.Entry<Option, JRadioButton> entry : _radiobuttons.entrySet()) {
				if (entry.getValue().isSelected()) {
					return entry.getKey();
				}
			}
			return null;
		}

		/**
		 * setSelected fires no ActionEvent, so selecting a button programmatically does not call
		 * onValueChange.
		 */
		void setSelection(final Option selection) {
			if (selection != null) {
				final JRadioButton button = _radiobuttons.get(selection);
				if (button != null) {
					button.setSelected(true);
				}
			} else {
				// a button in a group can only be deselected after removing it from the group
				if (_buttonGroup != null) {
					for (final Enumeration<AbstractButton> elements = _buttonGroup.getElements(); elements.hasMoreElements();) {
						final AbstractButton button = elements.nextElement();
						if (button.isSelected()) {
							_buttonGroup.remove(button);
							button.setSelected(false);
							_buttonGroup.add(button);
						}
					}
				}
			}
		}

		/**
		 * Keys are matched by a linear scan. An already selected option returns false. Otherwise
		 * doClick is scheduled and the method returns true before the click happens; the click
		 * then reaches onValueChange through the button's listener. An unknown key throws
		 * InvalidValueException.
		 */
		boolean setSelection(final String key) throws InvalidValueException {
			for (final Map.Entry<Option, JRadioButton> entry : _radiobuttons.entrySet()) {
				final Option option = entry.getKey();
				if (option.getKey().equals(key)) {
					final JRadioButton button = entry.getValue();
					if (button.isSelected()) {
						// option is already selected
						return false;
					}
					EventDispatchThreadHelper.invokeLater(new Runnable() {

						@Override
						public void run() {
							button.doClick();
						}
					});
					return true;
				}
			}
			throw new InvalidValueException();
		}

		boolean offersSelection(final Option selection) {
			return _radiobuttons.containsKey(selection);
		}

		/**
		 * Returns the map's values collection, in sort order.
		 */
		Collection<JRadioButton> getRadiobuttons() {
			return _radiobuttons.values();
		}
	}
}
