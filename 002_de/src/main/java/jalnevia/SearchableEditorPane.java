/*
 * Lets a search tool work on an editor pane by exposing the document as one flat character
 * sequence and turning flat offsets back into node positions. The sequence is built from the root
 * view's node and cached. The cache is dropped on each change event from the pane, or when its
 * length differs from the editor's text count. Selection, highlighting, replacing and offset
 * lookup all refresh it before use.
 */
package jalnevia;

import de.galbevo.common.gui.Searchable;

import jalnevia.editor.Editor;
import jalnevia.view.Highlight;
import jalnevia.view.Highlighter;
import jalnevia.view.Position;
import jalnevia.view.Selection;

import java.awt.Color;
import java.awt.Component;
import java.util.Iterator;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Node;

public class SearchableEditorPane implements Searchable, ChangeListener {
	
	private final EditorPane _editorPane;
	protected final Editor _editor;
	protected DomCharSequence _charSequence;

	/**
	 * Registers itself as the pane's change listener, so each reported change clears the cached
	 * sequence.
	 */
	public SearchableEditorPane(EditorPane editorPane) {
		_editorPane = editorPane;
		_editor = editorPane.getEditor();
		_editorPane.setChangeListener(this);
	}
	
	@Override
	public Component getComponent() {
		return _editorPane;
	}

	@Override
	public CharSequence getCharSequence() {
		// A length mismatch against the editor's text limits also forces a rebuild, even when no
		// change event arrived.
		if (_charSequence != null && _editor.getTextLimits() != null && _charSequence.length()!= _editor.getTextLimits().getCount()) {
			_charSequence = null;
		}
		if (_charSequence == null) {
			Node root = _editor.getRootView().getNode();
			_charSequence = createCharSequence(root);
		}
		return _charSequence;
	}
	
	protected DomCharSequence createCharSequence(Node root) {
		return new DomCharSequence(root);
	}

	public int getLength() {
		return _editor.getTextLimits().getCount();
	}

	@Override
	public boolean isSearchable() {
		return true;
	}
	
	@Override
	public boolean canReplace() {
		return _editorPane.isEnabled();
	}

	@Override
	public void setSelection(int start, int end) {
		Selection selection = _editor.getSelection();
		getCharSequence();
		// The end item is looked up at end - 1, clamped to 0, so an end just past a node's last
		// character still maps into that node. An align of -1 returns the position without visible
		// alignment.
		selection.start(getPosition(_charSequence.itemAt(start), start, -1));
		Position pos = getPosition(_charSequence.itemAt(Math.max(0, end - 1)), end, -1);
		selection.setEndPosition(pos);
		_editor.setCaretPosition(pos);
	}
	
	static final private Color HIGHLIGHT_COLOR = new Color(255,255,101); //yellow
	
	private Highlighter _highlighter;
	
	@Override
	public void addHighlight(int start, int end) {
		getCharSequence();
		Position startPos = getPosition(_charSequence.itemAt(start), start, 5);
		Position endPos  = getPosition(_charSequence.itemAt(Math.max(0, end - 1)), end, 5);
		getHighlighter().addHighlight(new Highlight(startPos, endPos, HIGHLIGHT_COLOR));
		getComponent().repaint();
	}

	@Override
	public void resetHighlights() {
		getHighlighter().reset();
	}

	/**
	 * Created on first use, at which point its painter is added to the editor as a layer; later
	 * calls reuse the same highlighter.
	 */
	private Highlighter getHighlighter() {
		if (_highlighter == null) {
			_highlighter = new Highlighter();
			_editor.addLayer(_highlighter.getPainter());
		}
		return _highlighter;
	}
	
	/**
	 * Example: an item starting at flat offset 40, with offset 43, gives a position 3 characters
	 * into the item's node.
	 */
	private Position getPosition(DomCharSequence.Item item, int offset, int align) {
		Position position = new Position(item.getNode(), offset - item.offset) ;
		return align == -1 ? position : _editor.alignVisiblePosition(position, align);
	}

	@Override
	public void startReplaceAll(String actionName) {
		_editor.startOperation(actionName, true);
	}

	@Override
	public void finishReplaceAll() {
	  _editor.endOperation();
	}


	@Override
	public boolean replace(int start, int end, String replacement) {
	 setSelection(start, end);
   // Updates stay locked while the replacement is inserted as one operation named "old -> new".
   // The finally block ends the operation and unlocks even when insert throws.
   _editor.lockUpdate();
	 String old = _editor.getSelectionString(_editor.getSelection());
	 _editor.startOperation(old + " -> " + replacement, true);
	 try {
	   _editor.insert(replacement);
	 } finally {
	   _editor.endOperation();
	   _editor.unlockUpdate();
	 }
	
	  return true;

	}
	
	@Override
	public int getCaretOffset(boolean forward) {
		// With an active selection, a forward search starts at its end and a backward search at
		// its start; otherwise both start at the caret.
		if (_editor.getSelection().isActive()) {
			if (forward) {
				return getOffset(_editor.getSelection().getEndPosition());
			}
			else {
				return getOffset(_editor.getSelection().getStartPosition());
			}
		}
		else {
			return getOffset(_editor.getCaretPosition());
		}
	}

	/**
	 * Scans the items in order for the position's node and adds the in-node offset to that item's
	 * flat start. A node not found in the sequence yields 0.
	 */
	public int getOffset(Position position) {
		Iterator it;
		getCharSequence();
		it = _charSequence.getItems();
		while (it.hasNext()) {
			DomCharSequence.Item item = (DomCharSequence.Item) it.next();
			if (item.getNode() == position.getNode()) {
				return item.offset + position.getOffset();
			}
		}
		return 0;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		_charSequence = null;
	}

}
