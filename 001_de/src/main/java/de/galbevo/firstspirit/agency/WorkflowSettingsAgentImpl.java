/*
 * Holds the workflow editor's layout and grid flag in memory and notifies weakly held listeners
 * when either one changes. Setters notify only when the value actually differs, and they notify on
 * the calling thread. addListener also replays both events to the new listener later on the Swing
 * event thread, so the listener picks up the current state.
 */
package de.galbevo.firstspirit.agency;

import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

/**
 * Default implementation of {@link de.galbevo.firstspirit.agency.WorkflowSettingsAgent}.
 */
public class WorkflowSettingsAgentImpl implements WorkflowSettingsAgent {

    private Layout _layout = Layout.DIAGRAM_WITH_PROPERTIES;
    private boolean _showGrid = false;

    private WeakHashMap<Listener, Object> _listeners;

    @Override
    public Layout getLayout() {
        return _layout;
    }

    @Override
    public void setLayout(final Layout layout) {
        // Compared through the current layout's equals, so the stored layout must be non-null when
        // this runs.
        if (!_layout.equals(layout)) {
            _layout = layout;
            notifyLayoutChanged();
        }
    }

    @Override
    public boolean getShowGrid() {
        return _showGrid;
    }

    @Override
    public void setShowGrid(final boolean showGrid) {
        // XOR is true only when the flags differ: false ^ true triggers a notification, while true
        // ^ true does not.
        if (_showGrid ^ showGrid) {
            _showGrid = showGrid;
            notifyShowGridChanged();
        }
    }

    @Override
    public void addListener(final Listener listener) {
        if (_listeners == null) {
            _listeners = new WeakHashMap<>();
        }
        _listeners.put(listener, null);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                listener.onLayoutChanged();
                listener.onShowGridChanged();
            }
        });
    }

    private void notifyLayoutChanged() {
        if (_listeners != null) {
            for (final Listener listener : _listeners.keySet()) {
                listener.onLayoutChanged();
            }
        }
    }

    private void notifyShowGridChanged() {
        if (_listeners != null) {
            for (final Listener listener : _listeners.keySet()) {
                listener.onShowGridChanged();
            }
        }
    }

}
