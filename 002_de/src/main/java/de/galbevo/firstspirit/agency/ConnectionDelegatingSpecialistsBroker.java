/*
 * Serves specialists for a Connection that has no project context. The constructor registers each
 * supported SpecialistType as a key in a map. requestSpecialist returns null for unregistered
 * types; otherwise it fills an empty slot through createSpecialist and returns the stored
 * instance. Most slots start as null and are filled on first request, while RenderingAgent and,
 * for a ManagerProvider connection, ManagerBroker are built up front. Server-side specialists need
 * the connection to be a ManagerProvider and stay null otherwise. The executor is only handed on
 * to the brokers that NoProjectBrokerAgentImpl builds for active projects.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.base.Logging;
import de.galbevo.common.lang.TypeToken;
import de.galbevo.common.util.CollectionUtil;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ModuleAgent;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.ContextPermission;
import de.galbevo.firstspirit.io.ContextSecurityManager;
import de.galbevo.firstspirit.io.FileSystemsAgent;
import de.galbevo.firstspirit.io.FileSystemsAgentImpl;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.server.ManagerNotFoundException;
import de.galbevo.firstspirit.server.ManagerProvider;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Future;

/**
 * An implementation of the {@link SpecialistsBroker} based on the {@link Connection connection}.
 *
 */
public class ConnectionDelegatingSpecialistsBroker extends AbstractSpecialistsBroker {

  private final Connection _connection;
  /**
   * May be null; it is only passed on to the project brokers built by NoProjectBrokerAgentImpl.
   */
  private final Executor _executor;
  /**
   * The keys decide which types this broker serves, and a null value means the specialist has not
   * been built yet. Later puts only replace values of existing keys; the one key that can be
   * removed is MimeTypeAgent's.
   */
  private final Map<TypeToken<?>, Object> _specialistTypes;

  /**
   * Creates a new instance delegating to the given connection.
   *
   * @param connection the connection to retrieve specialists from
   */
  private ConnectionDelegatingSpecialistsBroker(
          final Connection connection,
          final Executor executor) {
    this._connection = connection;
    this._executor = executor;
    _specialistTypes = CollectionUtil.createThreadSafeMap();
    // provided types are registered up front, instances are created lazily
    for (final SpecialistType<?> nonProjectRelatedType : SpecialistTypes.NON_PROJECT_RELATED_TYPES) {
      // Registered with a null instance, so each of these is built by createSpecialist on its
      // first request.
      _specialistTypes.put(nonProjectRelatedType, null);
    }
    _specialistTypes.put(ScriptAgent.TYPE, null);
    _specialistTypes.put(ScheduleTaskAgent.TYPE, null);
    _specialistTypes.put(ReportingAgent.TYPE, null);
    _specialistTypes.put(TrackingAgent.TYPE, null);
    _specialistTypes.put(MimeTypeAgent.TYPE, null);
    _specialistTypes.put(UrlCreatorAgent.TYPE, null);
    _specialistTypes.put(LocalizationAgent.TYPE, null);
    _specialistTypes.put(EventAgent.TYPE, null);
    // The only plain entry built eagerly, which is why createSpecialist has no branch for
    // RenderingAgent.
    _specialistTypes.put(RenderingAgent.TYPE, new RenderingAgentImpl());
    _specialistTypes.put(PasswordAgent.TYPE, null);
    _specialistTypes.put(ScriptPermissionsAgent.TYPE, null);

    // for the server we can do 'more'
    if (connection instanceof ManagerProvider) {
      // Built eagerly; for any other connection the key is absent, so requests for ManagerBroker
      // return null.
      _specialistTypes.put(ManagerBroker.TYPE, new ManagerBrokerImpl(this, (ManagerProvider) connection));
    }
  }

  /**
   * Creates a new broker delegating to a connection.
   *
   * @param connection the connection used to retrieve the specialists
   */
  public static ConnectionDelegatingSpecialistsBroker from(final Connection connection) {
    // Delegates with a null executor, so project brokers produced through the broker agent get no
    // executor.
    return from(connection, null);
  }

