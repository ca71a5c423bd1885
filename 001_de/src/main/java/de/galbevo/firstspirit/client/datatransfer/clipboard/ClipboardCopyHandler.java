package de.galbevo.firstspirit.client.datatransfer.clipboard;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.client.datatransfer.io.FsTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataProvider;
import de.galbevo.firstspirit.client.gui.CustomPopupMenu;
import de.galbevo.firstspirit.client.keymap.KeymapSupport;
import de.galbevo.firstspirit.client.keymap.KeymapSupporter;
import de.galbevo.firstspirit.client.keymap.MouseShortcut;

import jalnevia.EditorPane;

import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;

/**
 * This abstract class contains the logic to add copy and cut related key strokes to a component
 * and add copy and cut related menu items to a components pop up menu.
 *
 * @param <T> The data type that this copy handler will operate on.
 */
public abstract class ClipboardCopyHandler<T> {

    /**
     * Client property key. If this key is not set or set to {@link Boolean#FALSE}, a handler for the
     * clipboard context menu is installed at the component. If it is set to {@link Boolean#TRUE},
     * no clipboard-related menu items are added to any potentially existing context menu.
     */
    public static final String FS_COMPONENT_CLIPBOARD_CONTEXT_MENU_DISABLED = "FS_COMPONENT_CLIPBOARD_CONTEXT_MENU_DISABLED";

    /**
     * This name is used in the client keymap to identify the CopyHandler.
     */
    public static final String HANDLER_NAME = "de.galbevo.firstspirit.client.datatransfer.CopyHandler";

    private static final String COPY_ACTION_KEY = "copy";
    private static final String CUT_ACTION_KEY = "cut";

    /** Client property key. Set to <code>true</code> after the copy handler was initialized. */
    public static final String COPY_HANDLER_INITIALIZED = "FsClipboardCopyHandler.initialized";

    private final TransferDataProvider<T> _transferDataProvider;

    /**
     * Constructs a new {@link ClipboardCopyHandler} instance.
     *
     * @param transferDataProvider the {@link TransferDataProvider} to retrieve the current data from
     */
    protected ClipboardCopyHandler(final TransferDataProvider<T> transferDataProvider) {
        _transferDataProvider = transferDataProvider;
    }

    /**
     * Returns the transfer data provider as it was set in the constructor.
     *
     * @return the transfer data provider
     */
    protected TransferDataProvider<T> getTransferDataProvider() {
        return _transferDataProvider;
    }

    /**
     * Installs copy and cut at most once per component; the client property flag makes repeated
     * calls no-ops, and instances of NoGenericClipboardHandling are never touched. Synchronized on
     * this handler only, so two handlers racing on one component are not excluded.
     */
    protected synchronized void initUI(final JComponent component) {
        final Object copyHandlerInitialized = component.getClientProperty(COPY_HANDLER_INITIALIZED);
        // Return out if this component is excluded from generic handling or already initialized.
        if (component instanceof NoGenericClipboardHandling || copyHandlerInitialized != null && (Boolean) copyHandlerInitialized) {return;}
        // The flag is set before any binding, so a re-entrant call during setup returns at once.
        component.putClientProperty(COPY_HANDLER_INITIALIZED, true);
        final KeymapSupport keymapSupport = KeymapSupporter.support(component);

        final CopyAction<T> ourCopyAction = new CopyAction<T>(getTransferDataProvider(), component, this);
        final CutAction<T> ourCutAction = new CutAction<T>(getTransferDataProvider(), component, this);

        if (component instanceof JTextComponent) {
            final JTextComponent textComponent = (JTextComponent) component;

            // Removing the copy and cut strokes from the current keymap first keeps the inherited
            // bindings from shadowing ours, since the new child keymap resolves through this
            // parent.
            final Keymap swingKeymap = textComponent.getKeymap();
            swingKeymap.removeKeyStrokeBinding(CopyAction.KEY_STROKE);
            swingKeymap.removeKeyStrokeBinding(CutAction.KEY_STROKE);
            // An unnamed child keymap keeps all other bindings of the current keymap while
            // overriding copy and cut for this component only.
            final Keymap myMap = JTextComponent.addKeymap(null, swingKeymap);

            myMap.addActionForKeyStroke(CopyAction.KEY_STROKE, ourCopyAction);
            myMap.addActionForKeyStroke(CutAction.KEY_STROKE, ourCutAction);
            textComponent.setKeymap(myMap);
        } else if (component instanceof EditorPane) {
            final EditorPane editorPane = (EditorPane) component;
            // replace the editor's copy and cut actions with our copy and cut
            editorPane.removeAction(COPY_ACTION_KEY);
            // Clearing the input map entry before registering drops any binding the editor
            // installed for the stroke, so only our action key maps to it afterwards.
            editorPane.getInputMap().put(CopyAction.KEY_STROKE, null);
            editorPane.registerAction(COPY_ACTION_KEY, ourCopyAction);
            editorPane.getInputMap().put(CopyAction.KEY_STROKE, COPY_ACTION_KEY);

            // The copy entry is nulled and re-put so the action map holds our action even if
            // registerAction stored something else under the same key.
            editorPane.getActionMap().put(COPY_ACTION_KEY, null);
            editorPane.getActionMap().put(COPY_ACTION_KEY, ourCopyAction);

            editorPane.removeAction(CUT_ACTION_KEY);
            editorPane.getInputMap().put(CutAction.KEY_STROKE, null);
            editorPane.registerAction(CUT_ACTION_KEY, ourCutAction);
            editorPane.getInputMap().put(CutAction.KEY_STROKE, CUT_ACTION_KEY);
            editorPane.getActionMap().put(CUT_ACTION_KEY, ourCutAction);
        } else {
            // set the standard cut/copy keys and actions on other JComponent
            component.getInputMap().put(CopyAction.KEY_STROKE, COPY_ACTION_KEY);
            component.getActionMap().put(COPY_ACTION_KEY, ourCopyAction);
            component.getInputMap().put(CutAction.KEY_STROKE, CUT_ACTION_KEY);
            component.getActionMap().put(CUT_ACTION_KEY, ourCutAction);
        }
        final Object clientProperty = component.getClientProperty(FS_COMPONENT_CLIPBOARD_CONTEXT_MENU_DISABLED);
        // Menu items are added unless the client property is Boolean.TRUE; a non-Boolean value
        // here would throw ClassCastException.
        if (clientProperty == null || !(Boolean) clientProperty) {
            // Deferred to the event dispatch thread because the menu handler reads the component
            // parent and edits its popup menu.
            EventDispatchThreadHelper.invokeLater(new Runnable() {
                @Override
                public void run() {
                    new ComponentMenuHandler<T>(component, ourCopyAction, ourCutAction);
                }
            });
        }

        // Registering with the client keymap lets users rebind copy and cut under these names; the
        // cut name is a literal, not a constant.
        keymapSupport.registerClientAction(HANDLER_NAME, ourCopyAction, CopyAction.KEY_STROKE);
        keymapSupport.registerClientAction("de.galbevo.firstspirit.client.datatransfer.CutHandler", ourCutAction, CutAction.KEY_STROKE);
    }

