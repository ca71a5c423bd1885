/*
 * Edits a nullable Boolean form value in Swing, using either a single checkbox or a pair of on/off
 * radio buttons chosen by the form's toggle type. The editor and its panel are built lazily on
 * first use, and the panel starts disabled until setEditable enables it. Transfer handlers and the
 * validator look for the gadget's own Boolean transfer type first and fall back to the raw Boolean
 * type. Suppliers offer the value as a Boolean and as text. Each user click and each applied
 * transfer reports a change through notifyValueChange.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.toggle;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomLangInfo;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomToggle;
import de.galbevo.firstspirit.access.store.templatestore.gom.ToggleType;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.ui.gadgets.aspects.DisplaySettingsAware;
import de.galbevo.firstspirit.ui.gadgets.aspects.LabelHidable;
import de.galbevo.firstspirit.ui.gadgets.aspects.SingleLineable;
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
import de.galbevo.firstspirit.ui.gadgets.swing.WidthFixable;

import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

public class ToggleSwingGadget extends AbstractValueHoldingSwingGadget<Boolean, GomToggle>
		implements SingleLineable, LabelHidable, WidthFixable, SwingFocusable, DisplaySettingsAware,
		           TransferSupplying, TransferHandling, TransferValidating, SequencesHighlightable {

	private JComponent _component; // the component which is returned by getComponent()
	private ToggleEditor _editor; // the actual editor, either checkbox or radio button based

	/**
	 * Registers this gadget under the type key of every aspect interface it implements, nine in
	 * all.
	 */
	ToggleSwingGadget(final SwingGadgetContext<GomToggle> context) {
		super(context);
		addAspect(SingleLineable.TYPE, this);
		addAspect(WidthFixable.TYPE, this);
		addAspect(LabelHidable.TYPE, this);
		addAspect(SwingFocusable.TYPE, this);
		addAspect(DisplaySettingsAware.TYPE, this);
		addAspect(TransferSupplying.TYPE, this);
		addAspect(TransferHandling.TYPE, this);
		addAspect(TransferValidating.TYPE, this);
		addAspect(SequencesHighlightable.TYPE, this);
	}

	@Override
	public Boolean getValue() {
		return getEditor().getValue();
	}

	@Override
	public void setValue(final Boolean value) {
		getEditor().setValue(value);
	}

	/**
	 * The checkbox editor is empty until it is set or clicked; the radio editor is empty whenever
	 * neither button is selected.
	 */
	public boolean isEmpty() {
		return getValue() == null;
	}

	/**
	 * Enables or disables the panel's children (the checkbox or both radio buttons) rather than
	 * the panel itself. Calling this also builds the component if it does not exist yet.
	 */
	public void setEditable(final boolean enabled) {
		GuiUtil.setChildsEnabled(getComponent(), enabled);
	}

	@Override
	public JComponent getComponent() {
		if (_component == null) {
			// The field is assigned before setEditable runs. setEditable calls getComponent again,
			// so this order stops the call from recursing.
			_component = getEditor().getComponent();
			// default is disabled
			setEditable(false);
		}
		return _component;
	}

	private ToggleEditor getEditor() {
		if (_editor == null) {
			// The editor is chosen only once. RADIO gives the radio editor and any other type
			// gives the checkbox editor, so a later change of type does not swap editors.
			if (getForm().getType() == ToggleType.RADIO) {
				_editor = new RadiobuttonToggleEditor();
			} else {
				_editor = new CheckboxToggleEditor();
			}
		}
		return _editor;
	}

	@Override
	@SuppressWarnings("deprecation")
	public boolean isSingleLine() {
		return getForm().singleLine();
	}

	@Override
	public boolean isWidthFixed() {
		return isSingleLine();
	}

	@Override
	public boolean isLabelHiding() {
		return getForm().hideLabel();
	}

	@Override
	public void acceptFocus(final SwingFocusable.Handler handler) {
		// The checkbox editor focuses its checkbox. The radio editor focuses "off" when it is
		// selected and "on" otherwise, including when no button is selected.
		handler.focusOn(getEditor().getSelectedComponent());
	}

	@Override
	public void onDisplayLanguageChange() {
		// Only an editor that already exists is relabelled. An editor built later reads the
		// current display language in its constructor.
		if (_editor != null) {
			_editor.onDisplayLanguageChange();
		}
	}

	@Override
	public void registerHandlers(final HandlerHost host) {
		final HandlerHost.Handler truthHandler = new HandlerHost.Handler() {
			@Override
			public void handle(final CommodityContainer commodities, final Point location) {
				handleTransfer(commodities);
			}
		};
		// The same handler is registered at component level and at gadget level for both Boolean
		// types.
		final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
		final Set<TransferType<?>> transferTypes = new HashSet<TransferType<?>>();
		transferTypes.add(getBooleanTransferType(transferAgent));
		transferTypes.add(transferAgent.getRawValueType(Boolean.class));
		host.registerHandler(getComponent(), truthHandler, transferTypes);
		host.registerGadgetHandler(truthHandler, transferTypes);
	}

	private void handleTransfer(final CommodityContainer commodities) {
		final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
		// The gadget type takes precedence and the raw type is only a fallback. Only the first
		// element is applied, so [false, true] sets false. If both lists are empty, nothing
		// changes and no change is reported.
		List<Boolean> truths = commodities.get(getBooleanTransferType(transferAgent));
		if (truths.isEmpty()) {
			truths = commodities.get(transferAgent.getRawValueType(Boolean.class));
		}
		if (!truths.isEmpty()) {
			setValue(truths.get(0));
			notifyValueChange(getGadgetId());
		}
	}

	@Override
	public void registerSuppliers(final SupplierHost host) {
		final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
		final SupplierHost.Supplier<Boolean> truthSupplier = new SupplierHost.Supplier<Boolean>() {
			@Override
			public List<Boolean> supply() {
				// When the value is null, this returns a one-element list holding null. The string
				// supplier returns an empty list in that case.
				return Collections.singletonList(getEditor().getValue());
			}
		};
		final TransferType<Boolean> optionType = getBooleanTransferType(transferAgent);
		host.register(getComponent(), optionType, truthSupplier);
		final SupplierHost.Supplier<String> stringSupplier = new SupplierHost.Supplier<String>() {
			@Override
			public List<String> supply() {
				Boolean value = getEditor().getValue();
				if (value == null) {
					return Collections.emptyList();
				}
				return Collections.singletonList(value.toString());
			}
		};
		host.register(getComponent(), transferAgent.getPlainTextType(), stringSupplier);
		// These raw-value registrations name no component, so they apply at gadget level.
		host.register(transferAgent.getRawValueType(Boolean.class), truthSupplier);
		host.register(transferAgent.getRawValueToStringType(), stringSupplier);
	}

	@Override
	public void registerValidator(final ValidatorHost host) {
		host.register(new ValidatorHost.Validator() {
			@Override
			public boolean accept(final CommodityContainer commodities, final Point location) {
				return acceptsCommodities(commodities);
			}
		});
	}

	/**
	 * Uses the same lookup order as handleTransfer, so the validator accepts exactly the
	 * containers that handleTransfer would apply a value from.
	 */
	private boolean acceptsCommodities(final CommodityContainer commodities) {
		final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
		List<Boolean> options = commodities.get(getBooleanTransferType(transferAgent));
		if (options.isEmpty()) {
			options = commodities.get(transferAgent.getRawValueType(Boolean.class));
		}
		return !options.isEmpty();
	}

	private TransferType<Boolean> getBooleanTransferType(final TransferAgent transferAgent) {
		// The type name is a fixed prefix followed by the simple class name "Boolean". Every
		// caller therefore gets a type with the same name.
		return transferAgent.getType("x-firstspirit/" + Boolean.class.getSimpleName(), Boolean.class);
	}

	@Override
	public boolean highlightSequences(final String regExp) {
		// Tests a plain substring against the expression text and never compiles or matches it.
		// For example, "foo|bar" highlights a gadget named "bar".
		return regExp != null && regExp.contains(getGadgetId().getName());
	}

	/**
	 * Hides the two presentations behind one contract. getValue may return null, and
	 * getSelectedComponent names the button that should receive focus.
	 */
	private interface ToggleEditor {
		Boolean getValue();

		void setValue(Boolean value);

		JComponent getComponent();

		JComponent getSelectedComponent();

		void onDisplayLanguageChange();
	}

	private class CheckboxToggleEditor implements ToggleEditor {

		private final JPanel _panel;
		private final JCheckBox _checkbox;

		/**
		 * Kept apart from the checkbox state because a checkbox cannot show null. A null value
		 * displays as unchecked, yet getValue stays null until the user clicks.
		 */
		private Boolean _value;

		CheckboxToggleEditor() {
			_panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			// The panel takes no focus, so focus lands on the checkbox itself.
			_panel.setFocusable(false);
			_checkbox = new JCheckBox();
			GuiUtil.setGuiTestName(_checkbox, ToggleSwingGadget.class.getSimpleName() + '_' + getForm().getGomElementTag());
			if (getViewMode() == SwingFormViewMode.TOOLBAR) {
				_checkbox.setForeground(FsColors.Font.MPP_PARAMETER);
			}
			_checkbox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					// Stores the new selection before notifying, so listeners that call getValue
					// see the new value.
					_value = _checkbox.isSelected();
					notifyValueChange(getGadgetId());
				}
			});
			_panel.add(_checkbox);
		}

		@Override
		public Boolean getValue() {
			return _value;
		}

		@Override
		public void setValue(final Boolean value) {
			_value = value;
			// Null and false both leave the checkbox unchecked.
			_checkbox.setSelected(value != null && value);
		}

		@Override
		public JComponent getComponent() {
			return _panel;
		}

		@Override
		public JComponent getSelectedComponent() {
			return _checkbox;
		}

		@Override
		public void onDisplayLanguageChange() {
		}

	}

	private class RadiobuttonToggleEditor implements ToggleEditor {
		private final JPanel _panel;
		private final JRadioButton _on;
		private final JRadioButton _off;
		private final ButtonGroup _group;

		RadiobuttonToggleEditor() {
			_panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			_panel.setFocusable(false);

			_group = new ButtonGroup();
			// Resolves the on-label info for the current display language's abbreviation.
			// buildButton falls back to "On" if no label is found.
			_on = buildButton(getForm().getOn().resolve(getDisplayLanguage().getAbbreviation()), "On");
			GuiUtil.setGuiTestName(_on, ToggleSwingGadget.class.getSimpleName() + '_' + getForm().getGomElementTag() + "_on");
			_group.add(_on);
			_panel.add(_on);
			_panel.add(Box.createHorizontalStrut(5));
			_off = buildButton(getForm().getOff().resolve(getDisplayLanguage().getAbbreviation()), "Off");
			GuiUtil.setGuiTestName(_off, ToggleSwingGadget.class.getSimpleName() + '_' + getForm().getGomElementTag() + "_off");
			_group.add(_off);
			_panel.add(_off);
		}

		@Override
		public Boolean getValue() {
			// The value is read from the buttons each time: null when the group has no selection,
			// otherwise whether "on" is selected.
			if (_group.getSelection() != null) {
				return _on.isSelected();
			} else {
				return null;
			}
		}

		@Override
		public void setValue(final Boolean value) {
			if (value != null) {
				// For example, false selects "off" and clears "on".
				_on.setSelected(value.booleanValue());
				_off.setSelected(!value.booleanValue());
			} else { // need to deselect all buttons
				// Calling setSelected(false) on a grouped button does not clear the group's
				// selection. Removing the button first lets it be deselected, and re-adding an
				// unselected button leaves the group with no selection.
				for (final Enumeration<AbstractButton> elements = _group.getElements(); elements.hasMoreElements(); ) {
					AbstractButton button = elements.nextElement();
					if (button.isSelected()) {
						_group.remove(button);
						button.setSelected(false);
						_group.add(button);
					}
				}
			}
		}

		@Override
		public JComponent getComponent() {
			return _panel;
		}

		/**
		 * Uses defaultText when the info or its label is null. A tooltip is set only when the
		 * description is not empty.
		 */
		private JRadioButton buildButton(final GomLangInfo gomLangInfo, final String defaultText) {
			String label = null;
			String description = null;
			if (gomLangInfo != null) {
				label = gomLangInfo.getLabel();
				description = gomLangInfo.getDescription();
			}
			if (label == null) {
				label = defaultText;
			}
			final JRadioButton result = new JRadioButton(label);
			result.setOpaque(false);
			if (getViewMode() == SwingFormViewMode.TOOLBAR) {
				result.setForeground(FsColors.Font.MPP_PARAMETER);
			}
			if (!StringUtil.isEmpty(description)) {
				GuiUtil.setToolTipText(result, description);
			}
			result.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					// Only notifies, because this editor keeps no value field and getValue reads
					// the buttons directly.
					notifyValueChange(getGadgetId());
				}
			});
			return result;
		}

		@Override
		public JComponent getSelectedComponent() {
			return _off.isSelected() ? _off : _on;
		}

		@Override
		public void onDisplayLanguageChange() {
			// Defers the relabelling to the Swing event dispatch thread.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					setLabelAndTooltip(getForm().getOn().resolve(getDisplayLanguage().getAbbreviation()), _on);
					setLabelAndTooltip(getForm().getOff().resolve(getDisplayLanguage().getAbbreviation()), _off);
				}
			});
		}

		/**
		 * Unlike buildButton, a missing or empty label keeps the button's current text instead of
		 * falling back to a default. An empty description leaves any earlier tooltip in place.
		 */
		private void setLabelAndTooltip(final GomLangInfo gomLangInfo, final JRadioButton radioButton) {
			if (gomLangInfo != null) {
				String label = gomLangInfo.getLabel();
				if (!StringUtil.isEmpty(label)) {
					radioButton.setText(label);
				}
				String description = gomLangInfo.getDescription();
				if (!StringUtil.isEmpty(description)) {
					GuiUtil.setToolTipText(radioButton, description);
				}
			}
		}
	}
}
