/*
 * Paints a logo and, once license data is known, an arrow and a colored flag with the license type
 * in bold and the user below, trimmed with dots to fit. License data is read lazily from the
 * host's server connection during painting and cached in two fields; until both are set, each
 * paint tries again, and a successful read also sets the tooltip. The preferred size reserves room
 * for logo, arrow and the fixed-width flag at the flag's height.
 */
package de.galbevo.firstspirit.client.toolbar;

import de.galbevo.common.gui.GuiUtil;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.LicenseManager;
import de.galbevo.firstspirit.manager.ServerManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class LicenseComponent extends JComponent {
  /**
   * Flag size in pixels; the height also serves as the preferred height.
   */
  private static final int FLAG_HEIGHT = 38;
  private static final int FLAG_WIDTH = 166;
  private static final ImageIcon ICON_ARROW = IconLibrary.getIcon("toolbar/license-arrow");
  private static final ImageIcon ICON_LICENSE = IconLibrary.getIcon("toolbar/license-icon");
  private static final ImageIcon ICON_LOGO = IconLibrary.FSlogoConnection;

  private final GuiHost _host;

  private String _licenseUser;
  private String _licenseType;

  public LicenseComponent(final GuiHost host) {
    _host = host;
  }

  @Override
  protected void paintComponent(final Graphics g) {
    GuiUtil.configureGraphics(g);

    final Image logo = ICON_LOGO.getImage();
    int x = 0;

    // draw the logo
    g.drawImage(logo, 0, 7, this);
    // x is the horizontal cursor; each drawn part moves it right by that part's width.
    x += logo.getWidth(this);

    // now the license info
    requestLicenseInfo();

    // if there's no license information, we're done!
    if (_licenseType == null || _licenseUser == null) return;

    // draw the arrow pointing to the flag
    final Image arrowImg = ICON_ARROW.getImage();
    g.drawImage(arrowImg, x, 0, this);
    x += arrowImg.getWidth(this);

    // draw the flag background and icon
    g.setColor(new Color(162, 32, 102));
    // The flag rectangle starts right after the arrow and is FLAG_WIDTH wide whatever the text
    // length.
    g.fillRect(x, 0, FLAG_WIDTH, FLAG_HEIGHT);
    final Image flagIcon = ICON_LICENSE.getImage();
    g.drawImage(flagIcon, x, 0, this);
    x += flagIcon.getWidth(this);

    // draw texts
    g.setColor(Color.WHITE);
    x += 5;
    final Font licenseTypeFont = g.getFont().deriveFont(11f).deriveFont(Font.BOLD);
    g.setFont(licenseTypeFont);
    // Baselines 16 and 31 put the two text lines inside the 38 pixel flag.
    g.drawString(_licenseType, x, 16);

    final Font licenseUserFont = g.getFont().deriveFont(11f).deriveFont(Font.PLAIN);
    g.setFont(licenseUserFont);
    String licenseUser = _licenseUser;
    // The available width runs to the component's right edge, not to the end of the flag.
    int maxWidth = getWidth() - x;
    FontMetrics fontMetrics = g.getFontMetrics();
    // cut off displayed username if it's too long and add three dots
    if (fontMetrics.stringWidth(licenseUser) > maxWidth) {
      // Characters are dropped one at a time from the end until the text plus "..." fits; if no
      // prefix fits, the loop stops at the empty string and only "..." is drawn.
      while (!licenseUser.isEmpty() && fontMetrics.stringWidth(licenseUser + "...") > maxWidth) {
        licenseUser = licenseUser.substring(0, licenseUser.length() - 1);
      }
      licenseUser = licenseUser + "...";
    }
    g.drawString(licenseUser, x, 31);
  }

  @Override
  public Dimension getPreferredSize() {
    final Image logo = IconLibrary.FSlogoConnection.getImage();
    final Image arrow = IconLibrary.getIcon("toolbar/license-arrow").getImage();
    // Example: logo width plus arrow width plus 166 wide, 38 high.
    return new Dimension(logo.getWidth(this) + arrow.getWidth(this) + FLAG_WIDTH, FLAG_HEIGHT);
  }

  private void requestLicenseInfo() {
    // Once both values are cached, painting makes no further server calls.
    if (_licenseType == null || _licenseUser == null) {
      // A null connection leaves both fields null, so paintComponent draws only the logo and
      // retries next time.
      final ServerConnection connection = (ServerConnection) _host.getConnection();
      if (connection != null) {
        _licenseUser = connection.<ServerManager>getManager(ServerManager.class).getLicenseUser();
        _licenseType = connection.<LicenseManager>getManager(LicenseManager.class).getLicenseType().name();
        // Keeps the first character and lowercases the rest in the English locale; an enum name
        // ABC_DEF becomes Abc_def.
        _licenseType = _licenseType.charAt(0) + _licenseType.substring(1).toLowerCase(Locale.ENGLISH);
        setToolTipText(_licenseType + " - " + _licenseUser);
      }
    }
  }

}
