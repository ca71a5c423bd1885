/*
 * Wraps a syntax-highlighting JEditorPane in a scroll pane and adds editing behaviour on top:
 * find/replace, undo/redo, clipboard, line-number and line-operation extenders, auto-indenting
 * Enter, Tab/Shift+Tab block indentation, a context menu that a source-view plugin can extend each
 * time it opens, and string drag-and-drop. getEditor builds the editor lazily, and getComponent
 * builds the extenders, scroll pane and listeners. So getComponent must run before setEnabled,
 * setSourceViewPlugin, setVisible, getAction or setText, which use those fields directly. Each
 * document edit sets a changed flag, notifies the registered SignalListeners and refreshes action
 * states. Caret and scroll position are kept in a ViewPoint and restored after a text reload or
 * re-parenting, and an AtomicBoolean stops that capture while new text loads.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.agency.SourceViewAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.common.gui.HelpContext;
import de.galbevo.firstspirit.common.gui.SyntaxHelpContextSupport;
import de.galbevo.firstspirit.common.gui.TextComponentCurrentLineHighlighter;
import de.galbevo.firstspirit.common.gui.VirtualCaretMarker;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.swing.text.CutCopyPasteExtender;
import de.galbevo.firstspirit.ui.common.swing.text.FindReplaceExtender;
import de.galbevo.firstspirit.ui.common.swing.text.LineNumberExtender;
import de.galbevo.firstspirit.ui.common.swing.text.LineOperationExtender;
import de.galbevo.firstspirit.ui.common.swing.text.ReplaceSupporting;
import de.galbevo.firstspirit.ui.common.swing.text.UndoRedoExtender;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferException;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

import jsyntaxpane.SyntaxDocument;
import jsyntaxpane.SyntaxHelpContext;

/**
 * Syntax highlighting text area with undo/redo, find/replace, clipboard, line number and line operation support.
 */
public class SyntaxArea {
    /**
     * Background used while editing is disabled; setEnabled switches between this and white.
     */
    private final static Color DISABLED_COLOR = new Color(245, 245, 245);
    /**
     * Indentation unit the tab action inserts and strips; a single tab character, so its length is
     * 1.
     */
    private final static String INDENT_CHAR = "\t";
    /**
     * Name the editor gets for GUI tests through GuiUtil.setGuiTestName.
     */
    public static final String SYNTAX_EDITOR = "syntaxEditor";

    private final EditorKit _syntaxKit;
    private final SpecialistsBroker _broker;

    /**
     * Listeners called on each document change; addIfAbsent keeps out duplicates, and the
     * copy-on-write list lets a listener add or remove listeners while onChange is iterating.
     */
    private final CopyOnWriteArrayList<SignalListener> _changeListeners;
    /**
     * The caret and scroll-bar listeners record the viewpoint only while this is true; it starts
     * false and only setText's deferred task sets it, so nothing is recorded from those events
     * before text has been set once.
     */
    private final AtomicBoolean _observeViewPoint;
    /**
     * Set by every insert, remove or attribute change through onChange, cleared only by
     * beUnchanged.
     */
    private boolean _changed;
    /**
     * Starts false, so until setEnabled(true) is called, replaceSelection and the supplier's erase
     * do nothing and the extenders receive false in updateActionStates.
     */
    private boolean _enabled;
    /**
     * Null until the first save, in which case restoreViewPoint puts the caret at offset 0
     * instead.
     */
    private ViewPoint _viewPoint;                   // Persists the scroll pane viewpoint
    private JComponent _component;                  // The component returned by getComponent()
    private WheelingScrollPane _scrollPane;         // The scroll pane containing the editor
    private SyntaxEditorPane _editor;               // The text editor based on JEditorPane
    private LineNumberExtender _lineNumbers;        // The line number extender
    private UndoRedoExtender _undoRedo;             // The undo/redo extender
    private CutCopyPasteExtender _cutCopyPaste;     // The clipboard extender
    private FindReplaceExtender _findReplace;       // The find/replace extender
    private LineOperationExtender _lineOperations;  // The line op extender

    private Action _breakAction;                                // Breaking behaviour
    private Action _tabAction;                                  // Tab stops
    private SourceViewAgent.SourceViewPlugin _sourceViewPlugin; // Source view plugin to be used.


