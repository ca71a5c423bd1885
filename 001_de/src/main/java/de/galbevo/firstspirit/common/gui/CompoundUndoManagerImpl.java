/*
 * Groups the undoable edits of one JTextComponent into larger CompoundEdits, so that a single undo
 * reverts a run of typing rather than each keystroke. The constructor registers three listeners on
 * the editor, each wrapped by WeakListeners. They are the manager itself for document edits, an
 * ancestor listener that ends the manager when an editable editor is removed, and a property
 * listener that moves the edit listener to a replacement document. undoableEditHappened decides
 * for each edit whether it joins the current group or starts a new one, based on editability,
 * caret movement, merge mode and the event type. bindActions must be called before getUndoAction
 * and getRedoAction return anything other than null.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.LookUp;
import de.galbevo.common.gui.Localizer;
import de.galbevo.firstspirit.client.common.WeakListeners;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.keymap.Keymap;
import de.galbevo.firstspirit.client.keymap.KeymapSupport;
import de.galbevo.firstspirit.client.keymap.KeymapSupporter;
import de.galbevo.firstspirit.client.keymap.KeymapUtil;
import de.galbevo.firstspirit.client.keymap.Shortcut;
import de.galbevo.firstspirit.client.keymap.ShortcutSet;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.MissingResourceException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * The undo manager merges several subsequent edit actions into one.
 *
 */
public class CompoundUndoManagerImpl extends UndoManager implements CompoundUndoManager{
	private static final long serialVersionUID = 2L;

	/**
	 * The open group that new edits are added to; null means the next edit starts a new group. The
	 * group is already in the manager's edit list from the moment it is created.
	 */
	private CompoundEdit _compoundEdit;
	private final JTextComponent _editor;
	/**
	 * The caret position after the last edit that joined the group, used to detect edits that
	 * continue from the previous one.
	 */
	private int _lastOffset;
	/**
	 * When true, every edit joins the current group regardless of where the caret moved.
	 */
	private boolean _merge;
	private AbstractAction _undoAction;
	private AbstractAction _redoAction;
	/**
	 * Kept in a field because the property listener has to remove this exact wrapper from the old
	 * document and add it to the new one.
	 */
	private final UndoableEditListener _undoableEditListener;
	private final AncestorListener _ancestorListener;
	private Localizer _localizer;

	private PropertyChangeListener _propertyChangeListener;
	// Holds the delegate of the weak property listener, so it lives as long as this manager.
	private CompoundUndoPropertyListener _propertyDelegate;


	public CompoundUndoManagerImpl(final JTextComponent editor) {
		_editor=editor;
    // The manager itself receives the document's edits, through a wrapper created by WeakListeners
    // with the editor.
    _undoableEditListener = WeakListeners.create(
        UndoableEditListener.class, this, editor);
    editor.getDocument().addUndoableEditListener(_undoableEditListener);
		_ancestorListener = WeakListeners.create(
        AncestorListener.class, new UndoManagerAncestorListener(this), editor);
		editor.addAncestorListener(_ancestorListener);

    _propertyDelegate = new CompoundUndoPropertyListener(this);
    _propertyChangeListener = WeakListeners.create(
        PropertyChangeListener.class, _propertyDelegate, editor);
    editor.addPropertyChangeListener(_propertyChangeListener);

    // Without an ExtendedResourceBundle, the fallback localizer supplies the English names "Undo"
    // and "Redo".
    final ExtendedResourceBundle resourceBundle = LookUp.get(ExtendedResourceBundle.class);
    if(resourceBundle == null) {
      withLocalizer(new FallbackLocalizer());
    } else {
      // Message parameters are ignored; only the key is looked up in the bundle.
      withLocalizer(new Localizer() {
        @Override
        public String getMessage(final String key, final String... parameters)
                throws MissingResourceException {
          return resourceBundle.getString(key);
        }
      });
    }
	}

