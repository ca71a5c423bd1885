package de.galbevo.firstspirit.client.action;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.Shortcut;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.keymap.Action;
import de.galbevo.firstspirit.client.keymap.KeyboardShortcut;
import de.galbevo.firstspirit.client.keymap.Keymap;
import de.galbevo.firstspirit.client.keymap.KeymapManager;
import de.galbevo.firstspirit.client.keymap.KeymapUtil;
import de.galbevo.firstspirit.client.keymap.ShortcutType;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.ComboPopup;

/**
 * Abstract superclass for actions
 */
public abstract class ShortcutAction<T extends IDProvider> extends AbstractAction
{
    /** All action scopes used, if an action is bound to a shortcut explicitly */
    static final List<ActionManager.ActionScope> SCOPES = Arrays.asList(
            ActionManager.ActionScope.GLOBAL,
            ActionManager.ActionScope.TREE);
    /**
     * Every set-up action is tracked here until unregister or dropInstances. Teardown goes through
     * this list, not through the ActionManager.
     */
    private static final ConcurrentLinkedQueue<ShortcutAction<?>> _instances = new ConcurrentLinkedQueue<>();
    private static final GuiStoreElement[] EMPTY_SELECTION = new GuiStoreElement[0];

    /** The GUI host. */
    private final GuiHost _host;

    /** The specialists broker. */
    private final SpecialistsBroker _broker;
    private final Shortcut _shortcut;
    private final T _element;
    private final ActionManager.ActionScope _scope;
    private final String _identifier;
    private GuiStoreElement[] _guiStoreElements = EMPTY_SELECTION;

    /**
     * Creates an action bound to the given shortcut, store element and scope.
     * @param host gui host
     * @param shortcut keyboard shortcut
     * @param element store element
     * @param scope action scope
     */
    ShortcutAction(final GuiHost host, final Shortcut shortcut, final T element, final ActionManager.ActionScope scope)
    {
        _host = host;
        // Derived once. All later project checks and tracking use this broker.
        _broker = GuiHostDelegatingSpecialistsBroker.from(host);
        _element = element;
        _shortcut = shortcut;
        _scope = scope;
        // Name and keymap id come from class, element and keystroke. Two actions with the same
        // values but different scopes share one keymap action.
        _identifier = createIdentifier(getClass(), shortcut.getKeyStroke(), element);
        putValue(NAME, _identifier);
        putValue(ACCELERATOR_KEY, shortcut.getKeyStroke());
    }

    /**
     * Creates an action identifier. Pattern is "{classname}[{StoreElementIdenfifier},{KeyStrokeIdentifier}]"
     * @param aClass class type
     * @param keyStroke accelerator
     * @param element store element
     * @return action identifier
     */
    @SuppressWarnings({"rawtypes", "unchecked", "PublicConstructor"})
    public static String createIdentifier(final Class<? extends ShortcutAction> aClass, final KeyStroke keyStroke, final IDProvider element)
    {
        // Prefers the UID. Elements without one fall back to their name, so two unnamed-UID
        // elements with equal names collide. For example: "StartScriptAction[myScript,ctrl pressed
        // F5]".
        return aClass.getName() + '[' + (element.hasUid() ? element.getUid() : element.getName()) + ','
                + keyStroke.toString()+ ']'
                ;
    }

    /**
     * Drops the actions related to the passed shortcut and element
     * @param shortcut shortcut to delete actions for
     * @param element element in question
     * @return whether at least one action was deleted
     */
    @SuppressWarnings("unused")
    public static <T extends IDProvider> boolean unregister(final Shortcut shortcut, final T element)
    {
        boolean success = false;
        for(final Iterator<ShortcutAction<?>> iterator = _instances.iterator(); iterator.hasNext();)
        {
            final ShortcutAction<?> action = iterator.next();
            // Removes all scope variants of a shortcut and element pair, for instance both GLOBAL
            // and TREE for a script.
            if(shortcut.equals(action._shortcut) && element.equals(action._element))
            {
                action.tearDown();
                iterator.remove();
                success = true;
            }
        }
        return success;
    }

    /**
     * Tears down and removes all registered shortcut actions.
     */
    public static void dropInstances()
    {
        for(final Iterator<ShortcutAction<?>> iterator = _instances.iterator(); iterator.hasNext();)
        {
            final ShortcutAction<?> action = iterator.next();
            action.tearDown();
            iterator.remove();
        }
    }

    /**
     * Getter to this object's related GUI host
     * @return GUI host instance
     */
    GuiHost getHost()
    {
        return _host;
    }

    /**
     * Getter to this object's related specialists broker
     * @return specialists broker instance
     */
    public SpecialistsBroker getBroker()
    {
        return _broker;
    }

    public T getStoreElement()
    {
        return _element;
    }

    /**
     * Registers this action to ActionManager and KeymapManager
     */
    protected void setUp()
    {
        // Added to the instance list before registration. If the ActionManager rejects a duplicate
        // id, this action is still torn down later like the rest.
        _instances.add(this);
        getHost().getActionManager().addAction(_scope, this, _identifier);
        final Keymap keymap = getKeymapManager().getKeymap();
        final Action keymapAction;
        // Reuses the keymap action a sibling scope already created for this keystroke, so each
        // scope only adds its own class descriptor.
        if(keymap.getActionIds(_shortcut.getKeyStroke()).contains(_identifier))
        {
            keymapAction = keymap.getAction(_identifier);
        }
        else
        {
            keymapAction = new Action(_identifier);
            keymap.addAction(keymapAction);
            keymap.bindShortcut(keymapAction, new KeyboardShortcut(_shortcut.getKeyStroke()));
        }
        keymapAction.addClassDescriptor(new Action.ActionClass(getClass().getName(), _scope.name()));
    }

