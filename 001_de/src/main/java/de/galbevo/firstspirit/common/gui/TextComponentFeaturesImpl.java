/*
 * Adds drag and drop, find/replace, undo and font adjustment to a JTextComponent, and keeps the
 * helpers for each component in its client properties. The undo manager is stored under
 * "undoManager" and the search helper under "searchable". The drop handler, replace() and the
 * popup setup read these back. As a result, drops and replacements become single undo steps only
 * when undo support is installed. The search popup gets undo and redo items only if
 * installUndoSupport ran before installFindReplaceSupport, because the popup is built when the
 * search helper is constructed. A drag exports the selected text, and a drop either inserts text
 * at the drop point or replaces the selection.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.FindReplace;
import de.galbevo.common.gui.Searchable;
import de.galbevo.common.util.FactoryException;
import de.galbevo.firstspirit.agency.TransferAgentImpl;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.datatransfer.TextDragHandler;
import de.galbevo.firstspirit.client.datatransfer.TextDropHandler;
import de.galbevo.firstspirit.client.datatransfer.TransferDataHandler;
import de.galbevo.firstspirit.client.datatransfer.TransferEvent;
import de.galbevo.firstspirit.client.datatransfer.TransferUtil;
import de.galbevo.firstspirit.client.datatransfer.io.FsTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.SimpleTransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataProvider;
import de.galbevo.firstspirit.client.gui.CustomPopupMenu;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.keymap.Keymap;
import de.galbevo.firstspirit.client.keymap.KeymapSupport;
import de.galbevo.firstspirit.client.keymap.KeymapSupporter;
import de.galbevo.firstspirit.client.keymap.KeymapUtil;
import de.galbevo.firstspirit.client.keymap.Shortcut;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

/**
 * Internal implementation of {@link TextComponentFeatures}.
 */
public class TextComponentFeaturesImpl implements TextComponentFeatures {

  /**
   * Key under which installFindReplaceSupport stores the SearchableImpl; handleTextTransfer reads
   * it so that a replacing drop goes through Searchable.replace.
   */
  private static final String SEARCHABLE = "searchable";
  /**
   * Key under which installUndoSupport stores the CompoundUndoManager; consumeTransfer, replace
   * and initPopupMenu read it, and each treats a missing value as "no undo support".
   */
  private static final String UNDO_MANAGER = "undoManager";

  @Override
  public void installDragSupport(final JTextComponent textComponent) {
    // Null and false both count as "not installed"; the flag is set before the handlers are added,
    // so any later call for the same component does nothing.
    final Object clientProperty = textComponent.getClientProperty("DragRecognitionSupportEnabled");
    if (clientProperty == null || !(Boolean) clientProperty) {
      textComponent.putClientProperty("DragRecognitionSupportEnabled", true);
      TextDragHandler.install(textComponent, new TextComponentTransferDataProvider(textComponent));
      TextDropHandler.install(textComponent, new TextComponentTransferDataHandler(textComponent));
    }
  }

  /**
   * Drag-source side: offers the current selection as one text item, and on a move deletes that
   * selection from the component.
   */
  private static class TextComponentTransferDataProvider implements TransferDataProvider<String> {
    private final JTextComponent _textComponent;

    private TextComponentTransferDataProvider(final JTextComponent textComponent) {
      _textComponent = textComponent;
    }

    @findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
    @Override
    public Collection<TransferDataItem<String>> getTransferableDataItems() {
      // Swing returns null when nothing is selected, so the provider then offers no items at all.
      final String selectedText = _textComponent.getSelectedText();
      if (selectedText == null) {
        return Collections.emptyList();
      }
      final SimpleTransferDataItem<String> dataItem = SimpleTransferDataItem.from(selectedText);

      // Editor panes also pass their editor kit's content type, so the receiver gets the text
      // together with the kind of markup it came from.
      if (_textComponent instanceof JEditorPane) {
        final String contentType = ((JEditorPane) _textComponent).getEditorKit().getContentType();
        dataItem.setTextContentType(contentType);
      }

      return Collections.<TransferDataItem<String>>singletonList(dataItem);
    }

    @Override
    public void eraseFlavorMappedDataItems(final DataFlavor flavor) {
      // Erasing is supported only if component is editable
      if (_textComponent.isEditable()) {
        // replaceSelection with an empty string deletes the selected range; for read-only
        // components the call is skipped, so a move leaves the source text in place.
        _textComponent.replaceSelection("");  // works only on editable text components
      }
    }

