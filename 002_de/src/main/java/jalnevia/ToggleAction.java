/*
 * A Swing action that also reports a three-valued state: off, undefined or on.
 */
package jalnevia;

import javax.swing.Action;

public interface ToggleAction extends Action {
	public static final int STATE_OFF = 0;
	public static final int STATE_UNDEFINED = 1;
	public static final int STATE_ON = 2;
	
	public int getState();
	
}
