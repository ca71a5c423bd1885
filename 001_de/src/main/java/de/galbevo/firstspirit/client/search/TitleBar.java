package de.galbevo.firstspirit.client.search;

import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.common.gui.OpaquePanel;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.MatteBorder;

/**
 * Title bar with a toggle label, an optional right component and a state label.
 *
 */
public class TitleBar extends OpaquePanel implements PropertyChangeListener {

    /**
     * Fired when the active state of the title bar changes.
     *
     */
    public static final String ACTIVE_PROPERTY = "active";

    protected static final Color INACTIVE_COLOR = FsColors.Font.LIGHTESTGREY;

    private JLabel _stateLabel;

    private boolean _isActive;

    private JLabel _toggleLabel;

    private boolean _isExpanded;

    private boolean _isExpandable;

    /**
     * Creates a TitlebarPanel with the given title.
     *
     * @param title the initial title.
     */
    public TitleBar(String title) {
        // TL: kleiner Abstand, Text in der Mitte, Abstand, variable Größe
        final double[][] cssLayout = {{5, TableLayout.FILL, 10, TableLayout.FILL, 10, TableLayout.PREFERRED, 5},
                {0, TableLayout.FILL, 0}};
        // Columns are: 5 px margin, toggle label, 10 px gap, right component, 10 px gap, state
        // label at preferred width, 5 px margin. The row has zero-height padding above and below,
        // so cell constraints use column 1, 3 or 5 and row 1.
        setLayout(new TableLayout(cssLayout));

        // This runs before the toggle label exists, which is fine because setExpandable only
        // stores the flag.
        setExpandable(true);
        final MatteBorder innerBorder =
            BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getColor("activeCaptionBorder"));
        final MatteBorder outerBorder = BorderFactory.createMatteBorder(2, 0, 0, 0, Color.WHITE);
        setBorder(BorderFactory.createCompoundBorder(innerBorder, outerBorder));
        setBackground(new Color(244, 244, 246));

        // This creates the toggle label, and it must run before setTitle, because setTitle writes
        // to _toggleLabel directly and would throw NullPointerException while the field is still
        // null.
        add(getToggleLabel(), "1, 1, 1, 1, L, C");
        add(getStateLabel(), "5, 1, 5, 1, R, C");
        setTitle(title);

        // The bar listens to its own events, so setActive only fires the event and _isActive is
        // updated here. The cursor and state colour therefore follow every change, including
        // changes fired by other code.
        addPropertyChangeListener(this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (ACTIVE_PROPERTY.equals(evt.getPropertyName())) {
            // Unboxing the new value throws NullPointerException if someone fires "active" with a
            // null value.
            _isActive = (Boolean) evt.getNewValue();
            if (isActive()) {
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                getStateLabel().setBackground(FsColors.Generic.BLACKBERRY);
            } else {
                getStateLabel().setBackground(INACTIVE_COLOR);
                setCursor(Cursor.getDefaultCursor());
            }
        }
    }

    public boolean isExpandable() {
        return _isExpandable;
    }

    public void setExpandable(boolean expandable) {
        this._isExpandable = expandable;
    }

    /**
     * Changes the active state of the titlebar.
     *
     * @param b the new active state.
     */
    public void setActive(boolean b) {
        // firePropertyChange does nothing when the old and new values are equal, so setting the
        // current state again leaves everything unchanged.
        firePropertyChange(ACTIVE_PROPERTY, isActive(), b);
    }

    /**
     * Return the activ state of the titlebar.
     *
     * @return the activ state of the titlebar.
     */
    public boolean isActive() {
        return _isActive;
    }

    /**
     * Changes the text of the titlebar.
     *
     * @param title the new text
     */
    public void setTitle(final String title) {
        _toggleLabel.setText(title);
    }

