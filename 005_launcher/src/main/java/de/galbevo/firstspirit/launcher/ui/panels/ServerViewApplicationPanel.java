package de.galbevo.firstspirit.launcher.ui.panels;

import de.galbevo.firstspirit.launcher.ApplicationDTO;
import de.galbevo.firstspirit.launcher.LauncherContext;
import de.galbevo.firstspirit.launcher.ui.icons.DynamicIcon;
import de.galbevo.firstspirit.launcher.ui.icons.LauncherImage;
import de.galbevo.firstspirit.launcher.utils.Colors;
import de.galbevo.firstspirit.launcher.utils.DynamicIconUtils;

import java.awt.Color;
import java.awt.Insets;

import org.jetbrains.annotations.NotNull;

/**
 * A specific implementation of an application panel to be used in the server view.
 */
public class ServerViewApplicationPanel extends ApplicationPanel {

  private static final long serialVersionUID = 1L;

  private static final int PANEL_HEIGHT = 56;

  /**
   * Creates a new ServerViewApplicationPanel to be displayed in the server view of the launcher.
   *
   * @param context                the current launcher context - must not be null
   * @param applicationDTO         dto containing the applications information
   * @param isPrimaryApplication   defines whether this panel represents a
   *                               primary or secondary application.
   */
  ServerViewApplicationPanel(@NotNull final LauncherContext context, @NotNull final ApplicationDTO applicationDTO, final boolean isPrimaryApplication) {
    super(context, applicationDTO, isPrimaryApplication);
  }

  @Override
  protected int getPanelHeight() {
    return PANEL_HEIGHT;
  }

  @Override
  @NotNull
  protected Insets getIconInsets() {
    return new Insets(0, 40, 0, 10);
  }

  @Override
  @NotNull
  protected Color getTextColor() {
    return Colors.EARL_GRAY.getColor();
  }

  @Override
  @NotNull
  protected Color getHoveredBackgroundColor() {
    return Colors.SERVER_APPLICATION_PANEL_HOVERED.getColor();
  }

  @Override
  @NotNull
  protected Color getUnhoveredBackgroundColor() {
    return Colors.SERVER_APPLICATION_PANEL_UNHOVERED.getColor();
  }

  @Override
  @NotNull
  protected String buildHTML(@NotNull final String displayName, @NotNull final String description) {
    // Name and description are joined without a wrapper; the caller supplies them already
    // formatted.
    return "<html>" + displayName + description + "</html>";
  }

  @Override
  @NotNull
  protected DynamicIcon getApplicationIcon() {
    // Primary and secondary applications of the same type are drawn with different icon variants.
    return DynamicIconUtils.getIcon(_context, _applicationDTO.getType(), _isPrimaryApplication ? LauncherImage.Variant.PRIMARY : LauncherImage.Variant.SECONDARY);
  }
}
