/*
 * Shows up to three application buttons for the current server's primary plugins, next to a button
 * that opens the "serverApplications" view through a ViewSelectionEvent. The button list and the
 * inner applications panel grow and shrink together, so a list index and the matching panel slot
 * always point at the same button. The constructor fills the buttons from the current server, and
 * after that only the two registered event handlers refresh them. The whole panel is hidden when
 * no button is left, or when no last used server remains.
 */
package de.galbevo.firstspirit.launcher.ui.panels;

import de.galbevo.firstspirit.launcher.ApplicationController;
import de.galbevo.firstspirit.launcher.LauncherContext;
import de.galbevo.firstspirit.launcher.config.Plugin;
import de.galbevo.firstspirit.launcher.event.plugin.UpdatePluginsEvent;
import de.galbevo.firstspirit.launcher.event.server.RemoveServerDTOEvent;
import de.galbevo.firstspirit.launcher.event.view.ViewSelectionEvent;
import de.galbevo.firstspirit.launcher.ui.buttons.ApplicationButton;
import de.galbevo.firstspirit.launcher.ui.buttons.MoreApplicationsButton;
import de.galbevo.firstspirit.launcher.utils.Colors;
import de.galbevo.firstspirit.launcher.utils.GridBagConstraintsBuilder;
import de.galbevo.firstspirit.launcher.utils.UIUtils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

public class PrimaryApplicationsPanel extends JPanel {
  private static final long serialVersionUID = 1L;

  /**
   * Caps the button count. It bounds both the refresh loop and addApplicationButton.
   */
  private static final int MAX_PRIMARY_APPLICATIONS = 3;
  private static final Dimension SIZE = new Dimension(0, 114);

  private final LauncherContext _context;
  private final ApplicationController _applicationController;
  private final JPanel _applicationsPanel;
  private final List<ApplicationButton> _applicationButtons;

  public PrimaryApplicationsPanel(@NotNull LauncherContext context, @NotNull ApplicationController applicationController) {
    _context = context;
    _applicationController = applicationController;
    _applicationButtons = new CopyOnWriteArrayList<ApplicationButton>();

    setLayout(new GridBagLayout());
    UIUtils.overrideSize(this, SIZE);
    UIUtils.setBackground(this, Colors.LAUNCHER_BLUE.getColor());

    final GridBagConstraintsBuilder builder = GridBagConstraintsBuilder.builder();

    // One builder is reused for every cell of this panel. Each step sets only what it changes, so
    // earlier settings carry into later cells.
    builder.fill(GridBagConstraints.BOTH);

    builder.xy(0, 0);
    add(_applicationsPanel = UIUtils.createTranslucentPanel(new GridBagLayout()), builder.create());

    builder.xy(1, 0).weightX(1.0d);
    add(Box.createGlue(), builder.create());

    createMoreApplicationsButton(builder);

    // The full-width glue in row 1 takes all the spare height, which keeps row 0 at the top of the
    // fixed 114 pixel height.
    builder.xy(0, 1).width(3).weights(1.0d, 1.0d);
    add(Box.createGlue(), builder.create());

    // Requires the controller to already have a current server. Otherwise getCurrentServer()
    // returns nothing to read plugins from.
    updateApplications(applicationController.getCurrentServer().getPrimaryPlugins());

    createEventHandlers();
  }

  private void createEventHandlers() {
    _context.addEventHandler(UpdatePluginsEvent.TYPE, event -> updateApplications(event.getPrimaryPlugins()));

    _context.addEventHandler(RemoveServerDTOEvent.TYPE, event -> {
      // When the server being removed is the one on display, the buttons switch to the first
      // remaining server's primary plugins.
      if (_applicationController.getCurrentServer().equals(event.getServerDTO())) {
        updateApplications(_applicationController.getFirstServer().getPrimaryPlugins());
      }

      setVisible(!_applicationController.getLastUsedServers().isEmpty());
    });
  }