    @Override
    public boolean isEraseSupporting() {
      // Erase support is reported as true even for read-only components, in which case
      // eraseFlavorMappedDataItems simply does nothing.
      return true;
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("TextComponentTransferDataProvider");
      sb.append("{_textComponent=").append(_textComponent);
      sb.append('}');
      return sb.toString();
    }
  }

  /**
   * Drop-target side: decides whether a drop is accepted and inserts the dropped text into the
   * component.
   */
  private static class TextComponentTransferDataHandler implements TransferDataHandler {
    private final JTextComponent _textComponent;

    private TextComponentTransferDataHandler(final JTextComponent textComponent) {
      _textComponent = textComponent;
    }

    @Override
    public boolean acceptTransfer(final TransferEvent transferEvent) {
      // A drop is accepted only if three things hold: the component is editable, no other handler
      // has consumed the event, and the event offers the plain-text or the string flavor.
      // Otherwise the event is explicitly rejected.
      if (_textComponent.isEditable() && !transferEvent.isConsumed()
          && (transferEvent.isDataFlavorSupported(TransferAgentImpl.get().getPlainTextType().getDataFlavor())
          || transferEvent.isDataFlavorSupported(TransferAgentImpl.get().getStringType().getDataFlavor()))) {

        transferEvent.accept(transferEvent.getAction());
        return true;

      } else {
        transferEvent.reject();
        return false;

      }
    }

    @Override
    public boolean consumeTransfer(final TransferEvent transferEvent) {
      final Transferable transferable = transferEvent.getTransferable();

      final DataFlavor plainTextFlavor = TransferAgentImpl.get().getPlainTextType().getDataFlavor();
      final DataFlavor stringFlavor = TransferAgentImpl.get().getStringType().getDataFlavor();
      // FS transferables are tried first because they can carry several items; if reading them
      // throws UnsupportedFlavorException or IOException, control falls through to the
      // single-string path below.
      if (transferEvent.isDataFlavorSupported(FsTransferable.FS_DATA_FLAVOR)) {
        // retrieve all plain text items of the FS transferable
        try {
          final FsTransferable<?> fsTransferable = (FsTransferable<?>) transferable.getTransferData(FsTransferable.FS_DATA_FLAVOR);
          final DataFlavor dataFlavor = TransferAgentImpl.get().getPlainTextType().getDataFlavor();
          // The manager is null when installUndoSupport was not called for this component; every
          // use below checks for that.
          final CompoundUndoManager undoManager = (CompoundUndoManager) _textComponent.getClientProperty(UNDO_MANAGER);

          // Merge mode groups the inserted text into a single undo step.
          if (undoManager != null) {
            undoManager.setMergeMode(true);
          }
          try {
            final Point location = transferEvent.getLocation();
            // The drop point is mapped to a document offset; without a location the text goes to
            // the end, so a 40-character document gives offset 40.
            final int position = location != null
                ? _textComponent.viewToModel(location)
                : _textComponent.getDocument().getLength();

            // Drop position might not be the initial caret position.
            final VirtualCaretMarker caret = new VirtualCaretMarker(_textComponent, position);
            // The marker is released in finally, whether or not the insertion throws.
            try {
              @SuppressWarnings("unchecked") final List<? extends TransferDataItem<?>> transferItemForAllFlavors = fsTransferable.getTransferDataAsList(dataFlavor);
              // The position is read from the marker rather than taken from the raw offset
              // computed above.
              handleTextTransfer(transferEvent, transferItemForAllFlavors, caret.getCurrentPosition());
              // Returns true once the FS items were processed, even when handleTextTransfer
              // inserted nothing, for example because the first item was not a String.
              return true;
            } finally {
              caret.release();
            }
          } finally {
            // Disable merge mode again in order to go back to standard undo behaviour
            if (undoManager != null) {
              // Turning merge mode off in finally means a failed insert cannot leave later,
              // unrelated edits grouped into the same undo step.
              undoManager.setMergeMode(false);
            }
          }
        } catch (UnsupportedFlavorException | IOException ignored) {
          // fall through and try it with simple string mode
        }
      }


      // Plain text is preferred; the string flavor is used only when plain text is not offered.
      DataFlavor dataFlavor = null;
      if (transferEvent.isDataFlavorSupported(plainTextFlavor)) {
        dataFlavor = plainTextFlavor;
      } else if (transferEvent.isDataFlavorSupported(stringFlavor)) {
        dataFlavor = stringFlavor;
      }


      if (dataFlavor != null) {
        try {
          final Object transferData = transferEvent.getTransferable().getTransferData(dataFlavor);
          String transferString = null;
          // Reader data is read through TransferUtil and String data is used directly; any other
          // data type leaves transferString null, and then nothing is inserted.
          if (transferData instanceof StringReader) {
            transferString = TransferUtil.readTextElement(dataFlavor, transferable);
          } else if (transferData instanceof String) {
            transferString = (String) transferData;
          }

          if (transferString != null) {
            // The single string is wrapped as one item so that it goes through the same insertion
            // rules as FS items.
            final List<TransferDataItem<?>> dataItems = Collections.singletonList((TransferDataItem<?>) SimpleTransferDataItem.from(transferString));

            final Point location = transferEvent.getLocation();
            final int position = location != null
                ? _textComponent.viewToModel(location)
                : _textComponent.getDocument().getLength();

            handleTextTransfer(transferEvent, dataItems, position);
          }
        } catch (Exception e) {
          // Every failure on this path is logged and swallowed, and true is still returned because
          // a supported flavor was present.
          Logging.logError(" *** - " + e, e, TextComponentTransferDataHandler.class);
        }
        return true;
      }

      // False is returned only when neither the FS path returned nor a plain-text or string flavor
      // was offered.
      return false;
    }

