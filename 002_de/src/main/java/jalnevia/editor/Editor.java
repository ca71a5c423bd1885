/*
 * Adds editing on top of a ViewKit view. Document changes, undo history, paragraphs and text
 * limits are handed to an EditorEngine, which is created from the current document and stylesheet
 * the first time a getter needs it. Most changing methods run the engine call between
 * lockUpdate/unlockUpdate and startOperation/endOperation, closed in finally blocks, so each
 * change is one named undo step. Key and click input walks from the caret's element up toward the
 * root, asking each element's ElementEditorUI (looked up by tag name and cached), with global UIs
 * as a fallback for keys. The editor listens to its Caret, extends any active selection as the
 * caret moves, and records which UI claimed the selection so deleteSelection can hand the work to
 * it.
 */
package jalnevia.editor;

import jalnevia.view.ActionList;
import jalnevia.view.Position;
import jalnevia.view.PositionTracker;
import jalnevia.view.Selection;
import jalnevia.view.SelectionListener;
import jalnevia.view.SpellCheckClient;
import jalnevia.view.SpellChecker;
import jalnevia.view.StyleDesc;
import jalnevia.view.StyleSheet;
import jalnevia.view.UpdateManager;
import jalnevia.view.View;
import jalnevia.view.ViewHost;
import jalnevia.view.ViewKit;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implements CaretListener so that moves of the caret it registers with in setCaret arrive at
 * caretMoved.
 */