  private void createMoreApplicationsButton(final GridBagConstraintsBuilder builder) {
    final GridBagLayout gridBagLayout = new GridBagLayout();
    builder.fill(GridBagConstraints.BOTH);
    builder.xy(2, 0);
    // Resets the weightX of 1.0 that the shared builder still holds from the glue step, so this
    // panel only takes its preferred width.
    builder.weights(0.0d, 0.0d);

    final JPanel moreButtonPanel = UIUtils.createTranslucentPanel(gridBagLayout);
    add(moreButtonPanel, builder.create());

    builder.xy(0, 0).weightX(1.0d);
    builder.insets(5, 0, 0, 25);

    final MoreApplicationsButton moreApplicationsButton = new MoreApplicationsButton(_context);
    moreApplicationsButton.addActionListener(e -> {
      _context.fireEvent(new ViewSelectionEvent("serverApplications"));
    });

    moreButtonPanel.add(moreApplicationsButton, builder.create());
  }

  /**
   * Walks the three slots: existing buttons are reused and get the new plugin's icon, missing ones
   * are appended, and surplus ones are removed. For example, 3 buttons and 1 plugin gives one
   * update and two removals at index 1.
   */
  private void updateApplications(@NotNull final List<Plugin> plugins) {
    for(int index = 0; index < MAX_PRIMARY_APPLICATIONS; index++) {
      if(index < plugins.size()) {
        final Plugin plugin = plugins.get(index);
        // The slot is empty when the panel holds no more than index components. Example: with 0
        // buttons and 2 plugins, index 0 sees a count of 0 and adds, index 1 sees 1 and adds, and
        // index 2 removes at 2, which is out of range and does nothing.
        if(index + 1 > _applicationsPanel.getComponentCount()) {
          addApplicationButton(plugin);
        } else {
          updateApplicationButton(index, plugin);
        }
      } else {
        // Surplus slots are always cleared at the first index past the plugin count, because each
        // removal shifts the following buttons down into that index.
        removeApplicationButton(plugins.size());
      }
    }

    // Visibility and repaint are deferred to the Swing event thread and run after all add, update
    // and remove steps of this call.
    SwingUtilities.invokeLater(() -> {
      setVisible(!_applicationButtons.isEmpty());

      _applicationsPanel.revalidate();
      _applicationsPanel.repaint();
    });
  }

  private void removeApplicationButton(int index) {
    // An out of range index is a no-op. This lets the refresh loop ask for removals past the last
    // button without checking first.
    if(index < 0 || index >= _applicationButtons.size()) {
      return;
    }

    // Removing from the list and the panel together keeps their indices aligned for later
    // updateApplicationButton calls.
    final ApplicationButton removedButton = _applicationButtons.remove(index);

    if(removedButton != null) {
      _applicationsPanel.remove(removedButton);
      _applicationsPanel.revalidate();
      _applicationsPanel.repaint();
    }
  }

  /**
   * Update the plugin of the displayed button.
   *
   * @param index the index of application to update.
   * @param plugin the new plugin.
   */
  private void updateApplicationButton(int index, Plugin plugin) {
    final ApplicationButton applicationButton = _applicationButtons.get(index);
    // Reuses the existing button and only swaps its icon, so the button keeps its grid cell.
    applicationButton.setIcon(plugin);
  }

  private void addApplicationButton(@NotNull final Plugin plugin) {
    if(_applicationButtons.size() >= MAX_PRIMARY_APPLICATIONS) {
      return;
    }

    final ApplicationButton applicationButton = new ApplicationButton(_context, plugin);

    final GridBagConstraintsBuilder builder = GridBagConstraintsBuilder.builder();
    builder.anchor(GridBagConstraints.LINE_START);
    builder.insets(12, 18, 0, 16);
    // The column is the current component count. Removals only ever take the last buttons, so new
    // columns continue right after the remaining ones.
    builder.xy(_applicationsPanel.getComponentCount(), 0);

    _applicationButtons.add(applicationButton);
    _applicationsPanel.add(applicationButton, builder.create());
  }
}
