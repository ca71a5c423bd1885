/*
 * Wraps a Swing text component with find/replace, undo/redo, delete-line and duplicate-line
 * shortcuts, drag/drop and clipboard text transfer, and optional line numbers. The constructor
 * does all the wiring. It creates find actions that open the shared FindReplace dialog with this
 * object as the Searchable, and binds an undo manager. It enrols for user settings changes, which
 * turn line numbers on or off, and ties action enablement to the component's "editable" property.
 * Outgoing transfers go through getTransferableDataItems, which builds one item with a lazily
 * rendered preview. Incoming transfers pass through acceptTransfer and then consumeTransfer, which
 * insert text at the drop point or caret. The popup menu and line numbers are applied later on the
 * event dispatch thread.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.FindReplace;
import de.galbevo.common.gui.Searchable;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.firstspirit.agency.TransferAgentImpl;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.control.UserSettingsHandler;
import de.galbevo.firstspirit.client.control.UserSettingsModel;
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
import de.galbevo.firstspirit.client.keymap.ShortcutSet;
import de.galbevo.firstspirit.ui.common.swing.text.LineNumberExtender;

import java.awt.AWTKeyStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.EditorKit;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.Utilities;

/**
 * extended JTextComponent that supports block and control character transfer (for editor usage).
 */
@findbugs.SuppressWarnings("SE_BAD_FIELD")
public class ExtendedTextComponent implements Searchable, TransferDataProvider<String>, TransferDataHandler, HierarchyListener {

  /**
   * Line separator used when the duplicate-line action scans for line bounds.
   */
  private static final char LINEBREAK_CHAR = '\n';
  /**
   * Fills the lower-left scroll pane corner whenever line numbers are shown.
   */
  private static final Color LINE_NUMBER_BACKGROUND_COLOR = new Color(0xe7e6ea);

  /**
   * The wrapped component; every action, transfer and search method reads or edits this one
   * instance.
   */
  private final JTextComponent _jTextComponent;
  /**
   * Stays null until the first user settings change arrives; updateLineNumbers treats null as
   * "show line numbers".
   */
  private UserSettingsModel _userSettings = null;
  /**
   * Switched into merge mode around multi-step document edits (replace, block drop) and always
   * switched back in a finally block.
   */
  private final CompoundUndoManager _undoManager;
  private final AbstractAction _replaceAction;
  private final Action _findAction;
  private final Action _findNextAction;
  private final Action _findPreviousAction;
  /**
   * Tags returned by Highlighter.addHighlight, kept so resetHighlights removes only the highlights
   * added through addHighlight.
   */
  private final List<Object> _highlightTags = new ArrayList<>();
  private final ResourceBundle _resourceBundle;
  /**
   * Second editor used only to render drag preview thumbnails; created lazily by
   * _getPreviewRenderer.
   */
  private JTextComponent _previewRenderer;

  public ExtendedTextComponent(final JTextComponent jTextComponent) {
    // The looked-up bundle may be null; action names then fall back to the English literals below.
    this(jTextComponent, LookUp.get(ResourceBundle.class));
  }

  /**
   * Constructor.
   *
   * @param jTextComponent the text component
   * @param resourceBundle The resource bundle
   */
  public ExtendedTextComponent(final JTextComponent jTextComponent, final ResourceBundle resourceBundle) {
    _resourceBundle = resourceBundle;
    final KeymapSupport keymapSupport = KeymapSupporter.support(jTextComponent);
    final Keymap activeKeymap = keymapSupport.getActiveKeymap();
    _jTextComponent = jTextComponent;
    _jTextComponent.putClientProperty("DragRecognitionSupportEnabled", true);
    _jTextComponent.setSelectionColor(FsColors.Font.SELECTION_BACKGROUND);
    _jTextComponent.setSelectedTextColor(FsColors.Font.SELECTION_FOREGROUND);
    // This object is passed as both drag provider and drop handler, so the handlers call back into
    // getTransferableDataItems, acceptTransfer and consumeTransfer.
    TextDragHandler.install(_jTextComponent, this);
    TextDropHandler.install(_jTextComponent, this);
    FontAdjustmentForTextComponent.create(_jTextComponent);

    // Seeds the dialog with the current non-empty selection as search text, then opens it in
    // replace mode (true); the find action below does the same with false.
    _replaceAction = new AbstractAction(resourceBundle != null ? resourceBundle
        .getString("de.galbevo.common.gui.FindReplace_Replace") : "replace") {

          private static final long serialVersionUID = -2858199915368676448L;

          @Override
          public void actionPerformed(final ActionEvent e) {
            final String s = _jTextComponent.getSelectedText();
            final FindReplace dlg = FindReplace.getInstance(ExtendedTextComponent.this, resourceBundle);
            if (s != null && s.length() > 0) {
              dlg.setTextToFind(s);
            }
            dlg.showFindDialog(true);
          }
        };
    // Ctrl+R is fixed here and only converted through the active keymap, while the other find
    // actions take their keystrokes from the keymap's shortcut definitions; the binding works only
    // while the component has focus.
    final KeyStroke aKeyStroke = activeKeymap.convertKeystroke(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK));
    _replaceAction.putValue(Action.ACCELERATOR_KEY, aKeyStroke);
    _replaceAction.putValue(Action.SMALL_ICON, IconLibrary.getIcon("search_tiny"));
    _jTextComponent.registerKeyboardAction(_replaceAction, aKeyStroke, JComponent.WHEN_FOCUSED);

