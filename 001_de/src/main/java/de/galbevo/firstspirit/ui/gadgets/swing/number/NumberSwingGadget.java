/*
 * Edits a single number in a restricted text field, parsing and formatting through the form with
 * the persistence language's abbreviation. getComponent builds the field once; its document
 * rejects impossible input with an error dialog, paints invalid text red, and reports each edit as
 * a value change. validateIntegrity checks the parsed value against the form's minimum and
 * maximum. Transfer handlers and suppliers move values in and out as numbers or as text. Methods
 * that touch _field expect getComponent to have run first.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.number;

import de.galbevo.firstspirit.access.editor.value.Modification;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomNumber;
import de.galbevo.firstspirit.access.store.templatestore.gom.YesNo;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.client.access.editor.DiffContrast;
import de.galbevo.firstspirit.client.access.editor.Difference;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;
import de.galbevo.firstspirit.ui.gadgets.aspects.DefaultProblem;
import de.galbevo.firstspirit.ui.gadgets.aspects.DifferenceVisualizing;
import de.galbevo.firstspirit.ui.gadgets.aspects.Disableable;
import de.galbevo.firstspirit.ui.gadgets.aspects.IntegrityValidating;
import de.galbevo.firstspirit.ui.gadgets.aspects.SingleLineable;
import de.galbevo.firstspirit.ui.gadgets.aspects.focus.SwingFocusable;
import de.galbevo.firstspirit.ui.gadgets.aspects.highlight.SequencesHighlightable;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.HandlerHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.SupplierHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferHandling;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferSupplying;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;
import de.galbevo.firstspirit.ui.gadgets.swing.AbstractValueHoldingSwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.WidthFixable;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import java.awt.Color;
import java.awt.Point;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

public class NumberSwingGadget extends AbstractValueHoldingSwingGadget<Number, GomNumber>
                               implements DocumentListener, SingleLineable, WidthFixable,
                                          SwingFocusable, DifferenceVisualizing,
                                          IntegrityValidating, SequencesHighlightable,
                                          TransferHandling, TransferSupplying, Disableable {
  /**
   * Null until getComponent creates it; most methods here dereference it without a check.
   */
  private RestrictedTextField _field;

  public NumberSwingGadget(final SwingGadgetContext<GomNumber> context) {
    super(context);
    addAspect(SingleLineable.TYPE, this);
    addAspect(WidthFixable.TYPE, this);
    addAspect(DifferenceVisualizing.TYPE, this);
    addAspect(SequencesHighlightable.TYPE, this);
    addAspect(SwingFocusable.TYPE, this);
    addAspect(IntegrityValidating.TYPE, this);
    addAspect(TransferHandling.TYPE, this);
    addAspect(TransferSupplying.TYPE, this);
    addAspect(Disableable.TYPE, this);
  }

  private int getLength() {
    // A result of -1 is treated as no length, leaving the column count unset and the width not
    // fixed.
    return getForm().length(-1);
  }

  @Override
  public Number getValue() {
    try {
      // Text that cannot be parsed yields null, so callers cannot tell invalid text from a missing
      // value.
      return parseNumber(_field.getText());
    } catch (NumberFormatException nfex) {
      return null;
    }
  }

  @Override
  public void setValue(Number number) {
    GuiUtil.demarkup(_field);
    // A null number clears the field to empty text instead of formatting anything.
    if (number != null) {
      _field.setText(formatNumber(number));
    } else {
      _field.setText("");
    }
  }

  public void setEditable(boolean editable) {
    // Only forms that allow editing can change; a read-only form keeps its field read-only
    // whatever is passed.
    if (getForm().editable()) {
      _field.setEditable(editable);
    }
  }

  public boolean isEmpty() {
    return StringUtil.isEmpty(_field.getText());
  }

  private Number parseNumber(final String text) throws NumberFormatException {
    return getForm().parseNumber(getPersistencyLanguage().getAbbreviation(), text);
  }

  private String formatNumber(final Number value) {
    return getForm().formatNumber(getPersistencyLanguage().getAbbreviation(), value);
  }

  @Override
  public Set<? extends Problem> validateIntegrity() {
    // At most one problem is added: unparseable text gives NotANumber, and otherwise the minimum
    // is checked before the maximum. Example: with min 0 and max 100, the text for 150 yields
    // AboveMaximumError with the formatted 100 as its "value" context; a null parse result yields
    // an empty set.
    final HashSet<Problem> problems = new HashSet<Problem>();
    try {
      final Number number = parseNumber(_field.getText());
      if (number != null) {
        if (getForm().isBelowMinimum(number)) {
          final DefaultProblem problem = new DefaultProblem("fs-resource.access.editor.BelowMinimumError");
          problem.putContext("value", formatNumber(getForm().min()));
          problems.add(problem);
        } else if (getForm().isAboveMaximum(number)) {
          final DefaultProblem problem = new DefaultProblem("fs-resource.access.editor.AboveMaximumError");
          problem.putContext("value", formatNumber(getForm().max()));
          problems.add(problem);
        }
      }
    } catch (NumberFormatException e) {
      problems.add(new DefaultProblem("fs-resource.access.editor.NotANumber"));
    }
    return problems;
  }

  @Override
  public JComponent getComponent() {
    if (_field == null) {
      _field = new RestrictedTextField(false);
      GuiUtil.setToolTipText(_field, getDescription());
      RestrictedNumberDocument numberDocument = new RestrictedNumberDocument();
      numberDocument.addDocumentListener(this);
      _field.setDocument(numberDocument);
      _field.getDocument().addDocumentListener(this);
      if (getLength() != -1) {
        _field.setColumns(getLength());
      }

      _field.setEditable(getForm().editable());
    }
    return _field;
  }

  @Override
  public boolean isSingleLine() {
    return getForm().singleLine();
  }

  @Override
  public boolean isWidthFixed() {
    return getLength() != -1;
  }

  @Override
  public void acceptFocus(final SwingFocusable.Handler handler) {
    handler.focusOn(_field);
  }

  @Override
  public boolean highlightSequences(final String regExp) {
    return GuiUtil.highlightMatches(_field, regExp);
  }

  @Override
  public void visualizeDifferences(final List<Difference> differences) {
    // Only the first difference is shown, and only when it is a real modification; its contrast is
    // cast to DiffContrast.
    if (!differences.isEmpty()) {
      final Difference difference = differences.get(0);
      if (!Modification.NONE.equals(difference.getModification())) {
        final DiffContrast contrast = (DiffContrast) difference.getContrast();
        GuiUtil.markup(_field, contrast.getDiffs());
      }
    }
  }

  @Override
  public void registerHandlers(final HandlerHost host) {
    // A form marked as not editable registers no handlers, so nothing can be dropped or pasted
    // into it.
    if (isDisabled()) {
      return;
    }
    final HandlerHost.Handler handler = new de.galbevo.firstspirit.ui.gadgets.aspects.transfer.HandlerHost.Handler() {
      @Override
      public void handle(final CommodityContainer commodities, final Point location) {
        handleTransfer(commodities);
      }
    };
    final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
    // Four types are accepted: the custom number type, plain text, string and raw Number. The same
    // handler is bound to the field and to the gadget as a whole.
    final Collection<TransferType<?>> transferTypes = new HashSet<TransferType<?>>();
    transferTypes.add(transferAgent.getType("x-firstspirit/" + Number.class.getSimpleName(), Number.class));
    transferTypes.add(transferAgent.getPlainTextType());
    transferTypes.add(transferAgent.getStringType());
    transferTypes.add(transferAgent.getRawValueType(Number.class));
    host.registerHandler(_field, handler, transferTypes);
    host.registerGadgetHandler(handler, transferTypes);
  }

  private void handleTransfer(final CommodityContainer commodities) {
    final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
    // Lookup order is the custom number type, then raw Number values, then plain text, then
    // string; only the first item found is used.
    List<Number> numbers = commodities.get(transferAgent.getType("x-firstspirit/" + Number.class.getSimpleName(), Number.class));
    if (numbers.isEmpty()) {
      numbers = commodities.get(transferAgent.getRawValueType(Number.class));
    }
    if (!numbers.isEmpty()) {
      setValue(numbers.get(0));
      // A number is formatted into the field and a change is reported explicitly.
      notifyValueChange(getGadgetId());
    } else {
      List<String> texts = commodities.get(transferAgent.getPlainTextType());
      if (texts.isEmpty()) {
        texts = commodities.get(transferAgent.getStringType());
      }
      if (!texts.isEmpty()) {
        final String text = texts.get(0);
        // Text is placed in the field without being parsed here; the document's own insert checks
        // and listeners then decide what stays and report the change.
        _field.setText(text);
      }
    }
  }

  @Override
  public void registerSuppliers(final SupplierHost host) {
    final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);

    // Suppliers bound to the field also support erase, which clears the value; the gadget-level
    // raw suppliers registered below only supply.
    final SupplierHost.ErasureSupportingSupplier<Number> numberSupplier = new SupplierHost.ErasureSupportingSupplier<Number>() {
      @Override
      public List<Number> supply() {
        return getTransferValue();
      }

      @Override
      public void erase() {
        eraseTransferValue();
      }
    };
    final TransferType<Number> optionType = transferAgent.getType("x-firstspirit/" + Number.class.getSimpleName(), Number.class);
    host.register(_field, optionType, numberSupplier);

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
    host.register(_field, transferAgent.getPlainTextType(), stringSupplier);
    host.register(_field, transferAgent.getStringType(), stringSupplier);

    final SupplierHost.Supplier<Number> valueSupplier = new SupplierHost.Supplier<Number>() {
      @Override
      public List<Number> supply() {
        return getTransferValue();
      }
    };
    host.register(transferAgent.getRawValueType(Number.class), valueSupplier);

    final SupplierHost.Supplier<String> valueTextSupplier = new SupplierHost.Supplier<String>() {
      @Override
      public List<String> supply() {
        return getTextTransferValue();
      }
    };
    host.register(transferAgent.getRawValueToStringType(), valueTextSupplier);
  }

  private void eraseTransferValue() {
    // Erase clears the field and reports a change only while it is editable, so a read-only field
    // keeps its value.
    if (_field.isEditable()) {
      setValue(null);
      notifyValueChange(getGadgetId());
    }
  }

  private List<String> getTextTransferValue() {
    // Always one element, the field's text even when empty or unparseable.
    return Collections.singletonList(_field.getText());
  }

  private List<Number> getTransferValue() {
    // Unparseable or empty text supplies an empty list rather than a null element.
    return getValue() != null ? Collections.singletonList(getValue()) : Collections.<Number>emptyList();
  }

  @Override
  public void insertUpdate(final DocumentEvent e) {
    notifyValueChange(getGadgetId());
  }

  @Override
  public void removeUpdate(final DocumentEvent e) {
    notifyValueChange(getGadgetId());
  }

  @Override
  public void changedUpdate(final DocumentEvent e) {
    notifyValueChange(getGadgetId());
  }

  @Override
  public boolean isDisabled() {
    // Only an explicit NO counts as disabled; any other editable setting leaves transfer handling
    // on.
    return getForm().getEditable() == YesNo.NO;
  }

  /**
   * Document for the field that filters insertions through allowsInput, marks invalid text in red,
   * and measures and shortens text by the parsed number's plain string form.
   */
  private class RestrictedNumberDocument extends RestrictedTextField.RestrictedDocument {
    private static final long serialVersionUID = 1L;

    /**
     * Holds the field's colour from before it was turned red; non-null means the field is
     * currently shown as invalid.
     */
    private Color _oldForeground;

    RestrictedNumberDocument() {
      this.addDocumentListener(new DocumentListener() {
        @Override
        public void insertUpdate(final DocumentEvent e) {
          checkInput();
        }

        @Override
        public void removeUpdate(final DocumentEvent e) {
          checkInput();
        }

        @Override
        public void changedUpdate(final DocumentEvent e) {
          checkInput();
        }
      });
    }

    /**
     * Validates all Input and changes the Foreground if the Input isn't valid.
     */
    public void checkInput() {
      try {
        // Reads the whole document text after each change; the colour is saved only once on the
        // first invalid text and restored on the first valid text after it.
        boolean valid = isInputValid(getText(0, getLength()));

        if (valid) {
          if (_oldForeground != null) {
            _field.setForeground(_oldForeground);
            _oldForeground = null;
          }
        } else {
          if (_oldForeground == null) {
            _oldForeground = _field.getForeground();
            _field.setForeground(Color.RED);
          }
        }
      } catch (BadLocationException e) {
      }
    }

    @Override
    public void insertString(final int offs, final String str, final AttributeSet a) throws BadLocationException {
      // The check runs on the whole text as it would look after insertion, with the inserted
      // string trimmed. Example: text "12", offset 1 and " 5 " give "152", and only "5" is
      // inserted.
      final StringBuilder builder = new StringBuilder(getText(0, getLength()));
      final String input = str.trim();
      if (allowsInput(builder.insert(offs, input).toString())) {
        super.insertString(offs, input, a);
      } else {
        // rejected input is reported to the user as an error dialog
        final RequestOperation operation = getOperationAgent().getOperation(RequestOperation.TYPE);
        operation.addOk();
        operation.setKind(RequestOperation.Kind.ERROR);
        operation.setTitle(getLocalizationAgent().getMessage("fs-resource.gui.ui.gadgets.swing.number.Invalid_Input_Title"));
        operation.perform(getLocalizationAgent().getMessage("fs-resource.gui.ui.gadgets.swing.number.Invalid_Input_Message"));
      }
    }

    @Override
    protected String reduce(final String str, final int delta) {
      try {
        // The parsed number's String.valueOf form is cut by delta characters, then parsed and
        // formatted again. Example: for a value whose string is "12345" and delta 2, "123" is
        // formatted. Text that fails to parse is returned unchanged.
        String num = String.valueOf(parseNumber(str));
        num = num.substring(0, num.length() - delta);
        return formatNumber(parseNumber(num));
      } catch (NumberFormatException e) {
        return str;
      }
    }

    @Override
    protected int getRealLen(final String str) {
      // Length counts the parsed number's plain string form, not the typed text; null, empty or
      // unparseable text counts as 0.
      if (str != null && str.length() != 0) {
        try {
          return String.valueOf(parseNumber(str)).length();
        } catch (NumberFormatException e) {
          return 0;
        }
      }
      return 0;
    }

    public boolean allowsInput(String input) {
      // Negative numbers are allowed only when the form's minimum is below zero.
      final boolean allowsNegative = getForm().min().doubleValue() < 0;
      // a lone '-' is accepted only if negative numbers are allowed
      if ("-".equals(input)) {
        return allowsNegative;
      }
      // a trailing 'E' is completed with a '0' before parsing
      if (input.endsWith("E")) {
        input += 0;
      }

      try {
        final Number number = parseNumber(input);
        // A null parse result, or a negative number when negatives are not allowed, is rejected.
        return number != null && (allowsNegative || number.doubleValue() >= 0);
      } catch (NumberFormatException e) {
        return false;
      }
    }

    public boolean isInputValid(final String input) {
      try {
        // Validity is the form's own rule on the parsed number; text that cannot be parsed counts
        // as invalid and turns the field red.
        return getForm().isValid(parseNumber(input));
      } catch (NumberFormatException e) {
        return false;
      }
    }
  }
}
