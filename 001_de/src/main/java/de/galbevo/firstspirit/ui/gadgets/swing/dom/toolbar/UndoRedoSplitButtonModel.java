/*
 * Drives one undo or redo split button, chosen by the undo flag. setTool stores the button,
 * registers as caret listener and runs caretMoved once; after that, the enabled state is refreshed
 * only on caret moves. It also sets the name, the keystroke (menu modifier plus Z for undo or Y
 * for redo) and the icon. Clicking the main part undoes or redoes one step through the editor. The
 * arrow opens a menu of up to 15 operation groups, and picking the entry at index i undoes or
 * redoes i+1 groups under one update lock.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.dom.toolbar;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.access.editor.swing.dom.JalneViaPane;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.keymap.KeymapUtil;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarSplitButton;

import jalnevia.editor.CaretListener;
import jalnevia.editor.UndoManager;
import jalnevia.view.Position;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.MissingResourceException;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

public class UndoRedoSplitButtonModel implements ToolbarSplitButton.Model, CaretListener {

  private final JalneViaPane _editorPane;
  private final boolean _undo;
  private final SpecialistsBroker _broker;
  private final String _tooltip;
  /**
   * Null until setTool; setEnabled and getTool dereference it.
   */
  private ToolbarSplitButton _button;

  public UndoRedoSplitButtonModel(JalneViaPane editorPane, boolean undo, SpecialistsBroker broker, String tooltip) {
    _editorPane = editorPane;
    _undo = undo;
    _broker = broker;
    _tooltip = tooltip;
  }

  private JalneViaPane.CMSEditor getEditor() {
    return _editorPane.getEditor();
  }

  protected ToolbarSplitButton getTool() {
    return _button;
  }

  @Override
  public void setTool(final ToolbarSplitButton button) {
    // Assigned before caretMoved runs, because caretMoved reaches the button through setEnabled.
    _button = button;
    getEditor().addCaretListener(this);
    final Position position = getEditor().getCaretPosition();
    caretMoved(position, position);

    button.setName("undo");
    final int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    _button.setKeyStroke(KeymapUtil.getModifiersText(mask) + (_undo ? " Z" : " Y"));
    button.setIcon(_undo ? IconLibrary.UNDO : IconLibrary.REDO);

    if (_tooltip != null) {
      button.setTooltip(_tooltip);
    }
  }

  protected void setEnabled(boolean enabled) {
    _button.setEnabled(enabled);
  }

  @Override
  public void onActivation(final ActionEvent actionEvent) {
    if (_undo) {
      getEditor().undo();
    } else {
      getEditor().redo();
    }
  }

  @Override
  public void onArrowActivation(ActionEvent actionEvent) {
    final JPopupMenu popup = new JPopupMenu();
    final UndoManager undoManager = getEditor().getUndoManager();
    final Collection<?> c = _undo ? undoManager.undoGroups() : undoManager.redoGroups();
    // With no groups, no menu is shown at all.
    if (!c.isEmpty()) {

      final Iterator<?> it = c.iterator();
      // At most 15 entries are listed. Entry i replays i+1 steps, e.g. the third entry (i = 2)
      // runs undo or redo three times.
      for (int i = 0; i < 15 && it.hasNext(); i++) {
        final UndoManager.OperationGroup operationGroup = (UndoManager.OperationGroup) it.next();

        // The loop index is copied to a final local so the anonymous action can capture it.
        final int count = i;
        popup.add(new AbstractAction(getDisplayString(operationGroup)) {
          private static final long serialVersionUID = 1L;

          @Override
          public void actionPerformed(final ActionEvent e) {
            // All steps run under one update lock, and finally releases it even if a step throws.
            getEditor().lockUpdate();
            try {
              for (int j = 0; j <= count; j++) {
                if (_undo) {
                  undoManager.undo();
                } else {
                  undoManager.redo();
                }
              }
            } finally {
              getEditor().unlockUpdate();
            }
          }
        });
      }

      getTool().showMenu(popup);
    }
  }

  /**
   * The label is the localized text for the group name, plus a quoted preview for the four
   * text-editing operations.
   */
  private String getDisplayString(final UndoManager.OperationGroup operationGroup) {
    final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
    final String name = operationGroup.getName();
    // Spaces in the group name become underscores for the message key, e.g. "insert text" becomes
    // jalnevia.undo.insert_text; the raw name is used when no message exists.
    final String opName = "jalnevia.undo." + name.replace(' ', '_');
    String s;
    try {
      s = localizationAgent.getMessage(opName);
    } catch (MissingResourceException e) {
      s = name;
    }

    final String previewText = operationGroup.getPreviewText();
    // A preview of exactly 10 characters gets ".." appended inside the quotes, e.g. preview
    // "abcdefghij" shows as "abcdefghij..".
    if ("erase".equals(name) || "paste".equals(name) || "insert text".equals(name) || "delete".equals(name)) {
      if (previewText.length() == 10) {
        return s + " \"" + previewText + "..\"";
      } else {
        return s + " \"" + previewText + '"';
      }
    } else {
      return s;
    }
  }

  @Override
  public void caretMoved(final Position from, final Position to) {
    // Enabled only when the matching undo or redo list has groups and the editor is editable.
    final UndoManager undoManager = getEditor().getUndoManager();
    final Collection<?> c = _undo ? undoManager.undoGroups() : undoManager.redoGroups();
    setEnabled(!c.isEmpty() && getEditor().isEditable());
  }
}
