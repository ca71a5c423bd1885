/*
 * Table cell editor built on an editable combo box with autocompletion attached at construction.
 * Editing ends when Enter is pressed, when the popup closes, or on any combo action other than a
 * plain selection change, while Escape cancels it. One key listener is put on both the combo box
 * and its current editor component, and it is re-attached whenever the editor is swapped. The
 * class is abstract, so subclasses supply the value and editor component that the table asks for.
 */
package de.galbevo.common.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableCellEditor;

public abstract class AutocompletionComboboxCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
  final JComboBox _editor = new AutoResizeWideComboBox();

  // Resizes the combo box to its preferred size whenever the model is replaced.
  private static class AutoResizeWideComboBox extends WideComboBox {
    @Override
    public void setModel(final ComboBoxModel model) {
      // After a new model is set, the component is resized to its preferred size so it fits the
      // new items.
      super.setModel(model);

      final Dimension preferredSize = getPreferredSize();
      setSize(preferredSize);
    }
  }

  /**
   * A single listener instance, so the combo box and each editor component it is hooked into react
   * to keys the same way.
   */
  final KeyAdapter _keyAdapter;

  public AutocompletionComboboxCellEditor(final boolean strict) {
    _editor.setEditable(true);
    _editor.addActionListener(this);
    _editor.setBorder(null);

    // Enter stops editing, Escape cancels it.
    _keyAdapter = new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        final int keyCode = e.getKeyCode();
        if (keyCode == KeyEvent.VK_ENTER) {
          stopCellEditing();
        } else if (keyCode == KeyEvent.VK_ESCAPE) {
          cancelCellEditing();
        }
      }
    };
    _editor.addKeyListener(_keyAdapter);

    // Whenever the editor is replaced, our key listener has to be added to the new editor component.
    _editor.addPropertyChangeListener("editor", new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent e) {
        hookIntoEditor();
      }
    });
    _editor.addPopupMenuListener(new PopupMenuHideListener());

    // Covers the editor that exists now, since the property listener only fires on later
    // replacements.
    hookIntoEditor();
    AutoCompletionComboboxDocument.on(_editor, strict);
  }

  // Adds necessary listeners and other customization to the current editor.
  void hookIntoEditor() {
    final ComboBoxEditor editor = _editor.getEditor();
    if (editor != null) {
      final JComponent editorComponent = (JComponent)editor.getEditorComponent();
      if (editorComponent != null) {
        editorComponent.addKeyListener(_keyAdapter);
        editorComponent.setBorder(null);
      }
    }
  }

  protected JComboBox getEditor() {
    return _editor;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Plain selection changes don't end editing; any other action does.
    if (!"comboBoxChanged".equals(e.getActionCommand())) {
      stopCellEditing();
    }
  }

  @Override
  public boolean isCellEditable(EventObject eo) {
    return true;
  }

  @Override
  public boolean stopCellEditing() {
    // JComboBox.actionPerformed takes the editor's current item as the selection, so typed text is
    // committed before listeners are told that editing stopped.
    if (_editor.isEditable()) {
      // Acknowledge the action that an entry has been selected.
      _editor.actionPerformed(new ActionEvent(this, 0, ""));
    }

    try {
      fireEditingStopped();
    } catch (ArrayIndexOutOfBoundsException e) {
      // ignored
    }
    // Always true, so this editor never refuses to end editing.
    return true;
  }

  @Override
  public void cancelCellEditing() {
    fireEditingCanceled();
  }

  @Override
  public boolean shouldSelectCell(EventObject eo) {
    return true;
  }

  private class PopupMenuHideListener implements PopupMenuListener {
    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
      // Hiding the popup ends editing, whether an item was picked or the popup was dismissed.
      stopCellEditing();
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {
    }
  }
}
