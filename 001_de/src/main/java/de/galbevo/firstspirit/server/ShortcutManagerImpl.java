/*
 * Manages keyboard shortcuts per project in two steps: a keystroke is first reserved for an
 * element, and only a reserved keystroke can then be registered. Registering stores the shortcut
 * in the project's Shortcuts property through ProjectManager. Registered lists are loaded lazily
 * and cached in _map, while reservations live only in memory in _reserved and are lost when the
 * manager stops. As an event listener, it removes the shortcut of any deleted template store
 * element.
 */
package de.galbevo.firstspirit.server;

import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.Shortcut;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.ShortcutManager;
import de.galbevo.firstspirit.server.event.Event;
import de.galbevo.firstspirit.server.event.EventFilter;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.StoreEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.KeyStroke;

public class ShortcutManagerImpl extends AbstractManager implements ShortcutManager, EventListener<StoreEvent> {

    public static final String PROPERTY_NAME = "Shortcuts";

    private static final DeleteFilter DELETE_FILTER = new DeleteFilter();

    /**
     * Cache of each project's registered shortcuts; the cached list itself is what
     * registerShortcut and unregisterShortcut change and what save writes back.
     */
    private final Map<Long, List<Shortcut>> _map = new HashMap<Long, List<Shortcut>>();
    /**
     * Per project, maps each reserved keystroke to the element id holding it; this map is never
     * persisted.
     */
    private final Map<Long, Map<KeyStroke, Long>> _reserved = new HashMap<Long, Map<KeyStroke, Long>>();

    public String getName() {
        return "ShortcutManager";
    }

    public void startManager() {
        super.startManager();
        // DELETE_FILTER lets only deletions in the template store reach onEvent.
        getManager(EventManager.class).addEventListener(DELETE_FILTER, this);
    }

