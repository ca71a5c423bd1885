/*
 * Turns modifier-qualified mouse releases into client actions. dispatchMouseEvent filters the raw
 * event, resolves the deepest component under the pointer and builds a MouseShortcut from the
 * button, the click count and the extended modifiers. findClientAction then looks for a matching
 * action, first in the component ancestry and then in the keymap's scoped action lists, and
 * processAction fires the match and consumes the event. The KeymapManager is looked up lazily and
 * cached in a field, so a failed lookup is retried on the next event. The static helpers locate
 * the top-level container, its root pane, and whether a component sits in a modal context.
 */
package de.galbevo.firstspirit.client.keymap;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.action.ActionManager;
import de.galbevo.firstspirit.client.action.ActionManagerImpl;

import java.awt.Component;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * MouseEventDispatcher verarbeitet die eingegebenen Maus-Shortcuts.
 */
public final class MouseEventDispatcher {
	private static final Class<?> LOGGER = MouseEventDispatcher.class;
	/**
	 * Cached after the first successful lookup; while the lookup fails it stays null and dispatch
	 * returns false.
	 */
	private KeymapManager _keymapManager;

	/**
	 * @return true, wenn das Event verarbeitet wurde und nicht weitergeleitet werden darf
	 */
	public boolean dispatchMouseEvent(final MouseEvent e) {
		boolean ignoreDispatch = false;
		if (e.getID() != MouseEvent.MOUSE_PRESSED && e.getID() != MouseEvent.MOUSE_RELEASED && e.getID() != MouseEvent.MOUSE_CLICKED) {
			ignoreDispatch = true;
		}
		// Net effect of these checks: only an unconsumed MOUSE_RELEASED passes, and only with a
		// real button, a click count of at least one and some extended modifier bit set; an event
		// already consumed by processAction is therefore not dispatched twice.
		if (e.isConsumed() || MouseEvent.MOUSE_RELEASED != e.getID() || e.getClickCount() < 1 || e.getButton() == MouseEvent.NOBUTTON) {
			ignoreDispatch = true;
		}
		if (e.getModifiersEx() == 0) {
			ignoreDispatch = true;
		}
		if (ignoreDispatch) {
			return false;
		}
		Component component = e.getComponent();
		if (component == null) {
			if (e.getSource() instanceof TrayIcon) {
				return false;
			}
			// A null component is tolerated only for tray icon events; any other source is treated
			// as an inconsistent event.
			throw new IllegalStateException("component cannot be null");
		}

		/**
		 * translate the event point
		 */
		component = SwingUtilities.getDeepestComponentAt(component, e.getX(), e.getY());
		// The event coordinates are relative to the source component, so this descends to the
		// innermost child under the pointer; null means the point lies outside it.
		if (component == null) {
			return false;
		}

		_keymapManager = getKeymapManager();
		if (_keymapManager == null) {
			return false;
		}

		/**
		 * FirstSpirit Client Actions
		 */
		final MouseShortcut shortcut = new MouseShortcut(e.getButton(), e.getClickCount(), e.getModifiersEx());
		// modifiersEx may hold only mouse-button bits, e.g. BUTTON3_DOWN_MASK (4096) while the
		// left button is released; the constructor keeps only Shift, Ctrl, Meta, Alt and AltGraph,
		// so that case becomes 0 and no action is looked up.
		if (shortcut.getModifiers() > 0) {
			final javax.swing.Action action = findClientAction(component, shortcut, isModalContext(component));
			if (action != null) {
				processAction(action, e, e.getSource(), e.getModifiersEx());
				return true;
			}
		}

		return false;
	}


