/*
 * A form gadget that shows a string value in a scrollable, word-wrapping RestrictableTextArea and
 * plugs it into the gadget framework through the aspects registered in the constructor.
 * getComponent builds the area lazily, and getValue, setValue and setEditable use the _textArea it
 * creates, so getComponent must run first. Every document change is reported through
 * notifyValueChange. When the form does not use languages, scroll positions are shared through the
 * SettingsUpdateHost. Transferred content either goes in at a drop point (handleTextTransfer) or
 * replaces the whole text (handleTextReplace), and the selection or the whole value is offered out
 * through suppliers.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.textarea;

import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.editor.value.Modification;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomTextarea;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.client.access.editor.DiffContrast;
import de.galbevo.firstspirit.client.access.editor.Difference;
import de.galbevo.firstspirit.client.datatransfer.navigate.AutoscrollPanel;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.VirtualCaretMarker;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.gadgets.GadgetProperty;
import de.galbevo.firstspirit.ui.gadgets.aspects.DifferenceVisualizing;
import de.galbevo.firstspirit.ui.gadgets.aspects.PropertyProcessing;
import de.galbevo.firstspirit.ui.gadgets.aspects.ValueComparable;
import de.galbevo.firstspirit.ui.gadgets.aspects.focus.SwingFocusable;
import de.galbevo.firstspirit.ui.gadgets.aspects.highlight.SequencesHighlightable;
import de.galbevo.firstspirit.ui.gadgets.aspects.synchronization.SettingsUpdatable;
import de.galbevo.firstspirit.ui.gadgets.aspects.synchronization.SettingsUpdateHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.HandlerHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.SupplierHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferHandling;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferSupplying;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;
import de.galbevo.firstspirit.ui.gadgets.swing.AbstractValueHoldingSwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.StringValueComparable;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.WidthFixable;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Gadget implementation for rendering simple text areas.
 *
 */
