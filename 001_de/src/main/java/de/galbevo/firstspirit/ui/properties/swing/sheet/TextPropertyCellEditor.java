/*
 * Edits a text property in a table cell or in a dialog, and keeps the current text in one value
 * field. load copies the text, preferred height and editable flag from the property.
 * getCellEditorComponent and getDialogEditorComponent build their components on first use and fill
 * them from that value. Commits copy field text back into the value and notify the action
 * callback, and store writes the value to the property. Only a preferred height of 1 allows
 * in-cell editing; other heights leave the cell read-only and use the dialog's text area.
 */
package de.galbevo.firstspirit.ui.properties.swing.sheet;

import de.galbevo.common.gui.RunsInEDT;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.gui.FsTextArea;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.common.ActionCallback;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.properties.PropertiesModel;
import de.galbevo.firstspirit.ui.properties.swing.PropertyDialogEditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * A property editor/visualizer for a {@code Text} property
 */
public class TextPropertyCellEditor implements PropertyCellEditor<PropertiesModel.Text>, PropertyDialogEditor {
  private final SpecialistsBroker _broker;

  /**
   * Never null: a no-op Adapter stands in when no callback is given.
   */
  private ActionCallback _callback;
  private JComponent _component;
  private FsTextField _cellField;
  private JComponent _popoutComponent;
  private JTextComponent _popoutField;

  /**
   * Single holder of the text; update() pushes it into whichever fields have been created.
   */
  private String _value;
  private int _preferredHeight;

  /**
   * Set by any document change in the cell field and cleared by store and by a focus-loss commit.
   * stopEditing reads it to choose between commit and cancel.
   */
  private boolean _modified;
  private boolean _editable;

  public TextPropertyCellEditor(SpecialistsBroker specialistsBroker) {
    _broker = specialistsBroker;
    _callback = new ActionCallback.Adapter();
  }

  @Override
  public void load(PropertiesModel.Text property) {
    _value = property.getText();
    _preferredHeight = property.getPreferredHeight();
    _editable = property.isEditable();
  }

  @Override
  public void store(PropertiesModel.Text property) {
    _modified = false;
    property.setText(_value);
  }

  @Override
  public void setActionCallback(ActionCallback actionCallback) {
    _callback = actionCallback == null ? new ActionCallback.Adapter() : actionCallback;
  }

  @Override
  public JComponent getCellEditorComponent() {
    if (_component == null) {
      _component = createCellEditorComponent();
    }
    // Refreshes on every call, so a reused component shows the last loaded or committed value.
    update();
    return _component;
  }

  @Override
  public void stopEditing() {
    if (_modified) {
      onCellCommit();
    } else {
      onCellCancel();
    }
  }

  private void update() {
    if (_cellField != null) {
      _cellField.setText(_value);
    }
    if (_popoutField != null) {
      _popoutField.setText(_value);
    }
  }

  private JComponent createCellEditorComponent() {
    _cellField = new FsTextField();
    _cellField.setEditable(_editable && _preferredHeight == 1); // multi lines are edited in a popup window

    // Listeners are attached only for single-line fields, so a multi-line cell never commits or
    // cancels from keys or focus changes.
    if (_preferredHeight == 1) {
      _cellField.addFocusListener(new FocusListener() {
        @Override
        public void focusGained(FocusEvent e) {
          onFocusGained();
        }

        @Override
        public void focusLost(FocusEvent arg0) {
          onFocusLost();
        }
      });
      _cellField.getDocument().addDocumentListener(new FieldDocumentListener());
      ActionListener commitAction = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          onCellCommit();
        }
      };
      _cellField.addActionListener(commitAction);
      ActionListener cancelAction = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          onCellCancel();
        }
      };
      _cellField.registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_FOCUSED);
    }
    return _cellField;
  }

  private void onFieldValueChanged() {
    _modified = true;
  }

  @RunsInEDT
  private void onCellCommit() {
    // Reads _cellField, so the cell component must already exist. _modified stays set until store
    // or a focus-loss commit.
    _value = _cellField.getText();
    update();
    _callback.onCommit();
  }

  @RunsInEDT
  private void onCellCancel() {
    update();
    _callback.onCancel();
  }

  /**
   * Resets _modified itself, unlike onCellCommit, so a later stopEditing cancels instead of
   * committing again.
   */
  private void onFocusLost() {
    // if the textfield lost the focus, we want to commit the value, if the value was changed
    if (_modified) {
      _value = _cellField.getText();
      _callback.onCommit();
      _modified = false;
    }
    // Avoids scrolling the text, if it is longer than the field.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        // Runs after pending events are processed; index 0 puts the caret at the start of the
        // text.
        _cellField.select(0, 0);
      }
    });
  }

  private void onFocusGained() {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        // Deferred until pending events, including the focus change, are processed, so the whole
        // text is selected when editing starts.
        _cellField.selectAll();
      }
    });
  }

  private class FieldDocumentListener implements DocumentListener {
    @Override
    public void insertUpdate(DocumentEvent e) {
      changedUpdate(e);
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
      changedUpdate(e);
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
      onFieldValueChanged();
    }
  }

  @Override
  public JComponent getCellVisualizerComponent() {
    // Builds a new label on every call from the current value, separate from the editor
    // components.
    return new JLabel(_value);
  }

  @Override
  public JComponent getDialogEditorComponent() {
    if (_popoutComponent == null) {
      _popoutComponent = createDialogComponent();
    }
    // Refilled on every call, so text typed into a dialog that was not committed is discarded.
    _popoutField.setText(_value);
    return _popoutComponent;
  }

  private JComponent createDialogComponent() {
    JComponent gridBag = GridBag.panel(_broker);
    if (_preferredHeight == 1) {
      _popoutField = new FsTextField();
      gridBag.add(_popoutField, GridBag.forRemainingCells().getConstraints());
      gridBag.add(GridBag.finalSpacer());
    } else {
      FsTextArea textArea = new FsTextArea();
      // Example: a height of 3 gives three rows, and a height of 0 or below falls back to four
      // rows.
      if (_preferredHeight > 0) {
        textArea.setRows(_preferredHeight);
      } else {
        textArea.setRows(4);
      }
      _popoutField = textArea;
      gridBag.add(new WheelingScrollPane(_popoutField), GridBag.forExpansionCell().getConstraints());
    }
    return gridBag;
  }

  @Override
  public void onDialogEditorCommit() {
    // Ignores _modified and copies the dialog text straight into the value and both fields.
    _value = _popoutField.getText();
    update();
    _callback.onCommit();
  }

  @Override
  public Icon getDialogEditorIcon() {
    return null;
  }
}
