/*
 * Renders one server as a collapsible row. Its header holds an icon, the server's name and URL
 * (truncated, with full text in the tooltip) and a close button that appears only on hover.
 * Clicking the header toggles a panel below it that lists the server's primary applications, then
 * its secondary ones. An UpdateServerDTOEvent with the same URL rebuilds the label and the list.
 * The close button fires a RemoveServerDTOEvent for this server and leaves the rest to other
 * handlers.
 */
package de.galbevo.firstspirit.launcher.ui.panels;

import de.galbevo.firstspirit.launcher.ApplicationDTO;
import de.galbevo.firstspirit.launcher.LauncherContext;
import de.galbevo.firstspirit.launcher.ServerDTO;
import de.galbevo.firstspirit.launcher.config.Plugin;
import de.galbevo.firstspirit.launcher.event.hover.HoverEvent;
import de.galbevo.firstspirit.launcher.event.hover.HoverEventHandler;
import de.galbevo.firstspirit.launcher.event.server.RemoveServerDTOEvent;
import de.galbevo.firstspirit.launcher.event.server.UpdateServerDTOEvent;
import de.galbevo.firstspirit.launcher.ui.buttons.CloseButton;
import de.galbevo.firstspirit.launcher.ui.icons.UIIcon;
import de.galbevo.firstspirit.launcher.utils.Colors;
import de.galbevo.firstspirit.launcher.utils.GridBagConstraintsBuilder;
import de.galbevo.firstspirit.launcher.utils.Localization;
import de.galbevo.firstspirit.launcher.utils.StringUtils;
import de.galbevo.firstspirit.launcher.utils.UIUtils;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class ServerPanel extends JPanel {
  private static final long serialVersionUID = 1L;

  private static final Dimension SIZE = new Dimension(0, 56);

  private final LauncherContext _context;
  private final ServerDTO _serverDTO;

  private JPanel _serverInfoPanel;
  private JPanel _serverApplicationsPanel;
  private JLabel _serverInfoLabel;
  private CloseButton _closeButton;

  public ServerPanel(@NotNull final LauncherContext context, @NotNull final ServerDTO serverDTO) {
    _context = context;
    _serverDTO = serverDTO;

    setBorder(BorderFactory.createEmptyBorder());
    setLayout(new GridBagLayout());

    UIUtils.setBackground(this, Colors.SERVER_APPLICATION_PANEL_UNHOVERED.getColor());

    // Must run before createMouseListener and createEventHandlers, because it creates
    // _serverInfoPanel, _closeButton and _serverApplicationsPanel, which they use.
    createUI();
    createMouseListener(_serverInfoPanel);
    createEventHandlers();
  }

  private void createEventHandlers() {
    _context.addEventHandler(UpdateServerDTOEvent.TYPE, (event) -> {
      // Events are matched by URL, not by object identity. The refresh below reads this panel's
      // own _serverDTO, not the event's object.
      if (!_serverDTO.getUrl().equals(event.getServerDTO().getUrl())) {
        return;
      }

      updateServerInfoLabel();
      updateApplicationPanels();

      UIUtils.revalidateAndRepaint(this);
    });
  }

  /**
   * Creates the listeners for hovering and clicking the server info panel.
   *
   * @param contentPanel panel which has to be highlighted
   */
  private void createMouseListener(@NotNull final JPanel contentPanel) {
    _context.addEventHandler(HoverEvent.TYPE, new HoverEventHandler(contentPanel) {
      /**
       * Called when the mouse hovers over this panel.
       */
      @Override
      public void onHoverBegin() {
        // Only the header panel changes colour. The applications panel keeps its own colour.
        getComponent().setBackground(Colors.SERVER_APPLICATION_PANEL_HOVERED.getColor());
        _closeButton.setVisible(true);

        UIUtils.revalidateAndRepaint(ServerPanel.this);
      }

      /**
       * Called when the mouse end hovering over this panel.
       */
      @Override
      public void onHoverEnd() {
        _closeButton.setVisible(false);
        // Hover end restores LAUNCHER_BLUE, the colour the header was created with.
        getComponent().setBackground(Colors.LAUNCHER_BLUE.getColor());

        UIUtils.revalidateAndRepaint(ServerPanel.this);
      }
    });

    //listens to the mouse movement's
    UIUtils.createHoverListener(_context, contentPanel);
    contentPanel.addMouseListener(new MouseAdapter() {
      /**
       * Toggles the visibility of the applications panel on click.
       *
       * @param e {@link MouseEvent}
       */
      @Override
      public void mouseClicked(MouseEvent e) {
        // Each click flips the applications panel, and setStatus re-lays out this panel so the row
        // grows or shrinks.
        setStatus(!_serverApplicationsPanel.isVisible());
      }
    });
  }

  @NotNull
  private String getHTML(final boolean truncate) {
    // Applied to the name and the URL separately. The tooltip built with truncate=false shows both
    // in full.
    final int maxLength = 60;

    // Truncation runs before escaping, so a cut can never split an HTML entity produced by
    // escapeHTML.
    final String displayName = "<b>" + StringUtils.escapeHTML(truncate ? StringUtils.truncate(_serverDTO.getName(), maxLength) : _serverDTO.getName()) + "</b>";
    final String description = "<p style=\"padding-top:3;\">" + StringUtils.escapeHTML(truncate ? StringUtils.truncate(_serverDTO.getUrl(), maxLength) : _serverDTO.getUrl()) + "</p>";

    return "<html>" + displayName + description + "</html>";
  }

  /**
   * Public so callers can expand (true) or collapse (false) the row without a click.
   */
  public void setStatus(boolean show) {
    _serverApplicationsPanel.setVisible(show);

    UIUtils.revalidateAndRepaint(this);
  }

  @NotNull
  public ServerDTO getServerDTO() {
    return _serverDTO;
  }

  /**
   * Generates the UI for this panel showing the server DTO and its applications.
   */
  @NotNull
  private void createUI() {
    addInfoPanel();
    createApplicationsPanel(this);

    updateApplicationPanels();
  }

  /**
   * Creates the info panel.
   */
  private void addInfoPanel() {
    // The header sits in row 0 of this panel and the applications panel in row 1. Inside the
    // header, the icon, label and close button use columns 0, 1 and 2.
    _serverInfoPanel = UIUtils.createPanel(new GridBagLayout(), Colors.LAUNCHER_BLUE.getColor());
    UIUtils.overrideSize(_serverInfoPanel, SIZE);

    GridBagConstraintsBuilder builder = GridBagConstraintsBuilder.builder();
    builder.fill(GridBagConstraints.HORIZONTAL);
    builder.xy(0, 0);
    builder.weights(1, 0);
    add(_serverInfoPanel, builder.create());

    JLabel icon = new JLabel(UIIcon.UI_VIEW_SERVER_OVERVIEW.getIcon(new Dimension(15, 11)));

    UIUtils.overrideSize(icon, new Dimension(15, 20));
    builder.weights(0, 0);
    builder.insets(5, 13, 5, 0);
    builder.xy(0, 0);
    _serverInfoPanel.add(icon, builder.create());

    _serverInfoLabel = new JLabel();
    _serverInfoLabel.setFont(new Font("SansSerif", Font.PLAIN, 13));
    _serverInfoLabel.setForeground(Colors.WHITE.getColor());

    // The label is filled before it is added, so the row never shows empty text.
    updateServerInfoLabel();

    builder.weights(1, 0);
    builder.insets(5, 13, 5, 0);
    builder.fill(GridBagConstraints.BOTH);
    builder.xy(1, 0);
    _serverInfoPanel.add(_serverInfoLabel, builder.create());

    createCloseButton();
  }

  private void createCloseButton() {
    _closeButton = new CloseButton(_context, false);
    _closeButton.setToolTipText(Localization.getString("global_remove"));
    _closeButton.setVisible(false);

    GridBagConstraintsBuilder builder = GridBagConstraintsBuilder.builder();
    builder.insets(0, 0, 0, 19);
    builder.fill(GridBagConstraints.NONE);
    builder.xy(2, 0);
    builder.weights(0, 0);
    _serverInfoPanel.add(_closeButton, builder.create());

    UIUtils.createHoverListener(_context, _closeButton, _serverInfoPanel);

    // PrimaryApplicationsPanel in this document is one handler of this event.
    _closeButton.addActionListener(e -> _context.fireEvent(new RemoveServerDTOEvent(getServerDTO())));
  }

  /**
   * Creates the panel showing every available application of a server.
   */
  private void createApplicationsPanel(@NotNull JPanel appPanel) {
    _serverApplicationsPanel = UIUtils.createPanel(new GridBagLayout(), Colors.SERVER_APPLICATION_PANEL_UNHOVERED.getColor());

    GridBagConstraintsBuilder builder = GridBagConstraintsBuilder.builder();
    builder.fill(GridBagConstraints.HORIZONTAL);
    builder.xy(0, 1);
    builder.weights(1, 0);
    appPanel.add(_serverApplicationsPanel, builder.create());

    // starts collapsed
    _serverApplicationsPanel.setVisible(!_serverApplicationsPanel.isVisible());
  }

  /**
   * Refreshes the UI for the ServerDTO. Adds all applications in the list of the ServerDTO and sets all the necessary values.
   */
  private void updateApplicationPanels() {
    // Clearing first lets updates run again without duplicating entries.
    _serverApplicationsPanel.removeAll();
    for (final Plugin plugin : _serverDTO.getPrimaryPlugins()) {
      addPlugin(plugin, true);
    }

    for (final Plugin plugin : _serverDTO.getSecondaryPlugins()) {
      addPlugin(plugin, false);
    }
  }

  private void addPlugin(@NotNull final Plugin plugin, boolean isPrimary) {
    final ApplicationDTO applicationDTO = ApplicationDTO.from(plugin, isPrimary);
    final ServerViewApplicationPanel serverViewApplicationPanel = new ServerViewApplicationPanel(_context, applicationDTO, isPrimary);

    GridBagConstraintsBuilder builder = GridBagConstraintsBuilder.builder();
    builder.insets(5, 0, 0, 0);
    builder.fill(GridBagConstraints.HORIZONTAL);
    builder.weights(1, 0);
    // Each row index equals the current child count, which stacks primaries first, then
    // secondaries, one per row.
    builder.xy(0, _serverApplicationsPanel.getComponentCount());

    _serverApplicationsPanel.add(serverViewApplicationPanel, builder.create());

    serverViewApplicationPanel.startApplicationOnClick();
  }

  private void updateServerInfoLabel() {
    _serverInfoLabel.setText(getHTML(true));
    // The tooltip gets the untruncated name and URL.
    _serverInfoPanel.setToolTipText(getHTML(false));
  }
}
