/*
 * Stacks child views in the CENTER of a BorderLayout and shows one at a time. Views added through
 * add or setView are hidden when they arrive. setView runs later on the event thread: it hides the
 * current view, shows the new one and registers it as the layout's center. _last tracks the shown
 * view, so adding or removing children keeps it centered.
 */
package de.galbevo.firstspirit.client.gui;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * Panel with multiple views but only one visible at a time.
 *
 */

public class HidingViewPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    
    /**
     * The shown view, or null before the first setView.
     */
    private Component _last;

    public HidingViewPanel() {
        setLayout(new BorderLayout());
    }

    /**
     * Adds the view hidden and leaves the shown view unchanged.
     */
    public Component add(final Component comp) {
        ensureComponent(comp);
        return comp;
    }
    
    public Dimension getMinimumSize() {
        // Lets a parent layout shrink the panel to nothing.
        return new Dimension(0, 0);
    }

    public void setView(final Component component) {
        EventDispatchThreadHelper.invokeLater(new Runnable() {
            public void run() {
                // Passing the view already shown does nothing, so repeated calls cause no
                // relayout.
                if (_last != component) {
                    if (_last != null) {
                        _last.setVisible(false);
                    }
                    ensureComponent(component);
                    _last = component;
                    relayout(_last);
                }
            }
        });
    }
    
    private void relayout(Component component) {
        // BorderLayout keeps one CENTER component, so the shown view must be registered as center
        // again after others were added there.
        component.setVisible(true);
        ((BorderLayout) getLayout()).addLayoutComponent(component, BorderLayout.CENTER);
        revalidate();
        repaint();
    }
    
    // ~ Hooks for use in subclasses

    protected void ensureComponent(final Component component) {
        // Adds only when the check finds the component not already in this panel; added views
        // start hidden.
        if (!GuiUtil.contains(component, this)) {
            component.setVisible(false);
            addComponent(component);
        }
    }
    
    protected void addComponent(Component component) {
        add(component, BorderLayout.CENTER);
        // Adding at CENTER replaces the layout's center entry, so the shown view is registered
        // again.
        syncLayoutManager();
    }
    
    protected void removeComponent(Component component) {
        remove(component);
        syncLayoutManager();
    }
    
    private void syncLayoutManager() {
        if (_last != null) {
            ((BorderLayout) getLayout()).addLayoutComponent(_last, BorderLayout.CENTER);
        }
    }
    
}
