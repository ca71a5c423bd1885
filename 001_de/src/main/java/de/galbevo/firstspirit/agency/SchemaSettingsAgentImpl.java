package de.galbevo.firstspirit.agency;

import java.util.ArrayList;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

/**
 * Default implementation of {@link SchemaSettingsAgent}, built like {@link WorkflowSettingsAgentImpl}.
 */
public class SchemaSettingsAgentImpl implements SchemaSettingsAgent {

    /**
     * These defaults hold until a setter changes them: diagram with properties, grid and both
     * attribute flags off.
     */
    private Layout _layout = Layout.DIAGRAM_WITH_PROPERTIES;
    private boolean _showGrid = false;
    private boolean _showUsableAttributesOnly = false;
    private boolean _collapseLanguageDependentColumnNames = false;

    /**
     * The map has weak keys, so registering does not keep a listener alive, and its values are
     * unused. It is created only on the first addListener.
     */
    private WeakHashMap<Listener, Object> _listeners;

    @Override
    public Layout getLayout() {
        return _layout;
    }

    @Override
    public void setLayout(final Layout layout) {
        // Listeners are notified only when the layout actually differs.
        if (!_layout.equals(layout)) {
            _layout = layout;
            for (final Listener listener : listeners()) {
                listener.onLayoutChanged();
            }
        }
    }

    @Override
    public boolean getShowGrid() {
        return _showGrid;
    }

    @Override
    public void setShowGrid(final boolean showGrid) {
        // XOR is true only when the new value differs from the current one, so unchanged values
        // notify no one.
        if (_showGrid ^ showGrid) {
            _showGrid = showGrid;
            for (final Listener listener : listeners()) {
                listener.onShowGridChanged();
            }
        }
    }

    @Override
    public boolean getShowUsableAttributesOnly() {
        return _showUsableAttributesOnly;
    }

    @Override
    public void setShowUsableAttributesOnly(final boolean showUsableAttributesOnly) {
        if (_showUsableAttributesOnly ^ showUsableAttributesOnly) {
            _showUsableAttributesOnly = showUsableAttributesOnly;
            for (final Listener listener : listeners()) {
                listener.onShowUsableAttributesOnly();
            }
        }
    }

    @Override
    public boolean getCollapseLanguageDependentColumnNames() {
        return _collapseLanguageDependentColumnNames;
    }

    @Override
    public void setCollapseLanguageDependentColumnNames(final boolean collapse) {
        if (_collapseLanguageDependentColumnNames ^ collapse) {
            _collapseLanguageDependentColumnNames = collapse;
            for (final Listener listener : listeners()) {
                listener.onCollapseLanguageDependentColumnNamesChanged();
            }
        }
    }

    @Override
    public void addListener(final Listener listener) {
        if (_listeners == null) {
            _listeners = new WeakHashMap<>();
        }
        _listeners.put(listener, null);
        // as with the workflow settings, a new listener picks up the current state once
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // This runs later on the event thread, so the listener sees the values current at
                // that time, which may differ from those at registration.
                listener.onLayoutChanged();
                listener.onShowGridChanged();
                listener.onShowUsableAttributesOnly();
                listener.onCollapseLanguageDependentColumnNamesChanged();
            }
        });
    }

    private Iterable<Listener> listeners() {
        // Notification iterates a copy, so a listener may register others, or weak keys may be
        // collected, without disturbing the iteration.
        return _listeners == null ? new ArrayList<Listener>() : new ArrayList<>(_listeners.keySet());
    }
}
