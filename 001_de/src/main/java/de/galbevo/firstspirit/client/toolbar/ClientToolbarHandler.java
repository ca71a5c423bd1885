/*
 * Creates and caches the navigation, editorial and application toolbar components for one GuiHost,
 * each only on first request. The editorial container holds the editorial toolbar and can also
 * show a navigation toolbar on its left and a logo on its right; the application container always
 * shows its toolbar with a logo. As a split pane divider listener, the handler shows the editorial
 * container's own navigation toolbar while slot 0 is hidden and its logo while slot 2 is hidden.
 * Slot changes are ignored until getEditorialToolbar has created that container.
 */
package de.galbevo.firstspirit.client.toolbar;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.FsPanel;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.FsMultiSplitPane;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.border.Border;

public class ClientToolbarHandler implements FsMultiSplitPane.DividerListener {
  private final GuiHost _host;

  private JComponent _navigationToolbar;
  private EditorialToolbarContainer _editorialToolbar;
  private JComponent _applicationToolbar;

  public ClientToolbarHandler(GuiHost host) {
    _host = host;
  }

  /**
   * Built on the first call; later calls return the same instance.
   */
  public JComponent getNavigationToolbar() {
    if (_navigationToolbar == null) {
      _navigationToolbar = NavigationActionsToolbar.create(GuiHostDelegatingSpecialistsBroker.from(_host));
    }
    return _navigationToolbar;
  }

  public JComponent getEditorialToolbar() {
    if (_editorialToolbar == null) {
      _editorialToolbar = new EditorialToolbarContainer(_host);
      // The logo is shown from the start.
      _editorialToolbar.setLogoVisible(true);
    }
    return _editorialToolbar;
  }

  public JComponent getApplicationToolbar() {
    if (_applicationToolbar == null) {
      _applicationToolbar = new ApplicationToolbarContainer(_host);
    }
    return _applicationToolbar;
  }

  private static JComponent createLogoComponent(GuiHost host) {
    return new LicenseComponent(host);
  }

  @Override
  public void onDividerMove(final int dividerIndex, final int newLocation) {
  }

  /**
   * Only slots 0 and 2 matter: a hidden slot 0 shows the embedded navigation toolbar, a hidden
   * slot 2 shows the logo, and showing the slot hides it again; the change is queued on the event
   * dispatch thread.
   */
  @Override
  public void onSlotVisibilityChange(final int slotIndex, final boolean visible) {
    if (_editorialToolbar != null) {
      EventDispatchThreadHelper.invokeLater(new Runnable() {
        @Override
        public void run() {
          if (slotIndex == 0) {
            _editorialToolbar.setNavigationToolbarVisible(!visible);
          } else if (slotIndex == 2) {
            _editorialToolbar.setLogoVisible(!visible);
          }
        }
      });
    }
  }

  /**
   * Editorial toolbar in the centre, optional navigation toolbar to the west and logo to the east;
   * each optional part is built on first show and later only toggled.
   */
  private static class EditorialToolbarContainer extends FsPanel {
    private static final Border TOOLBAR_BORDER = BorderFactory.createEmptyBorder(0, 20, 0, 0);
    private final GuiHost _host;
    private final JToolBar _editorialToolbar;
    private JComponent _navigationToolbar;
    private ConfiguredToolbar _logoToolbar;

    EditorialToolbarContainer(GuiHost host) {
      super(new BorderLayout(0, 0));
      setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
      _host = host;
      _editorialToolbar = new EditorialActionsToolbar(GuiHostDelegatingSpecialistsBroker.from(_host));
      _editorialToolbar.setBorder(TOOLBAR_BORDER);
      add(_editorialToolbar, BorderLayout.CENTER);
    }

    /**
     * While the embedded navigation toolbar is shown, the editorial toolbar loses its 20-pixel
     * left border; hiding restores it. Hiding before the toolbar was ever built changes nothing.
     */
    public void setNavigationToolbarVisible(boolean visible) {
      if (visible) {
        if (_navigationToolbar == null) {
          _navigationToolbar = NavigationActionsToolbar.create(GuiHostDelegatingSpecialistsBroker.from(_host), false, true);
          _navigationToolbar.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 9));
          add(_navigationToolbar, BorderLayout.WEST);
        } else {
          _navigationToolbar.setVisible(true);
        }
        _editorialToolbar.setBorder(null);
      } else {
        if (_navigationToolbar != null) {
          _navigationToolbar.setVisible(false);
          _editorialToolbar.setBorder(TOOLBAR_BORDER);
        }
      }
      // Relayouts the container after a component was added or toggled.
      validate();
    }


    /**
     * First show adds a new logo toolbar to the east; later calls only toggle its visibility.
     */
    public void setLogoVisible(boolean visible) {
      if (visible) {
        if (_logoToolbar == null) {
          _logoToolbar = new ConfiguredToolbar();
          _logoToolbar.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
          _logoToolbar.add(ClientToolbarHandler.createLogoComponent(_host));
          add(_logoToolbar, BorderLayout.EAST);
        } else {
          _logoToolbar.setVisible(true);
        }
      } else {
        if (_logoToolbar != null) {
          _logoToolbar.setVisible(false);
        }
      }
    }
  }

  /**
   * Application toolbar in the centre with a logo toolbar to the east, both built once in the
   * constructor and never toggled.
   */
  private static class ApplicationToolbarContainer extends FsPanel {
    private static final Border TOOLBAR_BORDER = BorderFactory.createEmptyBorder(0, 20, 0, 0);
    private final GuiHost _host;
    private final ConfiguredToolbar _logoToolbar;
    private final JToolBar _applicationToolbar;

    ApplicationToolbarContainer(GuiHost host) {
      super(new BorderLayout(0, 0));
      setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
      _host = host;
      _applicationToolbar = new ApplicationActionsToolbar(GuiHostDelegatingSpecialistsBroker.from(_host));
      _applicationToolbar.setBorder(TOOLBAR_BORDER);
      add(_applicationToolbar, BorderLayout.CENTER);

      _logoToolbar = new ConfiguredToolbar();
      _logoToolbar.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
      _logoToolbar.add(ClientToolbarHandler.createLogoComponent(_host));
      add(_logoToolbar, BorderLayout.EAST);
    }
  }
}