  /**
   * Returns this so calls can be chained. A new localizer only affects action names if bindActions
   * runs afterwards.
   */
  public final CompoundUndoManagerImpl withLocalizer(final Localizer localizer) {
    _localizer = localizer;
    return this;
  }

  private JTextComponent getEditor() {
		return _editor;
	}

	/**
	 * Turn merge mode on or off.
	 * @param value sets the mode.
	 */
  @Override
	public void setMergeMode(final boolean value) {
		// Ending the open group on each toggle keeps edits made before and after the switch in
		// separate undo steps.
		_merge = value;
		if (_compoundEdit != null) {
			_compoundEdit.end();
			_compoundEdit = null;
		}
	}

	/**
	 * @see UndoManager#setLimit(int)
   */
  @Override
	public synchronized void setLimit(final int l) {
		super.setLimit(l);
	}

	/**
	 * @see UndoManager#getLimit()
   */
  @Override
	public synchronized int getLimit() {
		return super.getLimit();
	}

	/**
	 * Ends the current compound edit and discards all edits.
	 *
	 * @see UndoManager#discardAllEdits()
   */
  @Override
	public synchronized void discardAllEdits() {
		// The open group is ended and dropped first, so the next edit starts a fresh group instead
		// of extending one that was discarded.
		if (_compoundEdit != null) {
			_compoundEdit.end();
			_compoundEdit = null;
		}
		super.discardAllEdits();
	}

	/**
	 * Receives an edit event from the TextEditor. If the event
	 * separates the edits, creates a new compound.
	 *
	 * @see javax.swing.event.UndoableEditListener
   */
  @Override
	public void undoableEditHappened(final UndoableEditEvent e) {
		// While the editor is not editable, no history is kept. Any edit in that state, for
		// example a programmatic text change, clears all undo and redo steps.
		if (!_editor.isEditable()) {
			discardAllEdits();
			return;
		}

		if (_compoundEdit == null) {
			_compoundEdit = startCompoundEdit(e.getEdit());
			return;
		}

		// An open group that can no longer be undone, such as one the user has just undone, is
		// closed, and the new edit starts its own group.
		if (!_compoundEdit.canUndo()) {
			_compoundEdit.end();
			_compoundEdit = startCompoundEdit(e.getEdit());
			return;
		}

		// For example, with _lastOffset 9 and the caret at 10, diff is 1 and the edit joins the
		// group. With the caret at 15, diff is 6, so the group ends and a new one starts with
		// _lastOffset 15. A diff of 0 also splits, unless merge mode is on or the edit is a CHANGE
		// event.
		int diff = _editor.getCaretPosition()-_lastOffset;
		if (!_merge && Math.abs(diff) != 1 && ! isChangeEvent(e)) {
			_compoundEdit.end();
			_compoundEdit = startCompoundEdit(e.getEdit());
			return;
		}

		_compoundEdit.addEdit(e.getEdit());
		// After this step, _lastOffset equals the current caret position.
		_lastOffset += diff;
	}

	/**
	 * Only edits that are AbstractDocument.DefaultDocumentEvent instances can qualify. Any other
	 * edit type counts as not a change event.
	 */
	private boolean isChangeEvent(UndoableEditEvent e) {
    // change events of a document are kept in the current compound edit
    if(e.getEdit() instanceof AbstractDocument.DefaultDocumentEvent) {
      final DocumentEvent event = (DocumentEvent)e.getEdit();
      return DocumentEvent.EventType.CHANGE.equals(event.getType());
    }
    return false;
  }

  /**
	 * Start a compound edit.
	 *
	 * @param anEdit first edit in edit sequence.
   */
  private CompoundEdit startCompoundEdit(final UndoableEdit anEdit) {
		// The caret position at the first edit becomes the baseline for the next diff.
		_lastOffset = _editor.getCaretPosition();
		_compoundEdit = new MyCompoundEdit();
		_compoundEdit.addEdit(anEdit);
		// The group is added to the manager immediately, so it can be undone while it is still
		// growing.
		addEdit(_compoundEdit);
		return _compoundEdit;
	}