    /**
     * Creates an empty textual document-area using the given syntax-profile for highlighting.
     *
     * @param syntaxKit The syntax profile.
     * @param broker    The specialists broker.
     */
    public SyntaxArea(final EditorKit syntaxKit, final SpecialistsBroker broker) {
        // Only stores the collaborators; no Swing component exists until getEditor or getComponent
        // is called.
        _syntaxKit = syntaxKit;
        _broker = broker;
        _changeListeners = new CopyOnWriteArrayList<SignalListener>();
        _observeViewPoint = new AtomicBoolean();
    }

    /**
     * Returns a scroll pane containing the visual editor-component.
     */
    public JComponent getComponent() {
        // Built once; later calls return the same scroll pane, so extenders and listeners are
        // installed only once.
        if (_component == null) {
            _component = createComponent();
        }
        return _component;
    }

    private JComponent createComponent() {
        final JTextComponent editor = getEditor();

        // Each extender is installed on the same editor and kept in a field; updateActionStates,
        // getAction and the compound-edit actions use them afterwards.
        _findReplace = FindReplaceExtender.installOn(editor, _broker);
        _undoRedo = UndoRedoExtender.installOn(editor, _broker);
        _cutCopyPaste = CutCopyPasteExtender.installOn(editor, _broker);
        _lineNumbers = LineNumberExtender.installOn(editor, _broker);
        _lineOperations = LineOperationExtender.installOn(editor);

        // INITIALISE DEFAULT BEHAVIOUR PATTERNS
        editor.getActionMap().put("insert-break", getBreakAction());
        editor.getActionMap().put("insert-tab", getTabAction());
        // Shift+Tab goes to the same action, which reads the Shift modifier from the event to
        // choose between indenting and outdenting.
        editor.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK), "insert-tab");
        // The menu takes its fixed items from the extenders through getAction, so it must be built
        // after they are installed above.
        editor.setComponentPopupMenu(createContextMenu());
        editor.putClientProperty("DragRecognitionSupportEnabled", Boolean.TRUE);

        // Setup of change listeners
        editor.getCaret().addChangeListener(e -> {
            updateActionStates();
            if (_observeViewPoint.get()) {
                saveViewPoint();
            }

            if (!editor.isFocusOwner()) {
                editor.requestFocusInWindow();
            }
        });

        // Configure the "wheeling" scroll pane
        _scrollPane = new WheelingScrollPane(editor, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // When the scroll pane loses its parent the current viewpoint is saved, and when it gets a
        // new parent the saved one is restored, so caret and scroll position survive re-parenting.
        _scrollPane.addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) == HierarchyEvent.PARENT_CHANGED) {
                if (e.getComponent().getParent() == null) {
                    saveViewPoint();
                } else {
                    restoreViewPoint();
                }
            }
        });
        // Scrolls 10 pixels per unit step of the vertical scroll bar.
        _scrollPane.getVerticalScrollBar().setUnitIncrement(10);
        // Records the viewpoint only when a thumb drag ends (TRACK with valueIsAdjusting false),
        // not for each intermediate value, and only while observation is on.
        _scrollPane.getVerticalScrollBar().addAdjustmentListener(e -> {
            if (_observeViewPoint.get() && e.getID() == AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED) {
                if (e.getAdjustmentType() == AdjustmentEvent.TRACK && !e.getValueIsAdjusting()) {
                    saveViewPoint();
                }
            }
        });

        return _scrollPane;
    }

    private JPopupMenu createContextMenu() {
        // Popup whose top entries are rebuilt on each show: plugin context actions are inserted
        // before the fixed items and removed again when it hides.
        JPopupMenu menu = new JPopupMenu() {
            // Number of plugin items plus separator that the last show inserted at the top;
            // setVisible(false) removes exactly this many from index 0.
            int _countAddedMenuItems = 0;

            @Override
            public void show(Component invoker, int x, int y) {
                _countAddedMenuItems = 0;
                SourceViewAgent sourceViewAgent = _broker.requestSpecialist(SourceViewAgent.TYPE);
                // Plugin actions are offered only when the source-view agent reports this menu's
                // invoker as its active editor.
                if (sourceViewAgent != null && sourceViewAgent.getActiveEditor() == invoker) {
                    SourceViewAgent.SourceViewPlugin plugin = sourceViewAgent.getSourceViewPlugin();
                    if (plugin != null) {
                        Point rowColumn = GuiUtil.convertPointToRowColumn((JTextComponent) invoker, new Point(x, y));
                        List<Action> contextActions = plugin.getContextActions(rowColumn.x, rowColumn.y);
                        // Example: with two plugin actions they land at indices 0 and 1 and a
                        // separator at 2, leaving the counter at 3; with none nothing is inserted
                        // and the counter stays 0.
                        if (!contextActions.isEmpty()) {
                            for (Action contextAction : contextActions) {
                                add(new JMenuItem(contextAction), _countAddedMenuItems);
                                _countAddedMenuItems++;
                            }
                            add(new JPopupMenu.Separator(), _countAddedMenuItems);
                            _countAddedMenuItems++;
                        }
                    }
                }
                // The standard show runs after the insertion, so the popup appears with the added
                // entries.
                super.show(invoker, x, y);
            }

            @Override
            public void setVisible(boolean value) {
                // After hiding, removes the counted entries from the top; index 0 is removed
                // repeatedly because each removal shifts the rest up.
                super.setVisible(value);
                if (!value) {
                    while (_countAddedMenuItems > 0) {
                        this.remove(0);
                        _countAddedMenuItems--;
                    }
                }
            }
        };

        // the items
        menu.add(getAction(EditAction.CUT));
        menu.add(getAction(EditAction.COPY));
        menu.add(getAction(EditAction.PASTE));
        menu.addSeparator();
        menu.add(getAction(EditAction.FIND));
        menu.add(getAction(EditAction.REPLACE));
        menu.add(getAction(EditAction.FIND_NEXT));
        menu.add(getAction(EditAction.FIND_PREVIOUS));
        menu.addSeparator();
        menu.add(getAction(EditAction.UNDO));
        menu.add(getAction(EditAction.REDO));

        return menu;
    }

    /**
     * Returns the editor text-component.
     */
    public JTextComponent getEditor() {
        // Created once and shared by getComponent and the public text methods.
        if (_editor == null) {
            _editor = createEditor();
        }
        return _editor;
    }

    private SyntaxEditorPane createEditor() {
        final SyntaxEditorPane editor = new SyntaxEditorPane();

        // CONFIGURE EDITOR
        editor.setSelectionColor(FsColors.Font.SELECTION_BACKGROUND);
        editor.setSelectedTextColor(FsColors.Font.SELECTION_FOREGROUND);
        editor.setName("editor");

        // Setup of default syntax pattern
        if (_syntaxKit != null) {
            // Setting the kit installs a new document, so the property and listeners below must be
            // added afterwards; added earlier, they would sit on the discarded document. Without a
            // kit the pane keeps JEditorPane's default kit.
            editor.setEditorKit(_syntaxKit);
        }

        // Setup behaviour of the editor
        editor.setRequestFocusEnabled(true);
        // Stores "\n" under the document's end-of-line property.
        editor.getDocument().putProperty("__EndOfLine__", "\n");
        // Inserts and removes are routed to changedUpdate, so every kind of document event ends in
        // onChange.
        editor.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            public void removeUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            public void changedUpdate(DocumentEvent e) {
                onChange();
            }
        });
        // Each undoable edit queues an action-state refresh with invokeLater, so it runs after the
        // current event has been handled.
        editor.getDocument().addUndoableEditListener(ignored -> SwingUtilities.invokeLater(this::updateActionStates));

        // Configure appearance of the editor
        final boolean rtl = ComponentOrientation.RIGHT_TO_LEFT.equals(editor.getComponentOrientation());
        editor.setBorder(BorderFactory.createEmptyBorder(0, rtl ? 1 : 0, 0, rtl ? 0 : 1));

        GuiUtil.setGuiTestName(editor, SYNTAX_EDITOR);

        // activate highlighting of current line
        TextComponentCurrentLineHighlighter.install(editor);

        return editor;
    }

    /**
     * Initializes the transfer-support of the syntax-area.
     */
    public void initTransferHandling(final TransferHost transferHost) {
        // The TransferAgent provides the transfer types that the supplier and consumer are
        // registered for.
        TransferAgent transferAgent = _broker.requireSpecialist(TransferAgent.TYPE);

        // Supplier setup
        TransferHost.Supplier<String> stringSupplier = new StringTransferSupplier();
        // Drags and copies from the editor offer the selected text as plain text.
        transferHost.registerSupplier(getEditor(), stringSupplier, transferAgent.getPlainTextType());

        // Consumer setup
        TransferHost.Consumer consumer = new StringTransferConsumer();
        // Drops and pastes accept the string or the plain-text type; StringTransferConsumer tries
        // them in that same order.
        transferHost.registerConsumer(getEditor(), consumer, transferAgent.getStringType(), transferAgent.getPlainTextType());
    }

    /**
     * Requires getComponent to have run, since _lineNumbers is created there; the plugin is also
     * kept for setAdjusting.
     */
    public void setSourceViewPlugin(SourceViewAgent.SourceViewPlugin sourceViewPlugin) {
        _lineNumbers.setSourceViewPlugin(sourceViewPlugin);
        _sourceViewPlugin = sourceViewPlugin;
    }

    /**
     * Sets a flag if the document is able to be changed.
     */
    public void setEnabled(final boolean enable) {
        // Needs the component to exist, because _editor, _lineNumbers and _lineOperations are used
        // directly.
        _enabled = enable;
        _editor.setEditable(enable);
        _lineNumbers.setEnabled(enable);
        _lineOperations.setEnabled(enable);

        // Passes the new flag to the extenders so their edit actions are enabled or disabled along
        // with the editor.
        updateActionStates();

        if (enable) {
            _editor.setBackground(Color.WHITE);
        } else {
            _editor.setBackground(DISABLED_COLOR);
        }
    }

    /**
     * Does nothing before getComponent has built the extenders, since the undo and document
     * listeners can call it earlier; find/replace and undo/redo get the enabled flag, while the
     * clipboard extender decides on its own.
     */
    public void updateActionStates() {
        if (_component != null) {
            _findReplace.updateActionStates(_enabled);
            _undoRedo.updateActionStates(_enabled);
            _cutCopyPaste.updateActionStates();
        }
    }

    /**
     * Shows or hides the scroll pane containing the editor.
     */
    public void setVisible(final boolean visible) {
        _scrollPane.setVisible(visible);
    }

    /**
     * Sets the current text-input of the text-area.
     */
    public void setText(final String text) {
        // Observation is switched off before the text changes, so the caret moves caused by
        // setText are not recorded over the saved viewpoint.
        _observeViewPoint.set(false);
        // Replacing the text fires document events, so onChange sets the changed flag and
        // isChanged returns true until beUnchanged is called.
        _editor.setText(text);
        // The undo history is reset so the loaded text cannot be undone.
        _undoRedo.reset();

        // Restores the viewpoint and only in a later event-queue turn switches observation back
        // on, so events queued by the text change and the restore do not overwrite it.
        EventDispatchThreadHelper.invokeLater(() -> {
            restoreViewPoint();
            EventDispatchThreadHelper.invokeLater(() -> _observeViewPoint.set(true), true);
        });
    }

    /**
     * Returns the current text-input of the text-area.
     */
    public String getText() {
        return _editor.getText();
    }

    /**
     * Returns the current selected text-input of the text-area.
     */
    public String getSelectedText() {
        return _editor.getSelectedText();
    }

    /**
     * Deselects the current selected text-input of the text-area.
     */
    public void clearSelection() {
        // Collapses the selection onto the caret's dot, leaving the caret where it was.
        final int caretPosition = _editor.getCaretPosition();
        _editor.select(caretPosition, caretPosition);
    }

    /**
     * Restores the saved viewpoint, or moves the caret to the start if none was saved.
     */
    private void restoreViewPoint() {
        // Does nothing before the editor exists; ViewPoint.restore applies the caret and scroll
        // values asynchronously.
        if (_editor != null) {
            if (_viewPoint != null) {
                _viewPoint.restore(_editor, _scrollPane);
            } else {
                _editor.setCaretPosition(0);
            }
        }
    }

    /**
     * Persists the current viewpoint.
     */
    private void saveViewPoint() {
        if (_editor != null) {
            // The ViewPoint is created on the first save and reused afterwards, so only one
            // viewpoint is kept at a time.
            if (_viewPoint == null) {
                _viewPoint = new ViewPoint();
            }
            _viewPoint.save(_editor, _scrollPane);
        }
    }

    /**
     * Adds a modification listener to the text-area to notify if text-changing events occured.
     */
    public void addChangeListener(final SignalListener listener) {
        // A listener already registered is not added twice, so each one is called once per change.
        _changeListeners.addIfAbsent(listener);
    }

    /**
     * Removes a modification listener from the text-area.
     */
    public void removeChangeListener(final SignalListener listener) {
        _changeListeners.remove(listener);
    }

    /**
     * Calls the registered modification listeners on call.
     */
    private void onChange() {
        // Runs synchronously on each document event; listeners are called in registration order,
        // and the action refresh is deferred to the event thread.
        _changed = true;
        for (SignalListener changeListener : _changeListeners) {
            changeListener.onEvent();
        }

        EventDispatchThreadHelper.invokeLater(this::updateActionStates);
    }

    /**
     * Setzt das Modified-Flag auf false.
     */
    public void beUnchanged() {
        // Clears the flag set by onChange; the next document change sets it again.
        _changed = false;
    }

    /**
     * Returns true, if the modified flag is active.
     */
    public boolean isChanged() {
        return _changed;
    }

    /**
     * Replaces the current text selection with the given text.
     */
    public void replaceSelection(final String text) {
        // Ignored while disabled, so programmatic replacements also obey setEnabled(false).
        if (_enabled) {
            _editor.replaceSelection(text);
        }
    }

    /**
     * Selects the range of text between start and end offset and adjusts the caret position accordingly.
     */
    public void setSelection(final int start, final int end) {
        // setCaretPosition first moves both dot and mark to start, clearing any old selection
        // before the new bounds are set.
        _editor.setCaretPosition(start);
        _editor.setSelectionStart(start);
        _editor.setSelectionEnd(end);
    }

    /**
     * Activates the input focus for the text-area.
     */
    public void requestFocus() {
        _editor.requestFocus();
    }

    /**
     * Returns the break-action for the syntax-area.
     *
     * @return Returns a implementation class for the common use of the break-action.
     */
    private Action getBreakAction() {
        if (_breakAction == null) {
            _breakAction = new TextAction("insert-break") {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(final ActionEvent ae) {
                    // Gives error feedback and returns without editing when the editor is
                    // read-only or disabled.
                    final JTextComponent comp = _editor;
                    if (!comp.isEditable() || !comp.isEnabled()) {
                        UIManager.getLookAndFeel().provideErrorFeedback(comp);
                        return;
                    }

                    // Merge mode is on for the newline and the copied indentation, and the finally
                    // block turns it off even when an offset is rejected.
                    _undoRedo.setMergeMode(true);
                    _editor.replaceSelection("\n");
                    try {
                        // take over the leading whitespace of the previous line
                        final String text = _editor.getText(0, _editor.getCaretPosition());
                        final StringBuilder sb = new StringBuilder();
                        // If the previous line is the document's first line, no newline precedes
                        // it, the loop copies nothing and an empty string is inserted.
                        for (int i = text.length() - 2; i >= 0; i--) {
                            if (text.charAt(i) == '\n') {
                                // Copying stops at the first non-whitespace character or just
                                // before the new newline, so an all-blank previous line is copied
                                // whole.
                                for (int j = i + 1; j < text.length() - 1; j++) {
                                    final char c = text.charAt(j);
                                    if (!Character.isWhitespace(c)) {
                                        break;
                                    }
                                    sb.append(c);
                                }
                                break;
                            }
                        }

                        final String additionalSpace = sb.toString();
                        _editor.getDocument().insertString(_editor.getCaret().getDot(), additionalSpace, null);
                    } catch (final BadLocationException e) {
                        Logging.logError("SyntaxArea.actionPerformed() - " + e, e, SyntaxArea.class);
                    } finally {
                        _undoRedo.setMergeMode(false);
                    }
                }
            };
        }
        return _breakAction;
    }

    /**
     * Returns the tab-action for the syntax-area.
     *
     * @return The implementation class for the common use of the tab-action.
     */
    private Action getTabAction() {
        if (_tabAction == null) {
            _tabAction = new AbstractAction("insert-tab") {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(final ActionEvent ae) {
                    // Shift means outdent and anything else means indent; the Shift+Tab binding
                    // reaches this action with the modifier set.
                    boolean indent = (ae.getModifiers() & ActionEvent.SHIFT_MASK) == 0;
                    try {
                        if (_editor.getSelectedText() == null) {
                            // Without a selection a single tab is inserted at the caret.
                            _editor.getDocument().insertString(_editor.getCaretPosition(), INDENT_CHAR, null);
                        } else {
                            _undoRedo.setMergeMode(true);
                            // Widens the selection to whole lines: start walks back to the
                            // preceding newline or to offset 0, end forward to the next newline or
                            // the document end.
                            int start = _editor.getSelectionStart();
                            while (start > 0) {
                                if ("\n".equals(_editor.getText(start, 1))) {
                                    break;
                                }
                                start--;
                            }

                            int end = _editor.getSelectionEnd();
                            while (end < _editor.getDocument().getLength()) {
                                if ("\n".equals(_editor.getText(end, 1))) {
                                    break;
                                }
                                end++;
                            }

                            // The range then begins with that preceding newline, so replacing "\n"
                            // by "\n\t" indents each line after it. Example: in "a\nb\nc" with "b"
                            // selected, start becomes 1 and end 3, "\nb" turns into "\n\tb",
                            // giving "a\n\tb\nc" with "\tb" selected at offsets 2 to 4.
                            final String text = _editor.getText(start, end - start);
                            String newText;
                            if (indent) {
                                newText = StringUtil.replaceInString(text, "\n", "\n" + INDENT_CHAR);
                            } else {
                                // When the range starts at offset 0 with a tab, no newline
                                // precedes that tab, so it is stripped separately; each "\n\t"
                                // then becomes "\n".
                                if (text.startsWith(INDENT_CHAR)) {
                                    newText = StringUtil.replaceInString(text.substring(INDENT_CHAR.length()), "\n" + INDENT_CHAR, "\n");
                                } else {
                                    newText = StringUtil.replaceInString(text, "\n" + INDENT_CHAR, "\n");
                                }
                            }
                            // The old range is removed and the rewritten one inserted at the same
                            // offset, both under merge mode.
                            _editor.getDocument().remove(start, end - start);
                            _editor.getDocument().insertString(start, newText, null);
                            // The new selection starts one past start, which skips the leading
                            // newline when the range begins with one, and ends at the end of the
                            // inserted text.
                            _editor.setSelectionStart(start + 1);
                            _editor.setSelectionEnd(start + newText.length());
                        }
                    } catch (final BadLocationException e) {
                        Logging.logError("SyntaxArea.actionPerformed() - " + e, e, SyntaxArea.class);
                    } finally {
                        _undoRedo.setMergeMode(false);
                    }
                }
            };
        }
        return _tabAction;
    }

    /**
     * Returns the action which might be bound to the given edit-operation.
     *
     * @param editAction The edit operation
     * @return a textaction according to the inquired edit-operation, else null
     */
    public Action getAction(final EditAction editAction) {
        // Every current constant has a case; the actions come from the extenders, so this needs
        // getComponent to have installed them (createContextMenu calls it right after
        // installation).
        switch (editAction) {
            case FIND:
                return _findReplace.getFindAction();
            case REPLACE:
                return _findReplace.getReplaceAction();
            case FIND_NEXT:
                return _findReplace.getFindNextAction();
            case FIND_PREVIOUS:
                return _findReplace.getFindPreviousAction();
            case UNDO:
                return _undoRedo.getUndoAction();
            case REDO:
                return _undoRedo.getRedoAction();
            case CUT:
                return _cutCopyPaste.getCutAction();
            case COPY:
                return _cutCopyPaste.getCopyAction();
            case PASTE:
                return _cutCopyPaste.getPasteAction();
            default:
                return null;
        }
    }

    /**
     * Forwards the flag to the source-view plugin if one was set, otherwise does nothing.
     */
    public void setAdjusting(final boolean isAdjusting) {
        if (_sourceViewPlugin != null) {
            _sourceViewPlugin.setAdjusting(isAdjusting);
        }
    }

    /**
     * Commodity for indicating an edit action.
     */
    public enum EditAction {

        /**
         * A find-operation.
         */
        FIND(IconLibrary.getIcon("navigation/find.png")),

        /**
         * A find/replace-operation.
         */
        REPLACE(IconLibrary.getIcon("navigation/replace.png")),

        /**
         * A find-next-operation.
         */
        FIND_NEXT(IconLibrary.getIcon("navigation/find_next.png")),

        /**
         * A find-previous-operation.
         */
        FIND_PREVIOUS(IconLibrary.getIcon("navigation/find_previous.png")),

        /**
         * An undo-operation.
         */
        UNDO(IconLibrary.undo),

        /**
         * A redo-operation.
         */
        REDO(IconLibrary.redo),

        /**
         * A cut-operation.
         */
        CUT(IconLibrary.cutSmallIcon),

        /**
         * A copy-operation.
         */
        COPY(IconLibrary.copySmallIcon),

        /**
         * A paste-operation.
         */
        PASTE(IconLibrary.pasteSmallIcon);

        /**
         * Icon for the action, resolved once when the enum class is initialised.
         */
        private final Icon _icon;

        EditAction(Icon icon) {
            _icon = icon;
        }

        public Icon icon() {
            return _icon;
        }
    }

    /**
     * Editor pane that provides range replacement for ReplaceSupporting, a syntax help context at
     * the caret, and graphics setup before painting.
     */
    private class SyntaxEditorPane extends JEditorPane implements ReplaceSupporting, SyntaxHelpContextSupport, HelpContext {
        /**
         * Set by installHelpContextHandler; while null, getContext returns null.
         */
        private SyntaxHelpContext _handler;

        @Override
        public void setEditable(boolean editable) {
            // Caret visibility is updated later on the event thread and shows only when the pane
            // is editable and focused, so a read-only editor shows no caret.
            super.setEditable(editable);
            EventDispatchThreadHelper.invokeLater(() -> {
                final Caret caret = getCaret();
                if (caret != null) {
                    caret.setVisible(editable && isFocusOwner());
                }
            });
        }

        /**
         * Replaces start..end by removing end - start characters and inserting the replacement; an
         * invalid offset is swallowed, and merge mode is still switched off.
         */
        public void replace(final int start, final int end, final String replacement) {
            try {
                _undoRedo.setMergeMode(true);
                getDocument().remove(start, end - start);
                getDocument().insertString(start, replacement, null);
            } catch (final BadLocationException e) {
                // ignored
            } finally {
                _undoRedo.setMergeMode(false);
            }
        }

        @Override
        public void installHelpContextHandler(final SyntaxHelpContext handler) {
            _handler = handler;
        }

        @Override
        public String getContext() {
            // Returns the handler's context for the caret offset only when the document is a
            // jsyntaxpane SyntaxDocument, and null otherwise.
            if (_handler != null) {
                final Document document = getDocument();
                if (document instanceof SyntaxDocument) {
                    return _handler.getHelpContext(getCaretPosition(), (SyntaxDocument) document);
                }
            }
            return null;
        }

        @Override
        protected void paintComponent(final Graphics g) {
            // Graphics are configured through GuiUtil before the standard painting.
            GuiUtil.configureGraphics(g);
            super.paintComponent(g);
        }
    }

    /**
     * Snapshot of caret dot, mark and both scroll-bar values, used to return to the same place
     * after re-parenting or a text reload.
     */
    private static class ViewPoint {
        int _horizontalScrollBarValue;
        int _verticalScrollBarValue;
        private int _selectionEnd;
        private int _selectionStart;

        public void save(final JTextComponent textArea, final JScrollPane scrollPane) {
            // The dot is stored as _selectionStart and the mark as _selectionEnd, so the names
            // follow caret order, not document order.
            _selectionStart = textArea.getCaret().getDot();
            _selectionEnd = textArea.getCaret().getMark();

            // Without a scroll pane both scroll values are stored as 0.
            if (scrollPane == null) {
                _verticalScrollBarValue = 0;
                _horizontalScrollBarValue = 0;
            } else {
                _verticalScrollBarValue = scrollPane.getVerticalScrollBar().getValue();
                _horizontalScrollBarValue = scrollPane.getHorizontalScrollBar().getValue();
            }
        }

        public void restore(final JTextComponent textArea, final JScrollPane scrollPane) {
            // On the event thread the mark is placed with setDot and the caret moved with moveDot,
            // which rebuilds the selection with the caret on its old side; a failure, such as an
            // offset beyond a shorter new text, is only logged at debug level.
            EventDispatchThreadHelper.invokeLater(() -> {
                try {
                    textArea.getCaret().setDot(_selectionEnd);
                    textArea.getCaret().moveDot(_selectionStart);
                } catch (Exception e) {
                    Logging.logDebug("could not restore caret position", ViewPoint.class);
                }
                // Scroll values are applied in a later task, after the caret move, since moving
                // the caret can scroll the view itself; setting them afterwards leaves the saved
                // position in place.
                EventDispatchThreadHelper.invokeLater(() -> {
                    if (scrollPane != null) {
                        scrollPane.getVerticalScrollBar().setValue(_verticalScrollBarValue);
                        scrollPane.getHorizontalScrollBar().setValue(_horizontalScrollBarValue);
                    }
                }, true);
            });
        }
    }

    /**
     * The dnd/copy supplier.
     */
    private class StringTransferSupplier implements TransferHost.Supplier<String> {
        /**
         * Supplies the selection as a one-element list, or an empty list when nothing is selected.
         */
        public List<String> supply() {
            final String selectedText = _editor.getSelectedText();
            return selectedText == null ? Collections.<String>emptyList() : Collections.singletonList(selectedText);
        }

        /**
         * Deletes the selection by replacing it with an empty string, only while the area is
         * enabled.
         */
        public void erase() {
            if (_enabled) {
                _editor.replaceSelection("");
            }
        }
    }

    /**
     * The dnd/paste consumer.
     */
    private class StringTransferConsumer implements TransferHost.Consumer {
        /**
         * Every drop location and commodity is accepted; consume decides what gets inserted.
         */
        public boolean accepts(CommodityContainer commodities, Point location) {
            // Beim Consumer ist sonst alles erlaubt!
            return true;
        }

        /**
         * Tries the string type before plain text and inserts only the first element of the first
         * list that is non-empty and whose first entry is not empty; if none qualifies, nothing is
         * inserted.
         */
        public void consume(final CommodityContainer commodities, final Point location) throws TransferException {
            TransferAgent transferAgent = _broker.requireSpecialist(TransferAgent.TYPE);
            List<TransferType<String>> transferTypes = Arrays.asList(transferAgent.getStringType(),
                    transferAgent.getPlainTextType());

            _undoRedo.setMergeMode(true);
            // Without a drop point, as with a paste, the text goes to the caret.
            int dropPosition =
                    location != null ? _editor.viewToModel(location)
                            : _editor.getCaretPosition();
            // A drop at either selection boundary counts as inside. Example: with 5..10 selected,
            // a replacing drop at 7 or at 10 overwrites the selection, while one at 12 inserts at
            // 12.
            boolean outsideSelection = (dropPosition < _editor.getSelectionStart()
                    || dropPosition > _editor.getSelectionEnd());
            // Replacement happens only when the container asks for it and the drop lands within
            // the selection.
            boolean replace = commodities.replace() && !outsideSelection;

            // The VirtualCaretMarker at the drop position supplies the insertion offset and is
            // released in finally, along with turning merge mode off.
            VirtualCaretMarker caret = new VirtualCaretMarker(_editor, dropPosition);
            try {
                for (TransferType<String> transferType : transferTypes) {
                    final List<String> list = commodities.get(transferType);
                    if (!list.isEmpty() && !list.get(0).isEmpty()) {
                        // For an insertion the caret is moved to the marker's position, which also
                        // collapses the selection, so replaceSelection below inserts rather than
                        // overwrites.
                        if (!replace) {
                            _editor.setCaretPosition(caret.getCurrentPosition());
                        }

                        _editor.replaceSelection(list.get(0));
                        // Only one transfer type is used; the remaining types are skipped.
                        break;
                    }
                }
            } finally {
                caret.release();
                _undoRedo.setMergeMode(false);
            }
        }
    }
}
