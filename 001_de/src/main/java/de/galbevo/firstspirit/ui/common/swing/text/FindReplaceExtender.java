/*
 * Attaches find, replace, find-next and find-previous actions to a Swing text component and
 * exposes that component to the shared FindReplace engine through the Searchable interface.
 * installOn builds the extender and binds all four actions. Find and replace take the current
 * selection as the search text and open the dialog, while next and previous hand off to the
 * FindReplace instance for this searchable. FindReplace calls back into getCharSequence,
 * setSelection, replace and the highlight methods, which work directly on the component's
 * document, caret and highlighter. The action fields stay null until bindActions has run, so
 * updateActionStates, canReplace and the getters depend on construction through installOn.
 */
package de.galbevo.firstspirit.ui.common.swing.text;

import de.galbevo.common.gui.FindReplace;
import de.galbevo.common.gui.Searchable;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.keymap.Keymap;
import de.galbevo.firstspirit.client.keymap.KeymapSupport;
import de.galbevo.firstspirit.client.keymap.KeymapSupporter;
import de.galbevo.firstspirit.client.keymap.KeymapUtil;
import de.galbevo.firstspirit.client.keymap.Shortcut;
import de.galbevo.firstspirit.client.keymap.ShortcutSet;

import java.awt.AWTKeyStroke;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

public class FindReplaceExtender implements Searchable {

	private final JTextComponent _textComponent;
	private final LocalizationAgent _localizationAgent;

	private AbstractAction _replaceAction;
	private AbstractAction _findAction;
	private AbstractAction _findNextAction;
	private AbstractAction _findPreviousAction;
	/**
	 * Holds the tags returned for each highlight added here, so resetHighlights removes only these
	 * and leaves other highlights on the same highlighter.
	 */
	private final List<Object> _highlightTags = new ArrayList<>();

	private FindReplaceExtender(final JTextComponent textComponent, final SpecialistsBroker broker) {
		_textComponent = textComponent;
		_localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
	}

	/**
	 * The constructor is private, so every instance comes through here and has its actions bound
	 * before it is returned.
	 */
	public static FindReplaceExtender installOn(final JTextComponent textComponent, final SpecialistsBroker broker) {
		final FindReplaceExtender ext = new FindReplaceExtender(textComponent, broker);
		ext.bindActions();
		return ext;
	}

	/**
	 * Find is always enabled and replace follows the caller's flag. Next and previous are enabled
	 * only when the FindReplace instance for this searchable reports canFind.
	 */
	public void updateActionStates(final boolean replaceEnabled) {
		_findAction.setEnabled(true);
		// canReplace reads this enabled state, so the flag passed here also decides whether
		// FindReplace may replace.
		_replaceAction.setEnabled(replaceEnabled);

		final boolean canFind = FindReplace.getInstance(this).canFind();
		_findNextAction.setEnabled(canFind);
		_findPreviousAction.setEnabled(canFind);
	}

	/**
	 * Reads the active keymap once. Replace gets a fixed Ctrl+R, converted through that keymap and
	 * registered on the component only while it has focus. The other three take the keystroke from
	 * the keymap entry with their id and are registered through the keymap support under that id.
	 */
	private void bindActions() {
		final KeymapSupport keymapSupport = KeymapSupporter.support(_textComponent);
		final Keymap activeKeymap = keymapSupport.getActiveKeymap();

		//replace
		_replaceAction = new AbstractAction(_localizationAgent.getMessage("de.galbevo.common.gui.FindReplace_Replace")) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(final ActionEvent event) {
				final String selection = _textComponent.getSelectedText();
				final FindReplace findReplace = FindReplace.getInstance(FindReplaceExtender.this).withLocalizer(
						_localizationAgent);
				// Only a non-empty selection overrides the search text, so with no selection the
				// text from the previous search stays.
				if (selection != null && selection.length() > 0) {
					findReplace.setTextToFind(selection);
				}
				// The replace action passes true here, while the find action passes false.
				findReplace.showFindDialog(true);
			}
		};
		final KeyStroke replaceKeyStroke = activeKeymap.convertKeystroke(KeyStroke.getKeyStroke(KeyEvent.VK_R,
				InputEvent.CTRL_MASK));
		_replaceAction.putValue("ActionCommandKey", "replace");
		_replaceAction.putValue("AcceleratorKey", replaceKeyStroke);
		_replaceAction.putValue("SmallIcon", IconLibrary.getIcon("search_tiny"));
		_replaceAction.putValue("ShortDescription",
				_localizationAgent.getMessage("de.galbevo.common.gui.FindReplace_Replace"));
		_textComponent.registerKeyboardAction(_replaceAction, replaceKeyStroke, JComponent.WHEN_FOCUSED);

