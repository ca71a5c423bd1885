package de.galbevo.common.gui;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.OsUtil;

import java.awt.Color;
import java.awt.Font;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

/**
 * Utility that can be used for calling setLookAndFeel of {@link UIManager} with additional default settings.
 *
 */
public class LookAndFeelUtil {

  private static final Class<?> LOGGER = LookAndFeelUtil.class;

  private static final String SORT_IN_FILECHOOSER = "Synthetica.extendedFileChooser.sortEnabled";

  private LookAndFeelUtil() {
  }

  /**
   * Updates the Look & Feel rendering the given laf canonical class name, that is determined using
   * {@link Class#getCanonicalName()}, and applies some default settings for this application.
   * The following defaults will be set:
   * <ul>
   *   <li>sets some colors and icons for a JXMonthView and spinners</li>
   * </ul>
   * The default {@link Locale} is temporarily set to English while the look and feel is set.
   * <p>Note: this method should be used instead of {@link UIManager#setLookAndFeel}.</p>
   *
   * @param laf the canonical laf class name
   * @see {@link UIManager#setLookAndFeel} 
   */
  @findbugs.SuppressWarnings("REC_CATCH_EXCEPTION")
  public static void setLookAndFeel(final String laf) {
    // A failure is kept so the locale is restored in finally before the fallback look and feel is
    // installed.
    Exception exception = null;
    // Kept so the finally block can restore the process-wide default locale, even on failure.
    final Locale defaultLocale = Locale.getDefault();

    /* set locale to English, in order to avoid rendering problems */
    Locale.setDefault(Locale.ENGLISH);
    try {
      // license info for Synthetica
      final String[] syntheticaLicense = {
              "Licensee=Example Licensee",
              "LicenseRegistrationNumber=000000",
              "Product=Synthetica",
              "LicenseType=Enterprise Site License",
              "ExpireDate=--.--.----",
              "MaxVersion=2.31.999"
      };
      // Put before setLookAndFeel so the look and feel finds these entries while it initializes.
      UIManager.put("Synthetica.license.info", syntheticaLicense);
      UIManager.put("Synthetica.license.key", "SYNTHETICA-LICENSE-KEY-PLACEHOLDER");

      // These system properties and copied defaults are set before the new look and feel is
      // installed.
      if (OsUtil.isMacOSX()) {
        System.setProperty("apple.awt.textantialiasing", "on");
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        // copy some laf defaults which should be the same on all laf's on in OS X
        String menuBarUI = UIManager.getString("MenuBarUI");
        Font menuAccelerator = UIManager.getFont("MenuItem.acceleratorFont");
        Boolean menuBorderPainted = UIManager.getBoolean("Menu.borderPainted");
        Boolean menuItemBorderPainted = UIManager.getBoolean("MenuItem.borderPainted");
        Boolean radioborderPainted = UIManager.getBoolean("RadioButtonMenuItem.borderPainted");
        Boolean checkBoxBorderPainted = UIManager.getBoolean("CheckBoxButtonMenuItem.borderPainted");
        UIManager.put("Menu.borderPainted", menuBorderPainted);
        UIManager.put("MenuItem.acceleratorFont", menuAccelerator);
        UIManager.put("MenuItem.borderPainted", menuItemBorderPainted);
        UIManager.put("RadioButtonMenuItem.borderPainted", radioborderPainted);
        UIManager.put("CheckBoxMenuItem.borderPainted", checkBoxBorderPainted);
        UIManager.put("MenuBarUI", menuBarUI);
      }
      // Any failure here or in the later steps falls through to the system look and feel below.
      UIManager.setLookAndFeel(laf);

      //laf has now being set so we can apply extra JXComponents settings
      setUpSwingXUIDefaults(laf);

      // add "-DSynthetica.extendedFileChooser.sortEnabled=true" to vmargs to enable sorting in the
      // Synthetica file chooser
      String sortInFileChooser = System.getProperty(SORT_IN_FILECHOOSER);
      if (sortInFileChooser != null) {
        // Only "true" in any case or "1" enables sorting; any other set value explicitly disables
        // it.
        boolean sort = ("true".equalsIgnoreCase(sortInFileChooser) || "1".equals(sortInFileChooser));
        UIManager.put(SORT_IN_FILECHOOSER, sort);
        Logging.logInfo((sort ? "enabled" : "disabled") + " sorting in file chooser", LOGGER);
      }
    } catch (Exception e) {
      exception = e;
    } finally {
      Locale.setDefault(defaultLocale); // reset locale to its to previous value
    }

    // If something went wrong, try to use system look & feel.
    if (exception != null) {
      Logging.logError("error while initializing laf", exception, LOGGER);
      try {
        // A second failure is only logged; the look and feel then stays at whatever state the
        // failed attempt left.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } catch (Exception e) {
        Logging.logError("cannot SystemLookAndFeel initialize laf", e, LOGGER);
      }
    }
  }

  /**
   * Update the {@link UIManager} to handle SwingX's JComponent.
   *
   * @param laf the current laf
   */
  private static void setUpSwingXUIDefaults(final String laf) {
    // some UIs for SwingX JComponents are not needed but registered, so we remove them from the table
    // in order to use the BasicUI for these.
    final UIDefaults defaults = UIManager.getDefaults();
    // Removing these entries must happen after setLookAndFeel, since installing a look and feel
    // replaces the defaults.
    defaults.remove("HyperlinkUI");
    defaults.remove("StatusBarUI");
    defaults.remove("LoginPaneUI");
    defaults.remove("MonthViewUI");
    defaults.remove("TitledPanelUI");
    defaults.remove("HeaderUI");
    defaults.remove("swingx/GroupableTableHeaderUI");
    defaults.remove("swingx/TaskPaneUI");
    defaults.remove("swingx/TaskPaneContainerUI");
    defaults.remove("swingx/TipOfTheDayUI");

    // set the colors for spinners
    UIManager.put("Spinner.background", new Color(180, 180, 180));
    UIManager.put("Spinner.foreground", new Color(180, 180, 180));

    // Set the "unselectableDayForeground" for JXMonthView to the same color as the Spinner uses
    UIManager.put("JXMonthView.unselectableDayForeground", new Color(180, 180, 180));

    // set the icon for a JXMonthView (calendar in a date edit of a spinner)
    UIManager.put("JXMonthView.monthDownFileName", getIcon(laf, "toggle-collapse-left.png"));
    UIManager.put("JXMonthView.monthUpFileName", getIcon(laf, "toggle-collapse.png"));
  }

  /**
   * Returns the path of a folder containing icons for the given laf canonical class name.
   *
   * @param laf the current laf
   * @return the path of an icon folder
   */
  private static String getIconFolder(final String laf) {
    // the icon folder lies below the package of the laf class
    final String packageString = laf.substring(0, laf.lastIndexOf('.'));
    // E.g. laf "a.b.Laf" gives "/a/b/lightgray/icons"; a name without a dot makes substring throw.
    return '/' + packageString.replaceAll("\\.", "/") + '/' + "lightgray" + "/icons";
  }

  /**
   * Returns an icon according to the current laf canonical class name and an icon name.
   *
   * @param laf the current laf
   * @param icon the name of the icon to be returned
   * @return an icon for the given laf
   * @see #getIconFolder(String)
   */
  private static Icon getIcon(final String laf, final String icon) {
    // The resource is resolved on the classpath; a missing icon makes getResource return null,
    // which ends setLookAndFeel in the system look and feel fallback.
    return new ImageIcon(LookAndFeelUtil.class.getResource(getIconFolder(laf) + '/' + icon));
  }
}
