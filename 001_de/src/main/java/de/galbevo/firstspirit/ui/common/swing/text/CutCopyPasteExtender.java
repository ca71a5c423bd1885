/*
 * Replaces a text component's standard cut, copy and paste key bindings with its own actions,
 * which are also registered with the client keymap support. installOn creates the instance and
 * binds the actions right away, so the action getters return the bound actions. Cut and copy send
 * the selected text both to the component's normal clipboard handling and to the application's
 * clipboard agent. Paste reads from the agent first, trying the application flavor, then plain
 * text, then string, and falls back to the component's own paste when the agent holds nothing.
 * Whoever owns the component calls updateActionStates to enable cut and copy according to the
 * current selection.
 */
package de.galbevo.firstspirit.ui.common.swing.text;

import de.galbevo.firstspirit.agency.ClipboardAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.agency.TransferAgentImpl;
import de.galbevo.firstspirit.agency.UILockAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.TransferUtil;
import de.galbevo.firstspirit.client.datatransfer.clipboard.ClipboardTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.DragExporter;
import de.galbevo.firstspirit.client.datatransfer.io.FsTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.SimpleTransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.keymap.KeymapSupport;
import de.galbevo.firstspirit.client.keymap.KeymapSupporter;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;

/**
 * Helper class to add copy/paste actions with keyboard shortcut support to text components.
 */
public class CutCopyPasteExtender {

    public static final String CUT_ACTION_ID = "de.galbevo.firstspirit.ui.common.swing.text.cutAction";

    public static final String COPY_ACTION_ID = "de.galbevo.firstspirit.ui.common.swing.text.copyAction";

    public static final String PASTE_ACTION_ID = "de.galbevo.firstspirit.ui.common.swing.text.pasteAction";