public class Editor extends ViewKit
   implements CaretListener {

   /**
    * No engine is attached here; initializeEngine builds one later from this document and
    * stylesheet. Both flags start false, so setEditable(true) takes effect and turns caret drawing
    * on. setEnabled(true) then calls setEditable(true) again, which changes nothing.
    */
   public Editor(ViewHost host, Document doc, StyleSheet styles) {
      super(host, doc, styles);
      setEditable(true);
      setEnabled(true);
   }

   public PositionTracker getPositionTracker() {
      return getEngine().getPositionTracker();
   }

   /**
    * setEngine registers this editor as a client of the shared engine and calls reset, which takes
    * the engine's document, stylesheet and caret.
    */
   public Editor(ViewHost host, EditorEngine engine) {
      super(host, engine.getDocument(), engine.getStyleSheet());
      setEditable(true);
      setEnabled(true);
      setEngine(engine);
   }

   /**
    * The engine's current document, stylesheet and caret are copied into the inherited fields
    * before super.reset() runs, so the superclass works on the engine's values and not on stale
    * ones.
    */
   public void reset() {
      if (m_engine != null) {
         m_doc = m_engine.getDocument();
         m_stylesheet = m_engine.getStyleSheet();
         setCaret(m_engine.getCaret());
      }
      super.reset();
   }

   /**
    * When an engine is attached, the document is replaced in the engine, so the editor and its
    * engine cannot keep different documents.
    */
   public synchronized void setDocument(Document doc) {
      if (m_engine != null) {
         m_engine.setDocument(doc);
      } else {
         super.setDocument(doc);
      }
   }

   public Document getDocument() {
      if (m_engine != null)
         return m_engine.getDocument();
      return super.getDocument();
   }

   /**
    * Builds the engine lazily. getEngine, getCaret and getUpdateLock call this, but methods that
    * read m_engine directly (undo, startOperation, getUndoManager and most edits) need the engine
    * to exist already.
    */
   public void initializeEngine() {
      if (m_engine == null)
         setEngine(new EditorEngine(m_doc, m_stylesheet));
   }

   /**
    * Makes sure the engine exists before returning the inherited update manager.
    */
   public UpdateManager getUpdateLock() {
      initializeEngine();
      return m_updateMgr;
   }

   public void closeEngine() {
      setEngine(null);
   }

   public EditorEngine getEngine() {
      initializeEngine();
      return m_engine;
   }

   /**
    * The order matters. The spell highlighter and the client registration are removed from the old
    * engine before the switch, then added to the new one, and reset runs last. Passing the same
    * engine returns at once, so there is no double registration. Passing null, as closeEngine
    * does, skips reset and leaves m_caret unchanged.
    */
   public void setEngine(EditorEngine e) {
      if (m_engine == e) return;
      if (m_engine != null) {
         if (m_spellChecker != null) {
            m_spellChecker.detach(this, m_spellHighlighter);
            m_spellHighlighter = null;
         }
         m_engine.removeClient(this);
      }
      m_engine = e;
      if (m_engine != null) {
         m_engine.addClient(this);
         if (m_spellChecker != null)
            m_spellHighlighter = m_spellChecker.attach(this);
         reset();
      }
   }

   public void setTextLimit(int limit) {
      getEngine().setTextLimit(limit);
   }

   public TextLimits getTextLimits() {
      return getEngine().getTextLimits();
   }

   public void setTextLimits(TextLimits l) {
      getEngine().setTextLimits(l);
   }

   /**
    * Does not create the engine, so the engine must already be set.
    */
   public UndoManager getUndoManager() {
      return m_engine.getUndoManager();
   }

   public void    setFocus() {
      if (m_caret != null)
         m_caret.setOwner(this);
   }

   /**
    * Moves this editor's listener registration from the old caret to the new one. A null caret
    * only unregisters.
    */
   public void setCaret(Caret caret) {
      if (m_caret == caret)
         return;
      if (m_caret != null)
         m_caret.removeCaretListener(this);
      m_caret = caret;
      if (m_caret != null)
         m_caret.addCaretListener(this);
   }

   public Caret getCaret() {
      initializeEngine();
      return m_caret;
   }

   public Position getCaretPosition() {
      return getCaretPosition(true);
   }

   /**
    * With align true, the caret first aligns itself against this editor's views before its
    * position is read.
    */
   public Position getCaretPosition(boolean align) {
      if (align)
         getCaret().align(this);
      return getCaret().getCaretPosition();
   }

   public void setCaretPosition(Position pos) {
      getCaret().setCaretPosition(pos);
   }

   /**
    * The listener list is created on the first add.
    */
   public void addCaretListener(CaretListener l) {
      if (m_caretListeners == null)
         m_caretListeners = new ArrayList();
      m_caretListeners.add(l);
   }

   public void removeCaretListener(CaretListener l) {
      m_caretListeners.remove(l);
   }

   /**
    * The merge flag decides whether this operation may join the previous undo step. insert(String)
    * passes true so a run of typed characters undoes together.
    */
   public void startOperation(String name, boolean merge) {
      m_engine.startOperation(name, merge);
   }

   public void endOperation() {
      m_engine.endOperation();
   }

/*
 * History operations
 */

   public void undo() {
      // Any active selection is stopped before the history changes. The finally block releases the
      // update lock even if undo throws.
      lockUpdate();
      try {
         endSelection();
         m_engine.undo();
      } finally {
         unlockUpdate();
      }
   }

   public void redo() {
      lockUpdate();
      try {
         endSelection();
         m_engine.redo();
      } finally {
         unlockUpdate();
      }
   }

   public void endUndoMerge() {
      m_engine.endUndoMerge();
   }

   // Override default paint behavior to add the caret
   public void doPaint(Graphics g, Shape a) {
      // The caret is drawn only when the editor is editable, caret drawing is on, and the
      // component has focus. getCaretPosition() aligns first, and a null rectangle (no on-screen
      // place for that position) skips drawing.
      super.doPaint(g, a);
      if (isEditable() &&
          m_drawCaret &&
          m_component.hasFocus()) {
         Rectangle r = modelToView(getCaretPosition());
         if (r != null)
            getBaseStyle().drawCaret(g, r);
      }
   }

   /**
    * Enabling or disabling also sets editability to the same value. An update is requested only
    * while the view is visible.
    */
   public void setEnabled(boolean enabled) {
      if (m_enabled != enabled) {
         m_enabled = enabled;
         setEditable(m_enabled);
         if (isVisible())
            update(4);
      }
   }

   public void setDrawCaret(boolean value) {
      if (m_drawCaret != value) {
         m_drawCaret = value;
         if (m_editable &&
             m_component.hasFocus()) {
            m_component.repaint();
         }
      }
   }

   /**
    * Caret drawing follows editability, so a read-only editor never draws a caret.
    */
   public void setEditable(boolean editable) {
      if (m_editable != editable) {
         m_editable = editable;
         setDrawCaret(m_editable);
         if (isVisible())
            update(4);
      }
   }

   public boolean isEditable() {
      return m_editable;
   }

   public boolean isEnabled() {
      return m_enabled;
   }

   public boolean isChanged() {
      return ((m_engine != null) &&
              m_engine.isChanged());
   }

   public void resetChangeFlag() {
      if (m_engine != null)
         m_engine.resetChanged();
   }

   public boolean hasContent(Element e) {
      return m_stylesheet.hasContent(e);
   }

   /**
    * Returns null when the position has no view, the editor is not editable, there is no
    * highlighter, no ancestor view is a SpellCheckClient, or no corrections are found. Otherwise
    * each suggested word becomes one action; for example, corrections {"their", "there"} give a
    * two-entry list.
    */
   public ActionList spellingActions(Position pos) {
      View v = pos.getView();
      if ((v == null) ||
          !isEditable() ||
          (getSpellHighlighter() == null))
         return null;
      // Walks up from the position's view to the nearest ancestor that can answer spelling
      // queries.
      while (!(v instanceof SpellCheckClient)) {
         v = v.getParent();
         if (v == null)
            return null;
      }
      // Spell check word and find corrections
      SpellChecker.SpellInfo si = getSpellHighlighter().getSpellInfo((SpellCheckClient)v,
                                                        pos);
      String [] words;
      if ((si != null) &&
          ((words = si.getCorrections()) != null)) {
         ActionList actions = new ActionList();
         for (int i = 0; i < words.length; i++)
            actions.addAction(new SpellCorrectAction(si, words[i]));
         return actions;
      } else
         return null;
   }

   /**
    * An action whose label is the replacement word. It keeps the spell info that locates the
    * misspelled range.
    */
   public class SpellCorrectAction extends AbstractAction {
      public SpellCorrectAction(SpellChecker.SpellInfo si, String word) {
         super(word);
         m_word = word;
         m_si = si;
      }

      /**
       * Replaces characters so..eo of the node with the word and puts the caret right after it.
       * For example, so = 4 and word "there" give caret offset 9. A non-merging operation makes
       * the correction its own undo step. It is opened inside the update lock and closed before
       * the lock is released.
       */
      public void actionPerformed(ActionEvent e) {
         Node n = m_si.getNode();
         int so = m_si.getStartOffset();
         int eo = m_si.getEndOffset();
         lockUpdate();
         startOperation("spell correction", false);
         try {
            m_engine.replaceText(n, so, eo, m_word);
            setCaretPosition(new Position(n, so+m_word.length()));
         } finally {
            endOperation();
            unlockUpdate();
         }
      }

      String m_word;
      SpellChecker.SpellInfo m_si;
   }

   /**
    * Collects actions from each element's UI, from e up to the root, then adds every global UI's
    * global actions. The loop stops only on reaching the root node, so e must lie inside the
    * root's subtree.
    */
   public ActionList elementActions(Element e) {
      ActionList actions = new ActionList();
      Element ce = e;

      do {
         getEditorUI(ce).getActions(actions, ce);
         if (ce == getRootNode()) {
            for (Iterator i=getGlobalUIs().iterator(); i.hasNext();) {
               ElementEditorUI ui = (ElementEditorUI)i.next();
               ui.getGlobalActions(actions);
            }
            break;
         }
         ce = (Element)ce.getParentNode();
      } while (true);
      return actions;
   }

   /**
    * The selection is anchored at the caret's pending position only when it is not already active.
    * A second call keeps the first anchor, so the selection keeps growing from it.
    */
   public void startSelection() {
      if (m_selection == null)
         m_selection = new Selection(this);
      if ((m_caret != null) &&
          !m_selection.isActive())
         m_selection.start(m_caret.getPendingCaretPosition());
   }

   /**
    * Stops the selection and requests an update. Does nothing if no selection was ever created.
    */
   public void endSelection() {
      if (m_selection != null) {
         m_selection.stop();
         update(4);
      }
   }

   public void addSelectionListener(SelectionListener l) {
      getSelection().addSelectionListener(l);
   }

   public void removeSelectionListener(SelectionListener l) {
      getSelection().removeSelectionListener(l);
   }

   /**
    * insert deletes any selection before typing. The key always counts as handled.
    */
   public boolean handleKey(char c) {
      insert(String.valueOf(c));
      endSelection();
      return true;
   }

   /**
    * The walk from the caret's element stops below the root, so the root's own UI is not asked.
    * The first UI returning a position wins. If none does, global UIs are tried in registration
    * order, each given the caret's element. A returned position becomes the caret, and true means
    * the key was handled.
    */
   public boolean handleControlKey(int code, int modifiers) {
      Position p = null;
      Position pos;
      Element e;
      ElementEditorUI eui;

      lockUpdate();
      try {
         pos = getCaretPosition();
         e = pos.getElement();
         Node root = getRootNode();

         while ((e != root) && (e != null)) {
            if ((p = getEditorUI(e).handleKey(pos, e, code, modifiers)) != null)
               break;
            e = (Element)e.getParentNode();
         }
         if (p == null) {
            // Fall back to the global UIs
            for (Iterator i=getGlobalUIs().iterator(); (p == null) && i.hasNext();) {
               eui = (ElementEditorUI)i.next();
               p = eui.handleKey(pos, pos.getElement(), code, modifiers);
            }
         }
         if (p != null)
            setCaretPosition(p);
      } finally {
         unlockUpdate();
      }
      return (p != null);
   }

   /**
    * Asks each element's UI from the clicked element up to, but not including, the root. The first
    * one that handles the click stops the walk.
    */
   public boolean handleClick(Position pos, int x, int y,
                              int clickCount, int modifiers) {
      for (Element e = pos.getElement(); e != getRootNode();
           e = (Element)e.getParentNode()) {
         if (getEditorUI(e).handleMouseAction(pos, e, x, y, clickCount, modifiers))
            return true;
      }
      return false;
   }

   /**
    * The selection is started or ended before the caret moves. With select true, the anchor is the
    * old caret spot, and caretMoved then stretches the selection's end to the clicked position.
    */
   public void handleMouse(int x, int y,
                           boolean select) {
      Position pos = viewToModel(x, y);

      lockUpdate();
      try {
         if (select)
            startSelection();
         else
            endSelection();
         if (pos != null)
            setCaretPosition(pos);
      } finally {
         unlockUpdate();
      }
   }

/*
 * Editing operations
 */

   public Position insert(Node fragment) {
      Position pos = getCaretPosition();
      if (!isEditable() || (pos == null) || (fragment == null))
         return null;

      lockUpdate();
      startOperation("paste", false);
      try {
         deleteSelection();
         getUndoManager().setPreviewText(fragment);
         pos = m_engine.insertFragment(pos, fragment.getFirstChild(),
                                       fragment.getLastChild());
         normalize(getRootNode());
      } finally {
         endOperation();
         unlockUpdate();
      }
      return pos;
   }

   /**
    * Splits the text on newlines. Each piece goes in as text and each newline starts a new
    * paragraph. For example, "ab\ncd" inserts "ab" (i=0, ni=2), calls newParagraph, sets i=3,
    * finds no more newlines (ni=-1), and then inserts "cd". Two newlines in a row give an empty
    * piece, so no text is inserted but a paragraph still is.
    */
   public Position insert(String val) {
      Position pos = getCaretPosition();
      if (!isEditable() || (pos == null))
         return null;

      lockUpdate();

      // Only a single non-whitespace character may merge with the previous typing step.
      // Whitespace, an empty string or a longer string starts a new undo run.
      if ((val.length() != 1) ||
          Character.isWhitespace(val.charAt(0))) {
         // Start new word undo join region
         endUndoMerge();
      }
      startOperation("insert text", true);
      try {
         Position p;

         deleteSelection();
         // Check for newline in value
         Element e = getParagraph(pos);
         int i = 0;
         int ni = val.indexOf('\n');

         // Move into the paragraph if not already inside it
         if (e != null) {
            // A caret that is outside its paragraph element is moved to offset 0 of that paragraph
            // before inserting.
            if (!pos.inside(e))
               pos = new Position(e, 0);
         }

         while (ni >= 0) {
            String sub = val.substring(i, ni);
            Position p1;
            if ((sub.length() > 0) &&
                ((p = insertText(pos, sub)) != null))
               pos = p;
            if ((p1 = newParagraph(pos)) != null)
               pos = p1;
            i = ni + 1;
            ni = val.indexOf('\n', i);
         }
         // Adds the text after the last newline. A trailing newline leaves i equal to the length,
         // so nothing more is inserted.
         if ((i != val.length()) &&
             ((p = insertText(pos, val.substring(i, val.length()))) != null))
            pos = p;
         pos.invalidate();
         setCaretPosition(pos);
      } finally {
         endOperation();
         unlockUpdate();
      }
      return pos;
   }

   // Inserts an element at the caret, moving a selection inside it if it has content
   public void insert(Element e) {
      Selection sel = getSelection();
      Position pos = getCaretPosition();
      int offset = 0;
      boolean moveInside = hasContent(e);

      if (pos.getNode().getNodeType() == Node.ATTRIBUTE_NODE)
         return;

      startOperation("insert Element", false);
      lockUpdate();
      try {
         DocumentFragment cf = null;

         if (sel.isActive()) {
            Position sp = sel.getStartPosition();
            Position ep = sel.getEndPosition();

            endSelection();
            if (moveInside) {
               // Cut selection to be inserted into element
               if (ep == pos)
                  offset = 1;
               cf = getDocument().createDocumentFragment();
               m_engine.cut(sp, ep, cf, true, false);
               getUndoManager().setPreviewText(cf);
            } else {
               // Plain old selection delete
               delete(sp, ep);
            }
         }
         // Now insert the element
         pos = insertElement(pos, e);
         // If it has content and we cut some, reinsert the cut nodes
         if ((pos != null) && moveInside) {
            if (cf != null)
               m_engine.insertFragment(pos, cf.getFirstChild(), cf.getLastChild());
            pos = new Position(pos.getNode(), offset, 0);
         }
         setCaretPosition(pos);
      } finally {
         endOperation();
         unlockUpdate();
      }
   }

   /**
    * An unaligned position is aligned first. The walk then climbs over inline views to the first
    * block view, or to the root view. Returns null when no view is found.
    */
   public View getParagraphView(Position pos) {
      if (!pos.isAligned(this))
         pos = alignVisiblePosition(pos);

      View v = pos.getView();
      while ((v != null) && (v != getRootView()) && v.isInline())
         v = v.getParent();
      return v;
   }

   public String getParagraphTag(Element e) {
      return m_engine.getParagraphTag(e);
   }

   public Element getParagraph(Position pos) {
      return m_engine.getParagraph(pos);
   }

   public void setParagraphStyle(StyleDesc sd) {
      setCaretPosition(setParagraphStyle(getCaretPosition(), sd));
   }

   /**
    * Applied as one named undo step. The engine returns the position at which the caret should end
    * up.
    */
   public Position setParagraphStyle(Position pos, StyleDesc sd) {
      lockUpdate();
      startOperation("paragraph style: "+sd.getTagName(), false);
      try {
         pos = m_engine.setParagraphStyle(pos, sd);
      } finally {
         endOperation();
         unlockUpdate();
      }
      return pos;
   }

   public Position insertParagraph(Position pos, Element pe) {
      lockUpdate();
      startOperation("insert paragraph", false);
      try {
         pos = m_engine.insertParagraph(pos, pe);
      } finally {
         endOperation();
         unlockUpdate();
      }
      return pos;
   }

   /**
    * insert(String) calls this inside its own open operation, so the operations nest.
    */
   public Position newParagraph(Position pos) {
      lockUpdate();
      startOperation("insert paragraph", false);
      try {
         pos = m_engine.newParagraph(pos);
      } finally {
         endOperation();
         unlockUpdate();
      }
      return pos;
   }

   public Position insertElement(Position pos, Element ne) {
      lockUpdate();
      try {
         pos = m_engine.insertElement(pos, ne);
      } finally {
         unlockUpdate();
      }
      return pos;
   }

   /**
    * Like insert(Node), but with an explicit position and no checks for editability or selection.
    */
   public Position insertFragment(Position pos, Node fragment) {
      lockUpdate();
      startOperation("paste", false);
      try {
         getUndoManager().setPreviewText(fragment);
         pos = m_engine.insertFragment(pos, fragment.getFirstChild(),
                                       fragment.getLastChild());
         normalize(getRootNode());
      } finally {
         endOperation();
         unlockUpdate();
      }
      return pos;
   }

   public void replaceElement(Node newChild, Element oldChild) {
      lockUpdate();
      startOperation("replace element", false);
      try {
         // The parent is read first, because oldChild leaves the tree once it is replaced. The
         // parent is normalized only when the replacement is not an element.
         Node parent = oldChild.getParentNode();
         m_engine.replaceElement(newChild, oldChild);
         if (newChild.getNodeType() != Node.ELEMENT_NODE)
            m_engine.normalize(parent);
      } finally {
         endOperation();
         unlockUpdate();
      }
   }

   public void removeElement(Element e) {
      // The root element is never removed.
      if (e == getRootNode())
         return;

      lockUpdate();
      startOperation("remove element", false);
      try {
         m_engine.removeElement(e);
      } finally {
         endOperation();
         unlockUpdate();
      }
   }

   /**
    * Replaces the selection with its plain string, all inside one "flatten" undo step. Does
    * nothing without an active selection.
    */
   public void flatten() {
      Selection sel = getSelection();
      if (!sel.isActive())
         return;

      lockUpdate();
      startOperation("flatten", false);
      try {
         String str = getSelectionString(sel);
         deleteSelection();
         insert(str);
      } finally {
         endOperation();
         unlockUpdate();
      }
   }

   public void delete() {
      delete(false);
   }

   public void delete(boolean word) {
      Position np, cp;

      // A selection, if present, is deleted instead, and nothing else happens.
      if (!isEditable() || deleteSelection() || ((cp = getCaretPosition()) == null))
         return;

      // In word mode, deletion runs to the end of the caret's text view. If there is no text view,
      // or the caret is already at its end, it falls back to the next visible position.
      if (word && ((cp = alignVisiblePosition(cp, DIR_FORWARD)) != null)) {
         View v = cp.getView();
         if ((v == null) || !v.containsText() || cp.equals(np = v.getEndPosition()))
            np = nextVisiblePosition(cp, DIR_FORWARD);
      } else
         np = nextVisiblePosition(cp, DIR_FORWARD);
      if (np == null)
         return;

      lockUpdate();
      // The caret moves to the far end first, then the range cp..np is removed.
      setCaretPosition(np);
      delete(cp, np);
      unlockUpdate();
   }

   public void backspace() {
      backspace(false);
   }

   public void backspace(boolean word) {
      Position lp, cp;

      if (!isEditable() || deleteSelection() || ((cp = getCaretPosition()) == null))
         return;

      // The mirror of delete(boolean), using the view's start. This path does not align the
      // position first.
      if (word) {
         View v = cp.getView();
         if ((v == null) || !v.containsText() || cp.equals(lp = v.getStartPosition()))
            lp = nextVisiblePosition(cp, DIR_BACKWARD);
      } else
         lp = nextVisiblePosition(cp, DIR_BACKWARD);
      if (lp == null)
         return;

      lockUpdate();
      // The caret moves back to lp before lp..cp is removed, so it stays at the deletion point.
      setCaretPosition(lp);
      delete(lp, cp);
      unlockUpdate();
   }

   /**
    * A cut with no store and delete set, so the removed content is discarded.
    */
   public void delete(Position sp, Position ep) {
      cut(sp, ep, null, true);
   }

   /**
    * Returns true whenever the editor is editable and the selection is active, even if the
    * selection is empty, so callers skip their own single-character delete. A UI that claimed the
    * selection in handleSelection does the deletion instead of the engine.
    */
   public boolean deleteSelection() {
      Selection sel = getSelection();
      if (!isEditable() || !sel.isActive())
         return false;

      lockUpdate();
      startOperation("delete", true);
      try {
         if (sel.hasContent()) {
            if (m_selectionEditor != null) {
               m_selectionEditor.deleteSelection();
            } else
               m_engine.cut(sel.getStartPosition(), sel.getEndPosition(),
                            null, true);
         }
      } finally {
         endOperation();
         endSelection();
         unlockUpdate();
      }
      return true;
   }

   /**
    * Removed nodes go into store when it is given. An undo operation is opened only when delete is
    * true. Returns the engine's result.
    */
   public boolean cut(Position sp, Position ep, Node store, boolean delete) {
      boolean removed = false;

      lockUpdate();
      if (delete)
         startOperation("delete", true);
      try {
         removed = m_engine.cut(sp, ep, store, delete);
      } finally {
         if (delete)
            endOperation();
         unlockUpdate();
      }
      return removed;
   }

   /**
    * Opens no lock or operation. Callers such as insert(String) wrap it.
    */
   public Position insertText(Position pos, String value) {
      return m_engine.insertText(pos, value);
   }

/*
 * Modify operations
 */

   synchronized public void normalize(Node n) {
      m_engine.normalize(n);
   }

   public void appendChild(Node parent, Node n) {
      m_engine.appendChild(parent, n);
   }

   public void insertBefore(Node parent, Node n, Node ref) {
      m_engine.insertBefore(parent, n, ref);
   }

   public void removeChild(Node parent, Node en) {
      m_engine.removeChild(parent, en);
   }

   public void setAttribute(Element e, String name, String value) {
      m_engine.setAttribute(e, name, value);
   }

   public void removeAttribute(Element e, String name) {
      m_engine.removeAttribute(e, name);
   }

   public void nodeChanged(Node n) {
      m_engine.nodeChanged(n);
   }

   /**
    * An element's UI is told before the ViewKit invalidates.
    */
   synchronized public void invalidate(Node n, int state) {
      if (n.getNodeType() == Node.ELEMENT_NODE)
         getEditorUI((Element)n).invalidate(n, state);
      super.invalidate(n, state);
   }

/*
 * Caret and selection handling
 */

   public void caretMoved(Position from, Position to) {
      if (getSelection().isActive())
         m_selection.setEndPosition(to);
      if (m_caretListeners != null) {
         for (int i=0; i<m_caretListeners.size(); i++)
            ((CaretListener)m_caretListeners.get(i)).caretMoved(from, to);
      }
      update(4);
   }

   /**
    * When start and end are different objects, the UI of their common element handles the
    * selection first, then every other global UI is told. With no common element, the global UIs
    * are cleared with nulls and the result is true. A previous owner that differs and has no
    * global actions is cleared too. The new owner, possibly null, is recorded for deleteSelection.
    */
   public boolean handleSelection(Selection s, Position start, Position end) {
      ElementEditorUI eui;
      boolean handled = false;
      Element e = null;

      if (start != end) {
         e = start.commonElement(end);
      }
      if (e != null) {
         eui = getEditorUI(e);
         handled = eui.handleSelection(s, e, start, end);
         eui.update();
         for (Iterator i=getGlobalUIs().iterator(); i.hasNext();) {
            ElementEditorUI ui = (ElementEditorUI)i.next();
            if (ui != eui) {
               ui.handleSelection(s, e, start, end);
               ui.update();
            }
         }
      } else {
         eui = null;
         handled = true;
         for (Iterator i=getGlobalUIs().iterator(); i.hasNext();) {
            ElementEditorUI ui = (ElementEditorUI)i.next();
            if (ui != eui) {
               ui.handleSelection(s, null, null, null);
               ui.update();
            }
         }
      }
      if ((eui != m_selectionEditor) && (m_selectionEditor != null) &&
          !m_selectionEditor.hasGlobalActions()) {
         m_selectionEditor.handleSelection(s, null, null, null);
         m_selectionEditor.update();
      }
      m_selectionEditor = eui;
      return handled;
   }

/*
 * Element editor registries
 */

   public void registerElementUI(String tagname, ElementEditorUI eui) {
      // A registered UI overrides the engine's choice for that tag name, because getEditorUI
      // checks the map first.
      m_uiMap.put(tagname, eui);
   }

   /**
    * Cached by tag name, so the first element seen with a tag decides the UI for every later
    * element with that tag.
    */
   public ElementEditorUI getEditorUI(Element e) {
      ElementEditorUI eui = (ElementEditorUI)m_uiMap.get(e.getTagName());
      if (eui != null)
         return eui;
      eui = m_engine.getEditor(e).getEditorUI(this);
      m_uiMap.put(e.getTagName(), eui);
      return eui;
   }

   public void registerGlobalUI(ElementEditorUI eui) {
      // Duplicates are ignored. Registration order is the order used by handleControlKey and
      // handleSelection.
      if (!m_globalUIs.contains(eui))
         m_globalUIs.add(eui);
   }

   public Iterable getGlobalUIs() {
      return m_globalUIs;
   }

/*
 * Tracking
 */

   public void setTracked(PositionTracker.Container c) {
      // Does nothing when the engine has no position tracker.
      PositionTracker t = getPositionTracker();
      if (t != null)
         t.addContainer(c);
   }

/*
 * Attributes
 */

   private Map m_uiMap = new HashMap();
   private List m_globalUIs = new ArrayList();
   boolean m_editable;
   boolean m_enabled;
   boolean m_drawCaret = false;
   protected List m_caretListeners;
   /**
    * The UI that claimed the current selection in handleSelection, or null.
    */
   protected ElementEditorUI m_selectionEditor;
   protected Caret m_caret;
   protected EditorEngine m_engine;
}
