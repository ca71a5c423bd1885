/*
 * Installs a generic paste action on a Swing component and, unless disabled, adds it to the
 * component's context menu. The static install method creates a handler and calls initUI, which
 * returns early for excluded components or ones already marked through a client property.
 * Otherwise it binds the paste key stroke in one of three ways depending on the component kind,
 * then registers the action in the client keymap under HANDLER_NAME. Menu setup is handed to a
 * nested handler that waits until the component has a parent before touching its popup menu.
 */
package de.galbevo.firstspirit.client.datatransfer.clipboard;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.client.datatransfer.TransferDataHandler;
import de.galbevo.firstspirit.client.gui.CustomPopupMenu;
import de.galbevo.firstspirit.client.keymap.KeymapSupport;
import de.galbevo.firstspirit.client.keymap.KeymapSupporter;

import jalnevia.EditorPane;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;

/**
 * This class contains the logic of a generic clipboard paste handler that can be installed
 * on all JComponents that support transfer handling.
 */
public class ClipboardPasteHandler {

    /**
     * This name is used in the client keymap to identify the PasteHandler.
     */
    public static final String HANDLER_NAME = "de.galbevo.firstspirit.client.datatransfer.PasteHandler";

    private static final String PASTE_ACTION_KEY = "paste";

    /** Client property key. Set to <code>true</code> after this paste handler was initialized. */
    public static final String PASTE_HANDLER_INITIALIZED = "FsClipboardPasteHandler.initialized";

    private final TransferDataHandler _transferDataHandler;

    protected ClipboardPasteHandler(final TransferDataHandler transferDataHandler) {
        _transferDataHandler = transferDataHandler;
    }

    /**
     * Each call builds a fresh handler, but a second call for the same component stops at the
     * initialized-flag check in initUI, so bindings are added only once per component.
     */
    public static void install(final TransferDataHandler transferDataHandler, final JComponent component) {
        final ClipboardPasteHandler handler = new ClipboardPasteHandler(transferDataHandler);
        handler.initUI(component);
    }

    protected TransferDataHandler getTransferDataHandler() {
        return _transferDataHandler;
    }

    @findbugs.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
    protected final synchronized void initUI(final JComponent component) {
        final Object pasteHandlerInitialized = component.getClientProperty(PASTE_HANDLER_INITIALIZED);
        // Return out if this component is excluded from generic handling or already initialized.
        if (component instanceof NoGenericClipboardHandling || pasteHandlerInitialized != null && (Boolean) pasteHandlerInitialized) {return;}
        // The flag is set before any binding work, so a later initUI on this component, through
        // this or any other handler instance, returns at the guard above.
        component.putClientProperty(PASTE_HANDLER_INITIALIZED, true);
        final KeymapSupport keymapSupport = KeymapSupporter.support(component);

        // The handler itself is not generic, so the action is created with Object as its type
        // argument.
        final PasteAction<?> ourPasteAction = new PasteAction<Object>(getTransferDataHandler(), component);

        if (component instanceof JTextComponent) {
            final JTextComponent textComponent = (JTextComponent) component;

            // The binding is removed from the current keymap, and a new unnamed keymap with that
            // keymap as parent is installed; other key strokes still resolve through the parent
            // while the paste stroke resolves to our action.
            final Keymap swingKeymap = textComponent.getKeymap();
            swingKeymap.removeKeyStrokeBinding(PasteAction.KEY_STROKE);
            final Keymap myMap = JTextComponent.addKeymap(null, swingKeymap);

            myMap.addActionForKeyStroke(PasteAction.KEY_STROKE, ourPasteAction);
            textComponent.setKeymap(myMap);
        } else if (component instanceof EditorPane) {
            final EditorPane editorPane = (EditorPane) component;
            // replace the editor's paste action with our paste
            editorPane.removeAction(PASTE_ACTION_KEY);
            // The stale input-map entry is cleared before registering, so the previous paste
            // binding cannot survive beside ours.
            editorPane.getInputMap().put(PasteAction.KEY_STROKE, null);
            editorPane.registerAction(PASTE_ACTION_KEY, ourPasteAction);
            editorPane.getInputMap().put(PasteAction.KEY_STROKE, PASTE_ACTION_KEY);

            // The action map also gets the action under the same key, so a lookup by the input
            // map's action key finds our paste action.
            editorPane.getActionMap().put(PASTE_ACTION_KEY, ourPasteAction);
        } else {
            // set the standard paste keys and actions on other JComponent
            component.getInputMap().put(PasteAction.KEY_STROKE, PASTE_ACTION_KEY);
            component.getActionMap().put(PASTE_ACTION_KEY, ourPasteAction);
        }
        // This is the same client property the copy handler reads, so setting it to TRUE
        // suppresses both menu contributions; null or FALSE lets the menu be installed.
        final Object clientProperty = component.getClientProperty(ClipboardCopyHandler.FS_COMPONENT_CLIPBOARD_CONTEXT_MENU_DISABLED);
        if (clientProperty == null || !(Boolean) clientProperty) {
            EventDispatchThreadHelper.invokeLater(new Runnable() {
                @Override
                public void run() {
                    new ComponentMenuHandler(component, ourPasteAction);
                }
            });
        }

        // Registering with the client keymap under HANDLER_NAME ties the action to the same key
        // stroke used in the component bindings above.
        keymapSupport.registerClientAction(HANDLER_NAME, ourPasteAction, PasteAction.KEY_STROKE);
    }

    @Override
    public String toString() {
        return "ClipboardPasteHandler{" +
            "_transferDataHandler=" + _transferDataHandler +
            '}';
    }

    private static class ComponentMenuHandler {

        private final JComponent _component;
        private final PasteAction<?> _ourPasteAction;

        private ComponentMenuHandler(final JComponent component, final PasteAction<?> ourPasteAction) {
            _component = component;
            _ourPasteAction = ourPasteAction;

            // A component without a parent gets a one-shot ancestor listener that removes itself
            // on the first ancestorAdded, so menu items are added exactly once.
            if (_component.getParent() != null) {
                initPopupMenu();
            } else {
                _component.addAncestorListener(new AncestorListener() {
                    @Override
                    public void ancestorAdded(final AncestorEvent event) {
                        // just need this once
                        _component.removeAncestorListener(this);
                        initPopupMenu();
                    }

                    @Override
                    public void ancestorRemoved(final AncestorEvent event) {
                        // don't care
                    }

                    @Override
                    public void ancestorMoved(final AncestorEvent event) {
                        // don't care
                    }
                });
            }
        }

        /**
         * If a popup menu already exists, for example one set up by the copy handler, a separator
         * and the paste item are appended; otherwise a new menu holding only paste is set.
         */
        private void initPopupMenu() {
            final JPopupMenu componentPopupMenu = _component.getComponentPopupMenu();
            if (null != componentPopupMenu) {
                componentPopupMenu.addSeparator();
                componentPopupMenu.add(_ourPasteAction);
            } else {
                final JPopupMenu popupMenu = new CustomPopupMenu("ClipboardPasteHandlerPopup");
                _component.setComponentPopupMenu(popupMenu);
                popupMenu.add(_ourPasteAction);
            }
        }

        @Override
        public String toString() {
            return "ComponentMenuHandler{" +
                "_component=" + _component +
                ", _ourPasteAction=" + _ourPasteAction +
                '}';
        }
    }
}
