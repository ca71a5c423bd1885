/*
 * Builds a fixed-height bar with the logo, a stretching gap, a panel of view buttons and a
 * right-hand filler, and swaps registered views into the content panel. Views are kept by name.
 * Button clicks do not show a view directly: they fire a ViewSelectionEvent, and the single
 * handler for that event looks the name up and calls show. Any other sender of the event, such as
 * the more-applications button, goes the same way. The first registered view is shown at once, and
 * only one view sits in the content panel at a time.
 */
package de.galbevo.firstspirit.launcher.ui.panels;

import de.galbevo.firstspirit.launcher.LauncherContext;
import de.galbevo.firstspirit.launcher.event.view.ViewSelectionEvent;
import de.galbevo.firstspirit.launcher.logging.Logging;
import de.galbevo.firstspirit.launcher.ui.icons.UIIcon;
import de.galbevo.firstspirit.launcher.ui.views.View;
import de.galbevo.firstspirit.launcher.utils.Colors;
import de.galbevo.firstspirit.launcher.utils.GridBagConstraintsBuilder;
import de.galbevo.firstspirit.launcher.utils.UIUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * Provides a horizontal menu to select and switch between all registered views.
 * In addition to the panel with the buttons, the panel has a fixed height
 * with the logo on the left side.
 * Before a view can be shown, it has to be registered via {@link #registerView(View)}.
 *
 * @see View
 */
public class ViewSelectionPanel extends JPanel {
  private static final long serialVersionUID = 1L;

  private static final Dimension SIZE = new Dimension(0, 40);

  private final Map<String, View> _views;

  private final LauncherContext _context;
  private final LauncherContentPanel _launcherContentPanel;
  private final JPanel _buttonsPanel;
  private final ButtonGroup _viewsButtonGroup;

  /**
   * The view now placed in the content panel, or null before the first registration.
   */
  private View _activeView;

  /**
   * Constructor for menu.
   *
   * @param launcherContentPanel content panel in which the selected view will be shown
   */
  public ViewSelectionPanel(@NotNull final LauncherContext context, @NotNull final LauncherContentPanel launcherContentPanel) {
    _context = context;
    _launcherContentPanel = launcherContentPanel;
    _views = new ConcurrentHashMap<String, View>();
    _viewsButtonGroup = new ButtonGroup();

    setLayout(new GridBagLayout());
    UIUtils.overrideSize(this, SIZE);
    UIUtils.setBackground(this, Colors.LAUNCHER_BLUE.getColor());

    final JLabel galbeVoLabel = new JLabel(UIIcon.UI_LOGO_E_SPIRIT.getIcon(new Dimension(69, 16)));

    final GridBagConstraintsBuilder builder = GridBagConstraintsBuilder.builder();
    builder.width(1);
    builder.insets(2, 19, 0, 0);
    builder.fill(GridBagConstraints.VERTICAL);
    builder.xy(0, 0).weights(0, 1);

    add(galbeVoLabel, builder.create());

    createMiddleFiller();

    _buttonsPanel = new JPanel();
    _buttonsPanel.setOpaque(false);
    _buttonsPanel.setLayout(new GridBagLayout());

    builder.insets(0, 0, 0, 0);
    builder.fill(GridBagConstraints.VERTICAL);
    builder.xy(2, 0).weights(0, 1);
    add(_buttonsPanel, builder.create());

    updateRightFiller();

    createEventHandlers();
  }

  private void createEventHandlers() {
    _context.addEventHandler(ViewSelectionEvent.TYPE, event -> {
      final View viewToShow = _views.get(event.getViewName());

      // Unknown names are logged and ignored, and the current view stays shown.
      if(viewToShow == null) {
        Logging.warn("View '" + event.getViewName() + "' is not registered.", ViewSelectionPanel.class);
        return;
      }

      show(viewToShow);
    });
  }

  private void createMiddleFiller() {
    final GridBagConstraintsBuilder builder = GridBagConstraintsBuilder.builder();
    builder.insets(0, 0, 0, 0);
    builder.fill(GridBagConstraints.BOTH);
    builder.xy(1, 0);
    builder.weights(1, 1);

    final Component filler = Box.createGlue();
    add(filler, builder.create());
  }

  private void updateRightFiller() {
    final GridBagConstraintsBuilder builder = GridBagConstraintsBuilder.builder();
    builder.insets(0, 0, 0, 21);
    builder.fill(GridBagConstraints.BOTH);
    builder.xy(3, 1);
    builder.weights(0, 1);

    final Component filler = Box.createGlue();
    add(filler, builder.create());
  }

  /**
   * Registers views.
   *
   * @param view view to be registered.
   * @return the registered view, or the already registered view with the same name.
   */
  @NotNull
  public View registerView(@NotNull final View view) {
    // A ConcurrentHashMap alone does not make the get-then-put below atomic. Locking the map keeps
    // two registrations with the same name from both succeeding.
    synchronized(_views) {
      final View tempView = _views.get(view.getName());

      // On a duplicate name the new view is dropped, so its button is never added to the group or
      // the panel.
      if(tempView != null) {
        Logging.warn("View '" + view.getName() + "' already registered.", ViewSelectionPanel.class);
        return tempView;
      }

      if (view.hasButton()) {
        _viewsButtonGroup.add(view.getButton());

        view.getButton().addActionListener(e -> _context.fireEvent(new ViewSelectionEvent(view.getName())));

        final GridBagConstraintsBuilder builder = GridBagConstraintsBuilder.builder();
        builder.insets(0, 10, 0, 0);
        builder.weights(0, 1);
        // The column is the number of views already registered, including those without a button.
        // Skipped columns stay empty and take no width in GridBagLayout.
        builder.xy(_views.size(), 0);
        _buttonsPanel.add(view.getButton(), builder.create());
      }

      _views.put(view.getName(), view);

      // A size of 1 right after the put means this is the first view, so it becomes visible
      // without any event.
      if(_views.size() == 1) {
        show(view);
      }
    }

    return view;
  }

  private void show(@NotNull final View view) {
    // Selecting the active view again does nothing, which avoids needless remove-and-add on the
    // content panel.
    if (view == _activeView) {
      return;
    }

    if(_activeView != null) {
      // The previous view is taken out first, so both views never share the content panel's single
      // cell.
      _launcherContentPanel.remove(_activeView);
    }

    final GridBagConstraintsBuilder builder = GridBagConstraintsBuilder.builder();
    builder.insets(0, 0, 0, 0);
    builder.fill(GridBagConstraints.BOTH);
    builder.xy(0, 0);
    builder.weights(1, 1);

    _launcherContentPanel.add(view, builder.create());
    _activeView = view;

    // synchronize the button selection
    if (view.hasButton()) {
      // Selecting a button in the ButtonGroup deselects the others, so the bar reflects views
      // shown through events too.
      view.getButton().setSelected(true);
    } else {
      // A view without a button clears the group, so no stale button stays highlighted.
      _viewsButtonGroup.clearSelection();
    }

    _launcherContentPanel.revalidate();
    _launcherContentPanel.repaint();
  }
}