    @Override
    public boolean hasTransferLock() {
      // Reports a lock only while the component is both enabled and editable.
      return _textComponent.isEnabled() && _textComponent.isEditable();
    }

    @Override
    public void setTransferLock(final boolean lock) {
      if (_textComponent.isEnabled()) {
        // The lock value becomes the editable state, so passing false makes the component
        // read-only; disabled components are left unchanged.
        _textComponent.setEditable(lock);
      }
    }

    /**
     * Inserts at most one text: the first non-empty String item. Empty strings are skipped, and a
     * non-String item ends processing at once, even if strings follow it. For example, the items
     * "", "abc", "x" insert only "abc".
     */
    private void handleTextTransfer(final TransferEvent transferEvent, final Iterable<? extends TransferDataItem<?>> commodities, final int insertPosition) {
      for (final TransferDataItem<?> commodity : commodities) {
        final Object data = commodity.getData();
        if (!(data instanceof String)) {
          return;
        }

        final String text = String.valueOf(data);
        if (text.isEmpty()) {
          continue;
        }
        // If there is a selection and we are dropping, implicitly do a replace
        if (transferEvent.replace() && _textComponent.getSelectedText() != null) {
          final Searchable searchable = (Searchable) _textComponent.getClientProperty(SEARCHABLE);
          if (searchable != null) {
            searchable.replace(_textComponent.getSelectionStart(), 
                    _textComponent.getSelectionEnd(), text);
            return;
          }
        } else {
          // Setting the caret position also clears the selection, so the replaceSelection below
          // becomes a plain insert at the drop offset.
          _textComponent.setCaretPosition(insertPosition);
        }
        _textComponent.replaceSelection(text);
        break;
      }
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("TextComponentTransferDataHandler");
      sb.append("{_textComponent=").append(_textComponent);
      sb.append('}');
      return sb.toString();
    }
  }

  @Override
  public void installFindReplaceSupport(final JTextComponent textComponent) {
    // The constructor already registers the key bindings and the popup entries, so installing only
    // needs to store the helper.
    final SearchableImpl searchable = new SearchableImpl(textComponent);
    textComponent.putClientProperty(SEARCHABLE, searchable);
  }

  /**
   * Gives the FindReplace dialog access to one text component: text, caret offsets, selection,
   * highlights and replacement.
   */
  private static class SearchableImpl implements Searchable {
    private Action _replaceAction;
    private Action _findAction;
    private Action _findNextAction;
    private Action _findPreviousAction;
    /**
     * Tags returned by Highlighter.addHighlight; resetHighlights removes only these, so highlights
     * added by other code stay.
     */
    private final List<Object> _highlightTags = new ArrayList<>();

    private final JTextComponent _textComponent;

    private SearchableImpl(final JTextComponent textComponent) {
      _textComponent = textComponent;
      initSearchReplaceActions();
      initPopupMenu();
    }

    @Override
    public JTextComponent getComponent() {
      return _textComponent;
    }

    @Override
    public CharSequence getCharSequence() {
      return _textComponent.getText();
    }

