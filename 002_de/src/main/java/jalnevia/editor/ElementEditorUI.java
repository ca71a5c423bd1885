package jalnevia.editor;

import jalnevia.view.ActionList;
import jalnevia.view.Position;
import jalnevia.view.Selection;
import jalnevia.view.UpdateManager;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents UI extension of a specific element editor. Additionally to UI utilities, this
 * class also receives selection and caret changes of the view and keeps the
 * element context of the element editor.
 */
public class ElementEditorUI implements UpdateManager.Client {
	public ElementEditorUI(ElementEditor ed, EditorUI ui) {
		m_ed = ed;
		m_ui = ui;
		m_editor = ui.getEditor();
		initializeUI(ui);
	}
	
	/**
	 * Handles view selection changes. If an element is given, the UI switches
	 * to selection mode with that element as context; if no element is given
	 * while in selection mode, selection mode is left.
	 * @param s the selection.
	 * @param e the element.
	 * @param sp starting position in editor or null if selection is canceled
	 * @param ep ending position in editor or null
	 * @return <code>true</code> if selection handling was terminated.
	 */
	public boolean handleSelection(Selection s, Element e, Position sp, Position ep) {
		// Selection mode is entered when an element is selected and left on the first call without
		// one; while not in that mode, a call with no element does nothing.
		if (m_selectionMode || (e != null)) {	
			m_element = e;
			if (e != null) {
				// Clearing the caret element makes the next caret event recompute the context
				// after the selection ends.
				m_caretElement = null;
				m_selectionMode = true;
			} else {
				m_selectionMode = false;
			}
		}
		return false;
	}

