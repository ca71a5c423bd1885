/*
 * Hands out specialist agents for one user service, so callers can get project-, connection- and
 * server-level helpers from a single broker. The map filled in the constructor marks which types
 * this broker serves itself. requestSpecialist builds each of those lazily through
 * createSpecialist and caches it in that map. Any other type goes to a broker built once from the
 * user service's connection. The nested agent classes wrap the user service or this broker.
 * BrokerAgentImpl creates further brokers for remote configurations, other revisions and other
 * projects.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.base.Logging;
import de.galbevo.common.lang.TypeToken;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.BaseContextImpl;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ServiceNotFoundException;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.editor.value.imagemap.ImageMapAgent;
import de.galbevo.firstspirit.access.editor.value.imagemap.ImageMapAgentImpl;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomProjectProvider;
import de.galbevo.firstspirit.client.UserServiceImpl;
import de.galbevo.firstspirit.client.bookmark.BookmarkAgent;
import de.galbevo.firstspirit.client.bookmark.BookmarkAgentImpl;
import de.galbevo.firstspirit.client.io.PublicAccess;
import de.galbevo.firstspirit.common.GidAgent;
import de.galbevo.firstspirit.common.GidAgentImpl;
import de.galbevo.firstspirit.feature.FeatureAgent;
import de.galbevo.firstspirit.feature.FeatureAgentImpl;
import de.galbevo.firstspirit.feature.FeatureInstallAgent;
import de.galbevo.firstspirit.feature.FeatureInstallAgentImpl;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.license.LicenseService;
import de.galbevo.firstspirit.manager.FeatureManager;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.server.ManagerNotFoundException;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.service.value.ValueServiceBroker;
import de.galbevo.firstspirit.service.value.ValueServiceBrokerImpl;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.nexport.operations.ExportOperation;
import de.galbevo.firstspirit.store.access.nexport.operations.ExportOperationImpl;
import de.galbevo.firstspirit.store.access.nexport.operations.ImportOperation;
import de.galbevo.firstspirit.store.access.nexport.operations.ImportOperationImpl;
import de.galbevo.firstspirit.store.access.templatestore.ProjectsHelper;
import de.galbevo.firstspirit.store.operations.DeleteOperation;
import de.galbevo.firstspirit.store.operations.DeleteOperationImpl;
import de.galbevo.firstspirit.store.operations.ReleaseOperation;
import de.galbevo.firstspirit.store.operations.ReleaseOperationImpl;
import de.galbevo.firstspirit.store.operations.SaveOperation;
import de.galbevo.firstspirit.store.operations.SaveOperationImpl;
import de.galbevo.firstspirit.store.snippets.DefaultSnippetAgentImpl;
import de.galbevo.firstspirit.webedit.DataAssociationAgent;
import de.galbevo.firstspirit.webedit.DataAssociationAgentImpl;
import de.galbevo.firstspirit.webedit.server.ActionConfigurationAgent;
import de.galbevo.firstspirit.webedit.server.ActionConfigurationAgentImpl;
import de.galbevo.firstspirit.workflow.WorkflowAgent;
import de.galbevo.firstspirit.workflow.WorkflowAgentImpl;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * UserService based implementation of the {@code SpecialistsBroker}.
 *
 */
public class UserServiceDelegatingSpecialistsBroker extends AbstractSpecialistsBroker {

	/**
	 * Class object passed to Logging as the source of the feature-agent warnings in
	 * createFeatureAgents.
	 */
	private static final Class<UserServiceDelegatingSpecialistsBroker> LOGGER = UserServiceDelegatingSpecialistsBroker.class;
	private final UserService _userService;
	private final String _remoteName;
	/**
	 * Passed only to WorkflowAgentImpl, and stays null for brokers created through the
	 * two-argument constructor.
	 */
	private final ConnectionDelegatingSpecialistsBroker.Executor _executor;
	/**
	 * Created on first use by getBrokerDelegate and then reused for every delegated request, so
	 * the connection is fetched from the user service only once.
	 */
	private SpecialistsBroker _connectionBasedDelegateBroker;
	/**
	 * A type present as a key is served by this broker, and a null value means its agent has not
	 * been built yet. A type that is absent is forwarded to the connection-based broker instead.
	 */
	private final Map<TypeToken<?>, Object> _specialistTypes;