    _findAction = new AbstractAction(resourceBundle != null ? resourceBundle
        .getString("de.galbevo.common.gui.FindReplace_Find") : "find") {
          private static final long serialVersionUID = -6928644700768175060L;

          @Override
          public void actionPerformed(final ActionEvent e) {
            final FindReplace dlg = FindReplace.getInstance(ExtendedTextComponent.this, resourceBundle);
            final String s = _jTextComponent.getSelectedText();
            if (s != null && s.length() > 0) {
              dlg.setTextToFind(s);
            }
            dlg.showFindDialog(false);
          }
        };
    // getKeystroke returns null when the keymap action has no shortcut, leaving the action without
    // an accelerator.
    _findAction.putValue(Action.ACCELERATOR_KEY, getKeystroke(activeKeymap,
        "de.galbevo.firstspirit.common.gui.ExtendedTextComponent_findAction"));
    _findAction.putValue(Action.SMALL_ICON, IconLibrary.getIcon("search_tiny"));
    keymapSupport.registerClientAction("de.galbevo.firstspirit.common.gui.ExtendedTextComponent_findAction", _findAction);

    _findNextAction = new AbstractAction(resourceBundle != null ? resourceBundle
        .getString("de.galbevo.common.gui.FindReplace_FindNext") : "find next") {
          private static final long serialVersionUID = 896352581184767568L;

          @Override
          public void actionPerformed(final ActionEvent e) {
            FindReplace.getInstance(ExtendedTextComponent.this, resourceBundle).findNext();
          }
        };
    _findNextAction.putValue(Action.ACCELERATOR_KEY, getKeystroke(activeKeymap,
        "de.galbevo.firstspirit.common.gui.ExtendedTextComponent_findNextAction"));
    _findNextAction.putValue(Action.SMALL_ICON, IconLibrary.getIcon("small_arrow_down"));
    keymapSupport.registerClientAction("de.galbevo.firstspirit.common.gui.ExtendedTextComponent_findNextAction", _findNextAction);

    _findPreviousAction = new AbstractAction(resourceBundle != null ? resourceBundle
        .getString("de.galbevo.common.gui.FindReplace_FindPrevious") : "find previous") {
          private static final long serialVersionUID = -6434431392581430685L;

          @Override
          public void actionPerformed(final ActionEvent e) {
            FindReplace.getInstance(ExtendedTextComponent.this, resourceBundle).findPrevious();
          }
        };
    _findPreviousAction.putValue(Action.ACCELERATOR_KEY, getKeystroke(activeKeymap,
        "de.galbevo.firstspirit.common.gui.ExtendedTextComponent_findPreviousAction"));
    _findPreviousAction.putValue(Action.SMALL_ICON, IconLibrary.getIcon("small_arrow_up"));
    keymapSupport.registerClientAction("de.galbevo.firstspirit.common.gui.ExtendedTextComponent_findPreviousAction", _findPreviousAction);

    // At most 10 undoable edits are kept; a failure to bind the undo/redo actions is only logged,
    // so construction still completes.
    _undoManager = new CompoundUndoManagerImpl(_jTextComponent);
    _undoManager.setLimit(10);
    try {
      _undoManager.bindActions();
    } catch (final RuntimeException e) {
      Logging.logWarning("undo/redo not available - " + e, ExtendedTextComponent.class);
    }

