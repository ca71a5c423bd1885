/*
 * Shows a GOM text form element as a single text field and keeps the editor informed of every
 * change to it. getComponent creates the RestrictedTextField lazily and starts it read-only. The
 * value, edit, focus, highlight and transfer methods all use that field directly, so getComponent
 * has to run before any of them. A document listener reports each insert, remove or attribute
 * change as a value change. Transfer handlers insert or replace dropped text, and suppliers expose
 * either the selected text or the whole value.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.text;

import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.editor.value.Modification;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomText;
import de.galbevo.firstspirit.access.store.templatestore.gom.TextDisplayMode;
import de.galbevo.firstspirit.access.store.templatestore.gom.YesNo;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.client.access.editor.DiffContrast;
import de.galbevo.firstspirit.client.access.editor.Difference;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;
import de.galbevo.firstspirit.common.gui.VirtualCaretMarker;
import de.galbevo.firstspirit.ui.gadgets.GadgetProperty;
import de.galbevo.firstspirit.ui.gadgets.aspects.DifferenceVisualizing;
import de.galbevo.firstspirit.ui.gadgets.aspects.Disableable;
import de.galbevo.firstspirit.ui.gadgets.aspects.PropertyProcessing;
import de.galbevo.firstspirit.ui.gadgets.aspects.SingleLineable;
import de.galbevo.firstspirit.ui.gadgets.aspects.ValueComparable;
import de.galbevo.firstspirit.ui.gadgets.aspects.focus.SwingFocusable;
import de.galbevo.firstspirit.ui.gadgets.aspects.highlight.SequencesHighlightable;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.HandlerHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.SupplierHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferException;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferHandling;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferSupplying;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;
import de.galbevo.firstspirit.ui.gadgets.swing.AbstractValueHoldingSwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.StringValueComparable;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingFormViewMode;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.WidthFixable;

import java.awt.Point;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A {@link de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget Gadget} for handling GOM texts.
 */