	/**
	 * Helper method to create a {@code UserServiceDelegatingSpecialistsBroker} based on a {@code UserService}.
	 */
	public static SpecialistsBroker from(UserService userService) {
		// The null executor reaches the new broker, so workflow agents created from it get no
		// executor.
		return from(userService, null);
	}

	/**
	 * Helper method to create a {@code UserServiceDelegatingSpecialistsBroker} based on a {@code UserService}.
	 *
	 * @param userService {@code UserService} the not null UserService to be used by the new specialistsBroker
	 * @param executor {@code Executor} to be used by the new specialistsBroker
	 */
	public static SpecialistsBroker from(final UserService userService, final ConnectionDelegatingSpecialistsBroker.Executor executor) {
		// When the user service already owns a broker, that broker is returned as is and the
		// executor argument is ignored. A new broker is built only when there is no such broker.
		if (userService instanceof UserServiceImpl) {
			final UserServiceImpl impl = (UserServiceImpl) userService;
			final SpecialistsBroker broker = impl.getSpecialistsBroker();
			if (broker != null) {
				return broker;
			}
		}
		// Passing a null remote name marks this broker as local, which ProjectAgentImpl receives
		// in createSpecialist.
		return new UserServiceDelegatingSpecialistsBroker(userService, null, executor);
	}

	private UserServiceDelegatingSpecialistsBroker(final UserService userService, final String remoteName) {
		// Used by BrokerAgentImpl for remote configurations, which therefore never get an
		// executor.
		this(userService, remoteName, null);
	}

	private UserServiceDelegatingSpecialistsBroker(final UserService userService, final String remoteName, final ConnectionDelegatingSpecialistsBroker.Executor executor) {
		_userService = userService;
		_remoteName = remoteName;
		_executor = executor;
		_specialistTypes = new HashMap<TypeToken<?>, Object>();

		// Every key starts with a null value, so the first request for any of these types goes
		// through createSpecialist.
		for (SpecialistType<?> projectRelatedType : SpecialistTypes.PROJECT_RELATED_TYPES) {
			_specialistTypes.put(projectRelatedType, null);
		}

		_specialistTypes.put(BookmarkAgent.TYPE, null);
		_specialistTypes.put(GomAgent.TYPE, null);
		_specialistTypes.put(LegacyAgent.TYPE, null);
		_specialistTypes.put(LocalizationAgent.TYPE, null);
		_specialistTypes.put(MediaConstraintsAgent.TYPE, null);
		_specialistTypes.put(PreviewAgent.TYPE, null);
		_specialistTypes.put(ProjectMembersAgent.TYPE, null);
		_specialistTypes.put(TaskAgent.TYPE, null);
		_specialistTypes.put(ValueServiceBroker.TYPE, null);
		_specialistTypes.put(UrlRegistryAgent.TYPE, null);
		_specialistTypes.put(UrlAgent.TYPE, null);
		_specialistTypes.put(SystemModuleAgent.TYPE, null);
		_specialistTypes.put(ProjectHistoryAgent.TYPE, null);
		_specialistTypes.put(LockAgent.TYPE, null);
		_specialistTypes.put(DataAssociationAgent.TYPE, null);
		_specialistTypes.put(ActionConfigurationAgent.TYPE, null);
		_specialistTypes.put(PluginsAgent.TYPE, null);
		_specialistTypes.put(PasswordAgent.TYPE, null);
		_specialistTypes.put(PreviewIdAgent.TYPE, null);
		_specialistTypes.put(ScriptPermissionsAgent.TYPE, null);
		_specialistTypes.put(PreviewUrlAgent.TYPE, null);
	}

	@Override
	public <S> S requestSpecialist(final SpecialistType<S> type) {
		// For example, a type registered neither here nor in the constructor's list is answered
		// entirely by the connection broker, and is neither tracked nor cached in this map.
		if (!_specialistTypes.containsKey(type)) {
			return getBrokerDelegate().requestSpecialist(type);
		}
		trackSpecialistUsage(type);
		// Creation can leave the value null, for example when the connection is not of the needed
		// class or the feature license is missing. Each later request then tries creation again
		// instead of caching the failure.
		if (_specialistTypes.get(type) == null) {
			createSpecialist(type);
		}
		// Returns whatever the map holds after the creation attempt.
		return type.cast(_specialistTypes.get(type));
	}

