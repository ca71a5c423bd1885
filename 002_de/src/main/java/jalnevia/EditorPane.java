package jalnevia;

import de.galbevo.common.util.OsUtil;

import jalnevia.editor.CaretListener;
import jalnevia.editor.Editor;
import jalnevia.editor.EditorUI;
import jalnevia.editor.ElementEditorUI;
import jalnevia.editor.Import;
import jalnevia.view.ActionList;
import jalnevia.view.AttrDesc;
import jalnevia.view.BreakView;
import jalnevia.view.Constants;
import jalnevia.view.FlowView;
import jalnevia.view.Line;
import jalnevia.view.Position;
import jalnevia.view.Selection;
import jalnevia.view.StyleSheet;
import jalnevia.view.View;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.Reader;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Allows for viewing and editing of an xml document.
 */
public class EditorPane extends JComponent implements EditorUI, CaretListener,
	MouseListener, MouseMotionListener, FocusListener {

	static final String FRAGMENT_TAG = "fragment"; //$NON-NLS-1$

	Map m_actions = new HashMap();

	// The current size of the viewport
	Dimension m_vpsize = null;

	Editor m_editor;

	StyleSheet m_styleSheet;

	final Map m_changeListener = new WeakHashMap();

	boolean m_editable = true;

	boolean m_inMouseSelection = false;

	/** Importer used to paste external clipboard data. */
	Import.Instance m_import;

	/**
	 * Triggers an the action associated with a key stroke. The action is executed
	 * with the <code>Editor</code> locked.
	 */
	public static abstract class EditorAction extends AbstractAction {
		public EditorPane m_editorPane;

		/**
		 * Constructs an action.
		 * 
		 * @param e
		 *            the editor pane that hosts this action.
		 */
		public EditorAction(final String name, final EditorPane e) {
			super(name);
			this.m_editorPane = e;
		}

		/**
		 * Provides Dialog capabilities.
		 * 
		 * @param c
		 *            the host component.
		 */
		protected boolean dialog(final Component c) {
			return true;
		}

		/**
		 * Standard implementation. Locks the <code>Editor</code> and calls actionPerformed
		 * on the editor.
		 */
		@Override
		public final void actionPerformed(final ActionEvent e) {
			// A false result from dialog aborts the action before the editor is locked.
			if (!dialog(this.m_editorPane)) {
				return;
			}
			final Editor ed = this.m_editorPane.getEditor();
			// Every action body runs between lockUpdate and unlockUpdate; the finally block keeps
			// the lock balanced even when the action throws.
			ed.lockUpdate();
			try {
				editorActionPerformed(ed, e);
			} finally {
				ed.unlockUpdate();
			}
		}

		/**
		 * The implementation. This is executed with the <code>Editor</code> locked.
		 * 
		 * @param ed
		 *            the <code>Editor</code> to handle the action.
		 */
		public abstract void editorActionPerformed(Editor ed, ActionEvent e);
	}

	/**
	 * Moves the caret in one point direction.
	 */
	public static class CaretAction extends EditorAction {

		int m_direction;

		boolean m_select;

		/**
		 * Constructs a new action that moves the cursor in a four point direction.
		 * 
		 * @param name
		 *            the name of the action. This is also the action command of the
		 *            fired <code>ActionEvent</code>.
		 * @param direction
		 *            the direction to move in: 0 up, 1 down, 2 left, 3 right.
		 * @param select
		 *            if <code>true</code> also extends the selection.
		 * @param ed
		 *            the editor that hosts this action.
		 */
		public CaretAction(final String name, final int direction, final boolean select, final EditorPane ed) {
			super(name, ed);
			this.m_direction = direction;
			this.m_select = select;
		}

		/**
		 * Constructs a new action that moves the cursor in a four point direction.
		 * 
		 * @param name
		 *            the name of the action. This is also the action command of the
		 *            fired <code>ActionEvent</code>.
		 * @param direction
		 *            the direction to move in: 0 up, 1 down, 2 left, 3 right.
		 * @param ed
		 *            the editor that hosts this action.
		 */
		public CaretAction(final String name, final int direction, final EditorPane ed) {
			this(name, direction, false, ed);
		}

		/**
		 * Executes the action. The editor is locked while this action is executed.
		 */
		@Override
                public void editorActionPerformed(final Editor editor, final ActionEvent e) {
			if (this.m_select) {
				editor.startSelection();
			} else {
				editor.endSelection();
			}
			// Moving the caret closes any pending undo merge, so following edits start a new undo
			// step.
			editor.endUndoMerge();

			Position pos = editor.getCaretPosition();
			if (pos == null) {
				return;
			}

			pos = editor.nextVisiblePosition(pos, this.m_direction);
			if (pos == null) {
				return;
			}
			editor.setCaretPosition(pos);
		}
	}

	static final int SHORTCUT_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

	/**
	 * Constructs an EditorPane without a document. The document must be set manually
	 * later.
	 */
	public EditorPane() {
		// Component parameter.
		setupKeyboardActions();
		addMouseListener(this);
		setRequestFocusEnabled(true);
		addFocusListener(this);
		setToolTipText(""); //$NON-NLS-1$
		// setup general keystroke handling.
		setFocusTraversalKeysEnabled(false);
	}

	/**
	 * Constructs an EditorPane with an given document.
	 * 
	 * @param doc
	 *            the document to display or <code>null</code> if no document is
	 *            required.
	 * @param styles
	 *            the styles that are applied to this document.
	 */
	public EditorPane(final Document doc, final StyleSheet styles) {
		this();
		setStyleSheet(styles);
		setDocument(doc);
	}

	/**
	 * Constructs an EditorPane that takes over the spell checker and engine of another
	 * pane's editor.
	 * 
	 * @param clone
	 *            the editor pane to copy from.
	 */
	public EditorPane(final EditorPane clone) {
		this(null, clone.getStyleSheet());
		clone(clone.getEditor());
	}

	public void setImportInstance(final Import.Instance i) {
		this.m_import = i;
	}

	public void clone(final Editor e) {
		if (e == getEditor()) {
			return;
		}
		getEditor().setSpellChecker(e.getSpellChecker());
		getEditor().setEngine(e.getEngine());
	}

	public void endSelection() {
		getEditor().endSelection();
	}

	public void focusGained(final FocusEvent e) {
		if (isEnabled()) {
			this.m_editor.setFocus();
			repaint();
		}
	}

	public void focusLost(final FocusEvent e) {
		if (isEnabled()) {
			repaint();
		}
	}

	/**
	 * Sets the document to view/edit.
	 * 
	 * @param doc
	 *            the document to edit.
	 */
	public void setDocument(final Document doc) {
		if (doc != null) {
			doc.normalize();
		}
		if (this.m_editor == null) {
			this.m_editor = createEditor(doc, this.m_styleSheet);
			this.m_editor.setEditable(this.m_editable);
		} else {
			this.m_editor.lockUpdate();
			try {
				this.m_editor.setDocument(doc);
			} finally {
				this.m_editor.unlockUpdate();
			}
		}
	}

	/**
	 * Sets the style sheet controlling the display.
	 * 
	 * @param styles
	 *            the styles.
	 */
	public void setStyleSheet(final StyleSheet styles) {
		this.m_styleSheet = styles;
		if (this.m_editor != null) {
			this.m_editor.setStyleSheet(styles);
		}
	}

	/**
	 * Returns the style sheet.
	 * 
	 * @return the style sheet.
	 */
	public StyleSheet getStyleSheet() {
		return this.m_styleSheet;
	}

	/**
	 * Returns the document to view/edit.
	 * 
	 * @return the document.
	 */
	public Document getDocument() {
		return this.m_editor.getDocument();
	}

	public boolean isChanged() {
		return this.m_editor.isChanged();
	}

	/**
	 * Creates an editor for displaying and editing the document. Override this method
	 * to create a specialized Editor.
	 * 
	 * @param doc
	 *            the document to edit/display.
	 * @param styles
	 *            the stylesheet for rendering the document.
	 * @return the editor.
	 */
	public Editor createEditor(final Document doc, final StyleSheet styles) {
		return new Editor(this, doc, styles);
	}

	public void resetChangeFlag() {
		this.m_editor.resetChangeFlag();
	}

	/**
	 * Setup keyboard actions.
	 */
	public void setupKeyboardActions() {
		Action a;

		// ****************************************************************************
		// Movement keys.
		// ****************************************************************************

		a = new CaretAction("caret-up", Constants.DIR_UP, this); //$NON-NLS-1$
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), WHEN_FOCUSED);

		a = new CaretAction("caret-down", Constants.DIR_DOWN, this); //$NON-NLS-1$
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), WHEN_FOCUSED);

		a = new CaretAction("caret-left", Constants.DIR_LEFT, this); //$NON-NLS-1$
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), WHEN_FOCUSED);

		a = new CaretAction("caret-right", Constants.DIR_RIGHT, this); //$NON-NLS-1$
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), WHEN_FOCUSED);

		a = new CaretAction("caret-up-select", Constants.DIR_UP, true, this); //$NON-NLS-1$
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.SHIFT_MASK),
				WHEN_FOCUSED);

		a = new CaretAction("caret-down-select", Constants.DIR_DOWN, true, this); //$NON-NLS-1$
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.SHIFT_MASK),
				WHEN_FOCUSED);

		a = new CaretAction("caret-left-select", Constants.DIR_LEFT, true, this); //$NON-NLS-1$
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.SHIFT_MASK),
				WHEN_FOCUSED);

		a = new CaretAction("caret-right-select", Constants.DIR_RIGHT, true, this); //$NON-NLS-1$
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.SHIFT_MASK),
				WHEN_FOCUSED);

		a = new EditorAction("doc home", this) { //$NON-NLS-1$

			@Override
			public void editorActionPerformed(final Editor ed, final ActionEvent e) {
				// One action serves both the plain and the shifted key stroke; the Shift bit of
				// the event decides whether the selection is extended.
				if ((e.getModifiers() & KeyEvent.SHIFT_MASK) > 0) {
					ed.startSelection();
				} else {
					ed.endSelection();
				}
				ed.endUndoMerge();
				ed.setCaretPosition(ed.getRootView().getStartPosition());
			}
		};
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.CTRL_MASK),
				WHEN_FOCUSED);
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.CTRL_MASK
				| KeyEvent.SHIFT_MASK), WHEN_FOCUSED);

		a = new EditorAction("doc end", this) { //$NON-NLS-1$

			@Override
			public void editorActionPerformed(final Editor ed, final ActionEvent e) {
				if ((e.getModifiers() & KeyEvent.SHIFT_MASK) > 0) {
					ed.startSelection();
				} else {
					ed.endSelection();
				}
				ed.endUndoMerge();
				ed.setCaretPosition(ed.getRootView().getEndPosition());
			}
		};

		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.CTRL_MASK), WHEN_FOCUSED);
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK),
				WHEN_FOCUSED);

		a = new EditorAction("line start", this) { //$NON-NLS-1$

			public void editorActionPerformed(final Editor ed, final ActionEvent e) {
				if ((e.getModifiers() & KeyEvent.SHIFT_MASK) > 0) {
					ed.startSelection();
				} else {
					ed.endSelection();
				}
				ed.endUndoMerge();
				final Position pos = ed.getCaretPosition();

				// Walks up from the caret's view to the nearest FlowView; if none exists the caret
				// is not moved.
				View view = pos.getView();
				while (view != null) {
					if (view instanceof FlowView) {
						final Line l = ((FlowView) view).getLine(pos.getView());
						if (l != null) {
							ed.setCaretPosition(l.getStartPosition());
						} else {
							ed.setCaretPosition(view.getStartPosition());
						}
						break;
					} else {
						view = view.getParent();
					}
				}
			}

		};
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), WHEN_FOCUSED);
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.SHIFT_MASK), WHEN_FOCUSED);
		a = new EditorAction("line end", this) { //$NON-NLS-1$

			public void editorActionPerformed(final Editor ed, final ActionEvent e) {
				if ((e.getModifiers() & KeyEvent.SHIFT_MASK) > 0) {
					ed.startSelection();
				} else {
					ed.endSelection();
				}
				ed.endUndoMerge();
				final Position pos = ed.getCaretPosition();

				View view = pos.getView();
				while (view != null) {
					if (view instanceof FlowView) {
						final Line l = ((FlowView) view).getLine(pos.getView());

						View last;
						if (l != null) {
							// A line ending in a break view puts the caret before the break, so it
							// stays on the same line instead of past the line break.
							if ((last = l.getLast()) != null) {
								if (last instanceof BreakView) {
									ed.setCaretPosition(last.getStartPosition());
								} else {
									ed.setCaretPosition(last.getEndPosition());
								}
							}
						}
						break;
					} else {
						view = view.getParent();
					}
				}
			}

		};
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), WHEN_FOCUSED);
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.SHIFT_MASK), WHEN_FOCUSED);
		a = new EditorAction("paragraph start", this) { //$NON-NLS-1$

			public void editorActionPerformed(final Editor ed, final ActionEvent e) {
				if ((e.getModifiers() & KeyEvent.SHIFT_MASK) > 0) {
					ed.startSelection();
				} else {
					ed.endSelection();
				}
				ed.endUndoMerge();
				final Position pos = ed.getCaretPosition();

				for (View view = pos.getView(); view != null; view = view.getParent()) {
					if (view instanceof FlowView) {
						ed.setCaretPosition(view.getStartPosition());
						break;
					}
				}
			}

		};
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.ALT_MASK), WHEN_FOCUSED);
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.ALT_MASK | KeyEvent.SHIFT_MASK),
				WHEN_FOCUSED);
		a = new EditorAction("paragraph end", this) { //$NON-NLS-1$

			public void editorActionPerformed(final Editor ed, final ActionEvent e) {
				if ((e.getModifiers() & KeyEvent.SHIFT_MASK) > 0) {
					ed.startSelection();
				} else {
					ed.endSelection();
				}
				ed.endUndoMerge();
				final Position pos = ed.getCaretPosition();

				for (View view = pos.getView(); view != null; view = view.getParent()) {
					if (view instanceof FlowView) {
						ed.setCaretPosition(view.getEndPosition());
						break;
					}
				}
			}

		};
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.ALT_MASK), WHEN_FOCUSED);
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.ALT_MASK | KeyEvent.SHIFT_MASK),
				WHEN_FOCUSED);

		a = new EditorAction("prev word", this) { //$NON-NLS-1$

			public void editorActionPerformed(final Editor ed, final ActionEvent e) {
				ed.endUndoMerge();
				final Position pos = ed.getCaretPosition();

				View v;
				if ((v = pos.getView()) == null) {
					return;
				}

				View prev = v.prevInline();
				while (prev != null && !prev.containsText()) {
					prev = prev.prevInline();
				}

				if ((e.getModifiers() & KeyEvent.SHIFT_MASK) > 0) {
					final Selection sel = ed.getSelection();
					if (!sel.isActive()) {
						sel.start(pos);
					}
					// With Shift, the caret first goes to the start of the current view and only
					// jumps to the previous text view when already at that start.
					if (v.getStartPosition().before(pos)) {
						ed.setCaretPosition(v.getStartPosition());
						return;
					} else if (prev != null) {
						ed.setCaretPosition(prev.getStartPosition());
						return;
					}
				} else {
					ed.endSelection();
				}

				if (!pos.equals(v.getStartPosition())) {
					ed.setCaretPosition(v.getStartPosition());
				} else if (prev != null) {
					ed.setCaretPosition(prev.getStartPosition());
				} else {
					// At the very first text view the move falls back to a backward
					// nextVisiblePosition.
					ed.setCaretPosition(nextVisiblePosition(v.getStartPosition(), Constants.DIR_BACKWARD));
				}
			}

		};
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.CTRL_MASK), WHEN_FOCUSED);
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK),
				WHEN_FOCUSED);
		a = new EditorAction("next word", this) { //$NON-NLS-1$

			public void editorActionPerformed(final Editor ed, final ActionEvent e) {
				ed.endUndoMerge();
				final Position pos = ed.getCaretPosition();

				View v;
				if ((v = pos.getView()) == null) {
					return;
				}

				View next = v.nextInline();
				while (next != null && !next.containsText()) {
					next = next.nextInline();
				}

				final Selection sel = ed.getSelection();
				if ((e.getModifiers() & KeyEvent.SHIFT_MASK) > 0) {
					if (!sel.isActive()) {
						sel.start(pos);
					}
					// With Shift the selection reaches the end of the current view, then the end
					// of the next text view; without Shift the caret jumps to the next view's
					// start.
					if (pos.before(v.getEndPosition())) {
						ed.setCaretPosition(v.getEndPosition());
						return;
					} else if (next != null) {
						ed.setCaretPosition(next.getEndPosition());
						return;
					}
				} else {
					ed.endSelection();
				}

				if (next != null) {
					ed.setCaretPosition(next.getStartPosition());
				} else if (!pos.equals(v.getEndPosition())) {
					ed.setCaretPosition(v.getEndPosition());
				} else {
					// Direction 5 is the editor's fallback when no later text view exists and the
					// caret already sits at the view's end.
					ed.setCaretPosition(nextVisiblePosition(v.getEndPosition(), Constants.DIR_FORWARD));
				}
			}

		};
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.CTRL_MASK), WHEN_FOCUSED);
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK),
				WHEN_FOCUSED);

		// ****************************************************************************
		// Selection keys.
		// ****************************************************************************

		a = new EditorAction("select all", EditorPane.this) { //$NON-NLS-1$

			@Override
			public void editorActionPerformed(final Editor ed, final ActionEvent e) {
				ed.endUndoMerge();
				// The selection is ended before moving to the start, so the new selection is
				// anchored at the document start and extends to its end.
				ed.endSelection();
				ed.setCaretPosition(ed.getRootView().getStartPosition());
				ed.startSelection();
				ed.setCaretPosition(ed.getRootView().getEndPosition());
			}
		};
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_A, EditorPane.SHORTCUT_MASK), WHEN_FOCUSED);
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_A, EditorPane.SHORTCUT_MASK | KeyEvent.SHIFT_MASK),
				WHEN_FOCUSED);

		// ****************************************************************************
		// Editing keys.
		// ****************************************************************************

		a = new EditorAction("delete", EditorPane.this) { //$NON-NLS-1$

			@Override
			public void editorActionPerformed(final Editor ed, final ActionEvent e) {
				// Ctrl turns delete into the editor's extended delete mode; the same holds for
				// backspace below.
				ed.delete((e.getModifiers() & KeyEvent.CTRL_MASK) > 0);
			}

		};
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), WHEN_FOCUSED);
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.CTRL_MASK), WHEN_FOCUSED);

		a = new EditorAction("backspace", EditorPane.this) {

			@Override
			public void editorActionPerformed(final Editor ed, final ActionEvent e) {
				ed.backspace((e.getModifiers() & KeyEvent.CTRL_MASK) > 0);
			}

		};
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), WHEN_FOCUSED);
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, KeyEvent.CTRL_MASK), WHEN_FOCUSED);

		a = new EditorAction("cut", EditorPane.this) { //$NON-NLS-1$

			@Override
			public void editorActionPerformed(final Editor ed, final ActionEvent e) {
				cut();
			}

		};
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_X, EditorPane.SHORTCUT_MASK), WHEN_FOCUSED);

		a = new EditorAction("paste", EditorPane.this) { //$NON-NLS-1$
			Node m_frag;

			@Override
			protected boolean dialog(final Component comp) {
				final Clipboard c = getToolkit().getSystemClipboard();
				final Transferable t = c.getContents(comp);
				// The clipboard is read before the editor is locked; returning false here skips
				// editorActionPerformed entirely, so the fragment is never null when inserted.
				return (m_frag = importFragment(t)) != null;
			}

			@Override
			public void editorActionPerformed(final Editor ed, final ActionEvent e) {
				ed.startOperation("paste", true); //$NON-NLS-1$
				ed.setCaretPosition(ed.insert(m_frag));
				ed.endOperation();
				// Cleared so the action does not hold the last pasted fragment between
				// invocations.
				m_frag = null;
			}

		};
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_V, EditorPane.SHORTCUT_MASK), WHEN_FOCUSED);

		a = new EditorAction("paste2", EditorPane.this) { //$NON-NLS-1$

			@Override
			public void editorActionPerformed(final Editor ed, final ActionEvent e) {
				paste(false);
			}
		};
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_V, EditorPane.SHORTCUT_MASK | KeyEvent.SHIFT_MASK),
				WHEN_FOCUSED);

		a = new EditorAction("copy", EditorPane.this) { //$NON-NLS-1$

			@Override
			public void editorActionPerformed(final Editor ed, final ActionEvent e) {
				copy();
			}

		};
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_C, EditorPane.SHORTCUT_MASK), WHEN_FOCUSED);

		a = new EditorAction("undo", EditorPane.this) { //$NON-NLS-1$

			@Override
			public void editorActionPerformed(final Editor ed, final ActionEvent e) {
				ed.undo();
			}

		};
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_Z, EditorPane.SHORTCUT_MASK), WHEN_FOCUSED);

		a = new EditorAction("redo", EditorPane.this) { //$NON-NLS-1$

			@Override
			public void editorActionPerformed(final Editor ed, final ActionEvent e) {
				ed.redo();
			}

		};
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_Y, EditorPane.SHORTCUT_MASK), WHEN_FOCUSED);

		a = new EditorAction("newline", EditorPane.this) { //$NON-NLS-1$

			@Override
			public void editorActionPerformed(final Editor ed, final ActionEvent e) {
				// Line break and paragraph keys do nothing when the editor is read-only.
				if (ed == null || !ed.isEditable()) {
					return;
				}
				final Element br = ed.getDocument().createElement("br"); //$NON-NLS-1$
				ed.insert(br);
			}

		};
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_MASK), WHEN_FOCUSED);

		a = new EditorAction("newparagraph", EditorPane.this) { //$NON-NLS-1$

			@Override
			public void editorActionPerformed(final Editor ed, final ActionEvent e) {
				if (ed == null || !ed.isEditable()) {
					return;
				}
				ed.endSelection();
				final Position pos = ed.getCaretPosition();
				ed.setCaretPosition(ed.newParagraph(pos));
			}

		};
		registerKeyboardAction(a, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), WHEN_FOCUSED);

	}

	/**
	 * Obtain the <code>Editor</code>. This is the model of the view/controller.
	 * 
	 * @return the editor.
	 */
	public Editor getEditor() {
		return this.m_editor;
	}

	/**
	 * Allows the user to edit the document.
	 * 
	 * @param value
	 *            <code>true</code> if the document should be editable.
	 */
	public void setEditable(final boolean value) {
		if (this.m_editable != value) {
			this.m_editable = value;
			// Both enabled and editable states of the editor follow the one flag; the caret
			// listener is only added when turning editable on.
			getEditor().setEnabled(this.m_editable);
			getEditor().setEditable(this.m_editable);
			if (this.m_editable) {
				enableCaret();
			}
		}
	}

	/**
	 * Calls <code>setEditable</code> with the current editable state; the given value
	 * is ignored.
	 * 
	 * @param b
	 *            ignored.
	 */
	@Override
	public void setEnabled(final boolean b) {
		// The argument is ignored, so disabling the component through Swing has no effect;
		// editability is controlled only through setEditable.
		setEditable(this.m_editable);
	}

	/**
	 * Requests the focus and notifies the editor as if focus had been gained.
	 */
	@Override
	public void requestFocus() {
		super.requestFocus();
		// Forces the editor's focus handling even when Swing delivers no focus event, for example
		// when the component already has focus.
		focusGained(null);
	}

	public View getRootView() {
		return this.m_editor.getRootView();
	}

	/**
	 * Enables the editor frame to receive cursor placements.
	 */
	public void enableCaret() {
		final Editor e = getEditor();
		e.addCaretListener(this);
	}

	private static boolean isValidKeyEventForKeyBindings(final KeyEvent e) {
		// Disregard consumed events!
		if (e.isConsumed()) {
			return false;
		}

		// Disregard typed characters with ALT but without CTRL (except for Mac OS X).
		if (!OsUtil.isMacOSX() && (e.getID() == KeyEvent.KEY_TYPED)) {
			final int mod = e.getModifiers();
			if (((mod & KeyEvent.ALT_MASK) != 0) && ((mod & KeyEvent.CTRL_MASK) == 0)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Processes key events. Passes control keys and typed characters to the editor.
	 */
        @Override
	protected void processComponentKeyEvent(final KeyEvent e) {
		// When the editor is null this condition passes and the calls below would dereference it,
		// so key handling assumes an editor has been created.
		if ((this.m_editor == null) || this.m_editor.isEditable()) {
			if (!isValidKeyEventForKeyBindings(e)) {
				// Don't process the event if it is not valid
				return;
			}
			final int modifiers = e.getModifiers();

			if (e.getID() == KeyEvent.KEY_PRESSED) {
				if (this.m_editor.handleControlKey(e.getKeyCode(), modifiers)) {
					e.consume();
				}
			} else if (e.getID() == KeyEvent.KEY_TYPED) {
				// Typed characters with the menu shortcut modifier are left for the registered key
				// bindings.
				if ((modifiers & EditorPane.SHORTCUT_MASK) == 0) {
					final char c = e.getKeyChar();
					// Control characters below 32, DEL and undefined characters are dropped, but
					// the event is still consumed so it does not reach other handlers.
					if ((c >= 32) && (c != 127) && (c != KeyEvent.CHAR_UNDEFINED)) {
						this.m_editor.handleKey(c);
					}
					e.consume();
				}
			}
		}
	}

	/**
	 * Returns the next visible position in a certain direction relative from a given
	 * position.
	 * 
	 * @param pos
	 *            a position.
	 * @param direction
	 *            the direction to take.
	 * @return the next Position in that direction.
	 */
	public Position nextVisiblePosition(final Position pos, final int direction) {
		return this.m_editor.nextVisiblePosition(pos, direction);
	}

	/**
	 * Moves the cursor to a certain Position.
	 * 
	 * @param pos
	 *            the position to set the caret to.
	 */
	public void setCaretPosition(final Position pos) {
		this.m_editor.lockUpdate();
		try {
			this.m_editor.setCaretPosition(pos);
		} finally {
			this.m_editor.unlockUpdate();
		}
	}

	/**
	 * Returns the current caret position.
	 * 
	 * @return the current caret position.
	 */
	public Position getCaretPosition() {
		Position pos;
		this.m_editor.lockUpdate();
		try {
			pos = this.m_editor.getCaretPosition();
		} finally {
			this.m_editor.unlockUpdate();
		}
		return pos;
	}

	/**
	 * Returns the size of the viewport this component is visible. This size is forwarded
	 * to the Editor such that the editor knows how much space will be required for
	 * laying out the text.
	 * 
	 * @return the size of the viewport.
	 */
        @Override
	public Dimension getViewportSize() {
		if (getParent() instanceof JViewport) {
			return ((JViewport) getParent()).getExtentSize();
		} else {
			return null;
		}
	}

	public Rectangle getViewRect() {
		if (getParent() instanceof JViewport) {
			return ((JViewport) getParent()).getViewRect();
		} else {
			return null;
		}
	}

	/**
	 * Checks whether the viewport's size has changed since the previous call of this
	 * function.
	 * 
	 * @return the new viewport size, if it has been changed, or <code>null</code>.
	 */
	public Dimension changedViewportSize() {
		final Dimension vpsize = getViewportSize();
		Dimension psize = null;
		// Records the new extent only when a viewport parent exists; without one the stored size
		// is kept and null is returned every time.
		if ((vpsize != null) && ((this.m_vpsize == null) || !this.m_vpsize.equals(vpsize))) {
			psize = vpsize;
			this.m_vpsize = vpsize;
		}
		return psize;
	}

	/**
	 * Lays out the text in the editor and calculates the required size for displaying
	 * the entire text.
	 * 
	 * @return the required size.
	 */
        @Override
	public Dimension getPreferredSize() {
		Dimension psize = changedViewportSize();
		if (this.m_editor == null) {
			return psize != null ? psize : new Dimension();
		}
		// Width or height requires new layout calculation?
		if (psize != null || this.m_editor.layoutPending(this.m_editor.m_width, this.m_editor.m_height)) {
			// Lay out the text.
			psize = this.m_editor.getSize(psize);
		} else {
			// Reuses the last laid-out size so repeated layout passes do not re-run text layout
			// when neither the viewport nor the editor reports pending work.
			psize = new Dimension(this.m_editor.m_width, this.m_editor.m_height);
		}
		return psize;
	}

	/**
	 * Calls <code>getPreferredSize()</code>.
	 * 
	 * @return the required size.
	 */
        @Override
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	/**
	 * Revalidates the component if the editor content no longer fits its size or the
	 * viewport, and repaints it.
	 */
        @Override
	public void updateLayout() {
		final Editor ed = getEditor();
		if (ed != null) {
			final Dimension vsize = getViewportSize();
			final int height = getHeight();
			final int width = getWidth();
			// Revalidates when the content outgrows the component or the component is larger than
			// the viewport, so the scroll pane can shrink or grow it.
			if ((ed.m_width > width) || (ed.m_height > height)
					|| ((vsize != null) && ((height > vsize.height) || (width > vsize.width)))) {
				revalidate();
			}
			repaint();
		}
	}

        @Override
	public void setBounds(final int x, final int y, final int width, final int height) {
		super.setBounds(x, y, width, height);
		// The editor's size follows the component bounds; m_editor must be set before the
		// component is laid out.
		m_editor.setSize(width, height);
	}

	public Component getHostComponent() {
		return this;
	}

	/**
	 * Paints the component by forwarding this action to the <code>Editor</code>.
	 * 
	 * @param g
	 *            the graphics to paint on.
	 */
        @Override
	public void paintComponent(final Graphics g) {
		super.paintComponent(g);
		getEditor().paint(g, new Rectangle(0, 0, getWidth(), getHeight()));
	}

	/**
	 * Cuts the currently selected text.
	 */
	public void cut() {
		final Editor ed = getEditor();
		final Selection sel = ed.getSelection();
		if (sel.isActive()) {
			ed.startOperation("cut", false); //$NON-NLS-1$
			try {
				final Element frag = ed.getEngine().createElement(FRAGMENT_TAG);
				final String str = ed.getSelectionString(sel);
				// The last argument decides whether cut removes content; deleteSelection then
				// removes the selected range as one undoable cut operation.
				ed.cut(sel.getStartPosition(), sel.getEndPosition(), frag, ed.isEditable());
				ed.deleteSelection();
				final DOMTransferable contents = new DOMTransferable(frag, str);
				setClipboardContent(contents);
				sel.stop();
			} finally {
				ed.endOperation();
			}
		}
	}

	/**
	 * Erases the currently selected text.
	 */
	public void erase() {
		final Editor ed = getEditor();
		final Selection sel = ed.getSelection();
		if (sel.isActive()) {
			ed.startOperation("erase", false); //$NON-NLS-1$
			try {
				ed.deleteSelection();
				sel.stop();
			} finally {
				ed.endOperation();
			}
		}
	}

	/**
	 * Retrieves the content from the system clipboard and inserts an according element
	 * at the caret position.If no content is available it does nothing.
	 */
	public void paste() {
		paste(true);
	}

	public boolean negotiateImportFormat(final Transferable trans) {
		if (this.m_import == null) {
			return false;
		}
		return this.m_import.transferableAvailable(trans);
	}

	/**
	 * Imports the given transferable data into a document fragment. A suitable
	 * DataFlavor will be negotiated.
	 * 
	 * @param trans
	 *            the Transferable, e.g. returned from the clipboard.
	 * @return the generated fragment or <code>null</code> if no known DataFlavor is
	 *         available.
	 */
	public Node importFragment(final Transferable trans) {
		Node frag;
		if (trans == null) {
			return null;
		} else if (trans.isDataFlavorSupported(DOMTransferable.fragmentFlavor)
				&& (frag = DOMTransferable.getDocumentFragment(getDocument(), trans)) != null) {
			return frag;
		} else {
			if (!negotiateImportFormat(trans)) {
				return null;
			}
			if (this.m_import.importData(frag = getDocument().createDocumentFragment(), trans)) {
				return frag;
			}
		}
		return null;
	}

	/**
	 * Pastes content into the editor.
	 * 
	 * @param reader
	 *            the reader from which the data is provided.
	 * @param mimeType
	 *            the MIME type of the data.
	 */
	public void paste(final Reader reader, final String mimeType) {
		final DocumentFragment frag = getDocument().createDocumentFragment();
		if (frag == null) {
			return;
		}
		// The importer is told which MIME type to expect before importData reads from the reader.
		this.m_import.dataAvailable(Collections.singleton(mimeType));
		if (!this.m_import.importData(frag, reader)) {
			return;
		}
		// The editor is locked before the operation starts, and the finally block ends the
		// operation before unlocking, the reverse of that order.
		this.m_editor.lockUpdate();
		this.m_editor.startOperation("paste", true); //$NON-NLS-1$
		try {
			m_editor.setCaretPosition(this.m_editor.insert(frag));
		} finally {
			this.m_editor.endOperation();
			this.m_editor.unlockUpdate();
		}
	}

	/**
	 * Pastes content into the text component.
	 * 
	 * @param t
	 *            the transferable.
	 * @param mimeTypes
	 *            the MIME types of the transferable to be used for importing the data.
	 */
	public void paste(final Transferable t, final String... mimeTypes) {
		final DocumentFragment frag = getDocument().createDocumentFragment();
		if (frag == null) {
			return;
		}
		this.m_import.dataAvailable(new HashSet<String>(Arrays.asList(mimeTypes)));
		if (!this.m_import.importData(frag, t)) {
			return;
		}
		this.m_editor.lockUpdate();
		this.m_editor.startOperation("paste", true); //$NON-NLS-1$
		try {
			m_editor.setCaretPosition(this.m_editor.insert(frag));
		} finally {
			this.m_editor.endOperation();
			this.m_editor.unlockUpdate();
		}
	}

	/**
	 * Inserts the clipboard content into the editor pane as fragment.
	 * 
	 * @param useFragment
	 *            currently ignored.
	 */
	public void paste(final boolean useFragment) {
		final Clipboard c = getToolkit().getSystemClipboard();
		final Transferable t = c.getContents(this);
		final Node frag = importFragment(t);
		if (frag == null) {
			return;
		}
		this.m_editor.lockUpdate();
		this.m_editor.startOperation("paste", true); //$NON-NLS-1$
		try {
			m_editor.setCaretPosition(this.m_editor.insert(frag));
		} finally {
			this.m_editor.endOperation();
			this.m_editor.unlockUpdate();
		}
	}

	private Position pasteString(String toInsert, final boolean createParagraphs, final Editor ed, Position pos) {
		// translate tabulators to 4 spaces
		final StringBuffer expandBuf = new StringBuffer((toInsert.length() * 3) / 2);
		int tabIndex = 0;
		int ntabIndex;
		while ((ntabIndex = toInsert.indexOf('\t', tabIndex)) > -1) {
			expandBuf.append(toInsert.substring(tabIndex, ntabIndex));
			expandBuf.append("    "); //$NON-NLS-1$
			tabIndex = ntabIndex + 1;
		}
		// tabIndex stays 0 only when no tab was found, so the original string is kept as is;
		// otherwise the tail after the last tab is appended before replacing it.
		if (tabIndex > 0) {
			if (tabIndex < toInsert.length()) {
				expandBuf.append(toInsert.substring(tabIndex));
			}
			toInsert = expandBuf.toString();
		}

		if (createParagraphs) {
			pos = ed.insert(toInsert);
		} else {
			final DocumentFragment frag = getDocument().createDocumentFragment();
			int start = 0;
			// Each newline becomes a text node followed by a br element, so "x\ny" yields text
			// "x", br, text "y"; a trailing newline leaves an empty final text node.
			for (int end = toInsert.indexOf('\n', start); end > -1; end = toInsert.indexOf('\n', start)) {
				frag.appendChild(getDocument().createTextNode(toInsert.substring(start, end)));
				frag.appendChild(getDocument().createElement("br")); //$NON-NLS-1$
				start = end + 1;
			}
			// append the rest of textData
			frag.appendChild(getDocument().createTextNode(toInsert.substring(start)));
			ed.insert(frag);
		}
		// In the fragment branch pos is returned unchanged, so the caller's caret position is not
		// advanced by this path.
		return pos;
	}

	/**
	 * Sets the clipboard content to the given <code>DOMTransferable</code>.
	 * 
	 * @param contents
	 *            the contents which will be hold by the transferable.
	 */
	public void setClipboardContent(final DOMTransferable contents) {
		final Clipboard clip = getToolkit().getSystemClipboard();
		clip.setContents(contents, contents);
	}

	/**
	 * Copies the currently selected content to the clipboard.
	 */
	public void copy() {
		final Editor ed = getEditor();
		final Selection sel = ed.getSelection();
		if (sel.isActive()) {
			final Element frag = ed.getEngine().createElement(FRAGMENT_TAG);
			final String str = ed.getSelectionString(sel);
			// Passing false copies the selected range into the fragment without removing it from
			// the document.
			ed.cut(sel.getStartPosition(), sel.getEndPosition(), frag, false);
			setClipboardContent(new DOMTransferable(frag, str));
		}
	}

	/**
	 * Makes sure that the cursor will be visible to the user.
	 * 
	 * @param oldPos
	 *            the old caret position.
	 * @param newPos
	 *            the new caret position.
	 */
	public void caretMoved(final Position oldPos, final Position newPos) {
		Rectangle r;
		if ((r = this.m_editor.modelToView(newPos)) != null) {
			// The caret rectangle is enlarged by two pixels each way, clamped at zero, so
			// scrolling leaves a small margin around it.
			r.x = Math.max(0, r.x - 2);
			r.width += 2;
			r.y = Math.max(0, r.y - 2);
			r.height += 2;
			final Rectangle rv = getViewRect();
			// Without a viewport parent the rectangle is always passed to scrollRectToVisible.
			if (rv == null || !rv.contains(r)) {
				scrollRectToVisible(r);
			}
		}
	}

        @Override
	public String getToolTipText(final MouseEvent e) {
		try {
			final Position position = getEditor().viewToModel(e.getX(), e.getY());
			final AttrDesc attr = position.getView().getStyle().getAttr("tooltip"); //$NON-NLS-1$
			if (attr == null || attr.getValue().length() == 0) {
				final String s = getToolTipText();
				// The component's own tooltip text is set to an empty string in the constructor,
				// so an empty value means no tooltip; any failure while mapping the point also
				// yields none.
				if (s.length() == 0) {
					return null;
				}
				return s;
			} else {
				return attr.getValue();
			}
		} catch (final Exception ex) {
			return null;
		}
	}

	public JPopupMenu createMenu(final Position pos) {

		final Element e = pos.getElement();
		final Editor ed = getEditor();

		if (e == null) {
			return null;
		}
		// Right-click moves the caret to the clicked point only when no selection is active, so
		// the menu can act on an existing selection.
		if (!ed.getSelection().isActive()) {
			ed.lockUpdate();
			try {
				ed.setCaretPosition(pos);
			} finally {
				ed.unlockUpdate();
			}
		}

		ActionList spActions;
		ActionList actions;
		ed.lockUpdate();
		try {
			spActions = ed.spellingActions(pos);
			actions = ed.elementActions(e);
			// Both lists are queried under the editor lock; the menu is skipped when neither has
			// entries.
			if ((actions == null || actions.size() == 0) && (spActions == null || spActions.size() == 0)) {
				return null;
			}
		} finally {
			ed.unlockUpdate();
		}
		final JPopupMenu menu = new JPopupMenu(e.getTagName());
		fillMenu(menu, actions);
		fillMenu(menu, spActions);
		return menu;
	}

	private void fillMenu(final JPopupMenu menu, final ActionList targetList) {
		if (menu == null || targetList == null) {
			return;
		}
		for (int i = 0; i < targetList.size(); i++) {
			// 0 = action, 1 = nested action list, 2 = separator
			final int type = targetList.getType(i);
			if (type == ActionList.ACTION) {
				final Action a = targetList.getAction(i);
				if (a.getValue(ElementEditorUI.EXCLUDE_ACTION_FROM_MENU) == null) {
					final JMenuItem item;
					if (a instanceof ToggleAction) {
						item = new JCheckBoxMenuItem(a);
						item.setSelected(((ToggleAction) a).getState() == ToggleAction.STATE_ON);
					} else {
						item = new JMenuItem(a);
					}
					menu.add(item);
				}
			} else if (type == ActionList.SEPARATOR) {
				menu.addSeparator();
			} else if (type == ActionList.ACTIONLIST) {
				final ActionList newList = targetList.getActionList(i);
				final JPopupMenu newMenu;
				if (newList.hasLabel()) {
					newMenu = new JPopupMenu(newList.getLabel());
				} else {
					newMenu = new JPopupMenu();
				}
				fillMenu(newMenu, newList);
				menu.add(newMenu);
			}
		}
	}

	/**
	 * Displays the context menu.
	 */
	public void handleMenu(final int x, final int y) {
		final Editor ed = getEditor();
		final Position pos = ed.viewToModel(x, y);
		if (pos == null) {
			return;
		}
		final JPopupMenu m = createMenu(pos);
		if (m != null) {
			m.show(this, x, y);
		}
	}

	/**
	 * Executed by the mouseListener.
	 * 
	 * @param x
	 *            the x position of the click.
	 * @param y
	 *            the y position of the click.
	 */
	public void handleClick(final int x, final int y, final int clickCount, final int modifers) {
		final Editor ed = getEditor();

		Position cp;
		View v;
		if ((cp = ed.viewToModel(x, y)) != null && (v = cp.getView()) != null) {

			if (handleClick(ed, cp, x, y, clickCount, modifers)) {
				return;
			}

			ed.lockUpdate();
			try {
				final Selection sel = ed.getSelection();
				final Position old = ed.getCaretPosition(true);

				// Shift-click extends an active selection, or starts one at the previous caret
				// position, then moves the caret to the clicked point.
				if ((modifers & InputEvent.SHIFT_MASK) > 0) {
					if (sel.isActive()) {
						sel.setEndPosition(cp);
					} else {
						sel.start(old);
					}
					ed.setCaretPosition(cp);
					return;
				} else {
					sel.stop();
				}
				// Only a single click starts drag selection, by attaching the motion listener that
				// mouseReleased removes again.
				m_inMouseSelection = false;
				switch (clickCount) {
					case 1:
						ed.setCaretPosition(cp);
						addMouseMotionListener(this);
						m_inMouseSelection = true;
						break;
					case 2:
						sel.start(v.getStartPosition());
						ed.setCaretPosition(v.getEndPosition());
						break;
					case 3:
						View nv;
						// A triple click climbs from the clicked view past inline views to its
						// block; only a FlowView block selects the clicked line.
						for (nv = v; nv != null && nv != getRootView() && nv.isInline(); nv = nv.getParent()) {
							;
						}
						if (nv != null) {
							if (nv instanceof FlowView) {
								final Line l = ((FlowView) nv).getLine(v);
								if (l != null) {
									sel.start(l.getStartPosition());
									ed.setCaretPosition(l.getLast().getEndPosition());
								}
							}
						}
						break;
					default:
						// From four clicks on, each extra click climbs one more non-inline
						// ancestor, so four clicks select the enclosing block and five its parent,
						// stopping at the root view.
						int i = clickCount - 4;
						for (nv = v; nv != null && nv != getRootView()
								&& (nv.isInline() || i-- > 0); nv = nv.getParent()) {
							;
						}
						if (nv != null) {
							sel.start(nv.getStartPosition());
							ed.setCaretPosition(nv.getEndPosition());
						}
						break;
				}
			} finally {
				ed.unlockUpdate();
			}
		}
	}

	protected boolean handleClick(final Editor ed, final Position cp, final int x, final int y,
			final int clickCount, final int modifies) {
		return ed.handleClick(cp, x, y, clickCount, modifies);
	}

	/**
	 * Returns <code>true</code> while a mouse selection started by a single click is in
	 * progress.
	 */
	public boolean inMouseSelection() {
		return m_inMouseSelection;
	}

	/**
	 * Executed by the <code>mouseListener</code>. Do <em>not</em> call this method
	 * from anywhere else.
	 * 
	 * @param e
	 *            the mouse event.
	 */
        @Override
	public void mouseDragged(MouseEvent e) {
		getEditor().handleMouse(e.getX(), e.getY(), true);
		requestFocus();
	}

	/**
	 * Implemented for the MouseMotionListener interface. Does nothing, but must be
	 * implemented.
	 * 
	 * @param e
	 *            the MouseEvent.
	 */
        @Override
	public void mouseMoved(final MouseEvent e) {
	}

	/**
	 * Implemented for the MouseListener interface. Does nothing, but must be
	 * implemented.
	 * 
	 * @param e
	 *            the MouseEvent.
	 */
        @Override
	public void mouseClicked(final MouseEvent e) {
	}

	/**
	 * Handles MouseReleases. Executed by the mouseListener. Do <em>not</em> call this
	 * method from anywhere else.
	 * 
	 * @param e
	 *            the mouse event.
	 */
        @Override
	public void mouseReleased(final MouseEvent e) {
		final int onmask = InputEvent.CTRL_DOWN_MASK;
		final int offmask = InputEvent.META_DOWN_MASK;
		// The mouse selection flag stays set after a right-button, popup-trigger or Ctrl release;
		// the motion listener is removed in every case.
		if (((e.getModifiers() & InputEvent.BUTTON3_MASK) != InputEvent.BUTTON3_MASK) && !e.isPopupTrigger()
				&& !e.isControlDown()) {
			m_inMouseSelection = false;
		}
		removeMouseMotionListener(this);
	}

	/**
	 * System callback.
	 * 
	 * @param e
	 *            the mouse event.
	 */
        @Override
	public void mouseEntered(final MouseEvent e) {
	}

	/**
	 * System callback.
	 * 
	 * @param e
	 *            the mouse event.
	 */
        @Override
	public void mouseExited(final MouseEvent e) {
	}

	/**
	 * Processes mouse clicks.
	 * <ul>
	 * <li>Initially positions the cursor</li>
	 * <li>For clickCount >= 2 selects words and paragraphs</li>
	 * </ul>
	 * 
	 * @param e
	 *            the MouseEvent.
	 */
        @Override
	public void mousePressed(final MouseEvent e) {
		requestFocusInWindow();
		final Editor ed = getEditor();
		// The engine is initialised before any click or menu handling uses it.
		ed.initializeEngine();

		// we need no undo merge!
		ed.endUndoMerge();

		// Non-left buttons place the caret only without an active selection, then show the context
		// menu and consume the event.
		if (!SwingUtilities.isLeftMouseButton(e)) {
			if (!ed.getSelection().isActive()) {
				ed.handleMouse(e.getX(), e.getY(), false);
			}
			handleMenu(e.getX(), e.getY());
			e.consume();
		} else {
			handleClick(e.getX(), e.getY(), e.getClickCount(), e.getModifiers());
		}
		requestFocusInWindow();
	}

	/**
	 * Adds a change listener.
	 * 
	 * @param listener
	 *            the new change listener.
	 */
	public void setChangeListener(final ChangeListener listener) {
		// Listeners are weak keys, so a listener that nobody else references may stop receiving
		// change events.
		m_changeListener.put(listener, Boolean.TRUE);
	}

	public void addChangeListener(final ChangeListener listener) {
		m_changeListener.put(listener, Boolean.TRUE);
	}

	public void removeChangeListener(final ChangeListener listener) {
		m_changeListener.remove(listener);
	}

	/**
	 * Is called by the document whenever the document was changed.
	 */
	public void setChanged() {
		final ChangeEvent event = new ChangeEvent(this);
		final Iterator i = m_changeListener.keySet().iterator();
		while (i.hasNext()) {
			final ChangeListener l = (ChangeListener) i.next();
			l.stateChanged(event);
		}
	}

	/**
	 * Resolves a resource name to a URL via the class loader.
	 * 
	 * @param uri
	 *            the resource name.
	 * @return the URL or <code>null</code> if not available.
	 */
	public URL buildURI(final String uri) {
		return getClass().getClassLoader().getResource(uri);
	}

	/**
	 * Loads an image from a resource.
	 * 
	 * @param uri
	 *            the resource name identifying the image.
	 * @return the image or <code>null</code>.
	 */
        @Override
	public Image getImage(final String uri) {
		final URL u = buildURI(uri);
		if (u != null) {
			return getToolkit().getImage(u);
		}
		return null;
	}

	/**
	 * Obtains an <code>Action</code>. It allows to consistently perform the same
	 * actions via toolbar, menu, context popup and directly.
	 * 
	 * @param command
	 *            the name/command of the action.
	 * @return the action or <code>null</code> if no action is available.
	 */
        @Override
	public Action getAction(final String command) {
		// The engine is initialised first because it may register the actions looked up here.
		m_editor.initializeEngine();
		return (Action) m_actions.get(command);
	}

	/**
	 * Registers an action, replacing any action registered earlier under the same
	 * name.
	 * 
	 * @param name
	 *            the identifying name of the action.
	 * @param a
	 *            the action.
	 */
        @Override
	public void registerAction(final String name, final Action a) {
		m_actions.put(name, a);
	}

	/**
	 * Removes a previously registered action.
	 * 
	 * @param name
	 *            the identifying name of the action.
	 */
        @Override
	public void removeAction(final String name) {
		m_actions.remove(name);
	}
}
