/*
 * Hooks the host into the macOS About, quit and Preferences handling through java.awt.Desktop, and
 * sets the dock icon through java.awt.Taskbar, choosing one of two private wiring classes by host
 * type. For the client host, About opens an about dialog showing connection speed and project load
 * time, which arrive as model changes through the ActionProcessor found via LookUp. A system quit
 * is cancelled and replaced by an exit event. For the admin console, About, quit and Preferences
 * call into the console, with Preferences gated on admin rights, and both wirings set the taskbar
 * icon from the window icon list.
 */
package de.galbevo.firstspirit.client;

import com.apple.eawt.Application;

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
import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class MacOsJava9ApplicationSupport {
    public MacOsJava9ApplicationSupport(GuiHost host) {
        // Outside macOS nothing is wired, whatever the host type.
        if (OsUtil.isAnyMac()) {
            // The IllegalArgumentException for another host type is not caught here and reaches
            // the caller.
            try {
                if (host instanceof JavaClient) {
                    new JcApplication(host);
                } else if (host instanceof CMSAdminConsole) {
                    new AcApplication((CMSAdminConsole) host);
                } else {
                    throw new IllegalArgumentException("GuiHost must be an instance of JavaClient or CMSAdminConsole.");
                }
            } catch (NoClassDefFoundError ignored) {
                // we can ignore this error since the Apple extension classes are not available
            }
        }
    }

    /**
     * Wraps around the com.apple.eawt.Application class to connect to it.
     * Sets the application handlers and takes car of the actual "plugging".
     * This class is internal only and must not be used in any way!
     */
    @SuppressWarnings("unused")
    private static class JcApplication implements ModelChangeListener {
        /**
         * Latest Connection handed over by the ConnectionHandler receiver.
         */
        private Connection _connection;
        private ModelChangeDispatcher _modelChangeDispatcher;
        /**
         * Speed and load duration start at 0.0 and are refreshed from gui properties; the About
         * handler reads whatever values are current when it runs.
         */
        private double _connectionSpeed;
        private double _projectLoadDuration;

        /**
         * Registers with the action processor before installing the desktop handlers.
         */
        JcApplication(GuiHost host) {
            getActionProcessor().register(this);
            initMacApplication(host);
        }

        void initMacApplication(final GuiHost host) {
            // Desktop keeps one handler per kind, so setting About and Quit here replaces any
            // handler set earlier.
            java.awt.Desktop application = java.awt.Desktop.getDesktop();
            application.setAboutHandler(new AboutHandler() {
                @Override
                public void handleAbout(AboutEvent aboutEvent) {
                    // The broker and owner window are resolved on every About request rather than
                    // once at setup.
                    final GuiHostDelegatingSpecialistsBroker broker = GuiHostDelegatingSpecialistsBroker.from(host);
                    final Window owner = broker.requireSpecialist(UIAgent.TYPE).getApplicationWindow();
                    new CMSAboutDialog(owner, broker, _projectLoadDuration, _connectionSpeed,
                            host.getResourceBundle().getString("de.galbevo.firstspirit.client_AboutDialog.title"));
                }
            });
            application.setQuitHandler(new QuitHandler() {
                @Override
                public void handleQuitRequestWith(QuitEvent quitEvent, QuitResponse quitResponse) {
                    // The system quit is cancelled; the application's exit event handles
                    // confirmation and termination.
                    quitResponse.cancelQuit();
                    getActionProcessor().process(ApplicationEvents.exit());
                }
            });

            // The taskbar icon is the last window icon image, e.g. index 3 of four images; if the
            // list is empty, TabSpiritIcon is used.
            final List<Image> icons = IconLibrary.getWindowIconImages();
            java.awt.Taskbar.getTaskbar().setIconImage(icons.isEmpty() ? IconLibrary.TabSpiritIcon.getImage() :
                    IconLibrary.getWindowIconImages().get(icons.size() - 1));

            // explicitly disable the preferences actionPerformed..
            application.setPreferencesHandler(null);
        }

        /**
         * Builds the dispatcher, enrols the connection and gui properties receivers and returns
         * their model types. This must run before onModelChange, which dereferences the dispatcher
         * created here.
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
                    // A null map zeroes both values, and a missing key yields 0.0 for that value
                    // alone. A present value has to be a Double, e.g. {projectLoadDuration=1.2}
                    // gives load duration 1.2 and speed 0.0.
                    if (model != null) {
                        final Object conSpeed = model.get("connectionSpeed");
                        _connectionSpeed = (conSpeed != null) ? (Double) conSpeed : 0.0;
                        final Object loadDuration = model.get("projectLoadDuration");
                        _projectLoadDuration = (loadDuration != null) ? (Double) loadDuration : 0.0;
                    } else {
                        _connectionSpeed = 0.0;
                        _projectLoadDuration = 0.0;
                    }
                }
            });
            return _modelChangeDispatcher.getModelTypes();
        }

        /**
         * Each incoming event is passed to the dispatcher from getModelTypes.
         */
        @Override
        public void onModelChange(ActionProcess process, ModelChangeEvent event) {
            _modelChangeDispatcher.onModelChange(process, event);
        }

        /**
         * Fetched from LookUp at each use rather than cached.
         */
        private static ActionProcessor getActionProcessor() {
            return LookUp.getNotNull(ActionProcessor.class);
        }
    }


    /**
     * Wraps around the com.apple.eawt.Application class to connect to it.
     * Sets the application handlers and takes car of the actual "plugging".
     * This class is internal only and must not be used in any way!
     */
    @SuppressWarnings("unused")
    private static class AcApplication {
        AcApplication(CMSAdminConsole host) {
            initMacApplication(host);
        }

        /**
         * Holds no state; the handlers capture the console and call into it directly.
         */
        static void initMacApplication(final CMSAdminConsole host) {
            java.awt.Desktop application = java.awt.Desktop.getDesktop();
            application.setAboutHandler(new AboutHandler() {
                @Override
                public void handleAbout(AboutEvent aboutEvent) {
                    // The console shows its own about dialog, so no broker or owner window is
                    // looked up here.
                    host.showAboutDialog();
                }
            });
            application.setQuitHandler(new QuitHandler() {
                @Override
                public void handleQuitRequestWith(QuitEvent quitEvent, QuitResponse quitResponse) {
                    // As in the client, the system quit is cancelled and the exit dialog decides.
                    quitResponse.cancelQuit();
                    host.showExitDialog();
                }
            });

            // Same icon rule as the client: the last window icon, or TabSpiritIcon when the list
            // is empty.
            final List<Image> icons = IconLibrary.getWindowIconImages();
            java.awt.Taskbar.getTaskbar().setIconImage(icons.isEmpty() ? IconLibrary.TabSpiritIcon.getImage() :
                    IconLibrary.getWindowIconImages().get(icons.size() - 1));
            // Unlike the client, the admin console installs a Preferences handler.
            application.setPreferencesHandler(preferencesEvent -> {
                // Perform permission check
                final Connection connection = host.getConnection();
                // Only a present connection whose user is an admin triggers the console's
                // actionPerformed; with no connection or no admin rights, the no-permission
                // message is shown.
                if (connection != null && connection.getUser().isAdmin()) {
                    // The event's source is the support class object, with id 0 and a null
                    // command.
                    host.actionPerformed(new ActionEvent(MacOsJava9ApplicationSupport.class, 0, null));
                } else {
                    CMSDialog.showInfoDialog(host.getResourceBundle().getString("de.galbevo.firstspirit.client_NoPermissionMsg"));
                }
            });
        }
    }
}
