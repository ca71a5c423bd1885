/*
 * Binds list indent and outdent to keys in the editor UI. Tab indents and Shift+Tab outdents. Each
 * action gets the caret position and calls the ListEditor, using the range method when a selection
 * is active and the single-paragraph method otherwise. The position the editor returns becomes the
 * result of the action.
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

public class ListEditorUI extends ElementEditorUI  {

  public ListEditorUI(ListEditor listEditor, EditorUI ui) {
    super(listEditor, ui);
  }

  /**
   * Safe cast only because the constructor accepts a ListEditor, which the superclass stores as
   * m_ed.
   */
  final public ListEditor getListEditor() { return (ListEditor)m_ed; }


  public boolean handleCaret(Caret caret,Element e, Position to) {
    // No caret handling beyond the superclass.
    if(super.handleCaret(caret,e,to)) return true;

    return false;
  }

  public static final String INDENT_ACTION =
    "jalnevia.list.indent";
  public static final String OUTDENT_ACTION =
    "jalnevia.list.outdent";

  public void initializeUI(EditorUI ui) {
    // Indent is registered as a global action, while outdent below uses registerAction.
    registerGlobalAction(ui,
			 INDENT_ACTION,
			 initializeAction(new ElementAction("up level") {
      public Position doAction() {
	return indent(m_editor.getCaretPosition());
      }
    },INDENT_ACTION,"up level",
		KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0)));
    
    registerAction(ui,
		   OUTDENT_ACTION,
		   initializeAction(new ElementAction("down level") {
      public Position doAction() {
	return outdent(m_editor.getCaretPosition());
      }
    },OUTDENT_ACTION,"down level",
		   KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK)));
  }

  private Position outdent(Position pos) {
    // The selection bounds are read before endSelection is called, then handed to the range
    // outdent.
    Selection sel = m_editor.getSelection();
    if(sel.isActive()) {
      Position sp = sel.getStartPosition();
      Position ep = sel.getEndPosition();
      m_editor.endSelection();
      pos = getListEditor().outdent(pos,sp,ep);
    } else {
      pos = getListEditor().outdent(pos);
    }
    return pos;
  }

  private Position indent(Position pos) {
    // Same flow as outdent: a selection is indented as a range, otherwise only the caret's
    // paragraph is indented.
    Selection sel = m_editor.getSelection();
    if(sel.isActive()) {
      Position sp = sel.getStartPosition();
      Position ep = sel.getEndPosition();
      m_editor.endSelection();
      pos = getListEditor().indent(pos,sp,ep);
    } else {
      pos = getListEditor().indent(pos);
    }
    return pos;
  }
}
