/*
 * Adds list keyboard actions to the editor UI: Tab indents and Shift+Tab outdents through the
 * owning ListEditor. When a selection is active, each action reads its start and end positions,
 * ends the selection, and calls the range form. Otherwise it calls the caret form. The position
 * each action returns comes straight from the ListEditor.
 */
package jalnevia.list.editor;

import jalnevia.editor.Caret;
import jalnevia.editor.EditorUI;
import jalnevia.editor.ElementEditorUI;
import jalnevia.view.Position;
import jalnevia.view.Selection;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import org.w3c.dom.Element;

public class ListEditorUI extends ElementEditorUI {
  public static final String INDENT_ACTION = "jalnevia.list.indent";
  public static final String OUTDENT_ACTION = "jalnevia.list.outdent";

  public ListEditorUI(ListEditor led, EditorUI ui) { super(led, ui); }
  
  public final ListEditor getListEditor() { return (ListEditor) m_ed; }

  /**
   * Adds no list-specific caret handling; the result is whatever the base class decides.
   */
  public boolean handleCaret(Caret caret, Element e, Position to) {
    if(super.handleCaret(caret, e, to))
      return true;

    return false;
  }

  public void initializeUI(EditorUI ui) {
    // Both actions are bound with initializeAction: the plain Tab key triggers indent, and Tab
    // with the Shift mask triggers outdent.
    registerAction(ui, INDENT_ACTION, 
      initializeAction(new ElementAction("up level") { 
        public Position doAction() { return indent(m_editor.getCaretPosition()); }
      }, INDENT_ACTION, "up level", KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0)));

    registerAction(ui, OUTDENT_ACTION, 
      initializeAction(new ElementAction("down level") { 
        public Position doAction() { return outdent(m_editor.getCaretPosition()); }
      }, OUTDENT_ACTION, "down level", KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK)));
  }

  private Position outdent(Position pos) { 
    Selection sel = m_editor.getSelection();
    if(sel.isActive()) {
      Position sp = sel.getStartPosition();
      Position ep = sel.getEndPosition();
      m_editor.endSelection();
      return getListEditor().outdent(pos, sp, ep);
    } else
      return getListEditor().outdent(pos);
  }
  
  private Position indent(Position pos) {
    Selection sel = m_editor.getSelection();
    if(sel.isActive()) {
      Position sp = sel.getStartPosition();
      Position ep = sel.getEndPosition();
      m_editor.endSelection();
      // The caret position is passed along with the selection bounds so that the range indent can
      // tell whether the caret sat at the selection end.
      return getListEditor().indent(pos, sp, ep);
    } else
      return getListEditor().indent(pos);
  }
}