    /**
     * Removes this action from ActionManager and KeymapManager
     */
    public void tearDown()
    {
        final Keymap keymap = getKeymapManager().getKeymap();
        final Action keymapAction = keymap.getAction(_identifier);
        for(final Action.ActionClass actionClass: keymapAction.getActionClasses())
        {
            // Only this class and scope's descriptor is removed, so the keymap binding survives
            // while another scope still uses it.
            if(getClass().getName().equals(actionClass.getClassName()) && _scope.name().equals(actionClass.getActionScopesString()))
            {
                keymapAction.removeClassDescriptor(actionClass);
            }
        }
        // The shortcut is unbound and the keymap action removed only after its last descriptor is
        // gone.
        if(keymapAction.getActionClasses().isEmpty() && !keymap.getAction(_identifier).isEmpty())
        {
            keymap.unbindShortcut(_identifier, new KeyboardShortcut(_shortcut.getKeyStroke()));
            keymap.removeAction(_identifier);
        }
        getHost().getActionManager().removeAction(_scope, _identifier);
    }

    /**
     * Getter for keymap manager
     *
     * @return KeymapManager instance
     */
    private KeymapManager getKeymapManager()
    {
        return LookUp.getNotNull(KeymapManager.class);
    }

    /**
     * Getter for store elements in context
     * @return store elements
     */
    GuiStoreElement[] getStoreNodes()
    {
        return _guiStoreElements;
    }

    /**
     * Setter for store elements in context
     * @param guiStoreElements store elements store, can be passed null value
     */
    void setStoreNodes(final GuiStoreElement[] guiStoreElements)
    {
        if(guiStoreElements == null)
        {
            // A null input is normalised to the empty array, so _guiStoreElements is never null.
            setStoreNodes(EMPTY_SELECTION);
        }
        else
        {
            _guiStoreElements = guiStoreElements;
            updateEnabledState();
        }
    }

    /**
     * Evaluates internal states and enables/disables action
     */
    final void updateEnabledState()
    {
        final boolean wasEnabled = isEnabled();
        final boolean newValue = _calculateEnabled();
        // Setting the enabled state only on change avoids redundant property events. Off the event
        // thread the change is posted there.
        if(wasEnabled != newValue)
        {
            // enabled state doesn't match
            if(SwingUtilities.isEventDispatchThread())
            {
                setEnabled(newValue);
            }
            else
            {
                SwingUtilities.invokeLater(()-> setEnabled(newValue));
            }
        }
    }

    /**
     * Helper method for calculating enabled state. Collects context information and validates these.
     *
     * @return enabled state
     */
    private boolean _calculateEnabled()
    {
        // global project dependency checks disables actions for any elements
        if(getBroker().requestSpecialist(ProjectAgent.TYPE) == null)
        {
            return false;
        }
        // check nodes related store elements states
        for(final GuiStoreElement guiStoreElement: _guiStoreElements)
        {
            // A single stale node disables the action. An empty selection passes this check and is
            // left to the subclass.
            if(guiStoreElement == null || guiStoreElement.getStoreElement() == null)
            {
                return false;
            }
        }

        try
        {
            // delegate actual enabled state calculation to subclass
            return calculateEnabled();
        }
        catch(final RuntimeException e)
        {
            // Subclass failures go to the thread's handler and disable the action, so one faulty
            // action does not break the update loop.
            final Thread thread = Thread.currentThread();
            thread.getUncaughtExceptionHandler().uncaughtException(thread, e);
            return false;
        }
    }

    /**
     * Abstract method for enabled state calculation
     * @return enabled state
     */
    protected abstract boolean calculateEnabled();

    /**
     * Hook method for tracking actions. Related action could be a {@link javax.swing.JMenuItem} or shortcut stroke
     * @param event EDT event
     */
    protected void track(final ActionEvent event)
    {
        // Keyboard-triggered runs are only tracked if a menu is involved. A plain shortcut press
        // returns without tracking.
        if(event != null && ShortcutType.KEYBOARD_SHORTCUT == KeymapUtil.getShortcutType(event))
        {
            if(!_isMenuElementAction(event))
            {
                // shortcut trigged action shall not be tracked.
                return;
            }
        }
        try
        {
            TrackingUtil.track(getBroker(), this);
        }
        catch(final Throwable e)
        {
            // Tracking must never stop the action, so every error is swallowed and logged at debug
            // level.
            Logging.logDebug("Tracking error.", e, getClass());
        }
    }

    /**
     * Helper method to check whenever associated action was called from related menu item.
     * At this point it is decided to track only {@code JMenuItem} related actions.
     *
     * @param event event related evenet to check
     * @return whenever it was menu item related action
     */
    private boolean _isMenuElementAction(final ActionEvent event)
    {
        final MenuSelectionManager menuSelectionManager = MenuSelectionManager.defaultManager();
        final MenuElement[] selectedPath = menuSelectionManager.getSelectedPath();
        if(selectedPath.length > 0)
        {
            // An open menu path counts as a menu action unless its root is a combo box popup.
            return !(selectedPath[0] instanceof ComboPopup);
        }
        else if(event.getSource() instanceof MenuElement)
        {
            return true;
        }
        return false;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        // Cloning would duplicate registration state such as the identifier and instance list
        // entry, so it is refused.
        throw new CloneNotSupportedException();
    }
}
