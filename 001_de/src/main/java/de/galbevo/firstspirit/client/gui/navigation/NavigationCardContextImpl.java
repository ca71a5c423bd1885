/*
 * Acts as one card's handle inside the navigation and builds the card's Swing panel. Selection,
 * open state, toggling, updates and tooltips are not stored here but forwarded to the shared
 * Navigator, passing this context as the key. The owning group and the card configuration are
 * fixed at construction. The panel is built lazily on the first getComponent call and then reused,
 * and remove detaches it again.
 */
package de.galbevo.firstspirit.client.gui.navigation;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.client.gui.navigation.aspects.HeaderComponentProviding;
import de.galbevo.firstspirit.client.gui.navigation.aspects.SubItemProviding;
import de.galbevo.firstspirit.common.gui.FsColors;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class NavigationCardContextImpl implements NavigationCardContext {
    private final Navigator _navigator;
    private final AbstractNavigationGroupContext _group;
    private final NavigationCardConfiguration _configuration;
    private JPanel _component;

    NavigationCardContextImpl(
            final Navigator navigator,
            final AbstractNavigationGroupContext group,
            final NavigationCardConfiguration configuration) {
        _navigator = navigator;
        _group = group;
        _configuration = configuration;
    }

    @Override
    public NavigationCardConfiguration getConfiguration() {
        return _configuration;
    }

    @Override
    public NavigationGroupContext getGroup() {
        return _group;
    }

    @Override
    public void showTooltip(final String text) {
        _navigator.showTooltip(this, text);
    }

    @Override
    public void remove() {
        // The card is dropped from the group first, which unregisters it, and the panel is
        // detached afterwards on the event dispatch thread. If getComponent was never called,
        // _component is null and there is nothing to detach.
        _group.remove(this);
        EventDispatchThreadHelper.invokeLater(new Runnable() {
            @Override
            public void run() {
                final JPanel component = _component;
                if (component != null) {
                    final Container parent = component.getParent();
                    if (parent != null) {
                        parent.remove(component);
                    }
                }
            }
        });
    }

    @Override
    public boolean isSelected() {
        return _navigator.isSelected(this);
    }

    @Override
    public void select() {
        // select and open call the same navigator method and differ only in the flag: false here,
        // true in open.
        _navigator.select(this, false);
    }

    @Override
    public void update() {
        _navigator.update(this);
    }

    @Override
    public boolean isOpen() {
        return _navigator.isOpen(this);
    }

    @Override
    public void open() {
        _navigator.select(this, true);
    }
    
    @Override
    public void toggle() {
        _navigator.toggle(this);
    }

    /**
     * The panel is built once and cached, so later calls return the same instance and later
     * configuration changes are not picked up. The header comes from a HeaderComponentProviding
     * aspect when the configuration has one; otherwise a default icon-and-title bar is built.
     */
    public JComponent getComponent() {
        if (_component == null) {
            _component = new JPanel(new BorderLayout(0, 0));
            final HeaderComponentProviding headerComponentProviding = getConfiguration().getAspect(HeaderComponentProviding.TYPE);
            if (headerComponentProviding != null) {
                _component.add(headerComponentProviding.getHeaderComponent(), BorderLayout.NORTH);
            } else {
                // With a SubItemProviding aspect, the header shows the group's icon and text
                // instead of the card's own.
                final boolean subItemProviding = getConfiguration().getAspect(SubItemProviding.TYPE) != null;

                // create topPanel
                final JPanel topPanel = new JPanel();
                topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.LINE_AXIS));
                topPanel.setName("subTabPanel"); // NON-NLS
                final Dimension dimension = topPanel.getPreferredSize();
                // Only the height is pinned, to 30 pixels; the width stays at whatever the box
                // layout prefers.
                dimension.height = 30;
                topPanel.setPreferredSize(dimension);

                // create icon
                final JLabel icon = new JLabel();
                icon.setBorder(BorderFactory.createEmptyBorder(3, 5, 0, 5));
                if (subItemProviding) {
                    icon.setIcon(_group.getConfiguration().getIcon(false));
                } else {
                    icon.setIcon(getConfiguration().getIcon(false));
                }

                // create label
                final JLabel text = new JLabel();
                text.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 0));
                text.setFont(text.getFont().deriveFont(Font.BOLD));
                text.setDoubleBuffered(true);
                text.setForeground(FsColors.Font.DEEPGREY);
                if (subItemProviding) {
                    text.setText(_group.getConfiguration().getText());
                } else {
                    text.setText(getConfiguration().getText());
                }
                // A 1x1 minimum lets the box layout shrink the title when the bar is narrow.
                text.setMinimumSize(new Dimension(1, 1));

                topPanel.add(icon);
                topPanel.add(text);
                _component.add(topPanel, BorderLayout.NORTH);
            }

            final JPanel viewComponentContainer = new JPanel(new BorderLayout(0, 0));
            viewComponentContainer.add(getConfiguration().getComponent(), BorderLayout.CENTER);
            // Draws a 1-pixel line on the left edge only, in the look-and-feel colour for
            // "activeCaptionBorder".
            viewComponentContainer.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, UIManager.getColor("activeCaptionBorder")));
            _component.add(viewComponentContainer, BorderLayout.CENTER);
        }
        return _component;
    }
}