	/**
	 * Handles the new caret position, if no selection is present. This method
	 * sets the element context to the nearest ancestor of <code>e</code>
	 * that is handled by this UI.
	 * @param caret the caret.
	 * @param e the element that has the caret set. 
	 * @param to the caret position.
	 * @return <code>true</code> if the element context changed. 
	 */
	public boolean handleCaret(Caret caret, Element e, Position to) {
		Element ce;
		
		if (to != null) {
			ce = to.getElement();
		} else {
			ce = null;
		}
		// Caret events are ignored in selection mode and when the caret stays in the same element.
		if (!m_selectionMode && (m_caretElement != ce)) {
			m_caretElement = ce;
			if (to != null) {
				// Climbs to the nearest ancestor handled by this UI; at the root with no match the
				// context becomes null.
				while ((e != null) && (m_editor.getEditorUI(e) != this)) {
					if (e == m_editor.getRootNode()) {
						e = null;
					} else {
						e = (Element) e.getParentNode();
					} 
				}
				if (m_element != e) {
					m_element = e;
					return true;
				}
			} else if (m_element != null) {
				m_element = null;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Invalidates the view. This method can be overriden in order to handle  
	 * invalidation process. By default it schedules an update.
	 * @param n the node that is invalidated.
	 * @param state the state.
	 */
	public void invalidate(Node n, int state) {
		update();
	}
	
	/**
	 * Adds all enabled registered actions to the list, if not already present.
	 * @param alist the list of actions to complete.
	 */
	public void getGlobalActions(ActionList alist) {
		Iterator i = m_actions.values().iterator();
		
		while (i.hasNext()) {
			Action action = (Action) i.next();
				
			if (action.isEnabled() && !alist.contains(action)) {
				alist.addAction(action);
			}
		}
	}
	
	/**
	 * Builds the action list.
	 * @param alist the list of actions to complete.
	 * @param e the element - context for actions. Method is ignored if <code>e</code> is
	 * not equal to the current action element instance.
	 */
	public void getActions(ActionList alist, Element e) {
		// The check compares instances, so actions are added only for the current context element.
		if (e != m_element) {
			return;
		}

		Iterator i = m_actions.values().iterator();
		
		while (i.hasNext()) {
			Action action = (Action) i.next();
			
			if (action.isEnabled() && !alist.contains(action)) {
				alist.addAction(action);
			}
		}
	}
	
	/**
	 * Initializes the UI. This method is empty and can be overriden
	 * to register actions.
	 * @param ui the UI.
	 */
	public void initializeUI(EditorUI ui) {
	}
	
	/**
	 * Sets the properties <b>Name</b> and <b>AcceleratorKey</b> of
	 * the <code>ElementAction</code>.
	 * @param action the element action.
	 * @param name the action name.
	 * @param label if not <code>null</code> the menu item label.
	 * @param keyStroke if not <code>null</code> define the key stroke to activate action.  
	 * @return the action.
	 */
	public ElementAction initializeAction(ElementAction action, String name, String label, KeyStroke keyStroke) {
		if (keyStroke != null) {
			action.putValue(Action.ACCELERATOR_KEY, keyStroke);
		}
		if (label != null) {
			action.putValue(Action.NAME, label);
		}
		return action;
	}
	
	/**
	 * Registers global action. Flags the action as global and, on first use,
	 * registers this UI as a global UI of the editor.
	 * @param ui the UI context.
	 * @param name action name
	 * @param action the action to register.
	 */
	protected void registerGlobalAction(EditorUI ui, String name, ElementAction action) {
		if (action == null) {
			return;
		}
		// The UI is registered as global only once, however many global actions it holds.
		if (!m_globalActions) {
			ui.getEditor().registerGlobalUI(this);
			m_globalActions = true;
		}
		action.m_global = true;
		registerAction(ui, name, action);
	}
	
	/**
	 * Tells whether global actions were registered.
	 * @return <code>true</code> if this editor has global actions registered.
	 */
	public boolean hasGlobalActions() {
		return m_globalActions;
	}
		
	/**
	 * Registers the action under it's name. If accelerator key 
	 * is defined for the action, the action is also mapped to the key stroke
	 * so that it is executed by <code>handleKey</code>. The action is also
	 * registered to the UI.
	 * @param ui the UI context.
	 * @param name the action identifier.
	 * @param action the action. 
	 */
	protected void registerAction(EditorUI ui, String name, Action action) {
		if (action == null) {
			return;
		}
		m_actions.put(name, action);
		
		Object stroke;
		
		// Only actions with an accelerator are mapped to keys; a later action with the same stroke
		// replaces the earlier one.
		if ((stroke = action.getValue(Action.ACCELERATOR_KEY)) != null) {
			m_keys.put(stroke, action);
		}
		ui.registerAction(name, action);
	}
	
	/**
	 * Handles element editor's Mouse action by passing it to the element editor.
	 * @param pos the position.
	 * @param e the element.
	 * @param x the x coordinate.
	 * @param y the y coordinate.
	 * @param clickCount the number of clicks.
	 * @param modifiers the event modifiers.
	 * @return <code>true</code> if event is handled here and processing
	 *         will not go any further.
	 */
	public boolean handleMouseAction(Position pos, Element e, int x, int y, int clickCount, int modifiers) {
		return m_ed.handleMouseAction(pos, e, x, y, clickCount, modifiers);
	}
	
	/**
	 * Handles the key event by performing the enabled element action
	 * registered for the key stroke.
	 * @param pos the cursor position in editor.
	 * @param e the element.
	 * @param code the key code.
	 * @param modifiers the key modifiers.
	 * @return the position returned by the action or null.
	 */
	public Position handleKey(Position pos, Element e, int code, int modifiers) {
		Action action = (Action) m_keys.get(KeyStroke.getKeyStroke(code, modifiers));
		
		if ((action != null) && action.isEnabled()) {
			// Only element actions run by key; other registered actions are ignored here and null
			// is returned.
			if (action instanceof ElementAction) {
				return ((ElementAction) action).perform();
			}
		}
		return null;
	}
		
	/**
	 * Deletes current selection using editor delete method,
	 * between the selection's start and end positions.
	 */
	public void deleteSelection() {
		Selection sel = m_editor.getSelection();
		
		m_editor.delete(sel.getStartPosition(), sel.getEndPosition());
	}
	
	/*================================================================
	 * Update client-related internals 
	 *================================================================*/
	
	/**
	 * Schedules the update of actions with the editor, unless one
	 * is already queued.
	 */
	public void update() {
		// The flag merges repeated invalidations into a single queued update until doUpdate clears
		// it.
		if (!m_updateQueued) {
			m_updateQueued = true;
			m_editor.update(this);
		}
	}
	
	/**
	 * Updates the custom UI. Default implementation re-enables
	 * all the actions, subject to each action's <code>checkEnabled</code>.
	 * @param e the event. 
	 * @return the event.
	 */
	@Override
	public UpdateManager.Client.ClientEvent doUpdate(UpdateManager.Client.ClientEvent e) {
		Iterator i = m_actions.values().iterator();

		while (i.hasNext()) {
			Action action = (Action) i.next();
			
			// setEnabled(true) is still gated by checkEnabled, so each action ends enabled only if
			// its context allows it.
			action.setEnabled(true);
		}
		// The flag is cleared after the actions are refreshed, so invalidations raised meanwhile
		// do not queue another update.
		m_updateQueued = false;
		return e;
	}
	
	/**
	 * Returns the selection element.
	 * @return the selection element or <code>null</code>.
	 */
	public Element getSelectionElement() {
		return m_selectionMode ? m_element : null;
	}
	
	/**
	 * Returns the caret element.
	 * @return the caret element.
	 */
	public Element getCaretElement() {
		return m_selectionMode ? null : m_element;
	}
	
	/**
	 * Gets the editor associated with the UI.
	 * @return the editor.
	 */
	public Editor getEditor() {
		return m_editor;
	}
	
	/**
	 * Determines whether the UI is in selection mode.
	 * @return <code>true</code> if UI is in selection mode.
	 */
	public boolean isSelectionMode() {
		return m_selectionMode;
	}
	
	/**
	 * Base class for actions defined by element editors. The action work
	 * is done in <code>doAction</code>, wrapped by <code>perform</code> in an
	 * engine operation. Instances of this class are disabled by default.
	 */
	abstract public class ElementAction extends AbstractAction {
		/**
		 * Constructor requires action name and installs the action
		 * in disabled state.
		 * @param name the action name.
		 */
		public ElementAction(String name) {
			super(name);
			m_name = name;
			// The override calls checkEnabled, which uses the outer UI's fields; those are already
			// set by then because the outer instance exists first.
			setEnabled(false);
		}
		
		/**
		 * Performs the action work.
		 * @return the new caret position or <code>null</code>.
		 */
		public abstract Position doAction();
		
		/**
		 * Performs the action.
		 * @param e action event.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			perform();
		}
		
		/**
		 * Performs the action inside an engine operation, ends an active
		 * selection and moves the caret to the returned position.
		 * @return the position returned by the action.
		 */
		public Position perform() {
			EditorEngine ee = m_editor.getEngine();
			Position pos = null;
			
			// Updates are locked and the operation is started before the action runs, and the
			// finally block closes them in reverse order even when the action throws.
			ee.lockUpdate();
			ee.startOperation(m_name, false);
			try {
				Selection s = m_editor.getSelection();
				
				pos = doAction();
				if (s.isActive()) {
					m_editor.endSelection();
				}
				if (pos != null) {
					m_editor.setCaretPosition(pos);
				}
			} finally {
				ee.endOperation();
				ee.unlockUpdate();
			}
			return pos;
		}
		
		/**
		 * Checks whether the action may be enabled. The editor must be
		 * editable; if this UI has global actions, a non-global action is
		 * only enabled while the current element is handled by this UI.
		 * @return <code>true</code> if this action is enabled for execution.
		 */
		public boolean checkEnabled() {
			if (!m_editor.isEditable()) {
				return false;
			}
			// Once a UI holds global actions, its other actions require the current element to be
			// handled by this UI.
			if (m_globalActions && !m_global) {
				return (m_element != null) && getEditor().getEditorUI(m_element) == ElementEditorUI.this;
			}
			return true;
		}
		
		/**
		 * Enables/disable action.
		 * @param value the new state of action.
		 */
		@Override
		public void setEnabled(boolean value) {
			super.setEnabled(value && checkEnabled());
		}

		protected String m_name;
		
		/** if <code>true</code> this action is global and is not dependent on selected editor. */
		boolean m_global = false;
	}
	
	public boolean									m_updateQueued = false;
	protected Element 								m_element;
	protected Element 								m_caretElement;
	protected boolean 								m_selectionMode;
	protected boolean								m_globalActions;
	
	/** Registered actions by name. */
	protected Map 									m_actions = new HashMap();
	protected Map									m_keys = new HashMap();
	protected ElementEditor	 						m_ed;
	protected EditorUI 								m_ui;
	protected Editor 								m_editor;

	/**
	 * Action property key marking an action to be excluded from menus.
	 */
	public static String EXCLUDE_ACTION_FROM_MENU = "ElementAction.ExcludeFromMenu"; 
}
