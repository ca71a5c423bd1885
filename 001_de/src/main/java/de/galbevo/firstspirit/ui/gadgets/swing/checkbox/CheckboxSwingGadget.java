package de.galbevo.firstspirit.ui.gadgets.swing.checkbox;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.SortOrders;
import de.galbevo.firstspirit.access.editor.QueryProvider;
import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.access.editor.value.OptionModel;
import de.galbevo.firstspirit.access.editor.value.OptionRenderer;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomCheckbox;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.ui.gadgets.GadgetProperty;
import de.galbevo.firstspirit.ui.gadgets.aspects.DisplaySettingsAware;
import de.galbevo.firstspirit.ui.gadgets.aspects.PropertyProcessing;
import de.galbevo.firstspirit.ui.gadgets.aspects.focus.SwingFocusable;
import de.galbevo.firstspirit.ui.gadgets.aspects.highlight.SequencesHighlightable;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The checkbox form gadget for rendering {@link GomCheckbox} elements.
 */
public class CheckboxSwingGadget extends AbstractValueHoldingSwingGadget<Set<Option>, GomCheckbox> implements SwingFocusable, DisplaySettingsAware, SequencesHighlightable,
	TransferSupplying, TransferHandling, TransferValidating, PropertyProcessing {
	// ------------------------------------------------------------------------------------------------- Instance Fields --

	private JPanel _component;
	private OptionRenderer _optionRenderer;
	private OptionModel _optionModel;
	private boolean _editable;
	private OptionsView _optionsView;
	/**
	 * Last selection set through setValue or a checkbox action; it is reapplied whenever
	 * updateOptionsView builds a fresh OptionsView, so the selection survives a rebuild.
	 */
	private Set<Option> _selection;

	// ------------------------------------------------------------------------------------------------- Constructors --

	/**
	 * Creates a new gadget.
	 *
	 * @param context the gadget context
	 */
	CheckboxSwingGadget(final SwingGadgetContext<GomCheckbox> context) {
		super(context);

		this.addAspect(SwingFocusable.TYPE, this);
		this.addAspect(SequencesHighlightable.TYPE, this);
		this.addAspect(DisplaySettingsAware.TYPE, this);
		this.addAspect(TransferSupplying.TYPE, this);
		this.addAspect(TransferHandling.TYPE, this);
		this.addAspect(TransferValidating.TYPE, this);
		this.addAspect(PropertyProcessing.TYPE, this);
	}

	// ---------------------------------------------------------------------------------------------- Public Interface --

	/**
	 * Gets a plain object that models the options of the element.<br> The method ensures to return a constant object (i.e. same instance
	 * for different calls).
	 *
	 * @return a plain object that models the options of the element
	 */
	private OptionModel getOptionModel() {
		if(_optionModel == null) {
			_optionModel = getForm().getOptionFactory().getOptionModel(getBroker(), getPersistencyLanguage(), isRelease());
		}

		return _optionModel;
	}

	/**
	 * Gets the grid width of the gadget.
	 *
	 * @return the grid width of the gadget
	 * @see GomCheckbox#gridWidth(OptionModel)
	 */
	private int getGridWidth() {
		return getForm().gridWidth(getOptionModel());
	}

	/**
	 * Gets the grid height of the gadget.
	 *
	 * @return the grid height of the gadget
	 * @see GomCheckbox#gridHeight(OptionModel)
	 */
	private int getGridHeight() {
		return getForm().gridHeight(getOptionModel());
	}

	/**
	 * Gets the OptionRenderer of the gadget.<br> The method ensures to return a constant object (i.e. same instance for different calls).
	 *
	 * @return the OptionRenderer of the gadget
	 */
	private OptionRenderer getOptionRenderer() {
		if(_optionRenderer == null) {
			_optionRenderer = new OptionRenderer(getDisplayLanguage(), getOptionModel());
		}

		return _optionRenderer;
	}

	@Override
	public Set<Option> getValue() {
		// Reads the checkboxes, not _selection, so the result reflects the live UI; requires
		// getComponent to have run, otherwise _optionsView is null.
		return _optionsView.getSelection();
	}

	@Override
	public void setValue(final Set<Option> value) {
		// Stored before the view update so a later rebuild of the options view restores this
		// value; null clears every checkbox.
		_selection = value;
		_optionsView.setSelection(value);
	}

	/**
	 * A change of the form field's value has been detected: update the value and notify the value change listeners.
	 */
	private void onValueChange() {
		// Keeps _selection in step with user clicks so a rebuild does not revert them.
		_selection = _optionsView.getSelection();
		notifyValueChange(getGadgetId());
	}

	public boolean isEmpty() {
		return !_optionsView.hasSelection();
	}

	public void setEditable(final boolean editable) {
		_editable = editable;
		GuiUtil.setChildsEnabled(_component, editable);
	}

	@Override
	public JComponent getComponent() {
		// The panel is created lazily once; callers that touch _optionsView before this point
		// would hit null.
		if(_component == null) {
			_component = new JPanel(new BorderLayout());
			updateOptionsView();
		}

		return _component;
	}

	/**
	 * Creates a new OptionsView based on the current selection and renders it to the gadget's component.
	 */
	private void updateOptionsView() {
		if(_component != null) {
			// A new view is needed because a query parameter change can alter the option model;
			// the old checkboxes are dropped with the panel contents.
			_optionsView = new OptionsView();

			final JComponent component = _optionsView.createComponent();
			// Reapplying the stored selection drops any option that no longer appears in the
			// rebuilt view, since setSelection only visits existing checkboxes.
			_optionsView.setSelection(_selection);
			_component.removeAll();
			_component.add(component, BorderLayout.CENTER);
			_component.revalidate();
			_component.repaint();

			// New checkboxes start enabled, so the stored editable flag is reapplied to match the
			// previous state.
			setEditable(_editable);
		}
	}

	@Override
	public void acceptFocus(final SwingFocusable.Handler handler) {
		if(_optionsView != null) {
			final Collection<JCheckBox> checkBoxes = _optionsView.getCheckBoxes();

			if(!checkBoxes.isEmpty()) {
				handler.focusOn(checkBoxes.iterator().next());
			}
		}
	}

	@Override
	public void onDisplayLanguageChange() {
		// the needed update is dispatched to the EDT
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if(_optionsView != null) {
					getOptionRenderer().setLanguage(getDisplayLanguage());
					_optionsView.updateLabels();
				}
			}
		});
	}

	/**
	 * Highlights the sequences matching <code>regExp</code> in the labels of the selected checkboxes.
	 *
	 * @see de.galbevo.firstspirit.ui.gadgets.aspects.highlight.SequencesHighlightable#highlightSequences(String)
	 */
	@Override
	public boolean highlightSequences(final String regExp) {
		return _optionsView != null && _optionsView.highlightSequences(regExp);
	}

	// ------------------------------------------------------------------------------------------------ Inner Definitions --

	/**
	 * Creates the checkbox component to render the value.
	 */
	private class OptionsView {
		private Map<Option, JCheckBox> _checkBoxes;
		private JPanel _panel;

		/**
		 * Creates the component showing one checkbox per option.
		 *
		 * @return A component that renders the value
		 */
		public JComponent createComponent() {
			final OptionModel optionModel = getOptionModel();

			// The map's iteration order follows the GOM sort order, which fixes both the layout
			// order and the order of getSelection results.
			_checkBoxes = SortOrders.<Option, JCheckBox>emptyMap(getForm().sortOrder(), getOptionRenderer());

			for(final Option option : optionModel) {
				// Options ignored for the current scope get no checkbox, so they can never be
				// selected or reported in the value.
				if(option.ignore(getPersistencyLanguage())) {
					continue;
				}

				final JCheckBox button = new JCheckBox(getOptionRenderer().render(option).getKey());
				if(getViewMode() == SwingFormViewMode.TOOLBAR) {
					button.setForeground(FsColors.Font.MPP_PARAMETER);
				}

				// The option key is kept as the action command; selection lookups below match keys
				// case-insensitively.
				button.setActionCommand(option.getKey());
				button.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						onValueChange();
					}
				});

				_checkBoxes.put(option, button);
			}

			_panel = new JPanel();

			if(getViewMode() == SwingFormViewMode.TOOLBAR) {
				_panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

				for(final Map.Entry<Option, JCheckBox> entry : _checkBoxes.entrySet()) {

					_panel.add(entry.getValue());
					_panel.add(Box.createHorizontalStrut(5));

				}
			} else {
				// generate a grid layout out of the size returned by the GOM
				_panel.setLayout(new GridLayout(getGridHeight(), getGridWidth(), 5, 5));

				for(final Map.Entry<Option, JCheckBox> entry : _checkBoxes.entrySet()) {
					_panel.add(entry.getValue());
				}
			}

			return _panel;
		}

		/**
		 * Returns all selected options.
		 *
		 * @return all selected options
		 */
		public Set<Option> getSelection() {
			// LinkedHashSet keeps the sorted order of the checkbox map in the returned value.
			final Set<Option> value = new LinkedHashSet<>();

			for(final Map.Entry<Option, JCheckBox> entry : _checkBoxes.entrySet()) {
				if(entry.getValue().isSelected()) {
					value.add(entry.getKey());
				}
			}

			return value;
		}

		/**
		 * Sets the value of the form field.
		 *
		 * @param options the options whose checkboxes become selected; all other checkboxes are deselected
		 */
		public void setSelection(final Set<Option> options) {
			for(final Map.Entry<Option, JCheckBox> entry : _checkBoxes.entrySet()) {
				final Option option = entry.getKey();
				final JCheckBox checkBox = entry.getValue();

				final boolean select = options != null && options.contains(option);
				// Only changed boxes are touched, avoiding needless state change notifications
				// from setSelected.
				if(select != checkBox.isSelected()) {
					checkBox.setSelected(select);
				}
			}
		}

		/**
		 * Returns <code>true</code> if at least one value is selected.
		 *
		 * @return <code>true</code> if at least one value is selected
		 */
		public boolean hasSelection() {
			int selectedCount = 0;
			for(final JCheckBox box : _checkBoxes.values()) {
				if(box.isSelected()) {
					selectedCount++;
				}
			}

			return selectedCount != 0;
		}

		/**
		 * Returns false if the matching box is already selected; throws when no option key
		 * matches, ignoring case. The change itself is applied later on the event dispatch thread,
		 * so true means a change is pending, not yet visible.
		 */
		boolean addSelection(final String key) throws InvalidValueException {
			for(final Map.Entry<Option, JCheckBox> entry : _checkBoxes.entrySet()) {
				final Option option = entry.getKey();
				if(option.getKey().equalsIgnoreCase(key)) {
					final JCheckBox box = entry.getValue();
					if(box.isSelected()) {
						// already selected, this does not change the value
						return false;
					}

					EventDispatchThreadHelper.invokeLater(new Runnable() {
						@Override
						public void run() {
							box.setSelected(true);
							onValueChange();
						}
					});

					// selected property has been changed, so the value has changed
					return true;
				}
			}

			throw new PropertyProcessing.InvalidValueException();
		}

		/**
		 * Removes the specified option from the selection
		 *
		 * @param key the key of the option to deselect
		 * @return <code>true</code> if the property has been changed
		 */
		public boolean removeSelection(final String key) throws InvalidValueException {
			for(final Map.Entry<Option, JCheckBox> entry : _checkBoxes.entrySet()) {
				final Option option = entry.getKey();
				if(option.getKey().equalsIgnoreCase(key)) {
					final JCheckBox box = entry.getValue();
					if(!box.isSelected()) {
						// already deselected, value remains unchanged
						return false;
					}

					EventDispatchThreadHelper.invokeLater(new Runnable() {
						@Override
						public void run() {
							box.setSelected(false);
							onValueChange();
						}
					});

					// selected property has been changed, so the value
					// has changed
					return true;
				}
			}

			throw new PropertyProcessing.InvalidValueException();

		}

		/**
		 * Updates the labels of the rendered checkboxes.
		 */
		public void updateLabels() {
			for(final Map.Entry<Option, JCheckBox> entry : _checkBoxes.entrySet()) {
				final Option option = entry.getKey();
				final JCheckBox button = entry.getValue();
				button.setText(getOptionRenderer().render(option).getKey());
			}
		}

		/**
		 * Iterates the checkboxes and, for each selected one, replaces its label with the label highlighted by <code>regExp</code>
		 * if the highlighting changes the label's length.
		 *
		 * @return <code>true</code> if at least one label has been replaced
		 * @see de.galbevo.firstspirit.ui.gadgets.aspects.highlight.SequencesHighlightable#highlightSequences(String)
		 */
		public boolean highlightSequences(final String regExp) {
			boolean replaced = false;

			for(final Map.Entry<Option, JCheckBox> entry : _checkBoxes.entrySet()) {
				if(entry.getValue().isSelected()) {
					final JCheckBox jCheckBox = entry.getValue();
					final String label = getOptionRenderer().render(entry.getKey()).getKey();
					final String highlightedString = GuiUtil.getHighlightedString(label, regExp);
					// Only a length difference counts as a change, so equal-length markup variants
					// are not rewritten.
					if(jCheckBox.getText().length() != highlightedString.length()) {
						replaced = true;
						jCheckBox.setText(highlightedString);
					}
				}
			}

			return replaced;
		}

		Collection<JCheckBox> getCheckBoxes() {
			return _checkBoxes.values();
		}

	}

	// ------------------------------------------------------------------------------------------------ Drag and drop --

	@Override
	public void registerHandlers(final HandlerHost host) {
		final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
		final HandlerHost.Handler handler = new HandlerHost.Handler() {
			@Override
			public void handle(final CommodityContainer commodities, final Point location) {
				handleTransfer(commodities);
			}
		};
		final Set<TransferType<?>> transferTypes = new HashSet<TransferType<?>>();
		transferTypes.add(getSetTransferType(transferAgent));
		transferTypes.add(transferAgent.getRawValueType(Set.class));
		// Handlers are registered per checkbox and for the gadget as a whole, so drops onto either
		// are accepted.
		for (final JCheckBox checkBox : _optionsView.getCheckBoxes()) {
	        host.registerHandler(checkBox, handler, transferTypes);
        }
		host.registerGadgetHandler(handler, transferTypes);
    }

	/**
     * Gets the transfer type for the {@link Set} of options.
     * @param transferAgent The transfer agent.
     * @return The transfer type for the {@link Set} of options.
     */
	@SuppressWarnings("unchecked")
	private TransferType<Set> getSetTransferType(final TransferAgent transferAgent) {
	    return transferAgent.getType("x-firstspirit/" + Set.class.getSimpleName(), Set.class);
    }

	@Override
	public void registerValidator(final ValidatorHost host) {
		final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
		final ValidatorHost.Validator validator = new ValidatorHost.Validator() {

			@Override
            public boolean accept(final CommodityContainer commodities, final Point location) {
				List<Set> options = commodities.get(getSetTransferType(transferAgent));
				// Only the first element is checked; a set whose first item is an Option is
				// accepted regardless of the rest.
				if (startsWithOption(options)) {
					return true;
				}

				options = commodities.get(transferAgent.<Set>getRawValueType(Set.class));
				return startsWithOption(options);
            }

			private boolean startsWithOption(final List<Set> options) {
				return !options.isEmpty() && !options.get(0).isEmpty() && options.get(0).iterator().next() instanceof Option;
			}
		};
	    host.register(validator);
    }

	/**
     * Handles a transferred commodity.
     * @param commodities The transferred commodity.
     */
	private void handleTransfer(final CommodityContainer commodities) {
	    final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
	    // The typed set transfer takes precedence; the raw set value is used only when no typed
	    // set was supplied.
	    List<Set> options = commodities.get(getSetTransferType(transferAgent));
	    if (options.isEmpty()) {
	    	options = commodities.get(transferAgent.getRawValueType(Set.class));
	    }
	    
	    if (!options.isEmpty()) {
	    	// setValue does not notify listeners, so the change is fired explicitly.
	    	setValue(options.get(0));
	    	notifyValueChange(getGadgetId());
	    }
    }

	@Override
	public void registerSuppliers(final SupplierHost host) {
	    final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
		final TransferType<Option> optionType = transferAgent.getOptionType();
		final TransferType<String> textType = transferAgent.getPlainTextType();
		final TransferType<Option> rawValueType = transferAgent.getRawValueType(Option.class);
		final TransferType<String> rawValueToStringType = transferAgent.getRawValueToStringType();
		for (final JCheckBox checkBox : _optionsView.getCheckBoxes()) {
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
			host.register(checkBox, optionType, optionSupplier);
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
            host.register(checkBox, textType, textSupplier);
            final SupplierHost.Supplier<Option> valueSupplier = new SupplierHost.Supplier<Option>() {
            	@Override
            	public List<Option> supply() {
            		return getTransferValue();
            	}
            };
            // Unlike the two supplier registrations above, the raw value suppliers are registered
            // without a checkbox, once per loop pass.
            host.register(rawValueType, valueSupplier);
            final SupplierHost.Supplier<String> valueTextSupplier = new SupplierHost.Supplier<String>() {
            	@Override
            	public List<String> supply() {
            		return getTextTransferValue();
            	}
            };
            host.register(rawValueToStringType, valueTextSupplier);
		}
    }

	/**
     * Erases the value of this gadget if it is editable.
     */
	private void eraseTransferValue() {
	    // Erasing after a move only clears the value when the gadget is editable; otherwise the
	    // source keeps its selection.
	    if (_editable) {
	    	setValue(null);
	    	notifyValueChange(getGadgetId());
	    }
    }

	/**
     * Returns the value of the gadget as text to provide text/plain compatibility.
     * @return The value as a string.
     */
	private List<String> getTextTransferValue() {
		final Set<Option> value = getValue();
		final List<String> result = new ArrayList<String>();
	    if (value != null) {
	    	for (final Option option : value) {
	    		result.add(option.getLabel(getDisplayLanguage()));
	    	}
	    }
	    return result;
    }

	/**
     * Returns the transfer value.
     * @return The transfer value.
     */
	private List<Option> getTransferValue() {
		final Set<Option> element = getValue();
	    return element != null ? new ArrayList<Option>(element) : Collections.<Option>emptyList();
    }

	// ----------------------------------------------------------------------------------- PropertyProcessing methods --

	@Override
	public Object getProperty(final String name) throws NoSuchPropertyException {
		final String queryProperty = GadgetProperty.forQuery(name);
		// Query parameters of the option model take precedence over SIZE and ENTRIES; an unknown
		// parameter falls through to them.
		if (queryProperty != null) { // see first if this property can be read from the Query interface
			try {
				final OptionModel options = getOptionModel();
				if (options instanceof QueryProvider) {
					return ((QueryProvider) options).getParam(queryProperty);
				}
			} catch (QueryProvider.NoSuchParameterException ex) {
				// fall through to default exception handling
			}
		}
		
		final Set<Option> options = getValue();
		if (GadgetProperty.SIZE.hasName(name)) {
			// getValue never returns null here, but an empty selection yields 0.
			return options == null ? 0 : options.size();
		}
		if (GadgetProperty.ENTRIES.hasName(name)) {
			final Set<String> keys = new HashSet<String>();
			if (options != null) {
				for (final Option option : options) {
					keys.add(option.getKey());
				}
			}
			return keys;
		}
		throw new NoSuchPropertyException();
	}

	@Override
	public boolean setProperty(final String name, final Object value) throws NoSuchPropertyException, InvalidValueException {
		final String queryProperty = GadgetProperty.forQuery(name);
		if (queryProperty != null) { // see first if this property can be written from the Query interface
			try {
				// An IllegalArgumentException means the model is not a query provider or lacks the
				// parameter, so ordinary property names are tried next.
				return setQueryParameter(queryProperty, value);
			} catch (IllegalArgumentException ex) {
				// fall through to default exception handling
			}
		}

		if (GadgetProperty.SELECT.hasName(name)) {
			if (value != null) {
				final String key = XmlSerializer.object2string(value);
				return _optionsView.addSelection(key);
			}
		} else if (GadgetProperty.DESELECT.hasName(name)) {
			if (value != null) {
				final String key = XmlSerializer.object2string(value);
				return _optionsView.removeSelection(key);
			}
		} else {
			throw new NoSuchPropertyException();
		}
		
		// Reached only for SELECT or DESELECT with a null value.
		throw new InvalidValueException();
	}
	
	private boolean setQueryParameter(final String parameterName, final Object value) {
		final OptionModel options = getOptionModel();
		if (options instanceof QueryProvider) {
			try {
				final String newVal = value == null ? null : XmlSerializer.object2string(value);
				final String oldVal = ((QueryProvider) options).changeParam(parameterName, newVal);
				// An unchanged parameter value needs no rebuild and reports no change.
				if (Objects.equal(newVal, oldVal)) {
					return false;
				}
				
				// The options view is rebuilt on the event dispatch thread because the new
				// parameter may change the available options; listeners are notified afterwards
				// with the reconciled selection.
				EventDispatchThreadHelper.invokeLater(new Runnable() {
					@Override
                    public void run() {
						updateOptionsView();
						onValueChange();
                    }
				});
				
				return true;
			} catch (QueryProvider.NoSuchParameterException ex) {
				// fall through to default exception handling
			}
		}

		throw new IllegalArgumentException();
	}

}