  /**
   * Creates a new broker delegating to a connection.
   *
   * @param connection the connection used to retrieve the specialists
   * @param executor   the executor, may be {@code null}
   */
  public static ConnectionDelegatingSpecialistsBroker from(
          final Connection connection,
          final Executor executor) {
    return new ConnectionDelegatingSpecialistsBroker(connection, executor);
  }

  /**
   * Returns whether this broker provides specialists of the given type.
   */
  boolean providesSpecialist(final SpecialistType<?> type) {
    return _specialistTypes.containsKey(type);
  }

  @Override
  public <S> S requestSpecialist(final SpecialistType<S> type) {
    // Unregistered types yield null, which makes requireSpecialist throw IllegalStateException.
    if (!providesSpecialist(type)) {
      return null;
    }

    // Tracking runs on every request of a tracked type, not only on the request that creates the
    // specialist.
    trackSpecialistUsage(type);

    // Creation may leave the slot null, for example ServerConfigurationAgent on a connection that
    // is no ManagerProvider. That request then returns null, and the next request tries creation
    // again.
    if (_specialistTypes.get(type) == null) {
      createSpecialist(type);
    }
    return type.cast(_specialistTypes.get(type));
  }

  private <S> void trackSpecialistUsage(final SpecialistType<S> type) {
    // Only MaintenanceModeAgent requests are counted, as an API hit.
    if (MaintenanceModeAgent.TYPE.equals(type)) {
      TrackingUtil.track(this, UsageTrackingPoint.MAINTENANCE_MODE_AGENT_REQUESTED, HitCategory.API);
    }
  }