	private <S> void trackSpecialistUsage(final SpecialistType<S> type) {
		// Only these two types are counted, and only when they are keys in the map, since
		// requestSpecialist calls this after the key check.
		if (MPPViewportAgent.TYPE.equals(type)) {
			TrackingUtil.track(this, UsageTrackingPoint.MPP_VIEWPORT_AGENT_REQUESTED, HitCategory.API);
		} else if (SearchIndexAgent.TYPE.equals(type)) {
			TrackingUtil.track(this, UsageTrackingPoint.SEARCH_INDEX_AGENT_REQUESTED, HitCategory.API);
		}
	}

	private SpecialistsBroker getBrokerDelegate() {
		if (_connectionBasedDelegateBroker == null) {
			// Built from the user service's connection the first time any delegated type or the
			// OperationAgent is needed.
			_connectionBasedDelegateBroker = ConnectionDelegatingSpecialistsBroker.from(_userService.getConnection());
		}
		return _connectionBasedDelegateBroker;
	}

	private <S> void createSpecialist(final SpecialistType<S> type) {
		if (BrokerAgent.TYPE.equals(type)) {
			// The broker agent keeps the user service, not this broker, so the brokers it returns
			// are built from that service's remote, historic or project user services.
			_specialistTypes.put(BrokerAgent.TYPE, new BrokerAgentImpl(_userService));
		} else if (FeatureAgent.TYPE.equals(type) || FeatureInstallAgent.TYPE.equals(type)) {
			// Either feature type triggers creation of both agents at once, because they share one
			// feature manager.
			createFeatureAgents();
		} else if (FormsAgent.TYPE.equals(type)) {
			_specialistTypes.put(FormsAgent.TYPE, new FormsAgentImpl(this));
		} else if (GroupsAgent.TYPE.equals(type)) {
			_specialistTypes.put(GroupsAgent.TYPE, new GroupsAgentImpl(_userService.getProject()));
		} else if (LanguageAgent.TYPE.equals(type)) {
			_specialistTypes.put(LanguageAgent.TYPE, new LanguageAgentImpl(_userService.getProject(), _userService.getUser()));
		} else if (ProjectAgent.TYPE.equals(type)) {
			_specialistTypes.put(ProjectAgent.TYPE, new ProjectAgentImpl(_userService.getProject(), _remoteName));
		} else if (ActionConfigurationAgent.TYPE.equals(type)) {
			_specialistTypes.put(ActionConfigurationAgent.TYPE, new ActionConfigurationAgentImpl(_userService.getProject()));
		} else if (ProjectReferencesAgent.TYPE.equals(type)) {
			_specialistTypes.put(ProjectReferencesAgent.TYPE, new ProjectReferencesAgentImpl(_userService.getProject()));
		} else if (QueryAgent.TYPE.equals(type)) {
			_specialistTypes.put(QueryAgent.TYPE, new QueryAgentImpl(_userService));
		} else if (ResolutionAgent.TYPE.equals(type)) {
			_specialistTypes.put(ResolutionAgent.TYPE, new ResolutionAgentImpl(_userService.getProject()));
		} else if (StoreAgent.TYPE.equals(type)) {
			_specialistTypes.put(StoreAgent.TYPE, new StoreAgentImpl(_userService));
		} else if (StoreElementAgent.TYPE.equals(type)) {
			_specialistTypes.put(StoreElementAgent.TYPE, new StoreElementAgentImpl(this));
		} else if (WorkflowAgent.TYPE.equals(type)) {
			_specialistTypes.put(WorkflowAgent.TYPE, new WorkflowAgentImpl(_userService, this, _executor));
		} else if (ValidationAgent.TYPE.equals(type)) {
			_specialistTypes.put(ValidationAgent.TYPE, new ValidationAgentImpl(this));
		} else if (OperationAgent.TYPE.equals(type)) {
			// Calling getBrokerDelegate here forces the connection broker to exist before the
			// operation agent asks it for its fallback OperationAgent.
			_specialistTypes.put(OperationAgent.TYPE, new OperationAgentImpl(this, _userService, getBrokerDelegate()));
		} else if (ImageMapAgent.TYPE.equals(type)) {
			_specialistTypes.put(ImageMapAgent.TYPE, new ImageMapAgentImpl());
		} else if (BookmarkAgent.TYPE.equals(type)) {
			final Connection connection = _userService.getConnection();
			// The assert is checked only when assertions are enabled, so otherwise a connection of
			// another class fails at the cast below with a ClassCastException.
			assert connection instanceof ServerConnection;
			_specialistTypes.put(BookmarkAgent.TYPE, new BookmarkAgentImpl(this, (ServerConnection) connection));
		} else if (GomAgent.TYPE.equals(type)) {
			_specialistTypes.put(GomAgent.TYPE, new GomAgentImpl(this));
		} else if (LegacyAgent.TYPE.equals(type)) {
			_specialistTypes.put(LegacyAgent.TYPE, new LegacyAgent(_userService));
		} else if (LocalizationAgent.TYPE.equals(type)) {
			// Uses the factory method for a system-level agent rather than a constructor.
			_specialistTypes.put(LocalizationAgent.TYPE, LocalizationAgentImpl.createSystemAgent(this));
		} else if (MediaConstraintsAgent.TYPE.equals(type)) {
			_specialistTypes.put(MediaConstraintsAgent.TYPE, new MediaConstraintsAgentImpl(_userService.getProject()));
		} else if (PreviewAgent.TYPE.equals(type)) {
			_specialistTypes.put(PreviewAgent.TYPE, new PreviewAgentImpl(_userService));
		} else if (ProjectMembersAgent.TYPE.equals(type)) {
			_specialistTypes.put(ProjectMembersAgent.TYPE, new ProjectMembersAgentImpl(_userService));
		} else if (ValueServiceBroker.TYPE.equals(type)) {
			// Unlike the branches for UrlRegistryAgent and SystemModuleAgent, the cast here is not
			// guarded by an instanceof check.
			_specialistTypes.put(ValueServiceBroker.TYPE, new ValueServiceBrokerImpl((ServerConnection) _userService.getConnection()));
		} else if (UrlRegistryAgent.TYPE.equals(type)) {
			final Connection connection = _userService.getConnection();
			// If the connection is not a ServerConnection, nothing is stored and the entry stays
			// null.
			if (connection instanceof ServerConnection) {
				final ServerConnection serverConnection = (ServerConnection) connection;
				_specialistTypes.put(UrlRegistryAgent.TYPE, new UrlRegistryAgentImpl(serverConnection, _userService.getProject()));
			}
		} else if (UrlAgent.TYPE.equals(type)) {
			_specialistTypes.put(UrlAgent.TYPE, new UrlAgentImpl(this));
		} else if (PreviewIdAgent.TYPE.equals(type)) {
			// The factory comes from the global registry, so the class of the created agent
			// depends on which factory was registered there.
			final PreviewIdAgentFactory factory = FactoryRegistry.getFactory(PreviewIdAgentFactory.class);
			_specialistTypes.put(PreviewIdAgent.TYPE, factory.createPreviewIdAgent(this));
		} else if (TaskAgent.TYPE.equals(type)) {
			_specialistTypes.put(TaskAgent.TYPE, new TaskAgentImpl(_userService.getProject()));
		} else if (SystemModuleAgent.TYPE.equals(type)) {
			final Connection connection = _userService.getConnection();
			if (connection instanceof ServerConnection) {
				_specialistTypes.put(SystemModuleAgent.TYPE, new SystemModuleAgentImpl((ServerConnection) connection));
			}
		} else if (ProjectHistoryAgent.TYPE.equals(type)) {
			_specialistTypes.put(ProjectHistoryAgent.TYPE, new ProjectHistoryAgentImpl(_userService.getProject()));
		} else if (LockAgent.TYPE.equals(type)) {
			_specialistTypes.put(LockAgent.TYPE, new LockAgentImpl(this));
		} else if (GidAgent.TYPE.equals(type)) {
			_specialistTypes.put(GidAgent.TYPE, new GidAgentImpl(_userService));
		} else if (DataAssociationAgent.TYPE.equals(type)) {
			_specialistTypes.put(DataAssociationAgent.TYPE, new DataAssociationAgentImpl(this));
		} else if (PluginsAgent.TYPE.equals(type)) {
			_specialistTypes.put(PluginsAgent.TYPE, new PluginsAgentImpl(this));
		} else if (TrackingAgent.TYPE.equals(type)) {
			_specialistTypes.put(TrackingAgent.TYPE, new TrackingAgentImpl(_userService.getConnection()));
		} else if (MPPViewportAgent.TYPE.equals(type)) {
			_specialistTypes.put(MPPViewportAgent.TYPE, new MPPViewportAgentImpl(_userService.getProject()));
		} else if (SearchIndexAgent.TYPE.equals(type)) {
			_specialistTypes.put(SearchIndexAgent.TYPE, new SearchIndexAgentImpl(_userService.getProject()));
		} else if (PasswordAgent.TYPE.equals(type)) {
			final Connection connection = _userService.getConnection();
			// Both the password and script-permission agents need the connection as a
			// ManagerProvider, and their entries stay null for other connections.
			if (connection instanceof ManagerProvider) {
				_specialistTypes.put(PasswordAgent.TYPE, new PasswordAgentImpl(this, (ManagerProvider) connection));
			}
		} else if (ScriptPermissionsAgent.TYPE.equals(type)) {
			final Connection connection = _userService.getConnection();
			if (connection instanceof ManagerProvider) {
				_specialistTypes.put(ScriptPermissionsAgent.TYPE, new ScriptPermissionsAgentImpl((ManagerProvider) connection));
			}
		} else if (SnippetAgent.TYPE.equals(type)) {
			// The snippet agent gets a headless context built over this broker rather than over
			// the user service.
			final BaseContext context = BaseContextImpl.createContext(this, BaseContext.Env.HEADLESS);
			_specialistTypes.put(SnippetAgent.TYPE, new DefaultSnippetAgentImpl(context));

		} else if (PreviewUrlAgent.TYPE.equals(type)) {
			_specialistTypes.put(PreviewUrlAgent.TYPE, new PreviewUrlAgentImpl(_userService));
		} else {
			// Reached when a type is a key in the map but has no branch above. The message is the
			// type's string form.
			throw new IllegalArgumentException(String.valueOf(type));
		}
	}

