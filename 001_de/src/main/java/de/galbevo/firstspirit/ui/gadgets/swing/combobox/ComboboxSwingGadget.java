/*
 * Shows a combo box for a GomCombobox form field and holds the chosen Option as the gadget value.
 * The Swing component is built lazily in getComponent, so getValue, setValue and the aspect
 * callbacks that touch _comboBox need it to exist first. User choices reach _selection through the
 * action and document listeners, while setValue raises _loading so those listeners leave
 * _selection alone. Query parameters swap the option model on the event dispatch thread, and
 * transfer suppliers, handlers and a validator exchange the selected option or its label.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.combobox;

import de.galbevo.common.gui.AutoCompletionComboboxDocument;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.common.gui.SortedComboBox;
import de.galbevo.common.util.NullSafe;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.editor.QueryProvider;
import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.access.editor.value.OptionModel;
import de.galbevo.firstspirit.access.editor.value.OptionRenderer;
import de.galbevo.firstspirit.access.editor.value.SimpleOption;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomCombobox;
import de.galbevo.firstspirit.access.store.templatestore.gom.YesNo;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.OptionsListCellRenderer;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.ui.gadgets.GadgetProperty;
import de.galbevo.firstspirit.ui.gadgets.aspects.DefaultProblem;
import de.galbevo.firstspirit.ui.gadgets.aspects.DisplaySettingsAware;
import de.galbevo.firstspirit.ui.gadgets.aspects.IntegrityValidating;
import de.galbevo.firstspirit.ui.gadgets.aspects.PropertyProcessing;
import de.galbevo.firstspirit.ui.gadgets.aspects.SingleLineable;
import de.galbevo.firstspirit.ui.gadgets.aspects.focus.SwingFocusable;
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
import de.galbevo.firstspirit.ui.gadgets.swing.WidthFixable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class ComboboxSwingGadget
		extends AbstractValueHoldingSwingGadget<Option, GomCombobox>
		implements SingleLineable, WidthFixable, ToolbarAssembling, SwingFocusable, PropertyProcessing, DisplaySettingsAware, TransferSupplying, TransferHandling, TransferValidating, IntegrityValidating {

	private SortedComboBox<Option> _comboBox;
	/**
	 * Last option chosen by the user or set through setValue; the transfer suppliers prefer it
	 * over the combo box item, and a display-language rebuild restores it.
	 */
	private Option _selection;
	/**
	 * Cached field length from the form; -1 means the form gives none.
	 */
	private Integer _length;
	private JPanel _component;
	private boolean _editable;
	private OptionModel _optionModel;
	private ClearButtonModel _clearButtonModel;
	/**
	 * True only while setValue writes into the combo box, so the action listener does not
	 * overwrite _selection.
	 */
	private final AtomicBoolean _loading = new AtomicBoolean(false);

	public ComboboxSwingGadget(final SwingGadgetContext<GomCombobox> gadgetContext) {
		super(gadgetContext);

		this.addAspect(SingleLineable.TYPE, this);
		this.addAspect(WidthFixable.TYPE, this);
		this.addAspect(SwingFocusable.TYPE, this);
		this.addAspect(ToolbarAssembling.TYPE, this);
		this.addAspect(PropertyProcessing.TYPE, this);
		this.addAspect(DisplaySettingsAware.TYPE, this);
		this.addAspect(TransferSupplying.TYPE, this);
		this.addAspect(TransferHandling.TYPE, this);
		this.addAspect(TransferValidating.TYPE, this);
		this.addAspect(IntegrityValidating.TYPE, this);
	}

	/**
	 * Reads the form length once and caches it; a null length becomes -1.
	 */
	private int getLength() {
		if (_length == null) {
			_length = getForm().getLength() != null ? getForm().getLength().intValue() : -1;
		}
		return _length;
	}

	/**
	 * Reuses the cached model unless refresh is true, so the broker, persistency language and
	 * release flag read on the first call decide the options.
	 */
	private OptionModel getOptionModel(boolean refresh) {
		if (_optionModel == null || refresh) {
			_optionModel = getForm().getOptionFactory().getOptionModel(getBroker(), getPersistencyLanguage(), isRelease());
		}
		return _optionModel;
	}

	@Override
	public Option getValue() {
		// Throws a NullPointerException if getComponent has not built _comboBox yet.
		return (Option) _comboBox.getSelectedItem();
	}

	@Override
	public void setValue(final Option value) {
		// An equal value returns without touching the UI; onDisplayLanguageChange sets _selection
		// to null first so that the same option is still applied.
		if (NullSafe.equal(value, _selection)) {
			return;
		}
		_loading.set(true);
		try {
			_selection = value;
			_comboBox.setSelectedItem(value);
			// Editor text is empty for null, the option key for editable forms, and otherwise the
			// label in the display language.
			final JTextComponent editor = (JTextComponent) _comboBox.getEditor().getEditorComponent();
			if (editor != null) {
				final String label;
				if (value == null) {
					label = "";
				} else if (getForm().editable()) {
					label = value.getKey();
				} else {
					label = value.getLabel(getDisplayLanguage());
				}
				editor.setText(label);
			}
			updateTools();
		} finally {
			// Reset in finally so that an exception cannot leave the listener permanently ignoring
			// user choices.
			_loading.set(false);
		}
	}

	public boolean isEmpty() {
		return getValue() == null;
	}

	/**
	 * _editable also decides whether the clear button is enabled and whether transfer erase has
	 * any effect.
	 */
	public void setEditable(final boolean editable) {
		_editable = editable;
		_comboBox.setEnabled(editable);
		updateTools();
	}

	private void updateTools() {
		if (_clearButtonModel != null) {
			_clearButtonModel.updateState();
		}
	}

	@Override
	public boolean isSingleLine() {
		return getForm().singleLine();
	}

	@Override
	public boolean isWidthFixed() {
		// A form length of 0 still counts as fixed here, although getComponent only sizes the
		// panel for lengths above zero.
		return getLength() != -1;
	}

	@Override
	public JComponent getComponent() {
		if (_component == null) {
			final JComboBox comboBox = createComboBox();
			_component = new JPanel(new BorderLayout(0, 0));
			_component.add(comboBox, BorderLayout.CENTER);
			if (getLength() > 0) {
				// Width is length times the pixel width of "m" plus 25; for example, length 10
				// with a 9-pixel "m" gives 115 px. Preferred, minimum and maximum size are all set
				// so layouts cannot stretch or shrink the field.
				final int width = getLength() * SwingUtilities.computeStringWidth(comboBox.getFontMetrics(comboBox.getFont()), "m") + 25;
				final Dimension size = new Dimension(width, _component.getPreferredSize().height);
				_component.setPreferredSize(size);
				_component.setMinimumSize(size);
				_component.setMaximumSize(size);
			}
			// The component starts disabled; the caller must enable it with setEditable(true).
			setEditable(false);
		}
		return _component;
	}

	private JComboBox createComboBox() {
		_comboBox = new SortedComboBox<Option>(getOptionModel(false));
		GuiUtil.setGuiTestName(_comboBox, ComboboxSwingGadget.class.getSimpleName() + '_' + getForm().getGomElementTag());
		_comboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Only user-driven events update _selection; every event still refreshes the tools
				// and notifies listeners.
				if (!_loading.get()) {
					_selection = (Option) _comboBox.getSelectedItem();
				}
				updateTools();
				notifyValueChange(getGadgetId());
			}
		});
		final JTextComponent editor = (JTextComponent) _comboBox.getEditor().getEditorComponent();
		editor.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				updateItem();
			}

			public void removeUpdate(DocumentEvent e) {
				updateItem();
			}

			public void changedUpdate(DocumentEvent e) {
				updateItem();
			}

			// In editable forms each text change is wrapped as a SimpleOption and selected, so
			// typed free text becomes the value without picking a list entry.
			private void updateItem() {
				if (getForm().editable()) {
					final Object editorItem = _comboBox.getEditor().getItem();
					final SimpleOption option = SimpleOption.valueOf(editorItem);
					_comboBox.setSelectedItem(option);
					_comboBox.getEditor().setItem(option);
					notifyValueChange(getGadgetId());
				}
			}
		});
		_comboBox.setFocusable(true);
		_comboBox.setDeferring(true);
		_comboBox.setMode(getForm().sortOrder());
        // The combo box is always editable so that an editor text component exists, which setValue
        // and the document listener cast and use.
        _comboBox.setEditable(true);

		// This sets a look-and-feel default that applies to the whole application, so combo boxes
		// created afterwards also get a white disabled background.
		UIManager.put("ComboBox.disabledBackground", Color.white);

		// Non-editable forms show and sort options by label and get label-based auto-completion
		// instead of free text.
		if (!getForm().editable()) {
			final OptionRenderer optionRenderer = new OptionRenderer(getDisplayLanguage(), getOptionModel(false));
			_comboBox.setRenderer(new OptionsListCellRenderer(optionRenderer));
			_comboBox.setComparableRenderer(optionRenderer);
			AutoCompletionComboboxDocument.on(_comboBox, optionRenderer.asLabelRenderer(), true);
		}

		_comboBox.setPrototypeDisplayValue(getForm().getPrototypeDisplayValue());

		String description = getForm().description(getDisplayLanguage().getAbbreviation());
		de.galbevo.firstspirit.client.gui.util.GuiUtil.setToolTipText(_comboBox, description);

		return _comboBox;
	}

	protected final SortedComboBox<Option> getCombobox() {
		return _comboBox;
	}

	@Override
	public void assemble(final ToolbarHost host) {
		final Toolbar toolbar = host.create(ToolbarHost.Position.AUTO);
		// The clear button exists only when empty values are allowed; otherwise _clearButtonModel
		// stays null and updateTools does nothing.
		if (getForm().allowsEmpty()) {
			_clearButtonModel = new ClearButtonModel();
			toolbar.addButton(_clearButtonModel);
		}
	}

	@Override
	public void acceptFocus(final SwingFocusable.Handler handler) {
		handler.focusOn(_comboBox);
	}

	@Override
	public void onDisplayLanguageChange() {
		if (_component == null) {
			return;
		}
		// The rebuild runs on the event dispatch thread and creates a fresh combo box so its
		// renderers use the new display language. It then copies the enabled state and re-applies
		// the saved selection.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				_component.remove(_comboBox);
				final JComboBox comboBox = createComboBox();
				comboBox.setEnabled(_editable);
				_component.add(comboBox, BorderLayout.CENTER);
				_component.repaint();
				final Option selection = _selection;
				_selection = null;
				setValue(selection);
			}
		});
	}

	@Override
	public boolean setProperty(final String name, final Object value) throws NoSuchPropertyException, InvalidValueException {
		// A query property is applied only when the option model is a QueryProvider. An unknown
		// parameter is swallowed here and falls through to the SELECT check, and then to
		// NoSuchPropertyException.
		final String queryProperty = GadgetProperty.forQuery(name);
		if (queryProperty != null) {
			try {
				final OptionModel options = getOptionModel(false);
				if (options instanceof QueryProvider) {
					final String newVal = value == null ? null : XmlSerializer.object2string(value);
					final String oldVal = ((QueryProvider) options).changeParam(queryProperty, newVal);
					// changeParam returns the previous value, so an equal old and new value means
					// nothing changed.
					if (Objects.equal(newVal, oldVal)) {
						return false; // not changed
					}
					final Runnable runnable = new Runnable() {
						@Override
						public void run() {
							final OptionModel childModel = options.getChildModel(!getForm().editable());
							// The popup state is read before the model swap so it can be shown
							// again afterwards.
							final boolean popupVisible = _comboBox.isPopupVisible();

							// Sync selected item:
							final Option selectedItem = (Option) _comboBox.getSelectedItem();
							// The current selection is pushed into the new model before it is
							// installed, so the swap keeps the chosen option.
							if (selectedItem != null) {
								childModel.setSelectedOption(selectedItem);
							}
							_comboBox.setModel(childModel);
							notifyValueChange(getGadgetId());
							if (popupVisible) {
								_comboBox.setPopupVisible(true);
							}
						}
					};
					EventDispatchThreadHelper.invokeLater(runnable);
					// This returns true immediately, before the queued model swap has run.
					return true;
				}
			} catch (final de.galbevo.firstspirit.access.editor.QueryProvider.NoSuchParameterException e1) {//  is thrown below
			}
		}

		if (GadgetProperty.SELECT.hasName(name)) {
			// SELECT takes a serialized key. The same key as the current value returns false, a
			// known key is selected later on the event dispatch thread, and a null or unknown key
			// throws InvalidValueException.
			final String key = value == null ? null : XmlSerializer.object2string(value);
			if (key != null) {
				final Option currentOption = getValue();
				if (currentOption != null && currentOption.getKey().equals(key)) {
					return false; // not changed
				}
				final Option newOption = getOptionModel(false).getOption(key);
				if (newOption != null) {
					EventDispatchThreadHelper.invokeLater(new Runnable() {
						@Override
						public void run() {
							_comboBox.setSelectedItem(newOption);
						}
					});
					return true;
				}
			}
			throw new InvalidValueException();
		}

		throw new NoSuchPropertyException();
	}

	@Override
	public Object getProperty(final String name) throws NoSuchPropertyException {
		// ENTRY returns the selected option's key, or null when nothing is selected.
		if (GadgetProperty.ENTRY.hasName(name)) {
			final Option option = getValue();
			return option == null ? null : option.getKey();
		}

		final String queryProperty = GadgetProperty.forQuery(name);
		if (queryProperty != null) {
			try {
				final OptionModel options = getOptionModel(false);
				if (options instanceof QueryProvider) {
					return ((QueryProvider) options).getParam(queryProperty);
				}
			} catch (final de.galbevo.firstspirit.access.editor.QueryProvider.NoSuchParameterException e) {//  is thrown below
			}
		}

		throw new NoSuchPropertyException();
	}

	@Override
	public void registerHandlers(final HandlerHost host) {
		if (getForm().getEditable() == YesNo.NO) {
			// DnD is disabled in this case
			return;
		}

		final HandlerHost.Handler optionHandler = new HandlerHost.Handler() {
			@Override
			public void handle(final CommodityContainer commodities, final Point location) {
				handleTransfer(commodities);
			}
		};

		// The handler accepts both option transfers and raw Option values and is registered on the
		// combo box and on the gadget as a whole.
		final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
		final HashSet<TransferType<?>> transferTypes = new HashSet<TransferType<?>>();
		transferTypes.add(transferAgent.getOptionType());
		transferTypes.add(transferAgent.getRawValueType(Option.class));

		host.registerHandler(_comboBox, optionHandler, transferTypes);
		host.registerGadgetHandler(optionHandler, transferTypes);
	}

	private void handleTransfer(final CommodityContainer commodities) {
		final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);

		// Option-type commodities take precedence, raw values are the fallback, and only the first
		// option of the list is used.
		List<Option> options = commodities.get(transferAgent.getOptionType());
		if (options.isEmpty()) {
			options = commodities.get(transferAgent.getRawValueType(Option.class));
		}
		if (!options.isEmpty()) {
			setValue(options.get(0));
			notifyValueChange(getGadgetId());
		}
	}

	@Override
	public void registerSuppliers(final SupplierHost host) {
		// Option and plain-text suppliers are bound to the combo box and support erasure; the
		// raw-value suppliers are registered without a component and cannot erase.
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
		host.register(_comboBox, optionType, optionSupplier);

		final SupplierHost.ErasureSupportingSupplier<String> textSupplier = new SupplierHost.ErasureSupportingSupplier<String>() {
			@Override
			public List<String> supply() {
				return getTextTransferValue();
			}

			@Override
			public void erase() {
				eraseTransferValue();
			}
		};

		final TransferType<String> plaintTextType = transferAgent.getPlainTextType();
		host.register(_comboBox, plaintTextType, textSupplier);

		final TransferType<Option> rawValueType = transferAgent.getRawValueType(Option.class);
		final SupplierHost.Supplier<Option> valueSupplier = new SupplierHost.Supplier<Option>() {
			@Override
			public List<Option> supply() {
				return getTransferValue();
			}
		};
		host.register(rawValueType, valueSupplier);

		final TransferType<String> rawValueToStringType = transferAgent.getRawValueToStringType();
		final SupplierHost.Supplier<String> valueTextSupplier = new SupplierHost.Supplier<String>() {
			@Override
			public List<String> supply() {
				return getTextTransferValue();
			}
		};
		host.register(rawValueToStringType, valueTextSupplier);
	}

	private void eraseTransferValue() {
		// Erasing is ignored while the gadget is disabled.
		if (_editable) {
			setValue(null);
			notifyValueChange(getGadgetId());
		}
	}

	private List<String> getTextTransferValue() {
		// The label comes from _selection when set, otherwise from the combo box item, in the
		// display language.
		final Option value = _selection == null ? getValue() : _selection;
		if (value != null) {
			return Collections.singletonList(value.getLabel(getDisplayLanguage()));
		}
		return Collections.emptyList();
	}

	private List<Option> getTransferValue() {
		final Option element = _selection == null ? getValue() : _selection;
		return element != null ? Collections.singletonList(element) : Collections.emptyList();
	}

	@Override
	public void registerValidator(final ValidatorHost host) {
		final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);

		final ValidatorHost.Validator validator = new ValidatorHost.Validator() {
			@Override
			public boolean accept(final CommodityContainer commodities, final Point location) {
				List<Option> options = commodities.get(transferAgent.getOptionType());
				if (options.isEmpty()) {
					options = commodities.get(transferAgent.getRawValueType(Option.class));
				}
				// A drop is accepted only if its first option belongs to the current option model.
				return !options.isEmpty() && getOptionModel(false).contains(options.get(0));
			}
		};

		host.register(validator);
	}

	@Override
	public Set<? extends Problem> validateIntegrity() {
		if (!isValidSelection()) {
			final DefaultProblem problem = new DefaultProblem("fs-resource.fs.client.gadgets.swing.combobox_isNoValidOption");
			// Only reached when the selected item is not null and not in the model; the problem
			// context carries the key of _selection.
			problem.putContext("option", _selection.getKey());
			return Collections.singleton(problem);
		}
		return Collections.emptySet();
	}

	private boolean isValidSelection() {
		final Object selectedItem = _comboBox.getSelectedItem();
		// An empty selection or an editable form always counts as valid, because free text is
		// allowed there.
		if (selectedItem == null || getForm().editable()) {
			return true;
		}
		final ComboBoxModel model = _comboBox.getModel();
		// A linear scan with equals over the current model. For example, after a query change
		// removes the selected option from the model, the selection becomes invalid.
		for (int i = 0; i < model.getSize(); i++) {
			final Object element = model.getElementAt(i);
			if (element.equals(selectedItem)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Toolbar model for the clear button; updateState uses _button, so setTool must have been
	 * called before any state update.
	 */
	private class ClearButtonModel implements ToolbarButton.Model {
		private ToolbarButton _button;

		@Override
		public void setTool(final ToolbarButton button) {
			_button = button;
			_button.setIcon(IconLibrary.clearField);
			_button.setTooltip(getLocalizationAgent().getMessage("global_Remove"));
			updateState();
		}

		@Override
		public void onActivation(final ActionEvent event) {
			// Clearing goes through setValue so the editor text, _selection and the button state
			// are reset together.
			setValue(null);
		}

		public void updateState() {
			// The button is enabled only while the gadget is editable and an option is selected.
			_button.setEnabled(_editable && _selection != null);
		}
	}

}