    /**
     * The three key strokes fire on key release (third argument true) and use the platform's menu
     * shortcut modifier, for example Ctrl on Windows or Command on macOS.
     */
    private static final KeyStroke COPY_KEY_STROKE = KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), true);

    private static final KeyStroke CUT_KEY_STROKE = KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), true);

    private static final KeyStroke PASTE_KEY_STROKE = KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), true);

    private final JTextComponent _textComponent;

    private final LocalizationAgent _localizationAgent;

    /**
     * The three action fields are assigned in bindActions, which installOn runs before handing out
     * the instance.
     */
    private AbstractAction _pasteAction;

    private AbstractAction _copyAction;

    private AbstractAction _cutAction;

    private final ClipboardAgent _clipboardAgent;

    private final TransferAgent _transferAgent;

    private final UILockAgent _uiLockAgent;

    /**
     * The constructor is private, so every instance is created and bound through installOn; all
     * four agents are required up front.
     */
    private CutCopyPasteExtender(JTextComponent textComponent, SpecialistsBroker specialistsBroker) {
        _textComponent = textComponent;
        _localizationAgent = specialistsBroker.requireSpecialist(LocalizationAgent.TYPE);
        _clipboardAgent = specialistsBroker.requireSpecialist(ClipboardAgent.TYPE);
        _transferAgent = specialistsBroker.requireSpecialist(TransferAgent.TYPE);
        _uiLockAgent = specialistsBroker.requireSpecialist(UILockAgent.TYPE);
    }

    /**
     * Installs the cut copy paste actions.
     *
     * @param textComponent    the text component
     * @param specialistsBroker for the specialists
     */
    public static CutCopyPasteExtender installOn(JTextComponent textComponent, SpecialistsBroker specialistsBroker) {
        CutCopyPasteExtender cutCopyPasteExtender = new CutCopyPasteExtender(textComponent, specialistsBroker);
        cutCopyPasteExtender.bindActions();
        return cutCopyPasteExtender;
    }

    private void bindActions() {
        final KeymapSupport clientKeymapSupport = KeymapSupporter.support(_textComponent);
        // These calls remove the component's current bindings for the three key strokes and the
        // editor-kit cut, copy and paste entries from the component's action map, so the custom
        // actions take the place of the Swing defaults.
        _textComponent.getKeymap().removeKeyStrokeBinding(COPY_KEY_STROKE);
        _textComponent.getKeymap().removeKeyStrokeBinding(CUT_KEY_STROKE);
        _textComponent.getKeymap().removeKeyStrokeBinding(PASTE_KEY_STROKE);
        _textComponent.getActionMap().remove(DefaultEditorKit.copyAction);
        _textComponent.getActionMap().remove(DefaultEditorKit.cutAction);
        _textComponent.getActionMap().remove(DefaultEditorKit.pasteAction);
        // A new unnamed keymap whose parent is the component's current keymap receives the custom
        // bindings; it is installed on the component at the end of this method.
        Keymap customKeymap = JTextComponent.addKeymap(null, _textComponent.getKeymap());

        //CUT
        _cutAction = new AbstractAction(_localizationAgent.getMessage("global_Cut")) {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                // In a read-only component the cut shortcut and menu item fall back to copying, so
                // the selection is still copied but the text is not removed.
                if (_textComponent.isEditable()) {
                    cut();
                } else {
                    copy();
                }
            }
        };
        // The accelerator shown to users is the key stroke as converted by the active client
        // keymap, while registration and the local binding use the unconverted key stroke.
        _cutAction.putValue(Action.ACCELERATOR_KEY, clientKeymapSupport.getActiveKeymap().convertKeystroke(CUT_KEY_STROKE));
        _cutAction.putValue(Action.SMALL_ICON, IconLibrary.cutSmallIcon);
        // Cut uses the same command key as copy; only paste uses a separate one.
        _cutAction.putValue(Action.ACTION_COMMAND_KEY, "de.galbevo.firstspirit.client.datatransfer.CopyHandler");

        clientKeymapSupport.registerClientAction(CUT_ACTION_ID, _cutAction, CUT_KEY_STROKE);
        customKeymap.addActionForKeyStroke(CUT_KEY_STROKE, _cutAction);

        //COPY
        _copyAction = new AbstractAction(_localizationAgent.getMessage("global_Copy")) {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                copy();
            }
        };
        _copyAction.putValue(Action.ACCELERATOR_KEY, clientKeymapSupport.getActiveKeymap().convertKeystroke(COPY_KEY_STROKE));
        _copyAction.putValue(Action.SMALL_ICON, IconLibrary.copySmallIcon);
        _copyAction.putValue(Action.ACTION_COMMAND_KEY, "de.galbevo.firstspirit.client.datatransfer.CopyHandler");

        clientKeymapSupport.registerClientAction(COPY_ACTION_ID, _copyAction, COPY_KEY_STROKE);
        customKeymap.addActionForKeyStroke(COPY_KEY_STROKE, _copyAction);

        //PASTE
        _pasteAction = new AbstractAction(_localizationAgent.getMessage("global_Paste")) {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                paste();
            }
        };
        _pasteAction.putValue(Action.ACCELERATOR_KEY, clientKeymapSupport.getActiveKeymap().convertKeystroke(PASTE_KEY_STROKE));
        _pasteAction.putValue(Action.SMALL_ICON, IconLibrary.pasteSmallIcon);
        _pasteAction.putValue(Action.ACTION_COMMAND_KEY, "de.galbevo.firstspirit.client.datatransfer.PasteHandler");
        clientKeymapSupport.registerClientAction(PASTE_ACTION_ID, _pasteAction, PASTE_KEY_STROKE);
        customKeymap.addActionForKeyStroke(PASTE_KEY_STROKE, _pasteAction);

        //finally there is a new keymap
        _textComponent.setKeymap(customKeymap);
    }

    /**
     * Nothing is pushed when there is no selection, because getSelectedText then returns null.
     */
    private void pushSelectionToClipboard() {
        final String selectedText = _textComponent.getSelectedText();
        if (selectedText != null) {
            FsTransferable<String> transferable = new SimpleTextTransferable(selectedText);
            _clipboardAgent.push(transferable);
        }
    }

    private void cut() {
        // the selection is gone after cutting, so it is pushed first
        pushSelectionToClipboard();
        _textComponent.cut();
    }

    private void copy() {
        // Copy leaves the selection in place, so the push after the component's own copy still
        // sees the selected text.
        _textComponent.copy();
        pushSelectionToClipboard();
    }

    private void paste() {
        // The paste only goes ahead if the UI lock agent grants a lock.
        if (!_uiLockAgent.lock()) {
            return;
        }
        final ClipboardTransferable<?> transferable = _clipboardAgent.peek();
        if (transferable == null) {
            // With nothing held by the clipboard agent, the component's own paste reads the system
            // clipboard.
            _textComponent.paste();
        } else {
            final DataFlavor plainTextFlavor = _transferAgent.getPlainTextType().getDataFlavor();
            final DataFlavor stringFlavor = _transferAgent.getStringType().getDataFlavor();
            // Flavors are tried in a fixed order: application flavor, then plain text, then
            // string; if none is supported, nothing is pasted.
            if (transferable.isDataFlavorSupported(FsTransferable.FS_DATA_FLAVOR)) {
                paste(transferable, FsTransferable.FS_DATA_FLAVOR);
            } else if (transferable.isDataFlavorSupported(plainTextFlavor)) {
                paste(transferable, plainTextFlavor);
            } else if (transferable.isDataFlavorSupported(stringFlavor)) {
                paste(transferable, stringFlavor);
            }
        }
    }

    /**
     * The kind of object returned decides how the text is obtained; unsupported-flavor and IO
     * errors are swallowed, so a failed paste leaves the text unchanged.
     */
    private void paste(final ClipboardTransferable<?> transferable, final DataFlavor dataFlavor) {
        try {
            final Object transferData = transferable.getTransferData(dataFlavor);
            // Reader data is not read here; the text is instead obtained again from the
            // transferable through TransferUtil.readTextElement.
            if (transferData instanceof StringReader) {
                paste(TransferUtil.readTextElement(dataFlavor, transferable));
            } else if (transferData instanceof String) {
                paste((String) transferData);
            } else if (transferData instanceof FsTransferable) {
                final DataFlavor plainTextFlavor = _transferAgent.getPlainTextType().getDataFlavor();
                // Application transferables are flattened to their plain-text items, and the
                // String data of those items is concatenated without separators, so items "a" and
                // "b" paste as "ab"; items that are not Strings are skipped.
                final List<? extends TransferDataItem<?>> transferDataItemList = ((FsTransferable) transferData).getTransferDataAsList(plainTextFlavor);
                final StringBuilder text = new StringBuilder();
                for (final TransferDataItem<?> transferDataItem : transferDataItemList) {
                    final Object objectData = transferDataItem.getData();
                    if (objectData instanceof String) {
                        text.append(objectData);
                    }
                }
                paste(text.toString());
            }
        } catch (UnsupportedFlavorException | IOException ignored) {
        }
    }

    private void paste(String text) {
        // replaceSelection overwrites the selected text, or inserts at the caret when there is no
        // selection.
        _textComponent.replaceSelection(text);
    }

    public Action getCutAction() {
        return _cutAction;
    }

    public Action getCopyAction() {
        return _copyAction;
    }

    public Action getPasteAction() {
        return _pasteAction;
    }

    public void updateActionStates() {
        // Cut and copy are enabled only while selection start and end differ, meaning at least one
        // character is selected; paste is always enabled.
        boolean enableCopyOrCut = _textComponent.getSelectionStart() != _textComponent.getSelectionEnd();
        getCutAction().setEnabled(enableCopyOrCut);
        getCopyAction().setEnabled(enableCopyOrCut);
        getPasteAction().setEnabled(true);
    }

    /**
     * Simple textual {@link FsTransferable} for {@link ClipboardAgent#push}ing to the clipboard when cut or
     * copied.
     */
    private static class SimpleTextTransferable implements FsTransferable<String> {
        /**
         * The two flavors are kept in insertion order, plain text first and then string, which is
         * the order getTransferDataFlavors reports.
         */
        private final String _text;
        private final LinkedHashSet<DataFlavor> _dataFlavors;

        SimpleTextTransferable(String text) {
            _text = text;
            _dataFlavors = new LinkedHashSet<>();
            // The static nested class has no outer instance, so it reads the flavors from the
            // static TransferAgentImpl.get() rather than from the outer class's agent field.
            _dataFlavors.add(TransferAgentImpl.get().getPlainTextType().getDataFlavor());
            _dataFlavors.add(TransferAgentImpl.get().getStringType().getDataFlavor());
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            // The same text is returned for any requested flavor.
            return _text;
        }

        @Override
        public List<TransferDataItem<String>> getTransferDataAsList(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            // The list always holds one item wrapping the text, whatever flavor is requested.
            final TransferDataItem<String> dataItem = SimpleTransferDataItem.from(_text);
            return Collections.singletonList(dataItem);
        }

        @Override
        public DragExporter getDragExporter() {
            return null;
        }

        @Override
        public void removeTransferItem(TransferDataItem<String> transferDataItem) {
            // do nothing
        }

        @Override
        public FsTransferable<String> copy() {
            // A copy is a new transferable carrying the same text, with its flavor set rebuilt.
            return new SimpleTextTransferable(_text);
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return _dataFlavors.toArray(new DataFlavor[_dataFlavors.size()]);
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return _dataFlavors.contains(flavor);
        }
    }
}
