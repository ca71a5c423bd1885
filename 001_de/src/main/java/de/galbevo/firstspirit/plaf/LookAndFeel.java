package de.galbevo.firstspirit.plaf;

import de.galbevo.common.gui.LookAndFeelUtil;
import de.galbevo.common.util.OsUtil;

import java.util.Locale;

import javax.swing.UIManager;

/**
 * Enum of all supported Look and Feels in FirstSpirit.
 */
public enum LookAndFeel {
  /**
   * Identifies the cross-platform LightGray Look&Feel.
   */
  LIGHTGRAY(
      "LightGray",
      "de.galbevo.firstspirit.plaf.synthetica.LightGrayLookAndFeel"),

  /**
   * Identifies the native look and feel of the current platform.
   */
  NATIVE(
      "Native",
      UIManager.getSystemLookAndFeelClassName());


  /**
   * Used by callers when no icon exists under the folder from getIconFolder(); this class never
   * falls back to it itself.
   */
  private static final String FALLBACK_ICON_FOLDER = "/de/galbevo/firstspirit/client/common/icons/resources";
  private final String _name;
  private final String _displayName;
  private final String _className;

  /**
   * Constructor.
   *
   * @param displayName name that will be displayed in the GUI
   * @param lookAndFeelClassName the class name of the Look and Feel
   */
  LookAndFeel(final String displayName, final String lookAndFeelClassName) {
    // Derived from the constant name, e.g. LIGHTGRAY gives "lightgray", so it matches what forName
    // accepts. Locale.ENGLISH keeps the result the same under locales with special casing rules.
    _name = toString().toLowerCase(Locale.ENGLISH);
    _displayName = displayName;
    _className = lookAndFeelClassName;
  }

  /**
   * Returns the look and feel with the given name.
   *
   * @param name the name of the look and feel
   * @return the corresponding look and feel, the default look and feel, if none exists
   */
  public static LookAndFeel forName(final String name) {
    if (name != null) {
      // On macOS every name except "lightgray" (in any case) maps to NATIVE, including unknown
      // names. A null name skips this and yields the default.
      if (isMac() && !LookAndFeel.LIGHTGRAY.toString().equalsIgnoreCase(name)) {
        return LookAndFeel.NATIVE;
      }

      try {
        // Lookup is case-insensitive because the name is upper-cased to match the constant name.
        // An unknown name makes valueOf throw, and the default is returned below.
        return LookAndFeel.valueOf(name.toUpperCase(Locale.ENGLISH));
      } catch (IllegalArgumentException ignored) {
        // do nothing
      }
    }
    // if an unknown LaF name is given, fallback to default (lightgray)
    return getDefaultLookAndFeel();
  }

  private static boolean isMac() {
    return OsUtil.isMacOSX();
  }

  /**
   * Returns the currently selected Look and Feel in {@link javax.swing.UIManager}.
   *
   * @return the currently selected Look and Feel or {@link #getDefaultLookAndFeel()} if no matching Look and Feel can be found
   */
  public static LookAndFeel getCurrentLookAndFeel() {
    // The comparison is by exact class name. NATIVE holds whatever the system class name was when
    // the enum was initialised.
    String lookAndFeelClassName = UIManager.getLookAndFeel().getClass().getName();
    for (LookAndFeel feel : values()) {
      if (lookAndFeelClassName.equals(feel.getClassName())) {
        return feel;
      }
    }
    // A look and feel set elsewhere that matches no entry is reported as LIGHTGRAY, not as null.
    return getDefaultLookAndFeel();
  }

  /**
   * Returns the default Look and Feel (lightgray).
   *
   * @return the default Look and Feel
   */
  public static LookAndFeel getDefaultLookAndFeel() {
    return LIGHTGRAY;
  }

  /**
   * Returns the fallback icon folder.
   *
   * @return the fallback icon folder
   */
  public static String getFallbackIconFolder() {
    return FALLBACK_ICON_FOLDER;
  }

  /**
   * Returns the icon folder based on this look and fell.
   *
   * @return the icon folder
   */
  public String getIconFolder() {
    // The folder is built from the package of the look-and-feel class plus the lower-case name.
    // For LIGHTGRAY this gives "/de/galbevo/firstspirit/plaf/synthetica/lightgray/icons". A class
    // name without a dot would make substring throw.
    final String packageString = _className.substring(0, _className.lastIndexOf("."));
    return "/" + packageString.replaceAll("\\.", "/") + "/" + getName() + "/icons";
  }

  /**
   * Returns the internal technical name of this Look and Feel.
   *
   * @return the technical name
   */
  public String getName() {
    return _name;
  }

  /**
   * Returns the human readable name of this Look and Feel, i.e. the name that will be displayed in the GUI.
   *
   * @return the GUI name
   */
  public String getDisplayName() {
    return _displayName;
  }

  /**
   * Returns the name of the Look and Feel class. This class will be registered in the class {@link javax.swing.UIManager}.
   *
   * @return the Look and Feel class name
   */
  public String getClassName() {
    return _className;
  }

  /**
   * Selects the default Look and Feel (lightgray) in {@link javax.swing.UIManager}.
   *
   * @see #getDefaultLookAndFeel()
   */
  public static void setDefaultLookAndFeel() {
    LookAndFeelUtil.setLookAndFeel(getDefaultLookAndFeel().getClassName());
  }
}