    @Override
    public boolean isSearchable() {
      return true;
    }

    @Override
    public boolean canReplace() {
      return _textComponent.isEditable();
    }

    @Override
    public void setSelection(final int start, final int end) {
      _textComponent.requestFocusInWindow();
      // Setting the caret to start and then moving it to end selects the range start..end.
      _textComponent.setCaretPosition(start);
      _textComponent.moveCaretPosition(end);
      try {
        Rectangle r1 = _textComponent.modelToView(start);
        Rectangle r2 = _textComponent.modelToView(end);
        if (r1 != null && r2 != null) {
          // The visible rectangle is widened by 10 px on every side. For example, r1 at (100,20)
          // and r2 at (160,20) give width 60+20=80, height 0+20=20, x=90 and y=10.
          r1.width = r2.x - r1.x + 2 * 10;
          r1.height = r2.y - r1.y + 2 * 10;
          r1.x -= 10;
          r1.y -= 10;
          _textComponent.scrollRectToVisible(r1);
        }
      } catch (BadLocationException ignored) {
      }
      // Makes sure the selection is painted even if the focus request has not taken effect yet.
      _textComponent.getCaret().setSelectionVisible(true);
    }

    @Override
    public void resetHighlights() {
      final Highlighter highlighter = _textComponent.getHighlighter();
      for (final Object tag : _highlightTags) {
        highlighter.removeHighlight(tag);
      }
      _highlightTags.clear();
      final Caret caret = _textComponent.getCaret();
      // Collapses any selection to the caret's dot, so no match stays selected after a reset.
      _textComponent.select(caret.getDot(), caret.getDot());
    }

    @Override
    public boolean replace(final int start, final int end, final String replacement) {
      final CompoundUndoManager undoManager = (CompoundUndoManager) _textComponent.getClientProperty(UNDO_MANAGER);
      try {
        if (undoManager != null) {
          undoManager.setMergeMode(true);
        }
        // Removes end-start characters and then inserts at start; with merge mode on, both changes
        // undo together. For example, start=5, end=8 removes 3 characters at offset 5 before
        // inserting.
        _textComponent.getDocument().remove(start, end - start);
        _textComponent.getDocument().insertString(start, replacement, null);
        return false;
      } catch (BadLocationException ble) {
        return true;
      } finally {
        if (undoManager != null) {
          undoManager.setMergeMode(false);
        }
      }
    }

    @Override
    public void startReplaceAll(String actionName) {
    }

    @Override
    public void finishReplaceAll() {
    }

    @Override
    public int getCaretOffset(final boolean forward) {
      // A forward search starts after the selection and a backward search before it, so the
      // current match is not found again. For a selection 10..15, forward gives 15 and backward
      // gives 10.
      if (forward) {
        return Math.max(_textComponent.getCaret().getDot(), _textComponent.getCaret().getMark());
      } else {
        return Math.min(_textComponent.getCaret().getDot(), _textComponent.getCaret().getMark());
      }
    }

    public void find(String pattern, boolean ignoreCase, boolean regex) {
      // Unlike the actions below, this takes its bundle from LookUp instead of CMSResourceBundle.
      FindReplace.getInstance(this, (ResourceBundle) LookUp.get(ExtendedResourceBundle.class)).find(pattern, ignoreCase, regex);
    }

    @Override
    public void addHighlight(final int startOffset, final int endOffset) {
      final Highlighter h = _textComponent.getHighlighter();
      // A new painter is created for each highlight, always using GuiUtil.HIGHLIGHT_COLOR.
      final Highlighter.HighlightPainter p = new DefaultHighlighter.DefaultHighlightPainter(GuiUtil.HIGHLIGHT_COLOR);
      try {
        // Out-of-range offsets are ignored without recording a tag, so resetHighlights has nothing
        // to remove for them.
        _highlightTags.add(h.addHighlight(startOffset, endOffset, p));
      } catch (BadLocationException ignored) {
      }
    }