		//find
		_findAction = new AbstractAction(_localizationAgent.getMessage("de.galbevo.common.gui.FindReplace_Find")) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(final ActionEvent event) {
				final FindReplace findReplace = FindReplace.getInstance(FindReplaceExtender.this).withLocalizer(
						_localizationAgent);
				final String selection = _textComponent.getSelectedText();
				if (selection != null && selection.length() > 0) {
					findReplace.setTextToFind(selection);
				}
				findReplace.showFindDialog(false);
			}
		};
		_findAction.putValue("ActionCommandKey", "find");
		// May be null when the keymap entry has no usable shortcut, and then the action has no
		// accelerator.
		_findAction.putValue("AcceleratorKey",
				getKeystroke(activeKeymap, "de.galbevo.firstspirit.common.gui.ExtendedTextComponent_findAction"));
		_findAction.putValue("SmallIcon", IconLibrary.getIcon("search_tiny"));
		_findAction.putValue("ShortDescription",
				_localizationAgent.getMessage("de.galbevo.common.gui.FindReplace_Find"));
		keymapSupport.registerClientAction(
				"de.galbevo.firstspirit.common.gui.ExtendedTextComponent_findAction", _findAction);

		
		//find next
		_findNextAction = new AbstractAction(_localizationAgent.getMessage("de.galbevo.common.gui.FindReplace_FindNext")) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(final ActionEvent event) {
				final FindReplace findReplace = FindReplace.getInstance(FindReplaceExtender.this).withLocalizer(
						_localizationAgent);
				findReplace.findNext();
			}
		};
		_findNextAction.putValue("ActionCommandKey", "findNext");
		_findNextAction
				.putValue("AcceleratorKey",
						getKeystroke(activeKeymap,
								"de.galbevo.firstspirit.common.gui.ExtendedTextComponent_findNextAction"));
		_findNextAction.putValue("SmallIcon", IconLibrary.getIcon("small_arrow_down"));
		_findNextAction.putValue("ShortDescription",
				_localizationAgent.getMessage("de.galbevo.common.gui.FindReplace_FindNext"));
		keymapSupport.registerClientAction(
				"de.galbevo.firstspirit.common.gui.ExtendedTextComponent_findNextAction",
				_findNextAction);

		//find previous
		_findPreviousAction = new AbstractAction(
				_localizationAgent.getMessage("de.galbevo.common.gui.FindReplace_FindPrevious")) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(final ActionEvent event) {
				final FindReplace findReplace = FindReplace.getInstance(FindReplaceExtender.this).withLocalizer(
						_localizationAgent);
				findReplace.findPrevious();
			}
		};
		_findPreviousAction.putValue("ActionCommandKey", "findPrevious");
		_findPreviousAction.putValue("AcceleratorKey",
				getKeystroke(activeKeymap,
						"de.galbevo.firstspirit.common.gui.ExtendedTextComponent_findPreviousAction"));
		_findPreviousAction.putValue("SmallIcon", IconLibrary.getIcon("small_arrow_up"));
		_findPreviousAction.putValue("ShortDescription",
				_localizationAgent.getMessage("de.galbevo.common.gui.FindReplace_FindPrevious"));
		keymapSupport.registerClientAction(
				"de.galbevo.firstspirit.common.gui.ExtendedTextComponent_findPreviousAction",
				_findPreviousAction);
	}

	/**
	 * Uses only the first shortcut of the keymap action with this id. It returns null when the set
	 * is empty or that shortcut has no keystroke form, and otherwise converts the keystroke
	 * through the active keymap.
	 */
	private static AWTKeyStroke getKeystroke(final Keymap activeKeymap, final String idString) {
		final ShortcutSet<Shortcut> shortcuts = activeKeymap.getAction(idString).getShortcutSet();
		if (!shortcuts.isEmpty()) {
			final Shortcut sc = shortcuts.getFirst();
			final AWTKeyStroke keyStroke = KeymapUtil.getKeystroke(sc);
			if (keyStroke != null) {
				return activeKeymap.convertKeystroke(keyStroke);
			}
		}
		return null;
	}

	/**
	 * @return the findAction
	 */
	public AbstractAction getFindAction() {
		return _findAction;
	}

	/**
	 * @return the replaceAction
	 */
	public AbstractAction getReplaceAction() {
		return _replaceAction;
	}

	public AbstractAction getFindNextAction() {
		return _findNextAction;
	}

	public AbstractAction getFindPreviousAction() {
		return _findPreviousAction;
	}

	@Override
	public Component getComponent() {
		return _textComponent;
	}

	@Override
	public CharSequence getCharSequence() {
		final Document document = _textComponent.getDocument();
		try {
			// Reads the whole document from offset 0. If that range is rejected, the component's
			// getText is used instead.
			return document.getText(0, document.getLength());
		} catch (final BadLocationException e) {
			//fallback;
			return _textComponent.getText();
		}
	}

	@Override
	public boolean isSearchable() {
		return true;
	}

	@Override
	public boolean canReplace() {
		return _replaceAction.isEnabled();
	}

	@Override
	public void setSelection(final int startOffset, final int endOffset) {

		_textComponent.requestFocus();
		// Setting the caret and then moving it leaves the mark at startOffset and the dot at
		// endOffset, which selects the range.
		_textComponent.setCaretPosition(startOffset);
		_textComponent.moveCaretPosition(endOffset);

		//visualize selection
		try {
			final Rectangle rectStart = _textComponent.modelToView(startOffset);
			final Rectangle rectEnd = _textComponent.modelToView(endOffset);
			if (rectStart != null && rectEnd != null) {
				// The rectangle spans from start to end with 10 pixels of padding on each side.
				// Example: start at x=50,y=100 and end at x=200,y=100 give x=40, y=90, width 170,
				// height 20.
				rectStart.width = (rectEnd.x - rectStart.x) + 20;
				rectStart.height = (rectEnd.y - rectStart.y) + 20;
				rectStart.x -= 10;
				rectStart.y -= 10;
				_textComponent.scrollRectToVisible(rectStart);
			}
		} catch (final BadLocationException e) {/* keep the current view */
		}

		// Tells the caret to paint the selection even if it would otherwise hide it.
		_textComponent.getCaret().setSelectionVisible(true);
	}

	@Override
	public boolean replace(final int startOffset, final int endOffset, final String text) {
		// Components implementing ReplaceSupporting do the replacement themselves. Others remove
		// endOffset-startOffset characters and insert at startOffset. For example, replacing
		// offsets 5..8 with "abcd" removes 3 characters and inserts 4.
		if (_textComponent instanceof ReplaceSupporting) {
			((ReplaceSupporting) _textComponent).replace(startOffset, endOffset, text);
		} else {
			try {
				_textComponent.getDocument().remove(startOffset, endOffset - startOffset);
				_textComponent.getDocument().insertString(startOffset, text, null);
			} catch (final BadLocationException e) { /* ignored */
			}
		}

		// Returns false on every path, whether or not the edit took place.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * de.galbevo.common.gui.Searchable#startReplaceAll(java.lang.String)
	 */
	@Override
	public void startReplaceAll(final String undoData) {
	}

	@Override
	public void finishReplaceAll() {
	}

	@Override
	public int getCaretOffset(final boolean end) {
		if (end) {
			// Dot and mark can be in either order, depending on the direction in which the
			// selection was made. Example: dot 3 and mark 9 give 9 when end is true and 3
			// otherwise.
			return Math.max(_textComponent.getCaret().getDot(), _textComponent.getCaret().getMark());
		}
		return Math.min(_textComponent.getCaret().getDot(), _textComponent.getCaret().getMark());
	}

	@Override
	public void addHighlight(final int start, final int end) {
		final Highlighter highlighter = _textComponent.getHighlighter();
		// Each call creates its own painter in GuiUtil.HIGHLIGHT_COLOR.
		final Highlighter.HighlightPainter painter = new DefaultHighlighter.DefaultHighlightPainter(GuiUtil.HIGHLIGHT_COLOR);
		try {
			// If the highlighter rejects the range, no tag is stored and the highlight is dropped
			// silently.
			_highlightTags.add(highlighter.addHighlight(start, end, painter));
		} catch (final BadLocationException e1) { /* ignored */
		}
	}

	@Override
	public void resetHighlights() {
		final Highlighter highlighter = _textComponent.getHighlighter();
		for (final Object tag : _highlightTags) {
			highlighter.removeHighlight(tag);
		}
		// Clearing after removal means a later reset cannot pass the same tags to removeHighlight
		// again.
		_highlightTags.clear();
		// collapse the selection to the caret
		final Caret c = _textComponent.getCaret();
		// Collapses any selection to the caret's dot, so no selected text remains once the
		// highlights are gone.
		_textComponent.select(c.getDot(), c.getDot());
	}

}