    /**
     * Creates the label containing the title of the title.
     *
     * @return the title lable.
     */
    protected JLabel getToggleLabel() {
        if (_toggleLabel == null) {
            // _isExpanded is false on first creation, so the label starts with the collapse icon.
            _toggleLabel = new JLabel(_isExpanded ? IconLibrary.toggleExpand : IconLibrary.toggleCollapse);
            _toggleLabel.setForeground(UIManager.getColor("textInactiveText"));
            _toggleLabel.setBorder(null);
            _toggleLabel.addMouseListener(new MouseAdapter() {
                public void mouseReleased(MouseEvent e) {
                    if (SwingUtilities.isLeftMouseButton(e)) {
                        // A left-button release toggles the state. This goes through setExpanded,
                        // so subclasses that override it, such as TitledPanelBar, are notified
                        // too.
                        setExpanded(!_isExpanded);
                    }
                }
            });
        }
        return _toggleLabel;
    }

    /**
     * Sets the expanded state and updates the toggle icon.
     *
     * @param value whether the panel is expanded
     */
    public void setExpanded(final boolean value) {
        _isExpanded = value;
        // The expand icon is shown only when the bar is both expanded and expandable. A bar that
        // is not expandable always shows the collapse icon, whatever _isExpanded holds.
        getToggleLabel().setIcon(_isExpanded && isExpandable() ? IconLibrary.toggleExpand : IconLibrary.toggleCollapse);
    }

    /**
     * Return whether this panel is expanded.
     * @return whether this panel is expanded
     */
    public boolean isExpanded() {
        return _isExpanded;
    }

    /**
     * Returns the preferred size of the titlebar with a hardcoded height.
     *
     * @return the preferred size of the titlebar.
     */
    public Dimension getPreferredSize() {
        final Dimension preferredSize = super.getPreferredSize();

        // The height is fixed at 28 px. Width still comes from the layout.
        preferredSize.height = 28;
        return preferredSize;
    }

    /**
     * Returns the maximum size of the titlebar with a hardcoded height.
     *
     * @return the maximum size of the titlebar.
     */
    public Dimension getMaximumSize() {
        final Dimension preferredSize = super.getMaximumSize();

        // Fixing the maximum height to 28 as well keeps a BoxLayout parent from stretching the bar
        // vertically.
        preferredSize.height = 28;
        return preferredSize;
    }

    /**
     * Adds the given component to the right part of the titlebar.
     *
     * @param component the component to add.
     */
    public void setRightComponent(JComponent component) {
        // This adds the component into column 3 without removing anything, so calling it again
        // stacks another component into the same cell.
        add(component, "3, 1, 3, 1, R, C");
    }

    /**
     * Creates the label displaying the state of the titlebar (active or inactive).
     *
     * @return the state label to display the state of the titlebar.
     */
    protected JLabel getStateLabel() {
        if (_stateLabel == null) {
            _stateLabel = new StateLabel();
            _stateLabel.setFocusable(false);
            _stateLabel.setOpaque(true);
            _stateLabel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, UIManager.getColor("activeCaptionBorder")));
            _stateLabel.setBackground(INACTIVE_COLOR);

            // The adapter is a static nested class holding an explicit TitleBar reference rather
            // than an anonymous inner class.
            _stateLabel.addMouseListener(new StateLabelMouseAdapter(this));
        }

        return _stateLabel;
    }

    private static class StateLabelMouseAdapter extends MouseAdapter {

        private final TitleBar _titleBar;

        private StateLabelMouseAdapter(TitleBar titleBar) {
            _titleBar = titleBar;
        }

        public void mouseReleased(MouseEvent e) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                if (e.getClickCount() == 1) {
                    // A single left click can only deactivate the bar. Clicking an inactive state
                    // label does nothing, so activation has to come from setActive.
                    if (_titleBar.isActive()) {
                        _titleBar.setActive(!_titleBar.isActive());
                    }
                }
            }
        }

        @Override
        public String toString() {
            return "StateLabelMouseAdapter{" +
                    "_titleBar=" + _titleBar +
                   "} " + super.toString();
        }
    }

    private static class StateLabel extends JLabel {
        public Dimension getPreferredSize() {
            final Dimension preferredSize = super.getPreferredSize();

            // Größe der StateLabels auf 10*10 setzen
            // ansonsten hat es die Größe eines Buchstabens
            preferredSize.width = 10;
            // This fixes the label at 10×10 px; its preferred size would otherwise come from its
            // text.
            preferredSize.height = 10;
            return preferredSize;
        }
    }
}