  private <S> void createSpecialist(final SpecialistType<S> type) {
    // Each branch compares against a different type constant, so one call fills at most the slot
    // of the requested type.
    if (ServicesBroker.TYPE.equals(type)) {
      _specialistTypes.put(type, new ServicesBrokerImpl(_connection));
    }
    if (ServerConfigurationAgent.TYPE.equals(type)) {
      // Stores nothing when the agent cannot be built, so the slot stays null.
      createServerConfigurationAgent().ifPresent(agent -> _specialistTypes.put(ServerConfigurationAgent.TYPE, agent));
    }
    if (ServerInformationAgent.TYPE.equals(type)) {
      // May store null, which leaves the slot empty and lets a later request retry creation.
      _specialistTypes.put(ServerInformationAgent.TYPE, createServerInformationAgent());
    }
    if (RunLevelAgent.TYPE.equals(type)) {
      createRunLevelAgent().ifPresent(agent -> _specialistTypes.put(RunLevelAgent.TYPE, agent));
    }
    // For other connections the PasswordAgent slot stays null; the same holds for
    // ScriptPermissionsAgent below.
    if (PasswordAgent.TYPE.equals(type) && _connection instanceof ManagerProvider) {
      _specialistTypes.put(PasswordAgent.TYPE, new PasswordAgentImpl(this, (ManagerProvider) _connection));
    }
    if (ScriptPermissionsAgent.TYPE.equals(type) && _connection instanceof ManagerProvider) {
      _specialistTypes.put(ScriptPermissionsAgent.TYPE, new ScriptPermissionsAgentImpl((ManagerProvider) _connection));
    }
    if (BrokerAgent.TYPE.equals(type)) {
      // Gets this broker's executor, so the brokers it builds for projects use the same one.
      _specialistTypes.put(BrokerAgent.TYPE, new NoProjectBrokerAgentImpl(_connection, _executor));
    }
    if (ClientUrlAgent.TYPE.equals(type)) {
      _specialistTypes.put(ClientUrlAgent.TYPE, new ClientUrlAgentImpl(_connection));
    }
    if (LegacyModuleAgent.TYPE.equals(type)) {
      _specialistTypes.put(LegacyModuleAgent.TYPE, new LegacyModuleAgentImpl(_connection));
    }
    if (ModuleAgent.TYPE.equals(type)) {
      _specialistTypes.put(ModuleAgent.TYPE, new ModuleAgentImpl(_connection));
    }
    if (ProcessAgent.TYPE.equals(type)) {
      _specialistTypes.put(ProcessAgent.TYPE, new JdkProcessAgentImpl());
    }
    if (UserAgent.TYPE.equals(type)) {
      _specialistTypes.put(UserAgent.TYPE, new UserAgentImpl(_connection));
    }
    if (UserStatisticsAgent.TYPE.equals(type)) {
      _specialistTypes.put(UserStatisticsAgent.TYPE, new UserStatisticsAgentImpl(_connection));
    }
    if (OperationAgent.TYPE.equals(type)) {
      _specialistTypes.put(OperationAgent.TYPE, new OperationAgentImpl());
    }
    if (ScriptAgent.TYPE.equals(type)) {
      _specialistTypes.put(ScriptAgent.TYPE, new ScriptAgentImpl(_connection));
    }
    if (ModuleAdminAgent.TYPE.equals(type)) {
      _specialistTypes.put(ModuleAdminAgent.TYPE, new ModuleAdminAgentImpl(_connection));
    }
    if (FileSystemsAgent.TYPE.equals(type)) {
      _specialistTypes.put(FileSystemsAgent.TYPE, new FileSystemsAgentImpl());
    }
    if (ReportingAgent.TYPE.equals(type)) {
      _specialistTypes.put(ReportingAgent.TYPE, ReportingAgentImpl.from(_connection));
    }
    if (ScheduleTaskAgent.TYPE.equals(type)) {
      _specialistTypes.put(ScheduleTaskAgent.TYPE, new ScheduleTaskAgentImpl(_connection));
    }
    if (TrackingAgent.TYPE.equals(type)) {
      _specialistTypes.put(TrackingAgent.TYPE, new TrackingAgentImpl(_connection));
    }
    if (UrlCreatorAgent.TYPE.equals(type)) {
      // The implementation comes from the factory registered for UrlCreatorAgentFactory, not from
      // a fixed class.
      final UrlCreatorAgentFactory factory = FactoryRegistry.getFactory(UrlCreatorAgentFactory.class);
      _specialistTypes.put(UrlCreatorAgent.TYPE, factory.createUrlCreatorAgent(_connection));
    }
    if (MaintenanceModeAgent.TYPE.equals(type)) {
      _specialistTypes.put(MaintenanceModeAgent.TYPE, new MaintenanceModeAgentImpl(this, _connection));
    }
    if (LocalizationAgent.TYPE.equals(type)) {
      // The system localization agent is built from this broker itself, so it can look up other
      // specialists here.
      _specialistTypes.put(LocalizationAgent.TYPE, LocalizationAgentImpl.createSystemAgent(this));
    }
    if (EventAgent.TYPE.equals(type)) {
      _specialistTypes.put(EventAgent.TYPE, new EventAgentImpl(_connection));
    }
    if (ImageAgent.TYPE.equals(type)) {
      _specialistTypes.put(ImageAgent.TYPE, new ImageAgentImpl());
    }

    if (MimeTypeAgent.TYPE.equals(type)) {
      try {
        _specialistTypes.put(MimeTypeAgent.TYPE, MimeTypeAgentImpl.from(_connection));
      } catch (final RuntimeException e) {
        Logging.logInfo("no mime type agent: " + e, ConnectionDelegatingSpecialistsBroker.class);
        // With the key gone, providesSpecialist turns false and later requests return null without
        // retrying.
        _specialistTypes.remove(MimeTypeAgent.TYPE);
      }
    }
  }

  /**
   * Empty when the connection is no ManagerProvider or when it has no ServerManager.
   */
  private Optional<ServerConfigurationAgent> createServerConfigurationAgent() {
    if (_connection instanceof ManagerProvider) {
      try {
        final ServerManager serverManager = ((ManagerProvider) _connection).getManager(ServerManager.class);
        return Optional.of(new ServerConfigurationAgentImpl(serverManager, _connection));
      } catch (final ManagerNotFoundException e) {
        return Optional.empty();
      }
    }
    return Optional.empty();
  }

