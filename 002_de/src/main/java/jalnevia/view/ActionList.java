/*
 * Holds an ordered menu-like list of Swing actions, nested action lists and separators, with an
 * optional label. Separators are stored as null entries, so callers use getType to pick getAction
 * or getActionList before the cast.
 */
package jalnevia.view;

import java.util.LinkedList;

import javax.swing.Action;

public class ActionList extends LinkedList
{
	private static final long serialVersionUID = -8114877164646144955L;
	
	private String _label = null;
	
	public static final int ACTION = 0;
	public static final int ACTIONLIST = 1;
	public static final int SEPARATOR = 2;
	
	public ActionList () {
		super();
	}
	
	public ActionList (String label) {
		super();
		_label = label;
	}
	
	public boolean hasLabel () {
		return (_label != null);
	}
	
	public String getLabel () {
		return _label;
	}
	
	public void addAction (Action action) {
		add (action);
	}
	
	public void addActionList (ActionList actionList) {
		add (actionList);
	}
	
	public void addSeparator () {
		// The null entry is the separator marker that getType reports as SEPARATOR.
		add (null);
	}
	
	public Action getAction (int index) {
		return (Action) get (index);
	}
	
	public ActionList getActionList (int index) {
		return (ActionList) get (index);
	}
	
	/**
	 * Anything that is neither null nor an ActionList is reported as ACTION.
	 */
	public int getType (int index) {
		Object item = get (index);
		if (item == null) {
			return SEPARATOR;
		}
		else if (item instanceof ActionList) {
			return ACTIONLIST;
		}
		return ACTION;
	}
}
