package de.galbevo.firstspirit.launcher.ui.scrollbar;

import de.galbevo.firstspirit.launcher.event.EventManager;
import de.galbevo.firstspirit.launcher.event.view.ViewSelectionEvent;
import de.galbevo.firstspirit.launcher.utils.Colors;

import java.awt.Color;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * The scrollbar UI used in the custom scrollpanes inside the main frame.
 * <br/><br/>
 * Since they do have a different background (greyish on server applications list) they have to change color,
 * because the base scrollbar is bluish.
 *
 */
public class MainFrameScrollBarUI extends LauncherScrollBarUI {
  /**
   * Drives getColor; changed only by view selection events.
   */
  private boolean _isInServerView = false;

  public MainFrameScrollBarUI(@NotNull final EventManager eventManager) {
    super(eventManager);
  }

  @Override
  protected void createEventHandlers(final JComponent c) {
    super.createEventHandlers(c);
    // Registered per installed scrollbar, so each one tracks the currently selected view.
    getEventManager().addEventHandler(ViewSelectionEvent.TYPE, event -> {
      // Grey is used only for the view named exactly "serverApplications"; any other view returns
      // to blue.
      _isInServerView = "serverApplications".equals(event.getViewName());
      final JComponent component = getComponent();
      if (component != null) {
        component.revalidate();
        component.repaint();
      }
    });
  }

  @NotNull
  @Override
  protected Color getColor() {
    return _isInServerView ? Colors.EARL_GRAY.getColor() : Colors.LAUNCHER_BLUE.getColor();
  }

}