	/**
	 * Forgets the current compound edit without discarding any edits, use
	 * <code>discardAllEdits()</code> for that.
	 *
	 * @see javax.swing.undo.UndoManager#discardAllEdits()
   */
  @Override
	public void clear() {
		// The next edit starts a new group, and earlier groups stay in the undo history.
		_compoundEdit = null;
	}

  /**
   * Creates the undo and redo actions and registers them with the editor's keymap support under
   * fixed ids. Each action takes its accelerator from the first shortcut of the matching keymap
   * action. Its tooltip is the localized name followed by the shortcut's display text in
   * parentheses, or the plain name when no shortcut exists.
   */
  @Override
	public void bindActions() {
			// Handle undo and redo
		final KeymapSupport keymapSupport = KeymapSupporter.support(_editor);
		final Keymap activeKeymap = keymapSupport.getActiveKeymap();
		String name = _localizer.getMessage("de.galbevo.firstspirit.client.print.control.actions.UndoAction.Name");

		_undoAction = new UndoAction(name,this);
		_undoAction.putValue(Action.NAME,name);
		keymapSupport.registerClientAction("de.galbevo.firstspirit.common.gui.ExtendedTextComponent_undoAction", _undoAction);

		// Initialize shortcut and tooltip
		final Shortcut shortcut = getFirst(activeKeymap.getAction(
				"de.galbevo.firstspirit.common.gui.ExtendedTextComponent_undoAction").getShortcutSet());
		String fullName = name;
		if (shortcut != null) {
			_undoAction.putValue(Action.ACCELERATOR_KEY, activeKeymap
					.convertKeystroke(KeymapUtil.getKeystroke(shortcut)));
			fullName = name + " (" + KeymapUtil.getShortcutDisplayText(shortcut) + ')';
		}
		_undoAction.putValue(Action.SMALL_ICON, IconLibrary.undoSmallIcon);
		_undoAction.putValue(Action.SHORT_DESCRIPTION, fullName);
		_undoAction.putValue(Action.LONG_DESCRIPTION, fullName);

		name = _localizer.getMessage("de.galbevo.firstspirit.workflow.control.actions.RedoAction.Name");
		_redoAction = new RedoAction(name, this);
		_redoAction.putValue(Action.NAME, name);
		// Initialize shortcut and tooltip
		final Shortcut redoShortcut = getFirst(activeKeymap.getAction(
				"de.galbevo.firstspirit.common.gui.ExtendedTextComponent_redoAction").getShortcutSet());

    keymapSupport.registerClientAction("de.galbevo.firstspirit.common.gui.ExtendedTextComponent_redoAction", _redoAction);

    fullName=name;
		if (redoShortcut != null) {
			_redoAction.putValue(Action.ACCELERATOR_KEY, activeKeymap
					.convertKeystroke(KeymapUtil.getKeystroke(redoShortcut)));
			fullName = name + " (" + KeymapUtil.getShortcutDisplayText(redoShortcut) + ')';
		}
		_redoAction.putValue(Action.SMALL_ICON, IconLibrary.redoSmallIcon);
		_redoAction.putValue(Action.SHORT_DESCRIPTION, fullName);
		_redoAction.putValue(Action.LONG_DESCRIPTION, fullName);
	}

	/**
	 * An empty shortcut set yields null, which leaves the action without an accelerator and with
	 * the plain name as its tooltip.
	 */
	private Shortcut getFirst(final ShortcutSet<Shortcut> shortcutSet) {
		if(shortcutSet.size()>0){
			return shortcutSet.getFirst();
		}
		return null;
	}

	@Override
  public Action getUndoAction() {
		return _undoAction;
	}

	@Override
  public Action getRedoAction() {
		return _redoAction;
	}

	/**
	 * Used for every group this manager creates, so each group can be undone or redone without
	 * first being ended.
	 */
	private static class MyCompoundEdit extends CompoundEdit {
		private static final long serialVersionUID = 1L;

