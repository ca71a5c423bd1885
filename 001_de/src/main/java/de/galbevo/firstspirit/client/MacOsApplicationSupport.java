/*
 * Hooks the host into the macOS application menu and dock through the com.apple.eawt Application
 * API, choosing one of two private wiring classes by host type. For the client host, About opens
 * an about dialog showing connection speed and project load time, which arrive as model changes
 * through the ActionProcessor found via LookUp. Quit on the client sends an exit event to that
 * processor. For the admin console, About, Quit and Preferences call straight into the console,
 * and both wirings set the dock icon and enable the About item.
 */
package de.galbevo.firstspirit.client;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.admin.gui.CMSAdminConsole;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.control.ApplicationEvents;
import de.galbevo.firstspirit.client.control.ConnectionHandler;
import de.galbevo.firstspirit.client.control.GuiPropertiesHandler;
import de.galbevo.firstspirit.common.gui.CMSAboutDialog;
import de.galbevo.firstspirit.common.gui.CMSDialog;

import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class MacOsApplicationSupport {
  public MacOsApplicationSupport(GuiHost host) {
    // On any other OS the constructor does nothing, so even an unsupported host type passes
    // silently there.
    if (OsUtil.isAnyMac()) {
      // Only NoClassDefFoundError is caught, so the IllegalArgumentException for an unsupported
      // host type still reaches the caller.
      try {
        if (host instanceof JavaClient) {
          new JcApplication(host);
        } else if (host instanceof CMSAdminConsole) {
          new AcApplication((CMSAdminConsole) host);
        } else {
          throw new IllegalArgumentException("GuiHost must be an instance of JavaClient or CMSAdminConsole.");
        }
      } catch (NoClassDefFoundError ignored) {
        // we can ignore this error since we are on a
        // java version which does not support this class
      }
    }
  }

  /**
   * Wraps around the com.apple.eawt.Application class to connect to it.
   * Adds the application listener and takes car of the actual "plugging".
   * This class is internal only and must not be used in any way!
   */
  @SuppressWarnings("unused")
  private static class JcApplication implements ModelChangeListener {
    /**
     * Holds the latest Connection delivered by the ConnectionHandler receiver.
     */
    private Connection _connection;
    private ModelChangeDispatcher _modelChangeDispatcher;
    /**
     * Filled from the gui properties map and read when the About dialog is built; it stays 0.0
     * until a value arrives.
     */
    private double _connectionSpeed;
    private double _projectLoadDuration;

    /**
     * The listener is registered with the action processor first, then the dock and menu wiring
     * follows.
     */
    JcApplication(GuiHost host) {
      getActionProcessor().register(this);
      initMacApplication(host);
    }

    public void initMacApplication(final GuiHost host) {
      Application application = Application.getApplication();
      application.addApplicationListener(new ApplicationAdapter() {
        @Override
        public void handleAbout(ApplicationEvent applicationEvent) {
          // The broker and owner window are looked up each time About is chosen, so the dialog
          // uses the application window current at that moment.
          final GuiHostDelegatingSpecialistsBroker broker = GuiHostDelegatingSpecialistsBroker.from(host);
          Window owner = broker.requireSpecialist(UIAgent.TYPE).getApplicationWindow();
          new CMSAboutDialog(owner, broker, _projectLoadDuration, _connectionSpeed,
              host.getResourceBundle().getString("de.galbevo.firstspirit.client_AboutDialog.title"));
          // Marks the About event as handled, since the dialog has been shown here.
          applicationEvent.setHandled(true);
        }

        @Override
        public void handleQuit(ApplicationEvent applicationEvent) {
          // Quit is not marked handled here; it is turned into the application's exit event, which
          // the action processor runs.
          getActionProcessor().process(ApplicationEvents.exit());
        }
      });

      // The dock icon is the last window icon image, e.g. index 2 when there are three images; an
      // empty list falls back to TabSpiritIcon.
      List<Image> icons = IconLibrary.getWindowIconImages();
      application.setDockIconImage(icons.isEmpty() ? IconLibrary.TabSpiritIcon.getImage() :
          IconLibrary.getWindowIconImages().get(icons.size() - 1));
      application.addAboutMenuItem();
      application.setEnabledAboutMenu(true);
      // The client offers no Preferences item, unlike the admin console below.
      application.setEnabledPreferencesMenu(false);
    }

    /**
     * Creates the dispatcher, enrols both receivers and reports their model types. onModelChange
     * relies on this having run first, since _modelChangeDispatcher is null until then.
     */
    @Override
    public Collection<ModelType> getModelTypes() {
      _modelChangeDispatcher = new ModelChangeDispatcher();
      ConnectionHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<Connection>() {
        @Override
        public void onModelChange(ActionProcess process, Connection model) {
          _connection = model;
        }
      });
      GuiPropertiesHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<Map<String, Object>>() {
        @SuppressWarnings("unchecked")
        @Override
        public void onModelChange(ActionProcess process, Map<String, Object> model) {
          // A null map resets both values to 0.0; otherwise each key is read on its own. A missing
          // key gives 0.0 and a present value must be a Double or the cast fails, e.g.
          // {connectionSpeed=2.5} gives speed 2.5 and load duration 0.0.
          if (model != null) {
            Object conSpeed = model.get("connectionSpeed");
            _connectionSpeed = (conSpeed != null) ? (Double)conSpeed : 0.0;
            Object loadDuration = model.get("projectLoadDuration");
            _projectLoadDuration = (loadDuration != null) ? (Double)loadDuration : 0.0;
          } else {
            _connectionSpeed = 0.0;
            _projectLoadDuration = 0.0;
          }
        }
      });
      return _modelChangeDispatcher.getModelTypes();
    }

    /**
     * Forwards each event to the dispatcher built in getModelTypes.
     */
    @Override
    public void onModelChange(ActionProcess process, ModelChangeEvent event) {
      _modelChangeDispatcher.onModelChange(process, event);
    }

    /**
     * Looks the processor up on every call instead of keeping a reference.
     */
    private static ActionProcessor getActionProcessor() {
      return LookUp.getNotNull(ActionProcessor.class);
    }
  }


  /**
   * Wraps around the com.apple.eawt.Application class to connect to it.
   * Adds the application listener and takes car of the actual "plugging".
   * This class is internal only and must not be used in any way!
   */
  @SuppressWarnings("unused")
  private static class AcApplication {
    AcApplication(CMSAdminConsole host) {
      initMacApplication(host);
    }

    /**
     * Static and stateless: every handler calls straight into the console passed in.
     */
    public static void initMacApplication(final CMSAdminConsole host) {
      Application application = Application.getApplication();
      application.addApplicationListener(new ApplicationAdapter() {
        @Override
        public void handleAbout(ApplicationEvent applicationEvent) {
          host.showAboutDialog();

          applicationEvent.setHandled(true);
        }

        @Override
        public void handleQuit(ApplicationEvent applicationEvent) {
          // Quit only shows the console's exit dialog; the event is not marked handled.
          host.showExitDialog();
        }

        @Override
        public void handlePreferences(ApplicationEvent applicationEvent) {
          // Perform permission check
          final Connection connection = host.getConnection();
          // Preferences proceed only for a present connection whose user is an admin; anyone else
          // gets the no-permission info dialog.
          if (connection != null && connection.getUser().isAdmin()) {
            // The console's actionPerformed is invoked with an event whose source is this
            // listener, id 0 and no command string.
            host.actionPerformed(new ActionEvent(this, 0, null));
          } else {
            CMSDialog.showInfoDialog(host.getResourceBundle().getString("de.galbevo.firstspirit.client_NoPermissionMsg"));
          }
        }
      });

      List<Image> icons = IconLibrary.getWindowIconImages();
      application.setDockIconImage(icons.isEmpty() ? IconLibrary.TabSpiritIcon.getImage() :
          IconLibrary.getWindowIconImages().get(icons.size() - 1));
      application.addAboutMenuItem();
      application.setEnabledAboutMenu(true);
      application.setEnabledPreferencesMenu(true);
    }
  }
}
