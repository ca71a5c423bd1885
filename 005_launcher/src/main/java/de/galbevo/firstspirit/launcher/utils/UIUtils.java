package de.galbevo.firstspirit.launcher.utils;

import de.galbevo.firstspirit.launcher.LauncherContext;
import de.galbevo.firstspirit.launcher.event.EventManager;
import de.galbevo.firstspirit.launcher.event.hover.HoverEvent;
import de.galbevo.firstspirit.launcher.event.hover.HoverEventHandler;
import de.galbevo.firstspirit.launcher.logging.Logging;
import de.galbevo.firstspirit.launcher.ui.dialogs.FSAboutDialog;
import de.galbevo.firstspirit.launcher.ui.dialogs.FSErrorDialog;
import de.galbevo.firstspirit.launcher.ui.icons.UIIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolTip;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Common Swing helpers of the launcher: colors, sizes, hover events, dialogs and the browser.
 */
public class UIUtils {

  /**
   * Simple class names of the application plugins that the launcher starts as Java clients; all
   * other types are web clients opened in the browser.
   */
  private static final String[] JAVA_CLIENT_TYPES = {"SiteArchitectApplicationPlugin", "ServerManagerApplicationPlugin"};

  /**
   * Fires a {@link HoverEvent} for the component when the mouse enters it, and one without a
   * hovered component when the mouse leaves it.
   */
  public static void createHoverListener(@NotNull final EventManager eventManager, @NotNull final Component component) {
    createHoverListener(eventManager, component, component);
  }

  /**
   * Like {@link #createHoverListener(EventManager, Component)}, but entering the component reports
   * {@code hovered} as the hovered component, so a child keeps its parent in hover state.
   */
  public static void createHoverListener(@NotNull final EventManager eventManager, @NotNull final Component component,
                                         @NotNull final Component hovered) {
    component.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseEntered(final MouseEvent e) {
        eventManager.fireEvent(new HoverEvent(component, hovered));
      }

      @Override
      public void mouseExited(final MouseEvent e) {
        eventManager.fireEvent(new HoverEvent(component, null));
      }
    });
  }

  public static void revalidateAndRepaint(@NotNull final Component component) {
    component.revalidate();
    component.repaint();
  }

  /**
   * Makes the component opaque with the given background.
   */
  public static void setBackground(@NotNull final JComponent component, @NotNull final Color color) {
    component.setOpaque(true);
    component.setBackground(color);
  }

  /**
   * Makes the component transparent, so its parent's background shows through.
   */
  public static void setTranslucent(@NotNull final JComponent component) {
    component.setOpaque(false);
  }

  @NotNull
  public static JPanel createPanel(@NotNull final LayoutManager layout, @NotNull final Color background) {
    final JPanel panel = new JPanel(layout);
    setBackground(panel, background);
    return panel;
  }

  @NotNull
  public static JPanel createTranslucentPanel(@NotNull final LayoutManager layout) {
    final JPanel panel = new JPanel(layout);
    setTranslucent(panel);
    return panel;
  }

  /**
   * Sets the preferred and minimum size; a width or height of 0 is left to the layout's fill.
   */
  public static void overrideSize(@NotNull final JComponent component, @NotNull final Dimension size) {
    component.setPreferredSize(size);
    component.setMinimumSize(size);
  }

  /**
   * Gives a tooltip the launcher's colors.
   */
  @NotNull
  public static JToolTip updateToolTip(@NotNull final JToolTip toolTip) {
    toolTip.setBackground(Colors.LAUNCHER_TOOLTIP_BACKGROUND.getColor());
    toolTip.setForeground(Colors.SECONDARY_COLOR.getColor());
    toolTip.setBorder(BorderFactory.createLineBorder(Colors.LAUNCHER_BORDER.getColor()));
    return toolTip;
  }

  @NotNull
  public static JLabel createFSLauncherLabel(@NotNull final String text) {
    final JLabel label = new JLabel(text);
    label.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
    label.setForeground(Colors.WHITE.getColor());
    return label;
  }

  @NotNull
  public static JLabel createFSLauncherLabel(@NotNull final Icon icon) {
    return new JLabel(icon);
  }

  /**
   * A flat dialog button that is lighter while hovered.
   */
  @NotNull
  public static JButton createFSLauncherButton(@NotNull final EventManager eventManager, @NotNull final String text) {
    final JButton button = new JButton(text);
    button.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
    button.setForeground(Colors.WHITE.getColor());
    button.setFocusPainted(false);
    button.setContentAreaFilled(false);
    button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Colors.LAUNCHER_BORDER.getColor()),
                                                        BorderFactory.createEmptyBorder(4, 16, 4, 16)));
    setBackground(button, Colors.SERVER_APPLICATION_PANEL_UNHOVERED.getColor());
    eventManager.addEventHandler(HoverEvent.TYPE, new HoverEventHandler(button) {
      @Override
      public void onHoverBegin() {
        getComponent().setBackground(Colors.SERVER_APPLICATION_PANEL_HOVERED.getColor());
      }

      @Override
      public void onHoverEnd() {
        getComponent().setBackground(Colors.SERVER_APPLICATION_PANEL_UNHOVERED.getColor());
      }
    });
    createHoverListener(eventManager, button);
    return button;
  }

  /**
   * The launcher logo in all sizes, for window icons.
   */
  @NotNull
  public static List<Image> getFSIconImages() {
    final List<Image> images = new ArrayList<>();
    for (final Images image : new Images[]{Images.ICON_16x16, Images.ICON_32x32, Images.ICON_64x64, Images.ICON_128x128}) {
      if (image.getImage() != null) {
        images.add(image.getImage());
      }
    }
    return images;
  }

  /**
   * The icon in the usual window icon sizes.
   */
  @NotNull
  public static List<Image> getTitleIcons(@NotNull final UIIcon icon) {
    final List<Image> images = new ArrayList<>();
    for (final int size : new int[]{16, 32, 64}) {
      images.add(icon.getImage(new Dimension(size, size)));
    }
    return images;
  }

  /**
   * Shows the about dialog and waits until it is closed.
   */
  public static void showAboutDialog(@NotNull final LauncherContext context) {
    new FSAboutDialog(context).getResult();
  }

  /**
   * Shows the error dialog on the event dispatch thread and waits until it is closed.
   */
  public static void showErrorDialog(@NotNull final Throwable throwable) {
    final Runnable show = () -> new FSErrorDialog(throwable).getResult();
    if (EventQueue.isDispatchThread()) {
      show.run();
      return;
    }
    try {
      EventQueue.invokeAndWait(show);
    } catch (final InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (final InvocationTargetException e) {
      throw new IllegalStateException(e.getCause());
    }
  }

  /**
   * Opens the URL in the default browser.
   *
   * @return true if the browser was asked to open it, false if the URL is missing or the platform
   * cannot open it.
   */
  public static boolean browse(@Nullable final String url) {
    if (url == null || !Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
      Logging.warn("Cannot open URL " + url, UIUtils.class);
      return false;
    }
    try {
      Desktop.getDesktop().browse(new URI(url));
      return true;
    } catch (final Exception e) {
      Logging.warn("Cannot open URL " + url, e, UIUtils.class);
      return false;
    }
  }

  /**
   * Whether the application type is one the launcher starts itself as a Java client, e.g.
   * "System.SiteArchitectApplicationPlugin".
   */
  public static boolean isJavaClient(@Nullable final String type) {
    if (type != null) {
      for (final String javaClientType : JAVA_CLIENT_TYPES) {
        if (type.endsWith(javaClientType)) {
          return true;
        }
      }
    }
    return false;
  }
}
