package de.galbevo.firstspirit.client.search;

import de.galbevo.firstspirit.common.gui.OpaquePanel;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * This JPanel displays a TitleBar and has an underlying generic component.
 * When set's the expandable property, it display the underlying component or hides it (but does not remove).
 *
 */
public class TitledPanel extends OpaquePanel implements PropertyChangeListener {

    /**
     * Fired when the title panel is expanded.
     *
     */
    private static final String EXPANDED_PROPERTY = "expanded";

    /**
     * The titlebar.
     */
    protected TitleBar _titleBar;

    private boolean _isExpanded;

    private boolean _isExpandable;

    private Component _component;

    /**
     * Creates a TitlePanel.
     *
     * @param title     the title of the panel.
     * @param component the underlying component.
     */
    public TitledPanel(String title, Component component) {
        // The one-argument constructor must run first, because setComponent calls setExpandable,
        // which dereferences _titleBar.
        this(title);
        setComponent(component);
    }

    /**
     * Creates a TitlePanel with an empty panel.
     *
     * @param title the title of the panel.
     */
    public TitledPanel(String title) {
        final LayoutManager boxLayout = new BoxLayout(this, BoxLayout.Y_AXIS);
        setLayout(boxLayout);
        setBackground(Color.WHITE);
        setAlignmentX(Component.LEFT_ALIGNMENT);

        // The title bar is always child 0. setComponent relies on this and treats index 1 as the
        // content slot.
        add(getTitleBar(title));

        addPropertyChangeListener(this);
        // The title bar also hears this panel's events. It reacts only to "active", so the
        // "expanded" events fired here do not change it.
        addPropertyChangeListener(getTitleBar(title));
    }

    /**
     * Returns the title bar of this panel {@link TitleBar}.
     *
     * @param title the title of the panel.
     * @return the titleBar of this panel.
     */
    protected TitleBar getTitleBar(String title) {
        if (_titleBar == null) {
            // _titleBar is created only once. The title argument matters only on the first call;
            // later calls return the existing bar.
            _titleBar = new TitledPanelBar(title, this);
        }
        return _titleBar;
    }

    public void setTitleComponent(JComponent component) {
        _titleBar.setRightComponent(component);
    }

    public Dimension getPreferredSize() {
        final Dimension preferredSize = super.getPreferredSize();
        return preferredSize;
    }

    /**
     * Sets the panel with the underlying component.
     * If the component is not null, this component makes the panel to be visual expandable.
     *
     * @param component underlying component
     */
    public void setComponent(Component component) {
        // Index 1 holds any earlier content wrapper. Removing it keeps at most one wrapper below
        // the title bar.
        if (getComponentCount() == 2) {
            remove(1);
        }
        // A null component makes the panel non-expandable and leaves it with just the title bar.
        // _component still points at any earlier wrapper, and that wrapper has already been
        // removed from the panel.
        setExpandable((component != null));
        if (component != null) {
            final double[][] cssLayout = {{0, TableLayout.FILL, 0}, {0, TableLayout.FILL, 0}};
            final LayoutManager tbl = new TableLayout(cssLayout);
            final JPanel panel = new JPanel(tbl);
            panel.setOpaque(true);
            panel.setBackground(Color.WHITE);
            panel.add(component, "1, 1, 1, 1");

            panel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getColor("activeCaptionBorder")));
            // The wrapper starts hidden. The setExpanded call below then shows it if the panel is
            // already expanded.
            panel.setVisible(false);
            add(panel);
            _component = panel;

            setExpanded(isExpanded());
        }
        revalidate();
        repaint();
    }

    public void setExpandable(boolean b) {
        this._isExpandable = b;
        _titleBar.setExpandable(_isExpandable);
    }

    private boolean isExpandable() {
        return _isExpandable;
    }

    public boolean isExpanded() {
        return _isExpanded;
    }

    public void setExpanded(boolean value) {
        if (_component != null) {
            // Visibility is applied even when nothing else changes, so a newly added wrapper gets
            // the current state.
            _component.setVisible(value);
        }
        if (isExpandable()) {
            // The equality check together with the title-bar check below stops the endless loop
            // with TitledPanelBar.setExpanded, which calls back into this method.
            if (value != isExpanded()) {
                if (_titleBar.isExpanded() != value) {
                    _titleBar.setExpanded(value);
                }
                // _isExpanded is not set here. It changes only when propertyChange receives this
                // event, so isExpanded stays at the old value until the event is delivered.
                firePropertyChange(EXPANDED_PROPERTY, isExpanded(), value);
            }
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if (EXPANDED_PROPERTY.equals(evt.getPropertyName())) {
            _isExpanded = (Boolean) evt.getNewValue();
            final Container parent = getParent();
            if (parent != null) {
                // The parent is revalidated so that showing or hiding the content resizes the
                // surrounding layout.
                parent.validate();
                parent.repaint();
            }

            validate();
            repaint();
        }
    }

    public void setActive(boolean b) {
        _titleBar.setActive(b);
    }

    public static class TitledPanelBar extends TitleBar {

        private final TitledPanel _parent;


        public TitledPanelBar(String label, TitledPanel titledPanel) {
            super(label);
            _parent = titledPanel;
            // This registers the bar a second time, in addition to its registration in the
            // TitleBar constructor. Each "active" event is then handled twice, which has the same
            // end result.
            addPropertyChangeListener(this);
        }

        public void setExpanded(boolean value) {
            super.setExpanded(value);
            _parent.setExpanded(value);
        }
    }
}
