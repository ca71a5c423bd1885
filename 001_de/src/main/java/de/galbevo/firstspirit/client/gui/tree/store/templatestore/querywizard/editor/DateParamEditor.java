/*
 * Edits a date filter value in an editable combo box that holds an empty entry, the Now and Today
 * markers, a new-parameter entry outside simple mode and the parameters from addParams, next to a
 * button that opens a calendar dialog. setValue rebuilds that list and turns dates into text with
 * getDateFormat. getValue reads either the selection or the text saved by the item listener, and
 * parses it back. oldValue keeps the last value set, so text that cannot be parsed yields that
 * value instead. getValue normally clears oldValue, so each value set is consumed by one read.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor;

import de.galbevo.common.Now;
import de.galbevo.common.Today;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.Operator;
import de.galbevo.firstspirit.common.gui.JCalendar;
import de.galbevo.or.query.Parameter;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * ParamEditor for java.util.Date.
 */
public class DateParamEditor
  extends AbstractEditor
  implements ActionListener
{
  //---------------------------------------------------------------------------
  // constants
  // -------------------------------------------------------------------------
  private static final Class TYPE = Date.class;

  /**
   * Dates get equality, ordering and null-check operators; this array is passed to the base class
   * as the operator choice.
   */
  private static final Operator[] OPERATORS = new Operator[]{
    Operator.NO_OPERATOR,
    Operator.EQUALS,
    Operator.NOT_EQUALS,
    Operator.GREATER,
    Operator.GREATER_EQUAL,
    Operator.SMALLER,
    Operator.SMALLER_EQUAL,
    Operator.IS_NULL,
    Operator.NOT_NULL
  };

  // -------------------------------------------------------------------------
  // members
  // -------------------------------------------------------------------------
  private final JComboBox input;
  private final JButton dateBT;
  private final JCalendar calendar;
  /**
   * Holds the value last passed to setValue, or the parsed Date when a date string was given;
   * getValue returns it when the text cannot be parsed, and clears it unless it returns early for
   * the empty entry.
   */
  private Object oldValue;

  // -------------------------------------------------------------------------
  // constructor
  // -------------------------------------------------------------------------
  public DateParamEditor(boolean simpleMode) {
    super(simpleMode, TYPE, OPERATORS);

    add(input = new EditorComboBox(), GBC_FACTORY.create(1, 0, 1.0d, 1.0d));
    add(dateBT = new JButton("..."), GBC_FACTORY.create(2, 0));
    input.addItemListener(new AutoOperatorChooser());
    input.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent ie) {
        final Object selection = input.getSelectedItem();
        if (null != selection) {
          // Keeps the selection as text in _savedEditing; getValue prefers it over the current
          // selection unless the selection is a Parameter, and clears it after one use.
          _savedEditing = selection.toString();
        }
        // Only String items or the empty entry can be edited; choosing Now, Today or a parameter
        // locks both the text field and the calendar button, so the marker cannot be typed over.
        final boolean editable = (selection instanceof String) || selection == EMPTY_ITEM;
        input.setEditable(editable);
        dateBT.setEnabled(editable);
      }
    });

    // Also watches the combo box's text editor, so typing reaches AutoOperatorChooser, not only
    // choosing an item.
    final JTextField editor = (JTextField) input.getEditor().getEditorComponent();
    editor.getDocument().addDocumentListener(new AutoOperatorChooser());

    dateBT.setMargin(new Insets(0, 0, 0, 0));
    dateBT.addActionListener(this);

    // One calendar is created per editor and reused on every button click.
    calendar = new JCalendar();
  }

  // -------------------------------------------------------------------------
  // public methods
  // -------------------------------------------------------------------------
  public void addActionListener(ActionListener listener) {
    input.addActionListener(listener);
  }

  public void removeActionListener(ActionListener listener) {
    input.removeActionListener(listener);
  }

  public void addEditorFocusListener(FocusListener listener) {
    super.addEditorFocusListener(listener);
    this.input.addFocusListener(listener);
  }

  public void removeEditorFocusListener(FocusListener listener) {
    super.removeEditorFocusListener(listener);
    this.input.removeFocusListener(listener);
  }

  /**
   * Opens a calendar dialog to choose a date.
   *
   * @see ActionListener#actionPerformed
   */
  public void actionPerformed(ActionEvent ae) {
    final Object current = getValue();

    // The dialog starts at the current Date value, or at the present moment when the value is
    // empty, a marker or a parameter.
    calendar.setDate(current != null && current instanceof Date ? (Date) current : new Date ());

    // If showDialog returns 2, the picked date is applied; with any other result the value read
    // before the dialog is set again. That step is needed because getValue has already cleared
    // oldValue and the saved text.
    if (calendar.showDialog(DateParamEditor.this,
      CMSResourceBundle.getString("de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.choose_date"))
      == 2) {
      setValue(calendar.getUserSelectedDate());
    } else {
      setValue(current);
    }
  }

  /**
   * Normalizes the value before selecting it: a Now or Today instance becomes "now" or "today",
   * and a Date becomes formatted text. A date string is parsed and reformatted, so parsing it to a
   * Date d shows format(d) and stores d as oldValue. If formatting or parsing fails, the value
   * stays as given and is logged only when debug logging is on.
   */
  public void setValue(Object value) {
    oldValue = value;

    // reset runs first, so the list holds only the fixed entries and current parameters before
    // anything is selected.
    reset();

    if (value != null) {
      if (value == Now.getInstance()) {
        value = "now";
      } else if (value == Today.getInstance()) {
        value = "today";
      } else if (value instanceof Date) {
        try {
          value = getDateFormat().format(value);
        } catch (Exception ex) {
          if (Logging.isDebugEnabled(this.getClass()))
            Logging.logError("setValue: problem setting date, value " + value.getClass(), ex, this.getClass());
        }
      } else if (value instanceof String) {
        if ("now".equals(value) || "today".equals(value)) {
          oldValue = value;
        } else {
          try {
            final DateFormat dateFormat = getDateFormat();
            final Date date = dateFormat.parse(value.toString());
            value = dateFormat.format(date);
            oldValue = date;
          } catch (Exception ex) {
            if (Logging.isDebugEnabled(this.getClass()))
              Logging.logError("setValue: problem setting date, value '" + value + "'", ex, this.getClass());
          }
        }
      }
    }

    // The texts "now" and "today" are mapped back to the marker entries, so the list item itself
    // is selected; null selects the empty entry.
    if (value == null) {
      input.setSelectedItem(EMPTY_ITEM);
    } else if ("now".equals(value)) {
      input.setSelectedItem(Now.getInstance());
    } else if ("today".equals(value)) {
      input.setSelectedItem(Today.getInstance());
    } else {
      // Any other value is selected directly, with the field read-only for markers and parameters
      // and editable for text.
      final boolean fixedValue = value == Now.getInstance() || value == Today.getInstance() || value instanceof Parameter;
      input.setEditable(!fixedValue);
      input.setSelectedItem(value);
    }

    // Debug-only check that the combo box actually selected the value given.
    if (Logging.isDebugEnabled(this.getClass()) && value != null && !value.equals(input.getSelectedItem())) {
      Logging.logError("DateParamEditor.setValue " + value + " / " + input.getSelectedItem() + " / " + value.getClass(), this.getClass());
    }
  }

  public Object getValue() {
    Object item = input.getSelectedItem();

    // Picking the new-parameter entry closes the popup and asks createFilterParam for a parameter.
    // If none comes back, the wrapper's parameter or value is selected; without a wrapper, the
    // empty entry is selected.
    if (NEWPARAM_ITEM.equals(item)) {
      if (input.isPopupVisible()) {
        input.setPopupVisible(false);
      }

      final Object param = createFilterParam();

      if (param != null) {
        item = param;
      } else if (getWrapper(null) != null) {
        item = getWrapper(null).getParam() != null ? getWrapper(null).getParam() : getWrapper(null).getValue();

        input.setSelectedItem(item);
      } else {
        input.setSelectedItem(item = EMPTY_ITEM);
      }
    }

    if (item instanceof Parameter) {
      oldValue = null;
      return item;
    } else if (_savedEditing != null) {
      item = _savedEditing;
      _savedEditing = null;
    }

    if (EMPTY_ITEM.equals(item)) {
      return null;
    }

    Object value;
    // Both the "now" and "today" texts and the marker objects give the marker instances.
    if ("now".equals(item)) {
      value = Now.getInstance();
    } else if ("today".equals(item)) {
      value = Today.getInstance();
    } else if (item == Now.getInstance() || item == Today.getInstance()) {
      value = item;
    } else {
      // Other items are parsed with getDateFormat. Text that does not parse, or a non-String item
      // that makes the cast throw, falls back to oldValue. For example, after setValue(d), the
      // text "abc" returns d; a further call with the same text returns null, because oldValue was
      // cleared.
      try {
        value = getDateFormat().parse((String) item);
      } catch (Exception ex) {
        value = oldValue;
      }
    }

    oldValue = null;

    return value;
  }

  /**
   * Rebuilds the list from scratch, leaving out the new-parameter entry in simple mode; addParams
   * then appends the available parameters.
   */
  private void reset() {
    input.removeAllItems();
    input.addItem(EMPTY_ITEM);
    input.addItem(Now.getInstance());
    input.addItem(Today.getInstance());
    if (!isSimpleMode()) {
      input.addItem(NEWPARAM_ITEM);
    }

    addParams(input);
  }
}
