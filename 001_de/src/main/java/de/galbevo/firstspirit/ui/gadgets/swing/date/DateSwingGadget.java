/*
 * Shows a date form field as a text field with optional select and clear toolbar buttons and holds
 * its value as a Date. setValue records a baseline (_setDate, _setText) and writes the formatted
 * text. Typed text is copied into _value by the document listener, and getValue parses it only
 * when input is allowed and the text differs from the baseline; otherwise it returns _currentDate.
 * Forms preset as modification or creation date get listeners that restamp or revert the date on
 * the Swing thread when other fields change. Transfer handlers and suppliers move the value in and
 * out as a Date or as text.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.date;

import de.galbevo.common.StringUtil;
import de.galbevo.common.Today;
import de.galbevo.common.util.Dates;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.store.templatestore.gom.DateTimeMode;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomDate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomDateLangInfo;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.FormFieldModificationAware;
import de.galbevo.firstspirit.client.gui.FormFieldModificationListener;
import de.galbevo.firstspirit.client.gui.FormModificationAgent;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.JCalendar;
import de.galbevo.firstspirit.common.number.PositiveInteger;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.aspects.ChangeManaging;
import de.galbevo.firstspirit.ui.gadgets.aspects.DefaultProblem;
import de.galbevo.firstspirit.ui.gadgets.aspects.HiddenOperatable;
import de.galbevo.firstspirit.ui.gadgets.aspects.IntegrityValidating;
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
import de.galbevo.firstspirit.ui.gadgets.swing.AbstractValueHoldingSwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingFormViewMode;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.WidthFixable;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DateSwingGadget extends AbstractValueHoldingSwingGadget<Date, GomDate> implements SingleLineable, WidthFixable, ToolbarAssembling, SwingFocusable, ChangeManaging<Date>, IntegrityValidating, TransferHandling, TransferSupplying, DocumentListener {

	private FsTextField _component;
	private boolean _editable;

	private SelectButtonModel _selectButtonModel;
	private ClearButtonModel _clearButtonModel;
	/**
	 * Baseline from the last setValue. hasChanges compares the current text against _setText, and
	 * the modification listeners revert to _setDate.
	 */
	private Date _setDate;
	/**
	 * Last date pushed in through setValue, replace, clear, transfer or the chooser; readDate
	 * returns it whenever the text counts as unchanged.
	 */
	private Date _currentDate;
	private String _setText;
	/**
	 * Mirrors the text field content; it is kept even before the component exists so getComponent
	 * can seed the field from it.
	 */
	private String _value;

	public DateSwingGadget(final SwingGadgetContext<GomDate> context) {
		super(context);
		addAspect(SingleLineable.TYPE, this);
		addAspect(WidthFixable.TYPE, this);
		addAspect(ToolbarAssembling.TYPE, this);
		addAspect(SwingFocusable.TYPE, this);
		addAspect(IntegrityValidating.TYPE, this);
		addAspect(TransferHandling.TYPE, this);
		addAspect(TransferSupplying.TYPE, this);
		addAspect(ChangeManaging.TYPE, this);
		addAspect(HiddenOperatable.TYPE, new HiddenOperatable() {
		});

		// Both listeners are added if the preset reports both modified and created.
		if (isModificationDate()) {
			getBroker().requireSpecialist(FormModificationAgent.TYPE).addModificationListener(new ModificationModeFormFieldModificationListener());
		}
		if (isCreationDate()) {
			getBroker().requireSpecialist(FormModificationAgent.TYPE).addModificationListener(new CreationModeFormFieldModificationListener());
		}
	}

	private boolean isModificationDate() {
		return getForm().preset().isModified();
	}

	private boolean isCreationDate() {
		return getForm().preset().isCreated();
	}

	/**
	 * Returns -1 for no fixed width. Without a length in the language info, the toolbar view mode
	 * falls back to 10 columns.
	 */
	private int getLength() {
		final GomDateLangInfo langInfo = getForm().getLangInfos().resolve(getDisplayLanguage().getAbbreviation());
		PositiveInteger length = langInfo == null ? null : langInfo.getLength();
		if (length == null) {
			return getViewMode() == SwingFormViewMode.TOOLBAR ? 10 : -1;
		} else {
			return length.intValue();
		}
	}

	private boolean allowsInput() {
		return getForm().allowsInput();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Date getValue() {
		try {
			final Date selectedDate = readDate();
			// A modification-date form always yields the current time, whatever was typed; a
			// creation-date form yields it only when nothing is entered. Unparsable text yields
			// null, so isEmpty treats it as empty.
			return isModificationDate() || (selectedDate == null && isCreationDate()) ? new Date() : selectedDate;
		} catch (final ParseException e) {
			return null;
		}
	}

	private Date readDate() throws ParseException {
		// Text is parsed only when input is allowed and differs from _setText. Right after
		// setValue, the stored Date is returned unchanged instead of being reparsed from the text,
		// which may have lost precision.
		if (allowsInput() && hasChanges()) {
			final String text = readText();
			if (Today.hasName(text)) {
				return Today.getInstance();
			}
			else if (text == null) {
				return null;
			}
			else {
				return getDateFormat().parse(text);
			}
		} else {
			return _currentDate;
		}
	}

	/**
	 * Maps "" to null so an emptied field and a null baseline compare equal. Example: after
	 * setValue(null), _setText is null and the field holds "", so hasChanges is false.
	 */
	private String readText() {
		return StringUtil.isEmpty(_value) ? null : _value;
	}

	/**
	 * Keeps _value in step even while no component exists yet.
	 */
	private void setText(String value) {
		_value = value;
		if (_component != null) {
			_component.setText(value);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setValue(final Date value) {
		_setDate = value;
		// Must produce exactly the text updateValueAndState writes, so hasChanges is false
		// immediately after setValue; a Today value is written as "today".
		_setText = value == null ? null : Today.is(value) ? "today" : getDateFormat().format(value);
		_currentDate = value;
		updateValueAndState(value);
	}

	public boolean isEmpty() {
		return getValue() == null;
	}

	public void setEditable(final boolean editable) {
		// A modification-date gadget never becomes editable.
		_editable = editable && !isModificationDate();
		updateState();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<? extends IntegrityValidating.Problem> validateIntegrity() {
		// Runs only when input is allowed. Empty text and the today name pass. Any other text that
		// fails to parse yields a single problem carrying the input and the current date in the
		// expected format as an example.
		if (allowsInput()) {
			final String input = readText();
			if (input != null && input.length() > 0 && !Today.hasName(input)) {
				try {
					final DateFormat dateFormat = getDateFormat();
					dateFormat.parse(input);
				} catch (final ParseException e) {
					DefaultProblem problem = new DefaultProblem("fs-resource.fs.client.gadgets.swing.date_InputDoesNotConformToFormat");
					problem.putContext("text", input);
					problem.putContext("date", getDateFormat().format(new Date()));
					return Collections.singleton(problem);
				}
			}
		}
		return Collections.emptySet();
	}

	/**
	 * Builds a new format on each call, from the language info pattern if one is set, otherwise
	 * from the date mode's default for the display locale.
	 */
	private DateFormat getDateFormat() {
		final GomDateLangInfo langInfo = getForm().getLangInfos().resolve(getDisplayLanguage().getAbbreviation());
		final String formatString = langInfo != null ? langInfo.getFormat() : null;
		final Locale locale = getDisplayLanguage().getLocale();
		final DateFormat dateFormat;
		if (formatString == null || formatString.length() == 0) {
			dateFormat = getForm().mode().getDefaultFormat(locale);
		}
		else {
			dateFormat = new SimpleDateFormat(formatString, locale);
		}
		return dateFormat;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JComponent getComponent() {
		// Created once, lazily. The listener is attached after the initial setText, so seeding the
		// field fires no value-change notification.
		if (_component == null) {
			_component = new FsTextField(false);
			if (getLength() != -1) {
				_component.setColumns(getLength());
			}
			_component.setText(_value);
			// Reapplies the editable flag now that the component exists.
			setEditable(_editable);
			_component.getDocument().addDocumentListener(this);
		}
		return _component;
	}

	private void updateValueAndState(final Date value) {
		_currentDate = value;
		final DateFormat dateFormat = getDateFormat();
		// The Today check comes before formatting so that such a value shows as "today" rather
		// than as a concrete date.
		if (Today.is(value)) {
			setText("today");
		} else if (value != null) {
			setText(dateFormat.format(value));
		} else {
			setText("");
		}
		updateState();
	}

	/**
	 * Button models exist only after assemble and the component only after getComponent, so each
	 * is null-checked; this makes the method callable at any time.
	 */
	private void updateState() {
		if (_selectButtonModel != null) {
			_selectButtonModel.updateState();
		}
		if (_clearButtonModel != null) {
			_clearButtonModel.updateState();
		}
		if (_component != null) {
			_component.setEditable(_editable && allowsInput());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void insertUpdate(final DocumentEvent e) {
		// Each edit only copies the text and notifies. Parsing is deferred to getValue and
		// validateIntegrity.
		_value = _component.getText();
		notifyValueChange(getGadgetId());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeUpdate(final DocumentEvent e) {
		_value = _component.getText();
		notifyValueChange(getGadgetId());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void changedUpdate(final DocumentEvent e) {
		_value = _component.getText();
		notifyValueChange(getGadgetId());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isSingleLine() {
		return getForm().singleLine();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isWidthFixed() {
		return getLength() != -1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void assemble(final ToolbarHost host) {
		// Modification-date gadgets get no toolbar at all; the clear button appears only when the
		// form allows an empty value.
		if (!isModificationDate()) {
			final Toolbar toolbar = host.create(ToolbarHost.Position.AUTO);
			_selectButtonModel = new SelectButtonModel();
			toolbar.addButton(_selectButtonModel);
			if (getForm().allowsEmpty()) {
				_clearButtonModel = new ClearButtonModel();
				toolbar.addButton(_clearButtonModel);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clearValue() {
		updateValueAndState(null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void replaceValue(final Date value) {
		updateValueAndState(value);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasChanges() {
		return !Objects.equal(readText(), _setText);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void registerHandlers(final HandlerHost host) {
		// Nothing is registered before getComponent has run. The same handler is registered both
		// on the text field and for the whole gadget.
		if (_component == null) {
			return;
		}

		final HandlerHost.Handler handler = new HandlerHost.Handler() {

			@Override
			public void handle(final CommodityContainer commodities, final Point location) {
				handleTransfer(commodities);
			}
		};

		final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
		final HashSet<TransferType<?>> transferTypes = new HashSet<TransferType<?>>();
		transferTypes.add(transferAgent.getType("x-firstspirit/" + Date.class.getSimpleName(), Date.class));
		transferTypes.add(transferAgent.getRawValueType(Date.class));
		host.registerHandler(_component, handler, transferTypes);
		host.registerGadgetHandler(handler, transferTypes);
	}

	private void handleTransfer(final CommodityContainer commodities) {
		final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
		// Prefers the Date transfer type and falls back to the raw value type; only the first
		// offered date is used.
		List<Date> options = commodities.get(transferAgent.getType("x-firstspirit/" + Date.class.getSimpleName(), Date.class));
		if (options.isEmpty()) {
			options = commodities.get(transferAgent.getRawValueType(Date.class));
		}
		if (!options.isEmpty()) {
			updateValueAndState(options.get(0));
			notifyValueChange(getGadgetId());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void registerSuppliers(final SupplierHost host) {
		if (_component == null) {
			return;
		}

		final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);

		// Supplies the current date under the Date type; erasing empties the field when the gadget
		// is editable.
		final SupplierHost.ErasureSupportingSupplier<Date> dateSupplier = new SupplierHost.ErasureSupportingSupplier<Date>() {

			@Override
			public List<Date> supply() {
				return getTransferValue();
			}

			@Override
			public void erase() {
				eraseTransferValue();
			}
		};
		final TransferType<Date> optionType = transferAgent.getType("x-firstspirit/" + Date.class.getSimpleName(), Date.class);
		host.register(_component, optionType, dateSupplier);

		// Supplies the raw field text, not a reformatted date, under both plain text and string
		// types.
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
		host.register(_component, transferAgent.getPlainTextType(), textSupplier);
		host.register(_component, transferAgent.getStringType(), textSupplier);

		final SupplierHost.Supplier<Date> valueSupplier = new SupplierHost.Supplier<Date>() {

			@Override
			public List<Date> supply() {
				return getTransferValue();
			}
		};
		host.register(transferAgent.getRawValueType(Date.class), valueSupplier);

		final SupplierHost.Supplier<String> textValueSupplier = new SupplierHost.Supplier<String>() {

			@Override
			public List<String> supply() {
				// Goes through getValue, so a modification-date form supplies the current time.
				// The text is formatted as a date, a time or a date-time according to the form
				// mode.
				final Date value = getValue();
				if (value != null) {
					switch (getForm().mode()) {
						case DATE:
							return Collections.singletonList(Dates.formatDate(value));
						case TIME:
							return Collections.singletonList(Dates.formatTime(value));
						default:
							return Collections.singletonList(Dates.formatDateTime(value));
					}
				}
				return Collections.emptyList();
			}
		};
		host.register(transferAgent.getRawValueToStringType(), textValueSupplier);
	}

	private void eraseTransferValue() {
		// Erasing has no effect unless the gadget is editable.
		if (_editable) {
			updateValueAndState(null);
			notifyValueChange(getGadgetId());
		}
	}

	private List<String> getTextTransferValue() {
		final String text = readText();
		if (text == null) {
			return Collections.emptyList();
		} else {
			return Collections.singletonList(text);
		}
	}

	/**
	 * Unparsable input or an empty field yields an empty list.
	 */
	private List<Date> getTransferValue() {
		try {
			final Date value = readDate();
			if (value != null) {
				return Collections.singletonList(value);
			}
		} catch (ParseException e) {
			// unparsable input supplies no value
		}
		return Collections.emptyList();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void acceptFocus(final SwingFocusable.Handler handler) {
		if (_component != null) {
			handler.focusOn(_component);
		}
	}

	private class SelectButtonModel implements ToolbarButton.Model {

		private ToolbarButton _button;

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setTool(final ToolbarButton button) {
			_button = button;
			_button.setName("select");
			_button.setIcon(IconLibrary.dateIcon);
			_button.setTooltip(getLocalizationAgent().getMessage("global_Choose"));
			updateState();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onActivation(final ActionEvent event) {

			// The date part is shown unless the mode is TIME, and the time part unless it is DATE.
			final JCalendar chooser = new JCalendar(
					1,
					getForm().mode() != DateTimeMode.TIME,
					getForm().mode() != DateTimeMode.DATE
			);
			Date date;
			try {
				date = readDate();
			} catch (ParseException e) {
				date = null;
			}
			// Opens on the typed date, or on now when the text is empty or unparsable.
			chooser.setDate(date != null ? date : new Date());
			final int result = chooser.showDialog(_component, getLocalizationAgent().getMessage("de.galbevo.firstspirit.client_DateMsg"));
			// 2 signals a confirmed selection
			if (result == 2) {
				updateValueAndState(chooser.getUserSelectedCalendar().getTime());
				notifyValueChange(getGadgetId());
			}
		}

		public void updateState() {
			// _button is set in setTool, so this must not run before the toolbar has assigned the
			// button.
			_button.setEnabled(_editable);
		}
	}

	private class ClearButtonModel implements ToolbarButton.Model {

		private ToolbarButton _button;

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setTool(final ToolbarButton button) {
			_button = button;
			_button.setName("clear");
			_button.setIcon(IconLibrary.clearField);
			_button.setTooltip(getLocalizationAgent().getMessage("global_Remove"));
			updateState();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onActivation(final ActionEvent event) {
			updateValueAndState(null);
			notifyValueChange(getGadgetId());
		}

		public void updateState() {
			// Enabled only when editable and the field holds non-empty text.
			_button.setEnabled(_editable && readText() != null);
		}
	}

	/**
	 * Defers the update with invokeLater so it runs on the Swing event thread after the current
	 * notification has finished.
	 */
	private void updateLater(final Date date) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				updateValueAndState(date);
			}
		});
	}

	private class ModificationModeFormFieldModificationListener implements FormFieldModificationListener {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onFormFieldModification(final GadgetIdentifier gadgetId, final FormFieldModificationAware source) {
			final GadgetIdentifier myId = getGadgetId();
			// Ignores events caused by this gadget itself and events where the form is not
			// modified.
			if (myId.equals(gadgetId) || !source.isModified()) {
				return;
			}
			// If other fields changed and this one is untouched, it is stamped with now. If only
			// this field changed and it differs from the baseline, it is reset to _setDate.
			final boolean othersModified = source.isModifiedExceptOf(myId);
			if (othersModified) {
				if (!hasChanges()) {
					updateLater(new Date());
				}
			} else if (hasChanges()) {
				final boolean selfModified = source.isModified(myId);
				if (selfModified) {
					updateLater(_setDate);
				}
			}
		}
	}

	private class CreationModeFormFieldModificationListener implements FormFieldModificationListener {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onFormFieldModification(final GadgetIdentifier gadgetId, final FormFieldModificationAware source) {
			final GadgetIdentifier myId = getGadgetId();
			if (myId.equals(gadgetId) || !source.isModified()) {
				return;
			}
			final boolean othersModified = source.isModifiedExceptOf(myId);
			if (othersModified) {
				// Unlike the modification listener, this one stamps now only when the field is
				// empty, so an existing creation date is kept.
				if (readText() == null) {
					updateLater(new Date());
				}
			} else if (hasChanges()) {
				final boolean selfModified = source.isModified(myId);
				if (selfModified) {
					updateLater(_setDate);
				}
			}
		}
	}
}