    // dispatch user settings model changes
    final ActionProcessor actionProcessor = LookUp.get(ActionProcessor.class);
    // Without a registered ActionProcessor no settings ever arrive, so _userSettings stays null
    // and line numbers stay on.
    if (actionProcessor != null) {
      final ModelChangeDispatcher dispatcher = new ModelChangeDispatcher();
      UserSettingsHandler.enrolForDispatchModel(dispatcher, new ModelChangeReceiver<UserSettingsModel>() {
        @Override
        public void onModelChange(final ActionProcess process, final UserSettingsModel model) {
          // Stores the new settings before reapplying, because updateLineNumbers reads
          // _userSettings on the event thread.
          _userSettings = model;
          updateLineNumbers();
        }
      });
      actionProcessor.register(dispatcher);
    }
    final Action deleteLineAction = new AbstractAction("delete line") {
      private static final long serialVersionUID = 3316274457817711030L;

      @Override
      public void actionPerformed(final ActionEvent e) {
        // Acts only when nothing is selected (dot equals mark); with a selection the action does
        // nothing.
        final int dot = _jTextComponent.getCaretPosition();
        final Caret caret = _jTextComponent.getCaret();
        if (dot == caret.getMark()) {
          final String text = _jTextComponent.getText();
          try {
            // Row bounds come from the view, so with line wrapping a row is the visible row.
            // Example for "ab\ncd" with caret row bounds 3..5: endPos equals the length, so
            // startPos becomes 2 and "\ncd" (3 chars) is removed.
            int startPos = Utilities.getRowStart(_jTextComponent, dot);
            int endPos = Utilities.getRowEnd(_jTextComponent, dot);

            // Includes the following line break when one exists; on the last row it takes the
            // preceding break instead, so no empty line is left behind.
            if (endPos < text.length()) {
              endPos++;
            } else if (endPos == text.length() && startPos > 0) {
              startPos--;
            }

            final int len = endPos - startPos;
            _jTextComponent.getDocument().remove(startPos, len);
            // Clamps the caret to the shortened text; in the example above it goes to min(5 - 3,
            // 2) = 2.
            _jTextComponent.setCaretPosition(Math.min(text.length() - len, startPos));
          } catch (final BadLocationException ex) {
            Logging.logError(ex.toString(), ex, ExtendedTextComponent.class);
          }
        }
      }

      @Override
      public boolean isEnabled() {
        // Enablement is read from the component each time, whatever setEnabled last set.
        return _jTextComponent.isEditable();
      }
    };
    keymapSupport.registerClientAction("de.galbevo.firstspirit.common.gui.ExtendedTextComponent_deleteLineAction", deleteLineAction);
    final Action duplicateLineAction = new AbstractAction("duplicate line") {
      private static final long serialVersionUID = 3316274457817711030L;

      @Override
      public void actionPerformed(final ActionEvent e) {
        final int dot = _jTextComponent.getCaret().getDot();
        if (dot == _jTextComponent.getCaret().getMark()) {
          final String text = _jTextComponent.getText();
          // Scans back from the character before the caret to the previous line break, or to 0.
          // Example: "ab\ncd" with dot 4 stops at 2, endPos becomes 5, and the fragment is "\ncd".
          int startPos = Math.max(0, dot - 1);
          while (startPos > 0 && text.charAt(startPos) != LINEBREAK_CHAR) {
            startPos--;
          }
          int endPos = text.indexOf(LINEBREAK_CHAR, startPos + 1);
          if (endPos < 0) {
            endPos = text.length();
          }

          try {
            String fragment = text.substring(startPos, endPos);
            // A first-line fragment has no leading break; one is prepended so the copy starts a
            // new line. For example "ab" at dot 1 becomes "\nab", inserted at 2.
            if (fragment.length() == 0 || fragment.charAt(0) != LINEBREAK_CHAR) {
              fragment = LINEBREAK_CHAR + fragment;
            }
            _jTextComponent.getDocument().insertString(endPos, fragment, null);
            // Moves the caret by the fragment length, keeping the same column in the copy: 4 + 3 =
            // 7 in the first example.
            _jTextComponent.setCaretPosition(dot + fragment.length());
          } catch (final BadLocationException ex) {
            Logging.logError(ex.toString(), ex, ExtendedTextComponent.class);
          }
        }
      }

      @Override
      public boolean isEnabled() {
        return _jTextComponent.isEditable();
      }
    };
    keymapSupport.registerClientAction("de.galbevo.firstspirit.common.gui.ExtendedTextComponent_duplicateLineAction",
        duplicateLineAction);
    // Parent changes trigger updateLineNumbers, since line numbers need a surrounding scroll pane.
    _jTextComponent.addHierarchyListener(this);