public class TextSwingGadget
		extends AbstractValueHoldingSwingGadget<String, GomText>
		implements 	SingleLineable,
					WidthFixable,
					DocumentListener,
					SwingFocusable,
					DifferenceVisualizing,
					PropertyProcessing,
					SequencesHighlightable,
					TransferSupplying,
					TransferHandling,
					Disableable {

	/**
	 * Stays null until getComponent runs; every other method uses it without a null check.
	 */
	private RestrictedTextField _component;

	public TextSwingGadget(final SwingGadgetContext<GomText> context) {
		super(context);

		// The gadget serves as its own implementation of nine aspects, while value comparison goes
		// to a separate StringValueComparable.
		addAspect(SingleLineable.TYPE, this);
		addAspect(WidthFixable.TYPE, this);
		addAspect(SequencesHighlightable.TYPE, this);
		addAspect(SwingFocusable.TYPE, this);
		addAspect(DifferenceVisualizing.TYPE, this);
		addAspect(PropertyProcessing.TYPE, this);
		addAspect(TransferSupplying.TYPE, this);
		addAspect(TransferHandling.TYPE, this);
		addAspect(Disableable.TYPE, this);

		addAspect(ValueComparable.TYPE, new StringValueComparable());
	}

	/**
	 * Reads the form's length, where -1 means none is configured. In toolbar view an unset length
	 * becomes 15 columns; elsewhere -1 is passed on, and callers treat it as "no fixed width".
	 */
	private int getLength() {
		final int length = getForm().length(-1);
		if (length == -1 && getViewMode() == SwingFormViewMode.TOOLBAR) {
			return 15; // default width in toolbar mode
		} else {
			return length;
		}
	}

	/**
	 * Returns -1 when the form sets no limit; setEditable enforces a limit only when it is greater
	 * than zero.
	 */
	private int getMaxInputLength() {
		return getForm().maxInputLength(-1);
	}

	private TextDisplayMode getDisplayMode() {
		return getForm().displayMode();
	}

	private boolean allowsEditing() {
		return getForm().editable();
	}

	@Override
	public JComponent getComponent() {
		if (_component == null) {
			final RestrictedTextField component = new RestrictedTextField(false);
			GuiUtil.configureComponentOrientation(component, getPersistencyLanguage().getLocale());

			de.galbevo.common.gui.GuiUtil.setGuiTestName(component, TextSwingGadget.class.getSimpleName() + "_" + getForm().getGomElementTag());

			// Columns are set only when a length is known, so an unset length leaves the field's
			// own default width.
			if (getLength() != -1) {
				component.setColumns(getLength());
			}
			GuiUtil.setToolTipText(component, getDescription());
			// Registered once at creation, so every later text change, including setText calls
			// from this class, reaches notifyValueChange.
			component.getDocument().addDocumentListener(this);
			component.setHideTyping(getDisplayMode().isHiding());
			// Starts read-only; only setEditable can make it writable, and only if the form allows
			// editing.
			component.setEditable(false);
			_component = component;
		}
		return _component;
	}

	@Override
	public String getValue() {
		return _component.getText();
	}

	@Override
	public void setValue(final String value) {
		// Removes difference markup first. Text is replaced only when it differs, because setText
		// fires document events and so a value change; an equal value only refreshes the fonts.
		GuiUtil.demarkup(_component);
		final String field = _component.getText();
		if (!Objects.equal(field, value)) {
			_component.setText(value);
			_component.beUnchanged();
		} else {
			_component.adjustFonts();
		}
	}

	public boolean isEmpty() {
		return StringUtil.isEmpty(getValue());
	}

	public void setEditable(boolean editable) {
		// Editing is enabled only when both the caller and the form allow it. For example,
		// setEditable(true) on a form whose editable() is false still leaves the field read-only
		// and with no length limit.
		_component.setEditable(editable && allowsEditing());
		if (_component.isEditable()) {
			final int maxLength = getMaxInputLength();
			_component.setMaxLength(maxLength);
			if (maxLength > 0) {
				final String field = _component.getText();
				if ((field != null) && (field.length() > maxLength)) {
					_component.setText(field);
					_component.beUnchanged();
				}
			}
		} else {
			// -1 lifts the input limit while the field is read-only.
			_component.setMaxLength(-1);
		}
	}

	// implemented for DocumentListener

	@Override
	public void insertUpdate(final DocumentEvent event) {
		// All three document events report the same way, with this gadget's id and no detail from
		// the event.
		notifyValueChange(getGadgetId());
	}

	@Override
	public void removeUpdate(final DocumentEvent event) {
		notifyValueChange(getGadgetId());
	}

	@Override
	public void changedUpdate(final DocumentEvent event) {
		notifyValueChange(getGadgetId());
	}

	// implemented for WidthFixable

	@Override
	public boolean isWidthFixed() {
		// True whenever getLength yields a value, which includes the toolbar default of 15.
		return getLength() != -1;
	}

	// implemented for SingleLineable

	@Override
	public boolean isSingleLine() {
		return getForm().singleLine();
	}

	// implemented for SwingFocusable

	@Override
	public void acceptFocus(final SwingFocusable.Handler handler) {
		handler.focusOn(_component);
	}

	// implemented for SequencesHighlightable

	@Override
	public boolean highlightSequences(final String regExp) {
		return GuiUtil.highlightMatches(_component, regExp);
	}

	// implemented for DifferenceVisualizing

	@Override
	public void visualizeDifferences(final List<Difference> differences) {
		// Only the first difference is used. A NONE modification leaves the field unmarked;
		// otherwise its contrast is cast to DiffContrast and those diffs are marked in the field.
		if (!differences.isEmpty()) {
			final Difference difference = differences.get(0);
			if (!Modification.NONE.equals(difference.getModification())) {
				final DiffContrast contrast = (DiffContrast) difference.getContrast();
				GuiUtil.markup(_component, contrast.getDiffs());
			}
		}
	}

	// implemented for PropertyProcessing

	@Override
	public boolean setProperty(final String name, final Object value) throws NoSuchPropertyException {
		// No property is writable; every name throws.
		throw new NoSuchPropertyException();
	}

	@Override
	public Object getProperty(final String name) throws NoSuchPropertyException {
		// LENGTH is the only readable property and gives the current character count, or 0 for a
		// null value.
		if (GadgetProperty.LENGTH.hasName(name)) {
			final String value = getValue();
			return value == null ? 0 : value.length();
		} else {
			throw new NoSuchPropertyException();
		}
	}

	// implemented for TransferHandling

	@Override
	public void registerHandlers(final HandlerHost host) {
		// A form explicitly set to NO gets no drop or replace handlers at all.
		if (getForm().getEditable() == YesNo.NO) {
			return;
		}
		final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);

		// Both handlers accept the same four types; the set merges any of them that the agent
		// returns as equal.
		Collection<TransferType<?>> transferTypes = new HashSet<TransferType<?>>();
		transferTypes.add(transferAgent.getAllTextsType());
		transferTypes.add(transferAgent.getStringType());
		transferTypes.add(transferAgent.getRawValueType(String.class));
		transferTypes.add(transferAgent.getRawValueToStringType());

		HandlerHost.Handler textHandler = new HandlerHost.Handler() {
			@Override public void handle(CommodityContainer value, Point location) {
				TextSwingGadget.this.handleTextTransfer(value, location);
			}
		};
		// The component handler inserts at a drop point, while the gadget-level handler below
		// replaces the whole text.
		host.registerHandler(_component, textHandler, transferTypes);
		HandlerHost.Handler gadgetHandler = new HandlerHost.Handler() {
			@Override public void handle(CommodityContainer value, Point location) throws TransferException {
				TextSwingGadget.this.handleTextReplace(value);
			}
		};
		host.registerGadgetHandler(gadgetHandler, transferTypes);
	}

	/**
	 * Tries the types in order: plain, string, raw-to-string, all texts, HTML. The first non-empty
	 * list's first entry becomes the entire text; if every list is empty, nothing changes.
	 */
	private void handleTextReplace(CommodityContainer value) {
		final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
		final List<TransferType<String>> types = Arrays.asList(
				transferAgent.getPlainTextType(),
				transferAgent.getStringType(),
				transferAgent.getRawValueToStringType(),
				transferAgent.getAllTextsType(),
				transferAgent.getHtmlTextType());
		for (TransferType<String> type : types) {
			List<String> texts = value.get(type);
			if (!texts.isEmpty()) {
				final String text = texts.get(0);
				_component.setText(text);
				return;
			}
		}
	}

	/**
	 * Uses the same type order as handleTextReplace, but inserts at a point instead of replacing
	 * everything. Merge mode is on during the edit.
	 */
	private void handleTextTransfer(CommodityContainer value, Point location) {
		final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
		final List<TransferType<String>> types = Arrays.asList(
				transferAgent.getPlainTextType(),
				transferAgent.getStringType(),
				transferAgent.getRawValueToStringType(),
				transferAgent.getAllTextsType(),
				transferAgent.getHtmlTextType());
		for (TransferType<String> type : types) {
			_component.setMergeMode(true);
			// With no location, the drop goes to the end of the document.
			int dropPosition = location != null ? _component.viewToModel(location) : _component.getDocument().getLength();
			// A replace request only replaces when the drop lands inside the selection.
			boolean outsideSelection = dropPosition < _component.getSelectionStart() || dropPosition > _component.getSelectionEnd();
			// Example: with characters 3 to 7 selected, a replace drop at 5 overwrites the
			// selection, while a drop at 10 inserts at 10 and keeps the selection text.
			boolean replace = value.replace() && !outsideSelection;
			// Marks the drop position so it can be read back through getCurrentPosition before the
			// text is inserted.
			final VirtualCaretMarker caret = new VirtualCaretMarker(_component, dropPosition);
			try {
				List<String> texts = value.get(type);
				if (texts.isEmpty()) {
					// A continue still runs the finally block, so the marker is released and merge
					// mode is reset for every type tried.
					continue;
				}
				String text = texts.get(0);
				if (text.isEmpty()) {
					continue;
				}
				if (!replace) {
					// Moving the caret collapses the selection, so replaceSelection inserts at the
					// drop point instead of overwriting the selection.
					_component.setCaretPosition(caret.getCurrentPosition());
				}
				_component.replaceSelection(text);
			} finally {
				caret.release();
				_component.setMergeMode(false);
			}
			// Stops after the first type that supplied non-empty text.
			return;
		}
	}

	// implemented for TransferSupplying

	@Override
	public void registerSuppliers(final SupplierHost host) {
		// Plain text comes from the current selection and can be erased, as in a cut. Both raw
		// value types supply the whole value and are registered without the component.
		final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
        SupplierHost.ErasureSupportingSupplier<String> stringSupplier =
            new SupplierHost.ErasureSupportingSupplier<String>() {

                @Override public List<String> supply() {
                    return Collections.singletonList(TextSwingGadget.this._component.getSelectedText());
				}

				@Override
                public void erase() {
                    // Erasing needs an editable field with a non-empty selection. Otherwise it
                    // does nothing.
                    if (_component.isEditable() && !StringUtil.isEmpty(_component.getSelectedText())) {
                    	_component.replaceSelection("");
					notifyValueChange(getGadgetId());
                    }
                }
            };

        final TransferType<String> plaintTextType = transferAgent.getPlainTextType();
		host.register(_component, plaintTextType, stringSupplier);

		SupplierHost.Supplier<String> valueSupplier = new SupplierHost.Supplier<String>() {
			@Override public List<String> supply() {
				// Supplies the full field text whatever is selected.
				return Collections.singletonList(getValue());
			}
		};
		host.register(
				transferAgent.getRawValueType(String.class),
				valueSupplier);
		host.register(
				transferAgent.getRawValueToStringType(),
				valueSupplier);
	}


	// Disableable interface

	@Override
	public boolean isDisabled() {
		// Depends only on the form's editable flag, not on the field's current editable state.
		return !allowsEditing();
	}

}