    public void stopManager() {
        getManager(EventManager.class).removeEventListener(this);
        // Clearing both maps after removing the listener means a restart reloads the lists from
        // the project property and begins with no reservations.
        _map.clear();
        _reserved.clear();
        super.stopManager();
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public List<Shortcut> getShortcuts(final long projectId) {
        List<Shortcut> shortcuts = _map.get(projectId);
        if (shortcuts == null) {
            final ProjectManager projectManager = getHost().getManager(ProjectManager.class);
            // A project without the property gets an empty list, which is cached but only written
            // out by the next save.
            shortcuts = (List<Shortcut>) projectManager.getProperty(projectId, PROPERTY_NAME);
            if (shortcuts == null) {
                shortcuts = new ArrayList<Shortcut>();
            }
            _map.put(projectId, shortcuts);
        }
        return shortcuts;
    }

    /**
     * {@inheritDoc}
     */
    public Shortcut getShortcut(final long projectId, final long elementId) {
        final List<Shortcut> shortcuts = getShortcuts(projectId);
        for (final Shortcut shortcut : shortcuts) {
            // Returns the first shortcut for the element, or null after the loop when there is
            // none.
            if (shortcut.getElementId().equals(elementId)) {
                return shortcut;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public boolean reserveShortcut(final long projectId, final Shortcut shortcut) {
        if (!canReserveShortcut(projectId, shortcut)) {
            return false;
        }
        KeyStroke prevResKeyStroke = null;
        Map<KeyStroke, Long> resShortcuts = _reserved.get(projectId);
        if (resShortcuts != null) {
            for (final Map.Entry<KeyStroke, Long> entry : resShortcuts.entrySet()) {
                if (entry.getValue().equals(shortcut.getElementId())) {
                    prevResKeyStroke = entry.getKey();
                    break;
                }
            }
        } else {
            resShortcuts = new HashMap<KeyStroke, Long>();
            _reserved.put(projectId, resShortcuts);
        }
        // An element keeps only its latest reservation; for example, element 7 holding Ctrl+A that
        // now reserves Ctrl+B loses Ctrl+A and gets Ctrl+B.
        if (prevResKeyStroke != null && !prevResKeyStroke.equals(shortcut.getKeyStroke())) {
            resShortcuts.remove(prevResKeyStroke);
        }
        resShortcuts.put(shortcut.getKeyStroke(), shortcut.getElementId());
        return true;
    }

    /**
     * Checks if the Keystroke assigned to the given {@link Shortcut} already is associated with another registered or
     * reserved {@link Shortcut}.
     *
     * @param projectId              ID of the project.
     * @param shortcut               {@link Shortcut} to check.
     * @return {@code true} if it is allowed to reserve the given {@link Shortcut}.
     */
    private boolean canReserveShortcut(final long projectId, final Shortcut shortcut) {
        // check registered Shortcuts
        final List<Shortcut> registeredShortcuts = getShortcuts(projectId);
        // A keystroke already registered in the project is refused, even when it belongs to the
        // same element.
        for (final Shortcut registeredShortcut : registeredShortcuts) {
            if (Objects.equal(shortcut.getKeyStroke(), registeredShortcut.getKeyStroke())) {
                return false;
            }
        }

        // check reserved Shortcuts
        final Map<KeyStroke, Long> resShortcuts = _reserved.get(projectId);
        if (resShortcuts != null && resShortcuts.containsKey(shortcut.getKeyStroke())) {
            final Long element = resShortcuts.get(shortcut.getKeyStroke());
            // A keystroke already reserved by the same element may be reserved again, but one
            // reserved by another element is refused.
            if (!Objects.equal(element, shortcut.getElementId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether it is allowed to register the given {@link Shortcut}.
     *
     * @param projectId              ID of the project.
     * @param shortcut               {@link Shortcut} to check.
     * @return {@code true} if it is allowed to register the given {@link Shortcut}.
     */
    private boolean canRegisterShortcut(final long projectId, final Shortcut shortcut) {
        // check reserved shortcuts
        final Map<KeyStroke, Long> resShortcuts = _reserved.get(projectId);
        if (resShortcuts != null) {
            final Long resElementId = resShortcuts.get(shortcut.getKeyStroke());
            // Registration needs the keystroke to be reserved for this exact element id; a project
            // with no reservations refuses every registration.
            return shortcut.getElementId().equals(resElementId);
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean registerShortcut(long projectId, Shortcut shortcut) {
        final List<Shortcut> shortcuts = getShortcuts(projectId);
        if (canRegisterShortcut(projectId, shortcut)) {
            // The shortcut is persisted before its reservation is dropped.
            shortcuts.add(shortcut);
            save(projectId);
            unreserveShortcut(projectId, shortcut);
            return true;
        }
        return false;
    }


    /**
     * Removes the given {@link Shortcut} from the list of reserved {@link Shortcut}s.
     *
     * @param projectId              ID of the project.
     * @param shortcut               {@link Shortcut} to remove.
     */
    private void unreserveShortcut(final long projectId, final Shortcut shortcut) {
        final Map<KeyStroke, Long> resShortcuts = _reserved.get(projectId);
        if (resShortcuts != null) {
            final Long resElementId = resShortcuts.get(shortcut.getKeyStroke());
            if (shortcut.getElementId().equals(resElementId)) {
                resShortcuts.remove(shortcut.getKeyStroke());
            }
        }
    }

    public void unregisterShortcut(final long projectId, final Shortcut toRemove) {
        final List<Shortcut> shortcuts = getShortcuts(projectId);
        final Iterator<Shortcut> iterator = shortcuts.iterator();
        while (iterator.hasNext()) {
            final Shortcut shortcut = iterator.next();
            // Removes only the first entry that matches both element id and keystroke; the list is
            // saved even when nothing matched.
            if (shortcut.getElementId().equals(toRemove.getElementId()) && shortcut.getKeyStroke().equals(toRemove.getKeyStroke())) {
                iterator.remove();
                break;
            }
        }
        save(projectId);
    }

    private void save(long projectId) {
        final List<Shortcut> shortcuts = getShortcuts(projectId);
        final ProjectManager projectManager = getHost().getManager(ProjectManager.class);
        // Writes the whole cached list as the property value.
        projectManager.setProperty(projectId, -1L, PROPERTY_NAME, shortcuts);
    }

    public Class<?> getManagerInterface() {
        return ShortcutManager.class;
    }

    public void onEvent(final StoreEvent event) {
        // Looks up the first shortcut of the deleted element and unregisters it, if there is one.
        final Shortcut shortcut = getShortcut(event.getProjectId(), event.getId());
        if (shortcut != null) {
            unregisterShortcut(event.getProjectId(), shortcut);
        }
    }


    private static class DeleteFilter implements EventFilter<StoreEvent> {
        private static final long serialVersionUID = 4693910488475397096L;

        public Event.EventType getType() {
            return Event.EventType.STORE;
        }

        /**
         * Accepts only element deletions in the template store.
         */
        public boolean acceptEvent(final StoreEvent event) {
            return event.getOperation() == StoreEvent.Operation.ELEMENT_DELETED
                    && event.getStoreType() == Store.Type.TEMPLATESTORE;
        }

    }
}