    /**
     * Builds the clipboard content from the provider's current data at the moment of copy or cut.
     */
    protected abstract FsTransferable<T> createTransferable(final TransferDataProvider<T> transferDataProvider);

    @Override
    public String toString() {
        return "ClipboardCopyHandler{" +
            "_transferDataProvider=" + _transferDataProvider +
            '}';
    }

    /**
     * Adds copy and cut items to the component's popup menu once the component is in a hierarchy,
     * creating a menu if none exists.
     */
    private static class ComponentMenuHandler<T> {

        private final JComponent _component;
        private final CopyAction<T> _ourCopyAction;
        private final CutAction<T> _ourCutAction;

        private ComponentMenuHandler(final JComponent component, final CopyAction<T> ourCopyAction, final CutAction<T> ourCutAction) {
            _component = component;
            _ourCopyAction = ourCopyAction;
            _ourCutAction = ourCutAction;

            if (_component.getParent() != null) {
                initPopupMenu();
            } else {

                // A component without a parent waits for its first ancestorAdded event; the
                // listener removes itself so the menu items are added only once.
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

        private void initPopupMenu() {
            JPopupMenu componentPopupMenu = _component.getComponentPopupMenu();
            if (null != componentPopupMenu) {
                // An existing menu keeps its items; ours follow a separator.
                componentPopupMenu.addSeparator();
                componentPopupMenu.add(_ourCopyAction);
                componentPopupMenu.add(_ourCutAction);
            } else {
                final JPopupMenu popupMenu;
                popupMenu = new CustomPopupMenu("ClipboardCopyHandlerPopup");
                popupMenu.add(_ourCopyAction);
                popupMenu.add(_ourCutAction);
                _component.setComponentPopupMenu(popupMenu);
                // Re-read after setting, so the right-click action uses whatever menu the
                // component actually holds.
                componentPopupMenu = _component.getComponentPopupMenu();
            }

            if (null != componentPopupMenu) {
                // The identity hash makes the action name distinct per handler, so several
                // components can each register their own right-click action without overwriting
                // one another.
                KeymapSupporter.support(_component).registerClientAction(
                    "de.galbevo.firstspirit.client.datatransfer.clipboard." + System.identityHashCode(this),
                    new PopupAction(_component, componentPopupMenu),
                    MouseShortcut.createMouseShortcut("button3"));
            }
        }

        /**
         * Shows the popup on right-click at the current pointer position.
         */
        private static class PopupAction extends AbstractAction {

            private static final long serialVersionUID = 1L;

            private final JComponent _destination;
            private final JPopupMenu _popupMenu;

            private PopupAction(final JComponent destination, final JPopupMenu popupMenu) {
                super("ShowClipboardHandlerPopup");
                _destination = destination;
                _popupMenu = popupMenu;
            }

            @Override
            public void actionPerformed(final ActionEvent e) {
                // do not handle click if this is not the currently installed component popup menu
                if (_destination.getComponentPopupMenu() != _popupMenu) {return;}

                // The pointer location is read in screen coordinates and converted to the
                // destination component's coordinates.
                final Point clickLocation = new Point(MouseInfo.getPointerInfo().getLocation());
                SwingUtilities.convertPointFromScreen(clickLocation, _destination);

                final Component component = SwingUtilities.getDeepestComponentAt(_destination, clickLocation.x, clickLocation.getLocation().y);
                // Shows only when the click hits the component itself, or lands inside it on a
                // child that does not own focus; a focused child is left to handle the click.
                if (_destination == component || (_destination.contains(clickLocation) && !component.isFocusOwner())) {
                    _popupMenu.show(_destination, clickLocation.x, clickLocation.y);
                }
            }

            @Override
            public String toString() {
                return "PopupAction{" +
                    "_destination=" + _destination +
                    ", _popupMenu=" + _popupMenu +
                    "} " + super.toString();
            }
        }

        @Override
        public String toString() {
            return "ComponentMenuHandler{" +
                "_component=" + _component +
                ", _ourCopyAction=" + _ourCopyAction +
                ", _ourCutAction=" + _ourCutAction +
                '}';
        }
    }
}