    final PropertyChangeListener listener = new PropertyChangeListener() {
      @Override
      public void propertyChange(final PropertyChangeEvent evt) {
        // Mirrors editability onto replace, the line actions and undo/redo; the find actions stay
        // enabled in read-only mode.
        final boolean editable = Boolean.TRUE.equals(evt.getNewValue());
        _replaceAction.setEnabled(editable);
        duplicateLineAction.setEnabled(editable);
        deleteLineAction.setEnabled(editable);
        _undoManager.getRedoAction().setEnabled(editable);
        _undoManager.getUndoAction().setEnabled(editable);
      }
    };
    jTextComponent.addPropertyChangeListener("editable", listener);
    // Fires once right away with the current value as both old and new value, so the initial state
    // is applied before any real change.
    listener.propertyChange(new PropertyChangeEvent(jTextComponent, "editable", Boolean.valueOf(jTextComponent.isEditable()),
        Boolean.valueOf(jTextComponent.isEditable())));
    // Running later means a popup set on the component during the current event is found and
    // extended instead of replaced.
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        initComponentPopupMenu();
      }
    });
  }

  /**
   * Converts the first shortcut of the keymap action through the keymap; returns null when the
   * action has no shortcuts.
   */
  private AWTKeyStroke getKeystroke(final Keymap activeKeymap, final String actionId) {
    final ShortcutSet<Shortcut> shortcutSet = activeKeymap.getAction(actionId).getShortcutSet();
    if (shortcutSet.size() > 0) {
      final Shortcut shortcut = shortcutSet.getFirst();
      final AWTKeyStroke keystroke = activeKeymap.convertKeystroke(KeymapUtil.getKeystroke(shortcut));
      return keystroke;
    }
    return null;
  }

  private void initComponentPopupMenu() {
    // An existing popup gets a separator and the search and undo entries appended; otherwise a new
    // menu named after this class and the component's string form is installed.
    JPopupMenu popup = _jTextComponent.getComponentPopupMenu();
    final String name = ExtendedTextComponent.class.getSimpleName() + "$" + _jTextComponent;
    if (popup == null) {
      popup = new CustomPopupMenu(name);
      _jTextComponent.setComponentPopupMenu(popup);
    } else {
      popup.addSeparator();
    }
    popup.add(_findAction);
    popup.add(_replaceAction);
    popup.add(_findNextAction);
    popup.add(_findPreviousAction);
    popup.add(_undoManager.getUndoAction());
    popup.add(_undoManager.getRedoAction());
  }

  /*
   * TransferDataProvider implementation
   */

  @Override
  public Collection<TransferDataItem<String>> getTransferableDataItems() {
    final String selectedText;
    try {
      // Returns an empty list when nothing is selected, or when the selection lookup throws during
      // a concurrent change.
      selectedText = _jTextComponent.getSelectedText();
      if (selectedText == null) {
        return Collections.emptyList();
      }
    } catch (final IllegalArgumentException e) {
      Logging
      .logDebug(
              "IllegalArgumentException while getting selected text. No problem, returning empty collection. May happen due to an concurrent change - is an valid state.",
              ExtendedTextComponent.class);
      return Collections.emptyList();
    }
    // Later on the event thread, the preview renderer (created here if needed) receives the
    // current editor kit of an editor pane.
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        if (_jTextComponent instanceof JEditorPane) {
          ((JEditorPane) _getPreviewRenderer()).setEditorKit(((JEditorPane) _jTextComponent).getEditorKit());
        }
      }
    });
    // The icon is produced lazily by createPreviewIcon; once it exists, the renderer's text is set
    // to the selection captured at call time.
    final SimpleTransferDataItem<String> dataItem = SimpleTransferDataItem.from(selectedText, null, new LazyIcon.IconProducerAdapter() {
      @Override
      public Icon create() {
        return createPreviewIcon(_jTextComponent);
      }

      @Override
      public void done(final Icon icon) {
        _previewRenderer.setText(selectedText);
      }
    });
    // Passes the editor pane's content type along so receivers can tell what kind of text the item
    // holds.
    if (_jTextComponent instanceof JEditorPane) {
      final String contentType = ((JEditorPane) _jTextComponent).getEditorKit().getContentType();
      dataItem.setTextContentType(contentType);
    }
    dataItem.setComponent(_previewRenderer);
    return Collections.singletonList(dataItem);
  }

  // --------------------------------------------------------- removable implementation --

  @Override
  public void eraseFlavorMappedDataItems(final DataFlavor flavor) {
    // Called to erase moved data; the flavor is ignored and the current selection is removed, but
    // only while the component is editable.
    if (_jTextComponent.isEditable()) {
      // erase data from user selected flavor mapped data items
      _jTextComponent.replaceSelection("");
    }
  }

  @Override
  public boolean isEraseSupporting() {
    return true;
  }

  // --------------------------------------------------------- secondary --

  private Icon createPreviewIcon(final JTextComponent textComponent) {
    // Ensures _previewRenderer exists, because the thumbnail is rendered with it.
    _getPreviewRenderer();

    final String selectedText = textComponent.getSelectedText();
    if (selectedText != null) {
      // limit text length
      final int length = selectedText.length();
      // Caps the preview at 2000 characters; a 5000-character selection is cut to its first 2000
      // plus two line breaks.
      final int selectionEnd = length > 2000 ? 2000 : length;
      final String text = selectedText.substring(0, selectionEnd) + "\n\n";

      // create Thumbnail (please take care of the "correct" initialization order)
      return ImageUtil.stringToThumbnail(text, _previewRenderer);
    }
    // No selection means no preview icon.
    return null;
  }

  private JTextComponent _getPreviewRenderer() {
    if (_previewRenderer == null) {
      // The editor kit is cloned, so the renderer and the source pane do not share one kit
      // instance.
      final JEditorPane pane = new FsEditorPane(false);
      pane.setBorder(null);

      // copy the editorKit from the textComponent to the previewRenderer
      if (_jTextComponent instanceof JEditorPane) {
        final EditorKit editorKit = ((JEditorPane) _jTextComponent).getEditorKit();
        pane.setEditorKit((EditorKit) editorKit.clone());
      }

      // Wrapping the pane gives the preview the same setup; its own preview renderer is created
      // only on demand, so this does not recurse at construction.
      _previewRenderer = new ExtendedTextComponent(pane).getComponent();
    }
    return _previewRenderer;
  }

  // --------------------------------------------------------- TransferDataHandler implementation --

  @Override
  public boolean acceptTransfer(final TransferEvent transferEvent) {
    // rejects if already consumed
    if (!transferEvent.isConsumed()
        && (transferEvent.isDataFlavorSupported(TransferAgentImpl.get().getPlainTextType().getDataFlavor()) || transferEvent
        .isDataFlavorSupported(TransferAgentImpl.get().getStringType().getDataFlavor()))) {
      // Accepts only unconsumed events offering plain text or string flavors, keeping the event's
      // own action; an event offering only the block flavor is rejected.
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

    // first: try fs data flavor (block selection)
    if (transferEvent.isDataFlavorSupported(FsTransferable.FS_DATA_FLAVOR)) {
      try {
        final FsTransferable<?> fsTransferable = (FsTransferable<?>) transferable.getTransferData(
            FsTransferable.FS_DATA_FLAVOR);
        final DataFlavor dataFlavor = TransferAgentImpl.get().getPlainTextType().getDataFlavor();
        if (fsTransferable.isDataFlavorSupported(dataFlavor)) {
          // do merging
          _undoManager.setMergeMode(true);
          try {
            final int position;
            if (transferEvent.isDragAndDropEvent()) {
              final Point location = transferEvent.getLocation();
              // A drop uses the model offset under the pointer, or the document end without a
              // location; paste uses the caret.
              position = location != null ? _jTextComponent.viewToModel(location) : _jTextComponent.getDocument().getLength();
            } else {
              position = _jTextComponent.getCaretPosition();
            }
            // The position is read back through the marker and the marker is released in finally,
            // whether or not the insert succeeds.
            final VirtualCaretMarker caret = new VirtualCaretMarker(_jTextComponent, position);
            try {
              final List<? extends TransferDataItem<?>> transferItemForAllFlavors = fsTransferable
                  .getTransferDataAsList(dataFlavor);
              handleTextTransfer(transferEvent, transferItemForAllFlavors, caret.getCurrentPosition());
              return true;
            } finally {
              caret.release();
            }
          } finally {
            _undoManager.setMergeMode(false);
          }
        }
      } catch (final UnsupportedFlavorException e) {
        // fall back to the plain text handling below
      } catch (final IOException e) {
        // fall back to the plain text handling below
      }
    }

    // try plain text (control character) type
    final DataFlavor dataFlavor;
    // Plain text is preferred over the string flavor when both are offered.
    if (transferEvent.isDataFlavorSupported(plainTextFlavor)) {
      dataFlavor = plainTextFlavor;
    } else if (transferEvent.isDataFlavorSupported(stringFlavor)) {
      dataFlavor = stringFlavor;
    } else {
      dataFlavor = null;
    }
    if (dataFlavor != null) {
      try {
        final Object transferData = transferEvent.getTransferable().getTransferData(dataFlavor);
        String transferString = null;
        // Reader data is re-read through TransferUtil from the transferable, and String data is
        // used directly; any other type is skipped, yet the method still returns true.
        if (transferData instanceof StringReader) {
          transferString = TransferUtil.readTextElement(dataFlavor, transferable);
        } else if (transferData instanceof String) {
          transferString = (String) transferData;
        }
        if (transferString != null) {
          final List<TransferDataItem<?>> dataItems = Collections.<TransferDataItem<?>> singletonList(SimpleTransferDataItem
              .from(transferString));
          final int position;
          if (transferEvent.isDragAndDropEvent()) {
            final Point location = transferEvent.getLocation();
            position = location != null ? _jTextComponent.viewToModel(location) : _jTextComponent.getDocument().getLength();
          } else {
            position = _jTextComponent.getCaretPosition();
          }
          handleTextTransfer(transferEvent, dataItems, position);
        }
      } catch (final Exception e) {
        // Every failure on this path is logged, and true is still returned because a supported
        // flavor was present.
        Logging.logError(" *** - " + e, e, ExtendedTextComponent.class);
      }
      return true;
    }
    // False only when no usable flavor was offered at all.
    return false;
  }

  @Override
  public boolean hasTransferLock() {
    return _jTextComponent.isEditable();
  }

  @Override
  public void setTransferLock(final boolean lock) {
    // The same message serves as dialog title and text; only a YES answer makes the component
    // editable, otherwise it stays as is.
    final String message = _resourceBundle != null ? _resourceBundle.getString(
        "de.galbevo.firstspirit.client.Toolbar.tooltip.view")
        : "Switch to Edit mode";
        final int lockConfirm = CMSDialog.showYesNoDialog(message, message);
        if (lockConfirm != CMSDialog.YES) {
          return;
        }
        _jTextComponent.setEditable(true);
  }

  private void handleTextTransfer(final TransferEvent transferEvent, final List<? extends TransferDataItem<?>> commodities,
      final int insertPosition) {
    // Stops at the first item whose data is not a String, and inserts only the first non-empty
    // string.
    for (final TransferDataItem<?> commodity : commodities) {
      final Object data = commodity.getData();
      if (!(data instanceof String)) {
        return;
      }
      final String text = String.valueOf(data);
      if (!text.isEmpty()) {
        // check the required caret position
        if (!transferEvent.replace() || _jTextComponent.getSelectedText() == null) {
          _jTextComponent.setCaretPosition(insertPosition);
        }
        // replace any selected text by the new text
        _jTextComponent.replaceSelection(text);
        // return after the first match - is enough
        return;
      }
    }
  }

  // ---------------------------------------------------------

  @Override
  public JTextComponent getComponent() {
    return _jTextComponent;
  }

  @Override
  public CharSequence getCharSequence() {
    return _jTextComponent.getText();
  }

  @Override
  public boolean isSearchable() {
    return true;
  }

  @Override
  public boolean canReplace() {
    return _jTextComponent.isEditable();
  }

  @Override
  public void setSelection(final int start, final int end) {
    // Places the caret at start and moves it to end, so the selection spans start..end with the
    // dot at end.
    _jTextComponent.requestFocus();
    _jTextComponent.setCaretPosition(start);
    _jTextComponent.moveCaretPosition(end);
    try {
      final Rectangle r1 = _jTextComponent.modelToView(start);
      final Rectangle r2 = _jTextComponent.modelToView(end);
      if (r1 != null && r2 != null) {
        // Scrolls to a box spanning both offsets with a 10-pixel margin. Example: start at
        // (50,100) and end at (120,116) gives x=40, y=90, width 90, height 36.
        r1.width = r2.x - r1.x + 20;
        r1.height = r2.y - r1.y + 20;
        r1.x -= 10;
        r1.y -= 10;
        _jTextComponent.scrollRectToVisible(r1);
      }
    } catch (final BadLocationException e) {
      // nothing to do
    }

    _jTextComponent.getCaret().setSelectionVisible(true);
  }

  @Override
  public void resetHighlights() {
    // Removes only the tagged highlights and clears the list so they are not removed twice, then
    // collapses the selection.
    final Highlighter highlighter = _jTextComponent.getHighlighter();
    for (final Object tag : _highlightTags) {
      highlighter.removeHighlight(tag);
    }
    _highlightTags.clear();
    final Caret caret = _jTextComponent.getCaret();
    // Selecting an empty range at the dot clears the find selection.
    _jTextComponent.select(caret.getDot(), caret.getDot());
  }

  @Override
  public boolean replace(final int start, final int end, final String replacement) {
    // Remove and insert run in merge mode, which is reset in finally. The method returns true when
    // the document rejects the offsets and false after a replacement.
    try {
      _undoManager.setMergeMode(true);
      _jTextComponent.getDocument().remove(start, end - start);
      _jTextComponent.getDocument().insertString(start, replacement, null);
    } catch (final BadLocationException e) {
      return true;
    } finally {
      _undoManager.setMergeMode(false);
    }
    return false;
  }

  @Override
  public void startReplaceAll(final String actionName) {
    // nothing to do
  }

  @Override
  public void finishReplaceAll() {
    // nothing to do
  }

  @Override
  public int getCaretOffset(final boolean forward) {
    // Forward searches continue from the selection end and backward searches from its start; with
    // dot 10 and mark 4 that is 10 or 4.
    if (forward) {
      return Math.max(_jTextComponent.getCaret().getDot(), _jTextComponent.getCaret().getMark());
    } else {
      return Math.min(_jTextComponent.getCaret().getDot(), _jTextComponent.getCaret().getMark());
    }
  }

  @Override
  public void addHighlight(final int start, final int end) {
    final Highlighter highlighter = _jTextComponent.getHighlighter();
    // Each highlight gets a new painter in the shared highlight color; offsets the highlighter
    // rejects are skipped silently.
    final Highlighter.HighlightPainter painter = new DefaultHighlighter.DefaultHighlightPainter(GuiUtil.HIGHLIGHT_COLOR);
    try {
      _highlightTags.add(highlighter.addHighlight(start, end, painter));
    } catch (final BadLocationException e) {
      return;
    }
  }

  @Override
  public void hierarchyChanged(final HierarchyEvent e) {
    // Reacts only to parent changes, the events that can put the component into or out of a scroll
    // pane.
    if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0) {
      updateLineNumbers();
    }
  }

  private void updateLineNumbers() {
    final Container parent = _jTextComponent.getParent();
    if (parent != null) {
      // The grandparent is expected to be a scroll pane (viewport, then scroll pane). Any other
      // container there is ignored.
      final JScrollPane scrollPane = parent.getParent() instanceof JScrollPane ? (JScrollPane) parent.getParent() : null;
      if (scrollPane != null) {
        EventDispatchThreadHelper.invokeLater(new Runnable() {
          @Override
          public void run() {
            // Null settings count as "show". When line numbers are hidden, the row header and the
            // corner filler are cleared.
            if (_userSettings == null || _userSettings.showLineNumbers()) {
              LineNumberExtender.installOn(_jTextComponent);
              final JPanel lowerLeft = new JPanel();
              lowerLeft.setOpaque(true);
              lowerLeft.setBackground(LINE_NUMBER_BACKGROUND_COLOR);
              scrollPane.setCorner(JScrollPane.LOWER_LEFT_CORNER, lowerLeft);
            } else {
              scrollPane.setRowHeaderView(null);
              scrollPane.setCorner(JScrollPane.LOWER_LEFT_CORNER, null);
            }
          }
        });
      }
    }
  }
}