	private void createFeatureAgents() {
		final Project project = _userService.getProject();
		final Connection connection = _userService.getConnection();

		boolean featureLicensed;
		try {
			// A missing license service ends creation with a warning, and an unlicensed
			// "packagepool" ends it silently. In both cases the two entries stay null.
			featureLicensed = connection.getService(LicenseService.class).isFeatureLicensed("packagepool");
		} catch (ServiceNotFoundException e) {
			Logging.logWarning("license service not available - could not check for license 'packagepool' -> no feature agent" + e, LOGGER);
			return;
		}

		if (featureLicensed) {
			// The project is cast to PublicAccess only to reach its manager provider.
			PublicAccess access = (PublicAccess) project;

			try {
				FeatureManager featureManager = access.getManagerProvider().getManager(FeatureManager.class);
				// Both agents are put with the same manager, so the pair is always either created
				// together or left null together.
				_specialistTypes.put(FeatureInstallAgent.TYPE, new FeatureInstallAgentImpl(featureManager, project));
				_specialistTypes.put(FeatureAgent.TYPE, new FeatureAgentImpl(featureManager, project));
			} catch (ManagerNotFoundException e) {
				Logging.logWarning("feature manager not available -> no feature agents " + e, LOGGER);
			}
		}
	}

	@Override
	public String toString() {
		// The remote name is printed as "null" for brokers that are not remote.
		return super.toString() + '{' + _remoteName + ',' + _userService + '}';
	}

