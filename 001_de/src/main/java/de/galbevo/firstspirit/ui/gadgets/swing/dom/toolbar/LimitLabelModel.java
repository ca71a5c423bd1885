/*
 * Shows the editor's character count in a toolbar label, written as "count/limit" while the text
 * limits are active. setTool must run before any caret event, since it stores the label, registers
 * the caret listener and fills the label once from the current caret.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.dom.toolbar;

import de.galbevo.firstspirit.client.access.editor.swing.dom.JalneViaPane;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarLabel;

import jalnevia.editor.CaretListener;
import jalnevia.editor.TextLimits;
import jalnevia.view.Position;

/**
 * Model that displays current character and maximum character limit.
 *
 */
public class LimitLabelModel implements ToolbarLabel.Model, CaretListener {

  private final JalneViaPane _editorPane;
  private ToolbarLabel _label;

  public LimitLabelModel(JalneViaPane editorPane) {
    _editorPane = editorPane;
  }

  @Override
  public void setTool(ToolbarLabel label) {
    _label = label;
    getEditor().addCaretListener(this);
    Position pos = getEditor().getCaretPosition();
    caretMoved(pos, pos);
  }

  private JalneViaPane.CMSEditor getEditor() {
    return _editorPane.getEditor();
  }

  @Override
  public void caretMoved(Position old, Position cur) {
    TextLimits limits = getEditor().getTextLimits();
    if (limits == null) {
      _label.setText(" ");
    } else if (limits.isActive()) {
      _label.setText(limits.getCount() + "/" + limits.getLimit() + ' ');
    } else {
      _label.setText(Integer.toString(limits.getCount()) + ' ');
    }
  }
}
