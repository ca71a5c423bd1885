/*
 * Draws a round application tile: a grey ring whose opacity shows the hover state, a white inner
 * disk and the plugin's icon centred on top. Hover is decided by geometry. A mouse move inside the
 * inner circle marks the tile hovered and broadcasts a HoverEvent through the context. The tile
 * also listens to HoverEvents, so hovering any other component clears its own state. A click while
 * hovered opens the plugin URL later on the event thread. If that succeeds and the plugin is not a
 * Java client, the tile fires a WebClientStartedEvent.
 */
package de.galbevo.firstspirit.launcher.ui.buttons;

import de.galbevo.firstspirit.launcher.ApplicationDTO;
import de.galbevo.firstspirit.launcher.LauncherContext;
import de.galbevo.firstspirit.launcher.config.Plugin;
import de.galbevo.firstspirit.launcher.event.WeakEventHandling;
import de.galbevo.firstspirit.launcher.event.application.WebClientStartedEvent;
import de.galbevo.firstspirit.launcher.event.hover.HoverEvent;
import de.galbevo.firstspirit.launcher.ui.icons.DynamicIcon;
import de.galbevo.firstspirit.launcher.ui.icons.LauncherImage;
import de.galbevo.firstspirit.launcher.utils.Colors;
import de.galbevo.firstspirit.launcher.utils.DynamicIconUtils;
import de.galbevo.firstspirit.launcher.utils.UIUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

/**
 * The button displaying the icon of an application.
 */
public class ApplicationButton extends JLabel {

    private static final long serialVersionUID = 1L;
    /**
     * Fixed outer size, also used for the hit radius: 80 / 2 - 7 = 33 px from the centre.
     */
    private static final Dimension SIZE = new Dimension(80, 80);
    private static final Dimension ICON_SIZE = new Dimension(70, 70);
    /**
     * Width of the grey ring in pixels, used both as the paint inset and to shrink the hover
     * circle.
     */
    private static final int OUTLINE = 7;

    private final LauncherContext _context;

    private Plugin _plugin;
    private Icon _icon;
    /**
     * Read by paint and by the click handler, and written by both the mouse motion listener and
     * the hover event handler.
     */
    private boolean _hovered;


    public ApplicationButton(@NotNull final LauncherContext context, @NotNull final Plugin plugin) {
        _context = context;
        // Must run after _context is assigned, because setIcon resolves the icon through the
        // context.
        setIcon(plugin);
        setBorder(BorderFactory.createEmptyBorder());
        UIUtils.overrideSize(this, SIZE);
        createMouseListeners();
    }


    @Override
    public JToolTip createToolTip() {
        return UIUtils.updateToolTip(super.createToolTip());
    }


    public void setIcon(@NotNull final Plugin plugin) {
        // Resolves the primary variant for the plugin's type and scales it to 70x70. Calling this
        // again later swaps the plugin that is shown and the URL that a click opens.
        final DynamicIcon dynamicIcon = DynamicIconUtils.getIcon(_context, plugin.getType(), LauncherImage.Variant.PRIMARY);
        _plugin = plugin;
        _icon = dynamicIcon.getIcon(ICON_SIZE);

        setToolTipText(plugin.getLabel());
        UIUtils.revalidateAndRepaint(this);
    }


    private void createMouseListeners() {
        addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(final MouseEvent e) {
                // Distance from the centre, which uses integer halves of the current width and
                // height.
                final double distance = e.getPoint().distance(getWidth() / 2, getHeight() / 2);

                // The radius comes from SIZE, not the current width. For example, the centre
                // (distance 0) counts as hovered, while (78, 40) on an 80x80 tile has distance 38
                // > 33, so the ring itself does not count.
                if (distance <= (SIZE.width / 2) - OUTLINE) {
                    if (!_hovered) {
                        _hovered = true;
                        // Events fire only on a state change, not on every move; entering names
                        // this button, and leaving sends null as the hovered component.
                        _context.fireEvent(new HoverEvent(ApplicationButton.this, ApplicationButton.this));
                        UIUtils.revalidateAndRepaint(ApplicationButton.this);
                    }
                } else {
                    if (_hovered) {
                        _hovered = false;
                        _context.fireEvent(new HoverEvent(ApplicationButton.this, null));
                        UIUtils.revalidateAndRepaint(ApplicationButton.this);
                    }
                }
            }
        });

        WeakEventHandling.withWeakReferent(_context, HoverEvent.TYPE, event -> {
            if (event.getHoveredComponent() == this) {
                if (!_hovered) {
                    _hovered = true;
                    UIUtils.revalidateAndRepaint(this);
                }
            } else {
                if (_hovered) {
                    _hovered = false;
                    UIUtils.revalidateAndRepaint(this);
                }
            }
        }, this);

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // only do anything, if user hovers mouse over the icon of the app
                if (!_hovered) {
                    return;
                }
                // Deferred so the browser call runs after the current click event; it reads
                // _plugin at run time, so it uses whichever plugin is set by then.
                SwingUtilities.invokeLater(() -> {
                    // only report a started web client, if the URL is opened successfully
                    // and the application is not a Java client
                    if (UIUtils.browse(_plugin.getUrl()) && !UIUtils.isJavaClient(_plugin.getType())) {
                        _context.fireEvent(new WebClientStartedEvent(ApplicationDTO.from(_plugin, true)));
                    }
                });
            }
        });
    }


    @NotNull
    private Color getBorderColor() {
        return Colors.PRIMARY_BORDER_GRAY.getColor();
    }


    @NotNull
    private Color getFillColor() {
        return Colors.WHITE.getColor();
    }


    @Override
    public void paint(final Graphics g) {
        final Graphics2D graphics2D = (Graphics2D) g;
        // Antialiasing smooths the oval edges, and bilinear interpolation affects how the icon is
        // drawn.
        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        graphics2D.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        g.setColor(getBorderColor());

        // The ring is fully opaque when hovered and half transparent otherwise.
        if (_hovered) {
            graphics2D.setComposite(AlphaComposite.SrcAtop.derive(1f));
        } else {
            graphics2D.setComposite(AlphaComposite.SrcAtop.derive(0.5f));
        }

        g.fillOval(0, 0, getWidth(), getHeight());

        // Reset to full opacity so the inner disk and the icon are never faded.
        graphics2D.setComposite(AlphaComposite.SrcAtop.derive(1f));
        g.setColor(getFillColor());
        // On an 80x80 tile this is a 66x66 disk at (7, 7), which leaves a 7 px ring.
        g.fillOval(OUTLINE, OUTLINE, getWidth() - (2 * OUTLINE), getHeight() - (2 * OUTLINE));

        // Centres the icon, for example (80 - 70) / 2 = 5 on each axis.
        final int x = (getWidth() - _icon.getIconWidth()) / 2;
        final int y = (getHeight() - _icon.getIconHeight()) / 2;
        _icon.paintIcon(this, g, x, y);
    }
}