	/**
	 * Implementation of the BrokerAgent.
	 */
	private static class BrokerAgentImpl implements BrokerAgent {

		private final UserService _userService;

		BrokerAgentImpl(final UserService userService) {
			_userService = userService;
		}

		@Override
		public SpecialistsBroker getBroker(final String remoteProjectConfigurationName) {
			try {
				// A null result, meaning no such remote user service, becomes a null broker.
				final UserService remoteUserService = _userService.getRemoteUserService(remoteProjectConfigurationName);
				if (remoteUserService == null) {
					return null;
				}
				// Uses the private constructor directly, so the remote name is kept and no broker
				// cached in the remote user service is reused.
				return new UserServiceDelegatingSpecialistsBroker(remoteUserService, remoteProjectConfigurationName);
			} catch (final IllegalArgumentException | SecurityException e) {
				Logging.logWarning("Failed accessing remote user-service: " + e, BrokerAgentImpl.class);
				return null;
			} catch (final IllegalStateException e) {
				Logging.logError("Failed accessing remote user-service: " + e, BrokerAgentImpl.class);
				return null;
			}
		}

		@Override
		public SpecialistsBroker getBroker(final long revision) {
			final Revision thisRevision = _userService.getRevision();
			// For example, with the current revision at id 42, asking for 42 reuses this user
			// service, while asking for 41 fetches the project's user service for revision 41.
			if (thisRevision != null && thisRevision.getId() == revision) {
				return UserServiceDelegatingSpecialistsBroker.from(_userService);
			}

			final UserService historicUserService = _userService.getProject().getUserService(revision);
			return UserServiceDelegatingSpecialistsBroker.from(historicUserService);
		}