    @Override
    public boolean isInProgress() {
			// Important: return false, otherwise undo() does nothing!
    	// This is the single most important difference between
    	// an UndoManager and a CompoundEdit!
			return false;
		}
	}

	private static class UndoAction extends AbstractAction {
		private static final long serialVersionUID = 7542426337467221816L;
    private final CompoundUndoManagerImpl _compoundUndoManager;

    public UndoAction(final String name, final CompoundUndoManagerImpl compoundUndoManager) {
			super(name);
			_compoundUndoManager =   compoundUndoManager;

		}

    @Override
    public void actionPerformed(final ActionEvent ae) {
			// The canUndo check matters because UndoManager.undo throws CannotUndoException when
			// nothing can be undone.
			if (_compoundUndoManager.canUndo()) {
				_compoundUndoManager.undo();
				try {
          _compoundUndoManager.getEditor().getDocument().remove(0, 0);
        }
        catch (BadLocationException e) {
        }
      }
		}
	}

	private static class RedoAction extends AbstractAction {
		private static final long serialVersionUID = 7541592067871752088L;
    private final CompoundUndoManagerImpl _compoundUndoManager;

		public RedoAction(final String name, final CompoundUndoManagerImpl compoundUndoManager) {
			super(name);
			_compoundUndoManager =   compoundUndoManager;
		}

    @Override
    public void actionPerformed(final ActionEvent ae) {
			// Checked first because UndoManager.redo throws CannotRedoException when nothing can
			// be redone.
			if (_compoundUndoManager.canRedo()) {
				_compoundUndoManager.redo();
				try {
          _compoundUndoManager.getEditor().getDocument().remove(0, 0);
        }
        catch (BadLocationException e) {
        }
      }
		}
	}

	/**
	 * This Ancestor listener ends the undo manager when the editable editor
	 * is removed from its ancestor.
	 *
	 */
	private static class UndoManagerAncestorListener implements AncestorListener {
    private final CompoundUndoManagerImpl _compoundUndoManager;

    public UndoManagerAncestorListener(final CompoundUndoManagerImpl compoundUndoManager) {
			_compoundUndoManager =compoundUndoManager;
		}

    @Override
    public void ancestorAdded(final AncestorEvent event) {
		}


		@Override
    public void ancestorRemoved(final AncestorEvent event) {
      // UndoManager.end stops the manager from accepting further edits. A read-only editor that is
      // removed leaves the manager running.
      if (_compoundUndoManager.getEditor().isEditable()){
        _compoundUndoManager.end();
      }
		}

    @Override
    public void ancestorMoved(final AncestorEvent event) {
		}
	}

  /**
   * Only the two action-name keys are known; any other key returns null. The map is filled in the
   * constructor, after the field initializer has created it.
   */
  private static class FallbackLocalizer implements Localizer {

    private FallbackLocalizer() {
      _fallback.put("de.galbevo.firstspirit.client.print.control.actions.UndoAction.Name", "Undo");
      _fallback.put("de.galbevo.firstspirit.workflow.control.actions.RedoAction.Name", "Redo");
    }

    private HashMap<String, String> _fallback = new HashMap<String, String>();

    @Override
    public String getMessage(String key, String ... parameters)
            throws MissingResourceException {
      return _fallback.get(key);
    }
  }

  private static class CompoundUndoPropertyListener implements PropertyChangeListener {
    private final CompoundUndoManagerImpl _compoundUndoManager;

    public CompoundUndoPropertyListener(final CompoundUndoManagerImpl compoundUndoManager) {
      _compoundUndoManager = compoundUndoManager;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
      // Only document replacement is handled. The open group is left as it is, so the next edit in
      // the new document may still join it.
      if("document".equals(evt.getPropertyName())) {
        final Document old = (Document)evt.getOldValue();
        final Document doc = (Document)evt.getNewValue();

        final UndoableEditListener listener = _compoundUndoManager._undoableEditListener;
        old.removeUndoableEditListener(listener);
        doc.addUndoableEditListener(listener);
      }
    }
  }
}