    /**
     * Builds four actions. Replace uses a fixed Ctrl+R, converted through the active keymap and
     * bound to the component while it has focus. Find, find next and find previous take their
     * shortcuts from the keymap entries with the given ids and are registered as client actions.
     * Each tooltip is the action name followed by its shortcut text in parentheses.
     */
    private void initSearchReplaceActions() {
      final KeymapSupport keymapSupport = KeymapSupporter.support(_textComponent);
      final Keymap activeKeymap = keymapSupport.getActiveKeymap();
      String name = getResourceBundle().getString("de.galbevo.common.gui.FindReplace_Replace");
      String fullName;
      KeyStroke keyStroke;
      _replaceAction = new AbstractAction(name) {
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent e) {
          String s = _textComponent.getSelectedText();
          FindReplace dlg = FindReplace.getInstance(SearchableImpl.this, getResourceBundle());
          // Selected text is used as the initial search term; showFindDialog gets true here and
          // false for the find action.
          if (s != null && !s.isEmpty()) {
            dlg.setTextToFind(s);
          }
          dlg.showFindDialog(true);
        }
      };
      keyStroke = activeKeymap.convertKeystroke(KeyStroke.getKeyStroke(KeyEvent.VK_R,
              InputEvent.CTRL_MASK));
      _textComponent.registerKeyboardAction(_replaceAction, keyStroke, 
              JComponent.WHEN_FOCUSED);
      fullName = name + " (" + KeymapUtil.getKeystrokeDisplayText(keyStroke) + ')';
      _replaceAction.putValue(Action.ACCELERATOR_KEY, keyStroke);
      _replaceAction.putValue(Action.SMALL_ICON, IconLibrary.getIcon("search_tiny"));
      _replaceAction.putValue(Action.SHORT_DESCRIPTION, fullName);
      _replaceAction.putValue(Action.LONG_DESCRIPTION, fullName);

      name = getResourceBundle().getString("de.galbevo.common.gui.FindReplace_Find");
      _findAction = new AbstractAction(name) {
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent e) {
          FindReplace dlg = FindReplace.getInstance(SearchableImpl.this, getResourceBundle());
          // transfer selected text to the search dialog
          String s = _textComponent.getSelectedText();
          if (s != null && !s.isEmpty()) {
            dlg.setTextToFind(s);
          }
          dlg.showFindDialog(false);
        }
      };
      // Get registered shortcut
      final Shortcut shortcut =
              activeKeymap.getAction("de.galbevo.firstspirit.common.gui.ExtendedTextComponent_findAction").getShortcutSet().getFirst();
      // Register the action with the keymap
      keymapSupport.registerClientAction("de.galbevo.firstspirit.common.gui.ExtendedTextComponent_findAction", _findAction);

      // The first shortcut of the keymap entry supplies both the tooltip text and the accelerator.
      fullName = name + " (" + KeymapUtil.getShortcutDisplayText(shortcut) + ')';
      _findAction.putValue(Action.SMALL_ICON, IconLibrary.getIcon("search_tiny"));
      // The find accelerator is converted through the active keymap; the next and previous
      // accelerators below use the keymap keystroke as it is.
      _findAction.putValue(Action.ACCELERATOR_KEY,
              activeKeymap.convertKeystroke(KeymapUtil.getKeystroke(shortcut)));
      _findAction.putValue(Action.SHORT_DESCRIPTION, fullName);
      _findAction.putValue(Action.LONG_DESCRIPTION, fullName);

