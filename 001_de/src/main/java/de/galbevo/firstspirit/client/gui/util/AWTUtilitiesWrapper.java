package de.galbevo.firstspirit.client.gui.util;

import java.awt.Color;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Shape;
import java.awt.Window;

/**
 * Window translucency and shapes, as far as the screens support them (through the {@link GraphicsDevice} API).
 */
public final class AWTUtilitiesWrapper {

  /**
   * Short names for the translucency kinds, so callers need not name GraphicsDevice.
   */
  public static final GraphicsDevice.WindowTranslucency TRANSLUCENT = GraphicsDevice.WindowTranslucency.TRANSLUCENT;
  public static final GraphicsDevice.WindowTranslucency PERPIXEL_TRANSLUCENT = GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT;
  public static final GraphicsDevice.WindowTranslucency PERPIXEL_TRANSPARENT = GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSPARENT;

  private AWTUtilitiesWrapper() {
  }

  public static boolean isTranslucencySupported(final GraphicsDevice.WindowTranslucency kind) {
    // In a headless environment, asking for the screen device would throw a HeadlessException.
    if (GraphicsEnvironment.isHeadless()) {
      return false;
    }
    // Only the default screen is asked, also for windows on other screens.
    return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().isWindowTranslucencySupported(kind);
  }

  public static boolean isTranslucencyCapable(final GraphicsConfiguration gc) {
    return gc != null && gc.isTranslucencyCapable();
  }

  /**
   * Returns a configuration of the default screen that supports translucent windows, or {@code null} if there is none.
   */
  public static GraphicsConfiguration getTranslucencyCapableGC() {
    if (GraphicsEnvironment.isHeadless()) {
      return null;
    }
    final GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
    // The default configuration is preferred. Otherwise the first capable one of the device is
    // returned.
    if (device.getDefaultConfiguration().isTranslucencyCapable()) {
      return device.getDefaultConfiguration();
    }
    for (final GraphicsConfiguration configuration : device.getConfigurations()) {
      if (configuration.isTranslucencyCapable()) {
        return configuration;
      }
    }
    return null;
  }

  public static void setWindowOpacity(final Window window, final float opacity) {
    if (isTranslucencySupported(TRANSLUCENT)) {
      // Opacity must lie in 0.0 to 1.0. A decorated window below 1.0 throws
      // IllegalComponentStateException. If unsupported, nothing changes.
      window.setOpacity(opacity);
    }
  }

  /**
   * Makes the background of the window transparent ({@code false}) or opaque again; only undecorated windows can change.
   */
  public static void setWindowOpaque(final Window window, final boolean opaque) {
    // If per-pixel translucency is unsupported, the window is left as it is.
    if (!isTranslucencySupported(PERPIXEL_TRANSLUCENT)) {
      return;
    }
    // A window without a background is treated as white, so making it opaque gives white.
    final Color background = window.getBackground() != null ? window.getBackground() : Color.WHITE;
    // Only alpha changes, 0 or 255; the RGB of the background stays.
    window.setBackground(new Color(background.getRed(), background.getGreen(), background.getBlue(), opaque ? 255 : 0));
  }

  public static void setWindowShape(final Window window, final Shape shape) {
    if (isTranslucencySupported(PERPIXEL_TRANSPARENT)) {
      // A null shape gives the plain rectangle back. If unsupported, nothing changes.
      window.setShape(shape);
    }
  }
}
