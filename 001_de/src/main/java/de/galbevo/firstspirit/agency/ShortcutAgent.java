package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.client.action.ShortcutAction;

import java.util.Set;

import javax.swing.KeyStroke;

/**
 * Keyboard shortcuts of template store elements (scripts, workflows) in the current project.
 */
public interface ShortcutAgent {

    /**
     * The key under which this agent is requested.
     */
    SpecialistType<ShortcutAgent> TYPE = new SpecialistType<ShortcutAgent>(null) {};

    /**
     * @return the key stroke stored for the element, or {@code null}
     */
    KeyStroke get(long elementId);

    /**
     * Reserves the key stroke for the element before it is registered.
     *
     * @return whether the key stroke could be reserved
     */
    boolean reserve(long elementId, KeyStroke keyStroke);

    /**
     * This stores the key stroke for the element; reserve it first, since reserve may refuse it.
     */
    void register(long elementId, KeyStroke keyStroke);

    /**
     * This removes the stored key stroke of the element.
     */
    void unregister(long elementId, KeyStroke keyStroke);

    /**
     * @return the ids of the keymap actions already bound to the key stroke
     */
    Set<String> findConflicts(KeyStroke keyStroke);

    /**
     * @param actionClass the kind of action to bind, e.g. {@code StartScriptAction}
     * @return the registrar binding elements to actions of that kind in the running client
     */
    @SuppressWarnings("rawtypes")
    ActionRegistrar getActionRegistrar(Class<? extends ShortcutAction> actionClass);

    /**
     * Binds and unbinds client actions of one kind.
     */
    interface ActionRegistrar {

        /**
         * This binds the element to an action of the registrar's kind, so the key stroke starts
         * that action.
         */
        void register(IDProvider element, KeyStroke keyStroke);

        void unregister(IDProvider element, KeyStroke keyStroke);
    }
}