      name = getResourceBundle().getString("de.galbevo.common.gui.FindReplace_FindNext");
      _findNextAction = new AbstractAction(name) {
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent e) {
          final FindReplace dlg = FindReplace.getInstance(SearchableImpl.this, getResourceBundle());
          dlg.findNext();

        }
      };
      // Get registered shortcut
      final Shortcut shortcut2 =
              activeKeymap.getAction("de.galbevo.firstspirit.common.gui.ExtendedTextComponent_findNextAction").getShortcutSet().getFirst();
      // Register the action with the keymap
      keymapSupport.registerClientAction("de.galbevo.firstspirit.common.gui.ExtendedTextComponent_findNextAction", _findNextAction);

      fullName = name + " (" + KeymapUtil.getShortcutDisplayText(shortcut2) + ')';
      _findNextAction.putValue(Action.ACCELERATOR_KEY, KeymapUtil.getKeystroke(shortcut2));
      _findNextAction.putValue(Action.SMALL_ICON, IconLibrary.getIcon("small_arrow_down"));
      _findNextAction.putValue(Action.SHORT_DESCRIPTION, fullName);
      _findNextAction.putValue(Action.LONG_DESCRIPTION, fullName);

      name = getResourceBundle().getString("de.galbevo.common.gui.FindReplace_FindPrevious");
      _findPreviousAction = new AbstractAction(name) {
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent e) {
          final FindReplace dlg = FindReplace.getInstance(SearchableImpl.this, getResourceBundle());
          dlg.findPrevious();
        }
      };
      // Get registered shortcut
      final Shortcut shortcut3 =
              activeKeymap.getAction("de.galbevo.firstspirit.common.gui.ExtendedTextComponent_findPreviousAction").getShortcutSet().getFirst();
      // Register the action with the keymap
      keymapSupport.registerClientAction("de.galbevo.firstspirit.common.gui.ExtendedTextComponent_findPreviousAction", _findPreviousAction);

      fullName = name + " (" + KeymapUtil.getShortcutDisplayText(shortcut3) + ')';
      _findPreviousAction.putValue(Action.ACCELERATOR_KEY, KeymapUtil.getKeystroke(shortcut3));
      _findPreviousAction.putValue(Action.SMALL_ICON, IconLibrary.getIcon("small_arrow_up"));
      _findPreviousAction.putValue(Action.SHORT_DESCRIPTION, fullName);
      _findPreviousAction.putValue(Action.LONG_DESCRIPTION, fullName);
    }

    private ExtendedResourceBundle getResourceBundle() {
      // The bundle is looked up on every call, not cached in a field.
      return CMSResourceBundle.getResourceBundle();
    }

    /**
     * An existing popup gets the actions appended between separators; otherwise a new popup is
     * created and set on the component. Undo and redo items are added only if an undo manager is
     * already stored at this point.
     */
    private void initPopupMenu() {
      final JPopupMenu componentPopupMenu = _textComponent.getComponentPopupMenu();
      if (componentPopupMenu != null) {
        componentPopupMenu.addSeparator();
        componentPopupMenu.add(_findAction);
        componentPopupMenu.add(_replaceAction);
        componentPopupMenu.add(_findNextAction);
        componentPopupMenu.add(_findPreviousAction);
        componentPopupMenu.addSeparator();
        final CompoundUndoManager undoManager = (CompoundUndoManager) _textComponent.getClientProperty(UNDO_MANAGER);
        if (undoManager != null) {
          componentPopupMenu.add(undoManager.getUndoAction());
          componentPopupMenu.add(undoManager.getRedoAction());
        }
        componentPopupMenu.pack();
      } else {
        final JPopupMenu popupMenu = new CustomPopupMenu("RestrictedTextFieldPopupMenu");
        popupMenu.add(_findAction);
        popupMenu.add(_replaceAction);
        popupMenu.add(_findNextAction);
        popupMenu.add(_findPreviousAction);
        popupMenu.addSeparator();
        final CompoundUndoManager undoManager = (CompoundUndoManager) _textComponent.getClientProperty(UNDO_MANAGER);
        if (undoManager != null) {
          popupMenu.add(undoManager.getUndoAction());
          popupMenu.add(undoManager.getRedoAction());
          // Only the newly created popup gets this listener; undo and redo items appended to an
          // existing popup keep their own enabled state.
          popupMenu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
              // Re-evaluated each time the menu opens, so read-only components show undo and redo
              // disabled.
              undoManager.getUndoAction().setEnabled(_textComponent.isEditable());
              undoManager.getRedoAction().setEnabled(_textComponent.isEditable());
            }

            @Override
            public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
              // Currently no specific implementation required
            }

            @Override
            public void popupMenuCanceled(final PopupMenuEvent e) {
              // Currently no specific implementation required
            }
          });
        }
        _textComponent.setComponentPopupMenu(popupMenu);
        popupMenu.pack();
      }
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("SearchableImpl");
      sb.append("{_textComponent=").append(_textComponent);
      sb.append('}');
      return sb.toString();
    }
  }

  @Override
  public CompoundUndoManager installUndoSupport(final JTextComponent textComponent) throws FactoryException {
    final CompoundUndoManagerImpl compoundUndoManager = new CompoundUndoManagerImpl(textComponent);
    // Stored before the limit and bindings are set; find/replace support installed after this call
    // will find the manager and add undo and redo items to the popup.
    textComponent.putClientProperty(UNDO_MANAGER, compoundUndoManager);
    // Limit the undo history and bind the actions for the GUI.
    compoundUndoManager.setLimit(10);
    // bindActions runs after the manager is stored in the client property.
    compoundUndoManager.bindActions();
    return compoundUndoManager;
  }

  @Override
  public void installFontAdjustment(final JTextComponent textComponent) {
    // Font adjustment is delegated entirely to FontAdjustmentForTextComponent.
    FontAdjustmentForTextComponent.create(textComponent);
  }
}
