package de.galbevo.firstspirit.client.common.icons;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.plaf.LookAndFeel;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.swing.ImageIcon;

/**
 * <p>Icon delaying the icon loading until the icon is requested.</p>
 * <p>You can ask for not loaded icons by start the application with vm arg <code>-DlogUnusedIcons=1</code></p>
 * <p>This will print all icons which are not used or wrong loaded icon names. To dump the currently unused or not loaded icons
 * you can call <code>DelayedImageIcon#dumpUnusedIcons()</code></p>
 */
@SuppressWarnings({"UnnecessaryThis", "ThisEscapedInObjectConstruction", "StaticMethodOnlyUsedInOneClass"})
public class DelayedImageIcon extends ImageIcon {
  private static final long serialVersionUID = 0;

  private static final Class<?> LOGGER = DelayedImageIcon.class;

  private static final boolean LOG_UNUSED_ICONS;
  private static HashSet<String> UNUSED_ICONS;

  /**
   * icon extensions to lookup
   */
  private static final List<String> ICON_EXTENSIONS;

  static {
    ICON_EXTENSIONS = new LinkedList<String>();
    ICON_EXTENSIONS.add(".png");
    ICON_EXTENSIONS.add(".gif");
    ICON_EXTENSIONS.add(".jpg");
    // The empty extension comes last, so a name that already carries its extension is tried only
    // after the typed variants miss.
    ICON_EXTENSIONS.add("");

    boolean _logUnusedIcons;
    try {
      // A security manager may forbid reading system properties; tracking is then simply off.
      _logUnusedIcons = "1".equals(System.getProperty("logUnusedIcons"));
    } catch (SecurityException e) {
      _logUnusedIcons = false;
    }
    LOG_UNUSED_ICONS = _logUnusedIcons;

    if (LOG_UNUSED_ICONS) {
      // The set exists only while tracking is on; every use checks LOG_UNUSED_ICONS first, since
      // it is null otherwise.
      UNUSED_ICONS = new HashSet<String>();
    } else {
      UNUSED_ICONS = null;
    }
  }

  public static void dumpUnusedIcons() {
    if (LOG_UNUSED_ICONS) {
      System.out.println(UNUSED_ICONS.size() + " unused icons: " + UNUSED_ICONS);
    } else {
      System.err.println("no tracking of unsed icons, start with '-DlogUnusedIcons=1'");
    }
  }

  /**
   * The icon name, looked up in the icon folders with the known extensions.
   */
  private final String _name;

  // Returned by getImage when no file was found, so callers never receive a null image.
  static final BufferedImage EMPTY_IMAGE = new BufferedImage(10, 10, BufferedImage.TYPE_USHORT_GRAY);

  /**
   * Creates an {@code DelayedImagIcon} with the specified name
   *
   * @param name the name of the icon
   */
  public DelayedImageIcon(final String name) {
    _name = name;
    if (LOG_UNUSED_ICONS) {
      UNUSED_ICONS.add(name);
    }
    // Nothing is read here; the first size, image or paint request triggers the lookup.
    _loaded = false;
  }

  @Override
  public Image getImage() {
    if (couldBeLoaded()) {
      return super.getImage();
    }
    return EMPTY_IMAGE;
  }

  // Loads on first use and reports whether an image was set; a failed lookup is not retried
  // because _loaded stays true.
  private boolean couldBeLoaded() {
    if (!_loaded) {
      loadIcon();
    }
    return super.getImage() != null;
  }

  @Override
  public int getIconHeight() {
    if (couldBeLoaded()) {
      return super.getIconHeight();
    }
    return 0;
  }

  @Override
  public int getIconWidth() {
    if (couldBeLoaded()) {
      return super.getIconWidth();
    }
    return 0;
  }

  @Override
  public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
    if (couldBeLoaded()) {
      super.paintIcon(c, g, x, y);
    }
  }

  // Volatile so the unsynchronized check in couldBeLoaded sees a load finished on another thread.
  private volatile boolean _loaded;

  private synchronized void loadIcon() {
    // Checked again under the lock so two threads racing past the first check load only once.
    if (!_loaded) {
      if (LOG_UNUSED_ICONS) {
        UNUSED_ICONS.remove(_name);
      }

      // tries language_country_name, language_name and name in each folder and extension; stops at the first icon found
      for (final String folder : new String[]{LookAndFeel.getCurrentLookAndFeel().getIconFolder(), LookAndFeel.getFallbackIconFolder()}) {
        for (final String extension : ICON_EXTENSIONS) {
          // The do-while runs the three name variants; i is advanced before the load so the loop
          // condition sees the next step.
          int i = 0;
          String localizedName = _name;

          do {
            switch (i) {
              case 0:
                localizedName = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry() + "_" + _name + extension;
                break;
              case 1:
                localizedName = Locale.getDefault().getLanguage() + "_" + _name + extension;
                break;
              case 2:
                localizedName = _name + extension;
                break;
            }
            ++i;
            if (loadIcon(folder, localizedName)) {
              _loaded = true;
              return;
            }
          } while (i < 3);
        }
      }
      // Marked loaded even on failure so the lookup and warning happen only once per icon.
      _loaded = true;
      Logging.logWarning("Could not load icon " + _name, LOGGER);
    }
  }

  // Returns false for a missing resource or any exception, letting the caller go on to the next
  // candidate.
  boolean loadIcon(String folder, String name) {
    try {
      // Resolved relative to IconLibrary, so a folder without a leading slash is taken from that
      // class's package.
      final URL url = IconLibrary.class.getResource(folder + "/" + name);
      if (url == null) {
        return false;
      }
      setImage(new ImageIcon(url).getImage());
      return true;
    } catch (final Exception e) {
      if (Logging.isDebugEnabled(LOGGER)) {
        Logging.logDebug("Could not load icon " + _name + " from folder " + folder, e, LOGGER);
      }
      return false;
    }
  }

  @Override
  public String toString() {
    return "DelayedImageIcon{" + _name + '}';
  }
}