  /**
   * Same lookup as createServerConfigurationAgent, but absence is signalled with null instead of
   * an empty Optional.
   */
  private ServerInformationAgent createServerInformationAgent() {
    if (_connection instanceof ManagerProvider) {
      try {
        final ServerManager serverManager = ((ManagerProvider) _connection).getManager(ServerManager.class);
        return new ServerInformationAgentImpl(serverManager);
      } catch (final ManagerNotFoundException e) {
        return null;
      }
    }
    return null;
  }

  /**
   * Empty in the same two cases as createServerConfigurationAgent.
   */
  private Optional<RunLevelAgent> createRunLevelAgent() {
    if (_connection instanceof ManagerProvider) {
      try {
        final ServerManager serverManager = ((ManagerProvider) _connection).getManager(ServerManager.class);
        return Optional.of(new RunLevelAgentImpl(serverManager));
      } catch (final ManagerNotFoundException ignored) {
        // ignore
      }
    }

    return Optional.empty();
  }

  /**
   * Broker agent resolving brokers of active projects via the admin service.
   */
  public static class NoProjectBrokerAgentImpl implements BrokerAgent {

    private final Connection _connection;
    private final Executor _executor;

    NoProjectBrokerAgentImpl(final Connection connection, final Executor executor) {
      this._connection = connection;
      this._executor = executor;
    }

    /**
     * Both getBroker overloads return null; only getBrokerByProjectName and getBrokerByProjectId
     * resolve projects.
     */
    @Override
    public SpecialistsBroker getBroker(final String symbolicProjectName) {
      return null;
    }

    @Override
    public SpecialistsBroker getBroker(final long projectId) {
      return null;
    }

    @Override
    public SpecialistsBroker getBrokerByProjectName(final String symbolicProjectName) {
      // Looks the project up through the connection's AdminService; an unknown or inactive project
      // gives null.
      final Project project = _connection.getService(AdminService.class).getProjectStorage().getProject(symbolicProjectName);
      if (project != null && project.isActive()) {
        // Each call builds a new broker from the project's UserService and the shared executor.
        return UserServiceDelegatingSpecialistsBroker.from(project.getUserService(), _executor);
      }
      return null;
    }

    @Override
    public SpecialistsBroker getBrokerByProjectId(final long projectId) {
      final Project project = _connection.getService(AdminService.class).getProjectStorage().getProject(projectId);
      if (project != null && project.isActive()) {
        return UserServiceDelegatingSpecialistsBroker.from(project.getUserService(), _executor);
      }
      return null;
    }
  }

  // created per broker
  private static class ManagerBrokerImpl implements ManagerBroker {

    /**
     * Used as the context of the permission check in getManager.
     */
    private final SpecialistsBroker _broker;
    private final ManagerProvider _managerProvider;

    ManagerBrokerImpl(final SpecialistsBroker broker, final ManagerProvider managerProvider) {
      this._broker = broker;
      this._managerProvider = managerProvider;
    }

    @Override
    public <T> T getManager(final Class<T> managerClass) {
      // While this feature flag is enabled, the context security manager checks a depth-2
      // ContextPermission on the broker, and the manager lookup runs only after that check
      // returns.
      if (TsFeatures.TS_209075.isEnabled()) {
        ContextSecurityManager.getContextSecurityManager()
                .checkPermission(ContextPermission.create(_broker, ContextPermission.DEPTH_2));
      }
      return _managerProvider.getManager(managerClass);
    }
  }

  private static class OperationAgentImpl implements OperationAgent {
    @Override
    public <P> P getOperation(final OperationType<P> type) {
      // Returns null for every operation type.
      return null;
    }
  }

  /**
   * Executes runnables, e.g. for the delegate's specialist creation.
   */
  public interface Executor {

    /**
     * Implementations receive the work together with a thread name prefix and return a Future for
     * it.
     */
    Future<?> execute(Runnable specialistCreationRunnable, String threadNamePrefix);
  }
}
