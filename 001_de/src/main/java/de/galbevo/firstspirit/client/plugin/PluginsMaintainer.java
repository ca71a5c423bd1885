package de.galbevo.firstspirit.client.plugin;

import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.DefaultActionEvent;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.BaseContextImpl;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.ClientServiceRegistryAgent;
import de.galbevo.firstspirit.agency.ClientServiceRegistryAgentImpl;
import de.galbevo.firstspirit.agency.DelegatingSpecialistBroker;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.control.ApplicationEvents;
import de.galbevo.firstspirit.client.control.ConnectionHandler;
import de.galbevo.firstspirit.client.control.ProjectHandler;
import de.galbevo.firstspirit.io.ServerConnection;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Handler set registering plugins and handling plugins' lifecycles.
 */
public class PluginsMaintainer implements ActionHandler, ModelChangeListener {

  /**
   * {@link ActionEventType} representing the availability of plugins. The event is dispatched after all {@link Plugin}
   * types have been registered and permanent plugins have been set up successfully.
   */
  public static final ActionEventType PLUGINS_ACCESSIBLE = new ActionEventType("pluginsAccessible");


  // Constants ***************************************************************************************************************
  private static final Class<?> LOGGER = PluginsMaintainer.class;


  // Fields ******************************************************************************************************************
  private final List<Plugin> _plugins;
  private final ModelChangeDispatcher _modelChangeDispatcher;
  private final SpecialistsBroker _broker;
  private Project _project;
  private ServerConnection _connection;
  private PluginClientServiceImpl _pluginClientService;


  // Constructors ************************************************************************************************************

  /**
   * Creates a new {@link PluginsMaintainer PluginsMaintainer}.
   *
   * @param broker broker in order to acquire specialists.
   */
  public PluginsMaintainer(final SpecialistsBroker broker) {
    _broker = broker;
    _plugins = new LinkedList<Plugin>();
    _modelChangeDispatcher = new ModelChangeDispatcher();
  }


  // via ActionHandler *******************************************************************************************************

  /**
   * Retrieves the model types of dispatchers to enrol this listener to.
   *
   * @return the model types of dispatchers to enrol
   * @see de.galbevo.common.base.control.ModelChangeDispatcher
   */
  @Override
  public Collection<ModelType> getModelTypes() {
    // These receivers fill _project and _connection, which getHandle requires when startup
    // finishes.
    ProjectHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<ProjectHandler.Model>() {
      @Override
      public void onModelChange(ActionProcess process, ProjectHandler.Model model) {
        // A null model clears the project.
        _project = model == null ? null : model.getCurrentProject();
      }
    });

    ConnectionHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<Connection>() {
      @Override
      public void onModelChange(ActionProcess process, Connection connection) {
        // Every connection dispatched here must be a ServerConnection or this cast throws; null
        // passes through.
        _connection = (ServerConnection) connection;
      }
    });
    return _modelChangeDispatcher.getModelTypes();
  }

  /**
   * This callback is used by enrolled dispatchers for setting changes.
   *
   * @param process ActionProcess that may be used to pass information down the stack.
   * @param event   the model change event.
   */
  @Override
  public void onModelChange(final ActionProcess process, final ModelChangeEvent event) {
    _modelChangeDispatcher.onModelChange(process, event);
  }

  /**
   * Retrieves the set of action event types activating this action handler.
   *
   * @return the action event types activating this handler.
   */
  @Override
  public Collection<ActionEventType> getHandleTypes() {
    return Arrays.asList(ApplicationEvents.APPLICATION_STARTUP_FINISHED, ApplicationEvents.EXIT_CLEANUP);
  }

  /**
   * Provides a handle for the specified action.
   *
   * @param process            ActionProcess that may be used to pass information down the stack.
   * @param actionEvent        the action event.
   * @return a handle to be performed for the event.
   * @throws IllegalArgumentException if the specified event cannot be handled by this handler.
   */
  @Override
  public Handle<?> getHandle(ActionProcess process, ActionEvent actionEvent) {
    if (actionEvent.getType() == ApplicationEvents.APPLICATION_STARTUP_FINISHED) {
      // Both models must be dispatched before APPLICATION_STARTUP_FINISHED arrives.
      if (_connection == null) {
        throw new IllegalStateException("Startup finished before connection was set.");
      }
      if (_project == null) {
        throw new IllegalStateException("Startup finished before project was set.");
      }

      // The service must exist before setUpPlugins, which reads permanent plugins through
      // _pluginClientService.
      setUpPluginService(_connection);
      setUpPlugins(_connection);

      // PLUGINS_ACCESSIBLE is fired only after both setup steps return; an exception in either
      // means it is never sent.
      final ActionEventsAgent agent = _broker.requireSpecialist(ActionEventsAgent.TYPE);
      agent.process(new DefaultActionEvent(PLUGINS_ACCESSIBLE), null);
      return Handle.done();

    } else if (actionEvent.getType() == ApplicationEvents.EXIT_CLEANUP) {
      // Cleanup may arrive without any connection; the service is then not unregistered, but
      // plugins are still torn down.
      if (_connection != null) {
        tearDownPluginService(_connection);
      }
      tearDownPlugins();

      return Handle.done();
    }

    throw new IllegalArgumentException("unknown action event type '" + actionEvent.getType() + '\'');
  }


  // own API *****************************************************************************************************************

  private void setUpPluginService(final ServerConnection connection) {
    _pluginClientService = new PluginClientServiceImpl(connection);
    connection.registerClientService(PluginClientService.class, _pluginClientService);
  }

  /**
   * Tears down the plugin service, i.e. unregisters the already registered client service.
   */
  private void tearDownPluginService(final ServerConnection connection) {
    connection.unregisterClientService(_pluginClientService);
  }

  /**
   * Sets up the permanent plugins and the legacy plugins.
   */
  private void setUpPlugins(final ServerConnection connection) {
    // Local lookups answer only ClientServiceRegistryAgent, created once on first request and
    // bound to this connection; other types get null here.
    final DelegatingSpecialistBroker broker = new DelegatingSpecialistBroker(_broker) {
      private ClientServiceRegistryAgent _registryAgent;

      @Override
      public <S> S requestLocalSpecialist(final SpecialistType<S> type) {
        if (ClientServiceRegistryAgent.TYPE.equals(type)) {
          if (_registryAgent == null) {
            _registryAgent = new ClientServiceRegistryAgentImpl(connection);
          }
          return type.cast(_registryAgent);
        }
        return null;
      }
    };
    final BaseContext context = BaseContextImpl.createContext(broker);

    Logging.logInfo("Starting setting up permanent plug-ins.", LOGGER);
    // Permanent plugins go in first, so tearDownPlugins handles them before the legacy ones, in
    // setup order.
    _plugins.addAll(_pluginClientService.getPlugins(JavaClientPermanentPlugin.class, context));
    Logging.logInfo("Finished setting up permanent plug-ins.", LOGGER);

    // retrieve old JavaClientPlugins and wrap them for compatibility
    final Collection<? extends JavaClientPlugin> legacyPlugins = Plugins.getPlugins(connection, JavaClientPlugin.class, null);
    // Legacy plugins are fetched with a null context and set up one by one through a wrapper.
    if (!legacyPlugins.isEmpty()) {

      Logging.logInfo("Starting setting up legacy plug-ins.", LOGGER);
      for (final JavaClientPlugin plugin : legacyPlugins) {
        final JavaClientPluginWrapper pluginWrapper = new JavaClientPluginWrapper(plugin);
        try {
          Plugins.setUpPlugin(pluginWrapper, context);
          _plugins.add(pluginWrapper);
        } catch (Throwable t) {
          Logging.logWarning("failed to set up plugin: " + plugin.getClass(), t, LOGGER);
        }
      }
      Logging.logInfo("Finished setting up legacy plug-ins.", LOGGER);
    }
  }

  /**
   * Tears down the plugins.
   */
  private void tearDownPlugins() {
    // A tearDown that throws an Exception is logged and does not stop the others; Errors are not
    // caught.
    for (final Plugin plugin : _plugins) {
      Logging.logInfo("Tearing down plug-in '" + plugin.getClass().getName() + "'.", LOGGER);
      try {
        plugin.tearDown();
        Logging.logInfo("Tear down completed for plug-in '" + plugin.getClass().getName() + "'.", LOGGER);
      } catch (Exception e) {
        Logging.logError("Failed tearing down plug-in '" + plugin.getClass().getName() + "'. - " + e, e, LOGGER);
      }
    }
    // Emptying the list keeps a repeated cleanup from tearing plugins down twice.
    _plugins.clear();
  }


  /**
   * {@link PluginClientService PluginClientService} implementation.
   */
  private static class PluginClientServiceImpl implements PluginClientService {

    /** Connection used by the instance. */
    private final ServerConnection _connection;

    /**
     * getPlugins always queries this connection, the one the service was registered on.
     */
    PluginClientServiceImpl(final ServerConnection connection) {
      _connection = connection;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T extends Plugin> Collection<T> getPlugins(final Class<T> pluginType, final BaseContext context) {
      return Plugins.getPlugins(_connection, pluginType, context);
    }
  }

}
