/*
 * Wraps a search filter UI's component in a border-layout panel, asking the filter UI to create it
 * through the broker. Outside a headless environment this happens on the first getComponent call.
 * In a headless environment the panel instead holds a placeholder label and listens for being
 * shown. When it is shown, it asks the filter UI for its component again.
 */
package de.galbevo.firstspirit.client.search.sources;

import de.galbevo.firstspirit.access.search.SearchFilter;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Creates the component of a search filter ui and places it into a wrapping panel.
 */
class SearchFilterUiLoader extends ComponentAdapter {

    private final SearchFilter.SearchFilterUI<?> _filterUI;
    private final SpecialistsBroker _broker;
    private JComponent _component;
    private final JPanel _panel;

    SearchFilterUiLoader(final SearchFilter.SearchFilterUI<?> filterUI, final SpecialistsBroker broker) {
        _filterUI = filterUI;
        _broker = broker;
        _panel = new JPanel(new BorderLayout(0, 0));
    }

    JComponent getComponent() {
        if (GraphicsEnvironment.isHeadless()) {
            _panel.add(new JLabel("GraphicsEnvironment isHeadless. Component not created."), BorderLayout.CENTER);
            // Registers this adapter so that componentShown can fill in the real component once
            // the panel is shown.
            _panel.addComponentListener(this);
            _panel.validate();
            return _panel;
        }

        if (_component == null) {
            // Once a real component is being created, the shown-event path is no longer needed.
            _panel.removeComponentListener(this);
            _component = _filterUI.getComponent(_broker);
            // If the filter UI returns null, the panel stays empty, and a later call asks for the
            // component again.
            if (_component != null) {
                _panel.add(_component, BorderLayout.CENTER);
                _panel.validate();
            }
        }
        return _panel;
    }

    @Override
    public void componentShown(final ComponentEvent e) {
        // The component created here is not stored in _component, so this path runs again on every
        // show event while _component is still null.
        if (_component == null) {
            _panel.add(_filterUI.getComponent(_broker), BorderLayout.CENTER);
            _panel.validate();
        }
    }
}
