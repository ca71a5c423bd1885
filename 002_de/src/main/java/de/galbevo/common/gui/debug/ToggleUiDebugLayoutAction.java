package de.galbevo.common.gui.debug;

import de.galbevo.common.gui.GuiUtil;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action to enable and disable UI debug mode.
 * <p/>
 * While active, a {@link DebugEventListener} is registered as AWTEventListener and the
 * active window is refreshed on each toggle.
 */
public class ToggleUiDebugLayoutAction extends AbstractAction {

    /**
     * is enabled
     */
    private boolean _active;

    /**
     * local reference of the event listener for disabling
     */
    private transient DebugEventListener _debugEventListener;

    @Override
    public void actionPerformed(final ActionEvent e) {
        if (!_active) {
            _debugEventListener = new DebugEventListener();
            _debugEventListener.enable();
            // Only component events reach the listener, so other event types never trigger it
            // while debug mode is active.
            Toolkit.getDefaultToolkit().addAWTEventListener(_debugEventListener, AWTEvent.COMPONENT_EVENT_MASK);
            refresh();
        } else {
            // The listener is disabled before it is removed and the reference is dropped, so the
            // next toggle always builds a fresh listener.
            _debugEventListener.disabled();
            Toolkit.getDefaultToolkit().removeAWTEventListener(_debugEventListener);
            _debugEventListener = null;
            refresh();
        }
        // The flag flips after either branch, so each call alternates between enabling and
        // disabling.
        _active = !_active;
    }

    /**
     * refresh the active window
     */
    private void refresh() {
        // With no active window nothing is refreshed; the listener is still added or removed.
        final Window activeWindow = GuiUtil.getActiveWindow(null);
        if (activeWindow != null) {
            // Invalidating first forces validate to lay out again, so layout changes show up at
            // once.
            activeWindow.invalidate();
            activeWindow.validate();
            activeWindow.repaint();
        }
    }
}
