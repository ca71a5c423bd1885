/*
 * Keeps the media tab's view mode in memory, starting at LIST, and calls weakly held listeners
 * only when setViewMode changes the value.
 */
package de.galbevo.firstspirit.agency;

import java.util.WeakHashMap;

public class MediaSettingsAgentImpl implements MediaSettingsAgent {

    private ViewMode _viewMode = ViewMode.LIST;

    /**
     * Weak keys with null values form a set, created on the first addListener; a listener with no
     * other strong reference may drop out.
     */
    private WeakHashMap<Listener, Object> _listeners;

    @Override
    public ViewMode getViewMode() {
        return _viewMode;
    }

    @Override
    public void setViewMode(final ViewMode viewMode) {
        if (_viewMode != viewMode) {
            _viewMode = viewMode;
            notifyViewModeChanged();
        }
    }

    @Override
    public void addListener(final Listener listener) {
        if (_listeners == null) {
            _listeners = new WeakHashMap<>();
        }
        _listeners.put(listener, null);
    }

    private void notifyViewModeChanged() {
        if (_listeners != null) {
            for (Listener listener : _listeners.keySet()) {
                listener.onViewModeChanged();
            }
        }
    }

}