	/**
	 * Component-local bindings win over keymap-wide ones: the walk goes from the clicked component
	 * outward, so the nearest ancestor whose client-property map holds a matching action decides,
	 * and within one map the map's entry order decides.
	 */
	private javax.swing.Action findClientAction(final Component component, final MouseShortcut shortcut, final boolean isModalContext) {
		final Keymap keymap = getKeymapManager().getKeymap();

		// Component tree actions
		for (Component c = component; c != null; c = c.getParent()) {
			if (c instanceof JComponent) {
				final Map<Action, javax.swing.Action> listOfActions = (Map<Action, javax.swing.Action>) ((JComponent) c).getClientProperty("Action.KEYMAP_ACTIONS");
				if (listOfActions != null) {
					for (Map.Entry<Action, javax.swing.Action> entry : listOfActions.entrySet()) {
						final Action action = entry.getKey();
						// Only the action's primary mouse shortcut counts, and equals returns
						// false for null, so actions without one are skipped; a triple click
						// (count 3) never matches a shortcut parsed with DOUBLE_CLICK (count 2).
						final MouseShortcut mouseShortcut = keymap.getPrimaryShortcut(action.getId(), MouseShortcut.class);
						if (shortcut.equals(mouseShortcut)) {
							return entry.getValue();
						}
					}
				}
			}
		}

		// Fallback for actions not attached to the component tree; each candidate id is checked
		// again against its primary mouse shortcut, so an id whose primary shortcut differs is
		// skipped.
		final List<String> listOfActionIds = keymap.getActionIds(shortcut, ActionManager.ActionScope.GLOBAL, ActionManager.ActionScope.CONTEXT,
				ActionManager.ActionScope.TREE, ActionManager.ActionScope.MODAL);
		for (final String actionId : listOfActionIds) {
			final Action action = keymap.getAction(actionId);
			final MouseShortcut mouseShortcut = keymap.getPrimaryShortcut(action.getId(), MouseShortcut.class);
			if (shortcut.equals(mouseShortcut)) {
				// The Swing action itself comes from the ActionManager singleton, not from the
				// keymap.
				return getActionManager().getAction(actionId);
			}
		}

		return null;
	}

	/**
	 * calls actionPerformed(ActionEvent) on swing action
	 */
	private static boolean processAction(final javax.swing.Action action, final MouseEvent event, final Object sender, final int modifiers) {
		if (action == null) {
			return false;
		}

		if (!action.isEnabled()) {
			return false;
		}

		// The command string is taken from ACTION_COMMAND_KEY when set, else null; the new
		// ActionEvent carries the mouse event's timestamp and the modifiers passed in.
		final String command;
		final Object commandO = action.getValue(javax.swing.Action.ACTION_COMMAND_KEY);
		if (commandO != null) {
			command = commandO.toString();
		} else {
			command = null;
		}

		action.actionPerformed(new ActionEvent(sender, ActionEvent.ACTION_PERFORMED, command, event.getWhen(), modifiers));
		event.consume();
		return true;
	}

	/**
	 * Returns the root pane of the event component's top-level container when that container is a
	 * JWindow, JDialog or JFrame; for any other container, or a null component, it returns null.
	 */
	static JRootPane findRootPane(final MouseEvent e) {
		final Component parent = findUltimateParent(e.getComponent());
		JRootPane root = null;
		if (parent instanceof JWindow) {
			root = ((JWindow) parent).getRootPane();
		} else if (parent instanceof JDialog) {
			root = ((JDialog) parent).getRootPane();
		} else if (parent instanceof JFrame) {
			root = ((JFrame) parent).getRootPane();
		}
		return root;
	}

	/**
	 * findet das Top Window zu einer Komponent
	 */
	static Component findUltimateParent(final Component c) {
		if (c == null) {
			return null;
		}
		Component eachParent = c;
		// Walks getParent up to the container that has no parent.
		while (eachParent.getParent() != null) {
			eachParent = eachParent.getParent();
		}
		return eachParent;
	}

	/**
	 * prueft ob ein Modal Dialog anwesend ist, oder der FS-Client
	 */
	static boolean isModalContext(final Component component) {
    	/*
         * window von component
    	 */
		Window window;
		if (component instanceof Window) {
			window = (Window) component;
		} else {
			window = SwingUtilities.getWindowAncestor(component);
		}

    	/*
         * prueft ob das Fenster modal ist
    	 */
		if (window instanceof JDialog) {
			final JDialog dialog = (JDialog) window;
			// A non-modal dialog takes its answer from its owner chain. A non-modal dialog owned
			// by the frame named FS_MAIN_FRAME yields false, and one owned by a modal dialog
			// yields true; a modal dialog, or a dialog without owner, falls through to the name
			// check.
			if (!dialog.isModal()) {
        		/*
                 * Owner checken, wenn dieser modal ist, ist die Komponent modal
        		 */
				final Window owner = dialog.getOwner();
				if (owner != null) {
					return isModalContext(owner);
				}
			}
		}

		// FIXME: hartcodiert
		final boolean isMainFrame = window != null && "FS_MAIN_FRAME".equals(window.getName());
		// Everything except the main frame counts as modal, including a component that has no
		// window ancestor.
		return !isMainFrame;
	}

	private ActionManager getActionManager() {
		return ActionManagerImpl.getInstance();
	}

	private KeymapManager getKeymapManager() {
		if (_keymapManager == null) {
			try {
				// A failed lookup is only logged; the field stays null, so the next call tries
				// again.
				_keymapManager = LookUp.getNotNull(KeymapManager.class);
			} catch (final IllegalStateException e) {
				Logging.logDebug("KeymapManager LookUp failed  during dispatch.", e, LOGGER);
			}
		}
		return _keymapManager;
	}

}