public class TextareaSwingGadget extends AbstractValueHoldingSwingGadget<String, GomTextarea>
    implements WidthFixable, DocumentListener, SettingsUpdatable, SwingFocusable, DifferenceVisualizing,
               PropertyProcessing, SequencesHighlightable, TransferSupplying, TransferHandling {

  /**
   * _component stays null until getComponent runs; the other Swing fields are created in that same
   * call.
   */
  private AutoscrollPanel _component;
  private RestrictableTextArea _textArea;
  /**
   * Set by the framework; while it is null, scroll changes are not forwarded.
   */
  private SettingsUpdateHost _settingsUpdateHost;
  private WheelingScrollPane _scollPane;

  /**
   * Constructs a new gadget for the GomTextarea with the specified data context.
   *
   * @param context the data context of the text area
   */
  public TextareaSwingGadget(final SwingGadgetContext<GomTextarea> context) {
    super(context);
    addAspect(WidthFixable.TYPE, this);
    addAspect(SettingsUpdatable.TYPE, this);
    addAspect(SequencesHighlightable.TYPE, this);
    addAspect(SwingFocusable.TYPE, this);
    addAspect(DifferenceVisualizing.TYPE, this);
    addAspect(PropertyProcessing.TYPE, this);
    addAspect(TransferSupplying.TYPE, this);
    addAspect(TransferHandling.TYPE, this);
    addAspect(ValueComparable.TYPE, new StringValueComparable());
  }

  /**
   * Returns -1 when the form sets no length, and isWidthFixed treats -1 as a width that is not
   * fixed.
   */
  private int getLength() {
    return getForm().length(-1);
  }

  /**
   * Returns -1 when unset; the document ignores any limit of 0 or less.
   */
  private int getMaxInputLength() {
    return getForm().maxInputLength(-1);
  }

  @Override
  public JComponent getComponent() {
    if (_component == null) {
      // A fixed length is used as the column count, otherwise the form's columns are used.
      // Example: with neither set, the area is 4 rows by 20 columns.
      final int columns = getLength() != -1 ? getLength() : getForm().columns(20);
      _textArea = new RestrictableTextArea(getForm().rows(4), columns);
      GuiUtil.configureComponentOrientation(_textArea, getPersistencyLanguage().getLocale());
      de.galbevo.common.gui.GuiUtil.setGuiTestName(_textArea, TextareaSwingGadget.class.getSimpleName() + '_' + getForm().getGomElementTag());
      // This turns the restriction on even for -1, which the document then ignores because it only
      // checks positive limits.
      _textArea.setMaximumCharCount(getMaxInputLength());
      _textArea.setLineWrap(true);
      _textArea.setWrapStyleWord(true);
      // The gadget listens to its own document, so typing, pasting and setText all reach
      // notifyValueChange.
      _textArea.getDocument().addDocumentListener(this);
      _component = new AutoscrollPanel(new BorderLayout());
      _scollPane = new WheelingScrollPane(_textArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      _component.add(_scollPane, BorderLayout.CENTER);

      // Scroll syncing is wired only for forms without languages, and it fires only once
      // getValueIsAdjusting is false, so a drag produces one update at its end.
      if (!getForm().usesLanguages()) {
        final AdjustmentListener adjustmentListener = new AdjustmentListener() {
          @Override
          public void adjustmentValueChanged(AdjustmentEvent e) {
            if (_settingsUpdateHost != null && !e.getValueIsAdjusting()) {
              _settingsUpdateHost.updateSettings();
            }
          }
        };
        _scollPane.getVerticalScrollBar().addAdjustmentListener(adjustmentListener);
        _scollPane.getHorizontalScrollBar().addAdjustmentListener(adjustmentListener);
      }

      // The area starts read-only; setEditable(true) must be called before typing is possible.
      setEditable(false);
    }
    return _component;
  }

  @Override
  public String getValue() {
    return _textArea.getText();
  }

  @Override
  public void setValue(String newValue) {
    // Difference markup is removed before the value is compared or changed.
    GuiUtil.demarkup(_textArea);

    String currentValue = getValue();
    // Equal text is skipped, so the caret stays where it is, but beUnchanged runs either way.
    if (!Objects.equal(currentValue, newValue)) {
      // A read-only area takes the full text past the limit; an editable one has it cut by the
      // document.
      if (_textArea.isEditable()) {
        _textArea.setText(newValue);
      } else {
        _textArea.setTextUnrestricted(newValue);
      }
      _textArea.setCaretPosition(0);
    }
    _textArea.beUnchanged();
  }

  public boolean isEmpty() {
    return StringUtil.isEmpty(getValue());
  }

  /**
   * When the area becomes editable and its text is over the limit, setting the text again makes
   * the document cut it. Example: with limit 5, "abcdefg" becomes "abcde".
   */
  public void setEditable(boolean editable) {
    _textArea.setEditable(editable);
    if (_textArea.isEditable()) {
      int maxLength = getMaxInputLength();
      if (maxLength > 0) {
        String field = _textArea.getText();
        if (field != null && field.length() > maxLength) {
          _textArea.setText(field);
          // clear edited mark again, because nothing has been edited
          _textArea.beUnchanged();
        }
      }
    }
  }

  /**
   * All three document callbacks report the same value change and do not read the event.
   */
  @Override
  public void insertUpdate(DocumentEvent e) {
    notifyValueChange(getGadgetId());
  }

  @Override
  public void removeUpdate(DocumentEvent e) {
    notifyValueChange(getGadgetId());
  }

  @Override
  public void changedUpdate(DocumentEvent e) {
    notifyValueChange(getGadgetId());
  }

  // WidthFixable
  @Override
  public boolean isWidthFixed() {
    return getLength() != -1;
  }

  // SettingsUpdatable
  @Override
  public void setSettingsUpdateHost(SettingsUpdateHost host) {
    _settingsUpdateHost = host;
  }

  // SettingsUpdatable
  @Override
  public void adoptSettings(SwingGadget source) {
    // The source is cast without a check, so it must be a TextareaSwingGadget, and scroll values
    // are copied only once both scroll panes exist.
    TextareaSwingGadget contr = (TextareaSwingGadget)source;
    if (_scollPane != null && contr._scollPane != null) {
      _scollPane.getVerticalScrollBar().setValue(contr._scollPane.getVerticalScrollBar().getValue());
      _scollPane.getHorizontalScrollBar().setValue(contr._scollPane.getHorizontalScrollBar().getValue());
    }
  }

  // SwingFocusable
  @Override
  public void acceptFocus(SwingFocusable.Handler handler) {
    handler.focusOn(_textArea);
  }

  // SequencesHighlightable
  @Override
  public boolean highlightSequences(String pattern) {
    return GuiUtil.highlightMatches(_textArea, pattern);
  }

  // DifferenceVisualizing
  @Override
  public void visualizeDifferences(List<Difference> differences) {
    // Only the first difference is used, only when it is a real modification, and its contrast
    // must be a DiffContrast.
    if (!differences.isEmpty()) {
      Difference difference = differences.get(0);
      if (!Modification.NONE.equals(difference.getModification())) {
        final DiffContrast contrast = (DiffContrast)difference.getContrast();
        GuiUtil.markup(_textArea, contrast.getDiffs());
      }
    }
  }

  // PropertyProcessing
  @Override
  public boolean setProperty(String name, Object value) throws NoSuchPropertyException {
    // No property of this gadget can be set.
    throw new NoSuchPropertyException();
  }

  // PropertyProcessing
  @Override
  public Object getProperty(String name) throws NoSuchPropertyException {
    // LENGTH returns the character count of the current text, or 0 for null.
    if (GadgetProperty.LENGTH.hasName(name)) {
      final String value = getValue();
      return value == null ? 0 : value.length();
    } else {
      throw new NoSuchPropertyException();
    }
  }

  // TransferHandling
  @Override
  public void registerHandlers(HandlerHost host) {
    // The drop handler on the area and the gadget-level handler accept the same four types.
    TransferAgent transferService = getBroker().requireSpecialist(TransferAgent.TYPE);
    Collection<TransferType<?>> handledTypes = new HashSet<TransferType<?>>();
    handledTypes.add(transferService.getAllTextsType());
    handledTypes.add(transferService.getStringType());
    handledTypes.add(transferService.getRawValueType(String.class));
    handledTypes.add(transferService.getRawValueToStringType());

    // Content dropped on the area is inserted at the drop point.
    final HandlerHost.Handler commentHandler = new HandlerHost.Handler() {
      @Override
      public void handle(CommodityContainer container, Point point) {
        handleTextTransfer(container, point);
      }
    };
    host.registerHandler(_textArea, commentHandler, handledTypes);

    final HandlerHost.Handler gadgetHandler = new HandlerHost.Handler() {
      @Override
      public void handle(CommodityContainer container, Point point) {
        handleTextReplace(container);
      }
    };

    // Content for the gadget as a whole replaces all of its text.
    host.registerGadgetHandler(gadgetHandler, handledTypes);
  }

  @SuppressWarnings("unchecked")
  private void handleTextReplace(CommodityContainer container) {
    TransferAgent transferService = getBroker().requireSpecialist(TransferAgent.TYPE);
    // Types are tried in this order, the first non-empty list wins, and only its first string is
    // used. Unlike handleTextTransfer, an empty string here still replaces the text.
    List<TransferType<String>> handledTypes = Arrays.asList(transferService.getPlainTextType(),
                                                            transferService.getStringType(), transferService.getRawValueToStringType(), transferService.getHtmlTextType());
    for (TransferType<String> textType : handledTypes) {
      List<String> strings = container.get(textType);
      if (!strings.isEmpty()) {
        String text = strings.get(0);
        _textArea.setText(text);
        break;
      }
    }
  }

  // TransferSupplying
  @Override
  public void registerSuppliers(SupplierHost host) {
    TransferAgent transferService = getBroker().requireSpecialist(TransferAgent.TYPE);
    // Supplies the selection as plain text. erase removes it only from an editable area with a
    // non-empty selection, and then reports the change.
    final SupplierHost.ErasureSupportingSupplier<String> stringErasureSupportingSupplier = new SupplierHost.ErasureSupportingSupplier<String>() {
      @Override
      public List<String> supply() {
        return Collections.singletonList(_textArea.getSelectedText());
      }

      @Override
      public void erase() {
        if (_textArea.isEditable() && !StringUtil.isEmpty(_textArea.getSelectedText())) {
          _textArea.replaceSelection("");
          notifyValueChange(getGadgetId());
        }
      }
    };
    TransferType<String> type = transferService.getPlainTextType();
    host.register(_textArea, type, stringErasureSupportingSupplier);

    // The whole value is offered both as a raw value and as raw-value-to-string.
    final SupplierHost.Supplier<String> valueSupplier = new SupplierHost.Supplier<String>() {
      @Override
      public List<String> supply() {
        return Collections.singletonList(getValue());
      }
    };
    host.register(transferService.getRawValueType(String.class), valueSupplier);
    host.register(transferService.getRawValueToStringType(), valueSupplier);
  }

  @SuppressWarnings("unchecked")
  private void handleTextTransfer(CommodityContainer container, Point point) {
    TransferAgent transferService = getBroker().requireSpecialist(TransferAgent.TYPE);
    List<TransferType<String>> handledTypes = Arrays.asList(
      transferService.getPlainTextType(), transferService.getStringType(),
      transferService.getRawValueToStringType(), transferService.getAllTextsType(),
      transferService.getHtmlTextType()
    );
    for (TransferType<String> textType : handledTypes) {
      // Merge mode is turned on for each attempt and turned off again in finally, whether the
      // attempt succeeds or fails.
      _textArea.setMergeMode(true);
      // Without a drop point, the text goes to the end of the document.
      int position = point != null ? _textArea.viewToModel(point) : _textArea.getDocument().getLength();
      // A drop inside the selection, with container.replace() true, replaces the selection;
      // otherwise the caret moves to the drop point and the text is inserted there. Example: with
      // selection 3..7, a drop at 5 replaces it and a drop at 9 inserts at 9.
      boolean dropOutside = position < _textArea.getSelectionStart() || position > _textArea.getSelectionEnd();
      boolean replace = container.replace() && !dropOutside;
      VirtualCaretMarker caret = new VirtualCaretMarker(_textArea, position);
      try {
        List<String> strings = container.get(textType);
        // An empty list, or an empty first string, falls through to the next type.
        if (!strings.isEmpty() && !strings.get(0).isEmpty()) {
          if (!replace) _textArea.setCaretPosition(caret.getCurrentPosition());
          _textArea.replaceSelection(strings.get(0));
          break;
        }
      } finally {
        caret.release();
        _textArea.setMergeMode(false);
      }
    }
  }

}