		@Override
		public SpecialistsBroker getBrokerByProjectName(final String projectName) {
			// Looks the project up in the server-wide project storage, so any project known to the
			// admin service can be reached, not only the current one.
			final Project project = _userService.getConnection().getService(AdminService.class).getProjectStorage().getProject(projectName);
			// A missing or inactive project yields null.
			if (project == null || !project.isActive()) {
				return null;
			}
			return UserServiceDelegatingSpecialistsBroker.from(project.getUserService());
		}

		@Override
		public SpecialistsBroker getBrokerByProjectId(final long projectId) {
			final Project project = _userService.getConnection().getService(AdminService.class).getProjectStorage().getProject(projectId);
			if (project == null || !project.isActive()) {
				return null;
			}
			return UserServiceDelegatingSpecialistsBroker.from(project.getUserService());
		}
	}

	/**
	 * Implementation of the GomAgent.
	 */
	private static class GomAgentImpl implements GomAgent {

		private final SpecialistsBroker _broker;

		GomAgentImpl(final SpecialistsBroker broker) {
			_broker = broker;
		}

		@Override
		public List<ProjectRestriction> getProjectRestrictions(final GomProjectProvider projectProvider, final Filter<RemoteProjectConfiguration> remoteCondition) {
			// A new helper is built on every call from the provider's project constraints and the
			// remote filter, so nothing is cached between calls.
			final ProjectsHelper projectsHelper = new ProjectsHelper(_broker, projectProvider.projectConstraints(), remoteCondition);
			return projectsHelper.getProjectRestrictions();
		}

	}

	/**
	 * Implementation of the ProjectMembersAgent.
	 */
	private static class ProjectMembersAgentImpl implements ProjectMembersAgent {

		private final UserService _userService;

		ProjectMembersAgentImpl(final UserService userService) {
			_userService = userService;
		}

		@Override
		public List<Group> getGroups() {
			return _userService.getProject().getGroups();
		}

		@Override
		public List<User> getUsers() {
			return _userService.getProject().getUsers();
		}

		@Override
		public User getUserByLogin(final String login) {
			// Searches the admin service's user storage, so the user found need not be a member of
			// this project.
			final AdminService adminService = _userService.getConnection().getService(AdminService.class);
			return adminService.getUserStorage().getUserByLogin(login);
		}

		@Override
		public Group getGroupByName(final String name) {
			// Linear scan over the project's groups. The name must not be null, because equals is
			// called on it.
			final List<Group> groups = getGroups();
			for (final Group group : groups) {
				if (name.equals(group.getName())) {
					return group;
				}
			}
			return null;
		}

		@Override
		public Collection<Group> getUserGroups(final User user) {
			return _userService.getProject().getGroups(user);
		}
	}

	/**
	 * implementation of the {@code OperationAgent}
	 */
	private static class OperationAgentImpl implements OperationAgent {

		private final SpecialistsBroker _userServiceBroker;
		private final UserService _userService;
		private final OperationAgent _operationAgentDelegate;

		private OperationAgentImpl(final SpecialistsBroker userServiceBroker, final UserService userService, final SpecialistsBroker brokerDelegate) {
			_userServiceBroker = userServiceBroker;
			_userService = userService;
			// The fallback agent is fetched once, here, from the connection broker, so every call
			// to getOperation reuses it.
			_operationAgentDelegate = brokerDelegate.requestSpecialist(TYPE);
		}

		@Override
		public <P> P getOperation(final OperationType<P> type) {
			// These five operation types are built locally, and each call returns a new instance.
			// Any other type goes to the fallback agent.
			if (ImportOperation.TYPE.equals(type)) {
				return type.cast(new ImportOperationImpl(_userService));
			} else if (ExportOperation.TYPE.equals(type)) {
				// The export gets the user-service broker, not the connection broker, so any
				// specialists it requests come from this broker first.
				return type.cast(new ExportOperationImpl(_userService, _userServiceBroker));
			} else if (DeleteOperation.TYPE.equals(type)) {
				return type.cast(new DeleteOperationImpl(_userService.getProject()));
			} else if (ReleaseOperation.TYPE.equals(type)) {
				return type.cast(new ReleaseOperationImpl(_userService.getProject()));
			} else if (SaveOperation.TYPE.equals(type)) {
				return type.cast(new SaveOperationImpl(_userServiceBroker));
			}
			return _operationAgentDelegate.getOperation(type);
		}
	}
}
