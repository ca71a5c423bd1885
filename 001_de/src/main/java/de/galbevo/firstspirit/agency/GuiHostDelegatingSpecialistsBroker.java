/*
 * Supplies GUI-bound specialists for the client. The constructor registers a set of specialist
 * types, and createSpecialist builds the matching implementation on request, usually around the
 * GuiHost or this broker. The static from methods fetch a broker, reusing the one cached on an
 * AbstractGuiHost. For a remote store element they switch to the remote project's broker through
 * BrokerAgent. BrokerAgentImpl wraps brokers from the delegate so they stay tied to the same host.
 * OperationAgentImpl maps operation types to GUI implementations and hands any other type to the
 * delegate broker's OperationAgent.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.BaseContextImpl;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.client.AbstractGuiHost;
import de.galbevo.firstspirit.client.action.ActionManager;
import de.galbevo.firstspirit.client.control.HomepageAgentImpl;
import de.galbevo.firstspirit.client.control.TextEditingSettingsAgent;
import de.galbevo.firstspirit.client.control.TextEditingSettingsAgentImpl;
import de.galbevo.firstspirit.client.dialog.create.CreateStoreElementOperation;
import de.galbevo.firstspirit.client.dialog.create.CreateStoreElementOperationImpl;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.client.gui.tree.store.UndeleteOperation;
import de.galbevo.firstspirit.client.gui.tree.store.UndeleteOperationImpl;
import de.galbevo.firstspirit.client.gui.workflow.TransitionConfigurationOperationImpl;
import de.galbevo.firstspirit.client.plugin.ReportPluginAgentImpl;
import de.galbevo.firstspirit.client.report.ClientReportingAgentImpl;
import de.galbevo.firstspirit.client.search.SearchOperationAgentImpl;
import de.galbevo.firstspirit.manager.MessageManager;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.store.snippets.DefaultSnippetAgentImpl;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.RequestOperationImpl;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectStoreElementOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectStoreElementOperationImpl;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ShowUsagesOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ShowUsagesOperationImpl;
import de.galbevo.firstspirit.ui.operations.CreateFolderOperation;
import de.galbevo.firstspirit.ui.operations.CreateFolderOperationImpl;
import de.galbevo.firstspirit.ui.operations.DisplayElementOperation;
import de.galbevo.firstspirit.ui.operations.DisplayElementOperationImpl;
import de.galbevo.firstspirit.ui.operations.DisplayErrorOperation;
import de.galbevo.firstspirit.ui.operations.DisplayErrorOperationImpl;
import de.galbevo.firstspirit.ui.operations.JavaClientSelectFileOperation;
import de.galbevo.firstspirit.ui.operations.MergeOperation;
import de.galbevo.firstspirit.ui.operations.MergeOperationImpl;
import de.galbevo.firstspirit.ui.operations.OpenComparisonDialogOperation;
import de.galbevo.firstspirit.ui.operations.OpenComparisonDialogOperationImpl;
import de.galbevo.firstspirit.ui.operations.OpenElementDataFormOperation;
import de.galbevo.firstspirit.ui.operations.OpenElementDataFormOperationImpl;
import de.galbevo.firstspirit.ui.operations.OpenElementMetaFormOperation;
import de.galbevo.firstspirit.ui.operations.OpenElementMetaFormOperationImpl;
import de.galbevo.firstspirit.ui.operations.OpenLogWindowOperation;
import de.galbevo.firstspirit.ui.operations.OpenLogWindowOperationImpl;
import de.galbevo.firstspirit.ui.operations.OpenMergeDialogOperation;
import de.galbevo.firstspirit.ui.operations.OpenMergeDialogOperationImpl;
import de.galbevo.firstspirit.ui.operations.PreviewOperation;
import de.galbevo.firstspirit.ui.operations.PreviewOperationImpl;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.operations.SelectFileOperation;
import de.galbevo.firstspirit.ui.operations.ShowElementHistoryOperation;
import de.galbevo.firstspirit.ui.operations.ShowElementHistoryOperationImpl;
import de.galbevo.firstspirit.ui.operations.ShowFormDialogOperation;
import de.galbevo.firstspirit.ui.operations.ShowFormDialogOperationImpl;
import de.galbevo.firstspirit.ui.operations.ShowReferencesOperation;
import de.galbevo.firstspirit.ui.operations.ShowReferencesOperationImpl;
import de.galbevo.firstspirit.ui.operations.ShowReportOperation;
import de.galbevo.firstspirit.ui.operations.ShowReportOperationImpl;
import de.galbevo.firstspirit.workflow.GuiWorkflowAgentImpl;
import de.galbevo.firstspirit.workflow.TransitionConfigurationOperation;
import de.galbevo.firstspirit.workflow.WorkflowAgent;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * Specific implementation of a {@link SpecialistsBroker} providing interaction with the GUI specific FirstSpirit Client APIs.
 */
public class GuiHostDelegatingSpecialistsBroker extends AbstractGuiHostDelegatingSpecialistsBroker
{
	/**
	 * Handed to the ActionEventsAgent and BrowserFactoryAgent implementations and to every broker
	 * that BrokerAgentImpl builds. When it is null, createSpecialist yields null for those two
	 * agent types instead of throwing.
	 */
	private final ActionProcessor _actionProcessor;

	/**
	 * Used for a top-level broker: there is no delegate broker, so BrokerAgentImpl.getDelegate
	 * throws and OperationAgentImpl has no fallback for unknown operation types.
	 */
	private GuiHostDelegatingSpecialistsBroker(final GuiHost guiHost, final ActionProcessor actionProcessor)
	{
		this(guiHost, actionProcessor, null);
	}

	/**
	 * Each type registered here has a matching branch in createSpecialist. Registering a type
	 * without a branch would reach the final else there and throw IllegalArgumentException when
	 * that type is requested.
	 */
	private GuiHostDelegatingSpecialistsBroker(final GuiHost guiHost, final ActionProcessor actionProcessor, final SpecialistsBroker brokerDelegate)
	{
		// The superclass keeps the host, which the code below reads as _guiHost. brokerDelegate
		// may be null, as the two-argument constructor passes.
		super(guiHost, brokerDelegate);
		_actionProcessor = actionProcessor;

		register(BrokerAgent.TYPE);
		register(FsResourceAgent.TYPE);
		register(TransferAgent.TYPE);
		register(WorkflowAgent.TYPE);
		register(ActionAgent.TYPE);
		register(ActionBroker.TYPE);
		register(ActionEventsAgent.TYPE);
		register(NotificationAgent.TYPE);
		register(ClipboardAgent.TYPE);
		register(ReportingAgent.TYPE);
		register(HelpAgent.TYPE);
		register(HistoryAgent.TYPE);
		register(IconAgent.TYPE);
		register(SearchOperationAgent.TYPE);
		register(SelectionHistoryAgent.TYPE);
		register(ShortcutAgent.TYPE);
		register(SnippetAgent.TYPE);
		register(UIBookmarkAgent.TYPE);
		register(UiSettingsAgent.TYPE);
		register(UIStoreAgent.TYPE);
		register(UIViewAgent.TYPE);
		register(WorkflowClientAgent.TYPE);
		register(BrowserFactoryAgent.TYPE);
		register(ReportPluginAgent.TYPE);
		register(HomepageAgent.TYPE);
		register(PluginsAgent.TYPE);
		register(HttpClientCookieAgent.TYPE);
		register(MediaFolderSettingsAgent.TYPE);
		register(MediaSettingsAgent.TYPE);
		register(MessageBoardAgent.TYPE);
		register(UserSettingsAgent.TYPE);
		register(ExternalEditingAgent.TYPE);
		register(WorkflowSettingsAgent.TYPE);
		register(TasksViewSettingsAgent.TYPE);
		register(SchemaSettingsAgent.TYPE);
		register(ContentSettingsAgent.TYPE);
		register(TextEditingSettingsAgent.TYPE);
		register(UidAgent.TYPE);
		register(EditorialViewControlAgent.TYPE);
		register(SourceViewAgent.TYPE);
		register(HighlightAgent.TYPE);
		register(HighlightPatternAgent.TYPE);
		register(ChildFormViewAgent.TYPE);
		register(UndeleteAgent.TYPE);
	}


	/**
	 * Returns an instance of {@code GuiHostDelegatingSpecialistsBroker} for the given {@code GuiHost}.
	 *
	 * @param guiHost the {@code GuiHost} for which the broker should be created.
	 *
	 * @return the delegating specialists broker instance.
	 */
	public static GuiHostDelegatingSpecialistsBroker from(GuiHost guiHost)
	{
		// optimization for default implementation
		if (guiHost instanceof AbstractGuiHost)
		{
			// For AbstractGuiHost the broker is cached on the host, so repeated calls with the
			// same host return the same broker.
			final AbstractGuiHost host = (AbstractGuiHost) guiHost;

			GuiHostDelegatingSpecialistsBroker broker = host.getSpecialistsBroker();

			if (broker == null)
			{
				// The return value of setSpecialistsBrokerIfAbsent is used rather than the new
				// instance, so the host decides which broker it ends up holding when it already
				// has one.
				broker = host.setSpecialistsBrokerIfAbsent(new GuiHostDelegatingSpecialistsBroker(host, host.getActionProcessor()));
			}

			return broker;
		}

		// Any other GuiHost gets a new, uncached broker on every call, with the ActionProcessor
		// looked up globally rather than taken from the host.
		return new GuiHostDelegatingSpecialistsBroker(guiHost, LookUp.getNotNull(ActionProcessor.class));
	}


	/**
	 * Returns an instance of a {@code SpecialistsBroker} for the content of a {@code GuiHost} in combination with a given {@code IDProvider}.
	 * The broker is either the one from the {@code GuiHost} or a matching broker from the <strong>remote</strong> project referenced from the {@code IDProvider}.
	 *
	 * @param host the {@code GuiHost} whose broker is used.
	 * @param element the element for which the current or, if the element is remote, a remote broker shall be retrieved.
	 *
	 * @return a {@code SpecialistsBroker} instance.
	 *
	 * @throws IllegalStateException if the given element is remote, but its project could not be found.
	 */
	public static SpecialistsBroker from(final GuiHost host, final IDProvider element)
	{
		// A null element, or one that is not remote, leaves this host broker as the result
		// unchanged.
		SpecialistsBroker broker = from(host);

		if (element != null && StoreElements.isRemote(element))
		{
			// For a remote element the result is the remote project's broker. No name means the
			// project configuration is unknown, so the call fails instead of returning the local
			// broker.
			final String symName = StoreElements.getRemoteProjectConfigurationName(element);
			if (symName == null)
			{
				throw new IllegalStateException("Element '" + element.getId() + "' is remote, but no matching remote project could be found!");
			}

			// On a broker from from(host) this resolves to BrokerAgentImpl, which asks the
			// delegate broker and wraps its answer in a new GUI broker for the same host.
			final BrokerAgent brokerAgent = broker.requireSpecialist(BrokerAgent.TYPE);
			broker = brokerAgent.getBroker(symName);
			if (broker == null)
			{
				throw new IllegalStateException("Failed accessing remote project '" + symName + "' for element '" + element.getId() + "'!");
			}
		}

		return broker;
	}


	/**
	 * Maps each requested type to an implementation, either freshly created, a shared INSTANCE or
	 * get() object, or one re-pointed at this broker. Null is returned in exactly four cases:
	 * ActionEventsAgent or BrowserFactoryAgent when there is no action processor, and
	 * MessageBoardAgent or UidAgent when the host has no connection. Any type without a branch
	 * throws IllegalArgumentException.
	 */
	@Override
	protected <S> S createSpecialist(final SpecialistType<S> type)
	{
		if (BrokerAgent.TYPE.equals(type))
		{
			// The result is an inner-class instance, so it reads this broker's delegate, host and
			// action processor.
			return type.cast(new BrokerAgentImpl());
		}
		if (FsResourceAgent.TYPE.equals(type))
		{
			return type.cast(FsResourceAgentImpl.get());
		}
		if (OperationAgent.TYPE.equals(type))
		{
			// OperationAgent is not in the constructor's register list, but it is still answered
			// here whenever it is requested.
			return type.cast(new OperationAgentImpl());
		}
		if (TransferAgent.TYPE.equals(type))
		{
			return type.cast(TransferAgentImpl.get());
		}
		if (WorkflowAgent.TYPE.equals(type))
		{
			return type.cast(new GuiWorkflowAgentImpl(_guiHost));
		}
		if (ActionAgent.TYPE.equals(type))
		{
			return type.cast(ActionAgentImpl.INSTANCE);
		}
		if (ActionBroker.TYPE.equals(type))
		{
			return type.cast(new ActionBrokerImpl(_guiHost));
		}
		// From here on the branches form one else-if chain. A guarded branch whose condition fails
		// therefore leaves the chain and reaches the final return null, instead of falling into
		// the throwing else.
		if (ActionEventsAgent.TYPE.equals(type))
		{
			if (_actionProcessor != null)
			{
				return type.cast(new ActionEventsAgentImpl(_actionProcessor));
			}
		}
		else if (NotificationAgent.TYPE.equals(type))
		{
			return type.cast(new NotificationAgentImpl());
		}
		else if (ClipboardAgent.TYPE.equals(type))
		{
			return type.cast(ClipboardAgentImpl.INSTANCE);
		}
		else if (ReportingAgent.TYPE.equals(type))
		{
			return type.cast(ClientReportingAgentImpl.from(_guiHost));
		}
		else if (IconAgent.TYPE.equals(type))
		{
			return type.cast(new IconAgentImpl(_guiHost));
		}
		else if (HelpAgent.TYPE.equals(type))
		{
			return type.cast(new HelpAgentImpl(_guiHost));
		}
		else if (HistoryAgent.TYPE.equals(type))
		{
			return type.cast(HistoryAgentImpl.INSTANCE);
		}
		else if (HttpClientCookieAgent.TYPE.equals(type))
		{
			// Agents built with this broker can request other specialists from it, so they see the
			// same host-bound set.
			return type.cast(new HttpClientCookieAgentImpl(this));
		}
		else if (SearchOperationAgent.TYPE.equals(type))
		{
			// The single shared instance is re-pointed at this broker on every creation, so it
			// keeps the broker that requested it most recently.
			SearchOperationAgentImpl instance = SearchOperationAgentImpl.INSTANCE;
			instance.setBroker(this);
			return type.cast(instance);
		}
		else if (SelectionHistoryAgent.TYPE.equals(type))
		{
			return type.cast(new SelectionHistoryAgentImpl(this));
		}
		else if (ShortcutAgent.TYPE.equals(type))
		{
			return type.cast(new ShortcutAgentImpl(_guiHost));
		}
		else if (SnippetAgent.TYPE.equals(type))
		{
			return type.cast(new SnippetAgentImpl(this));
		}
		else if (UIBookmarkAgent.TYPE.equals(type))
		{
			// Same pattern as SearchOperationAgent: a shared singleton whose broker is replaced by
			// the latest requesting broker.
			UIBookmarkAgentImpl uiBookmarkAgent = UIBookmarkAgentImpl.INSTANCE;
			uiBookmarkAgent.setBroker(this);
			return type.cast(uiBookmarkAgent);
		}
		else if (UiSettingsAgent.TYPE.equals(type))
		{
			return type.cast(new UiSettingsAgentImpl(_guiHost));
		}
		else if (UIStoreAgent.TYPE.equals(type))
		{
			return type.cast(new UIStoreAgentImpl(_guiHost));
		}
		else if (UIViewAgent.TYPE.equals(type))
		{
			return type.cast(new UIViewAgentImpl(this));
		}
		else if (WorkflowClientAgent.TYPE.equals(type))
		{
			// Receives both the broker and the raw host, unlike most agents, which get only one of
			// the two.
			return type.cast(new WorkflowClientAgentImpl(this, _guiHost));
		}
		else if (BrowserFactoryAgent.TYPE.equals(type))
		{
			if (_actionProcessor != null)
			{
				return type.cast(new BrowserFactoryAgentImpl(_actionProcessor));
			}
		}
		else if (ReportPluginAgent.TYPE.equals(type))
		{
			return type.cast(new ReportPluginAgentImpl(this));
		}
		else if (HomepageAgent.TYPE.equals(type))
		{
			return type.cast(new HomepageAgentImpl(this));
		}
		else if (PluginsAgent.TYPE.equals(type))
		{
			return type.cast(new PluginsAgentImpl(this));
		}
		else if (MediaFolderSettingsAgent.TYPE.equals(type))
		{
			return type.cast(new MediaFolderSettingsAgentImpl(this));
		}
		else if (MediaSettingsAgent.TYPE.equals(type))
		{
			return type.cast(new MediaSettingsAgentImpl());
		}
		else if (MessageBoardAgent.TYPE.equals(type))
		{
			// The message manager is read before the connection check. Without a connection no
			// board agent is created and the chain ends in return null.
			MessageManager messageManager = _guiHost.getMessageManager();
			Connection connection = _guiHost.getConnection();
			if (connection != null)
			{
				return type.cast(new MessageBoardAgentImpl(messageManager, connection.getUser()));
			}
		}
		else if (ExternalEditingAgent.TYPE.equals(type))
		{
			return type.cast(new ExternalEditingAgentImpl(this));
		}
		else if (UserSettingsAgent.TYPE.equals(type))
		{
			return type.cast(new UserSettingsAgentImpl(this));
		}
		else if (WorkflowSettingsAgent.TYPE.equals(type))
		{
			return type.cast(new WorkflowSettingsAgentImpl());
		}
		else if (TasksViewSettingsAgent.TYPE.equals(type))
		{
			return type.cast(new TasksViewSettingsAgentImpl());
		}
		else if (SchemaSettingsAgent.TYPE.equals(type))
		{
			return type.cast(new SchemaSettingsAgentImpl());
		}
		else if (ContentSettingsAgent.TYPE.equals(type))
		{
			return type.cast(new ContentSettingsAgentImpl(this));
		}
		else if (TextEditingSettingsAgent.TYPE.equals(type))
		{
			return type.cast(new TextEditingSettingsAgentImpl());
		}
		else if (UidAgent.TYPE.equals(type))
		{
			// UidAgentImpl needs a live connection; a host without one yields null rather than an
			// exception.
			Connection connection = _guiHost.getConnection();
			if (connection != null)
			{
				return type.cast(new UidAgentImpl(connection));
			}
		}
		else if (EditorialViewControlAgent.TYPE.equals(type))
		{
			EditorialViewControlAgentImpl result = new EditorialViewControlAgentImpl(this);

			// A host marked with the searchDialogContext attribute gets a read-only editorial view
			// control. The same attribute enables remote display in OperationAgentImpl.
			if (_guiHost.hasAttribute("searchDialogContext"))
			{
				result.setReadOnlyMode();
			}

			return type.cast(result);
		}
		else if (SourceViewAgent.TYPE.equals(type))
		{
			return type.cast(new SourceViewAgentImpl());
		}
		else if (HighlightAgent.TYPE.equals(type))
		{
			return type.cast(new HighlightAgentImpl(this));
		}
		else if (HighlightPatternAgent.TYPE.equals(type))
		{
			return type.cast(new HighlightPatternAgentImpl());
		}
		else if (ChildFormViewAgent.TYPE.equals(type))
		{
			return type.cast(new ChildFormViewAgentImpl(this));
		}
		else if (UndeleteAgent.TYPE.equals(type))
		{
			return type.cast(new UndeleteAgentImpl(this));
		}
		else
		{
			// Reached for any type that no branch above matches. The message is the type's string
			// form.
			throw new IllegalArgumentException(String.valueOf(type));
		}

		// Reached only when a guarded branch above matched but its processor or connection was
		// missing.
		return null;
	}


	/**
	 * Provides access to the actions of the FirstSpirit Client GUI.
	 */
	private static class ActionBrokerImpl implements ActionBroker
	{
		/**
		 * Holds only the host. The action manager is fetched again on every call rather than
		 * cached.
		 */
		private final GuiHost _host;

		ActionBrokerImpl(final GuiHost host)
		{
			_host = host;
		}

		private ActionManager getActionManager()
		{
			return _host.getActionManager();
		}

		@Override
		public Action getAction(final String key)
		{
			return getActionManager().getAction(key);
		}

		@Override
		public Action getTreeAction(final String key)
		{
			// Looks the key up in the TREE scope of the action manager, while getAction uses the
			// lookup without an explicit scope.
			return getActionManager().getAction(ActionManager.ActionScope.TREE, key);
		}
	}

	/**
	 * Non-static so it can reach the outer broker's delegate, host and action processor when
	 * wrapping brokers returned by the delegate.
	 */
	private class BrokerAgentImpl implements BrokerAgent
	{
		private BrokerAgent getDelegate()
		{
			// Lookups go through the delegate broker because this GUI broker has no project
			// brokers of its own. A broker created without a delegate makes every delegating
			// method here throw IllegalStateException.
			SpecialistsBroker brokerDelegate = getBrokerDelegate(BrokerAgent.TYPE);
			if (brokerDelegate == null)
			{
				throw new IllegalStateException("No specialist found for '" + BrokerAgent.TYPE + "'");
			}

			return brokerDelegate.requireSpecialist(BrokerAgent.TYPE);
		}

		@Override
		public SpecialistsBroker getBroker(final String symbolicProjectName)
		{
			final SpecialistsBroker delegate = getDelegate().getBroker(symbolicProjectName);
			// A broker found by the delegate is wrapped in a new GUI broker for the same host and
			// processor, with the found broker as its delegate. An unknown name passes through as
			// null, which from(host, element) turns into an IllegalStateException.
			return delegate != null ? new GuiHostDelegatingSpecialistsBroker(_guiHost, _actionProcessor, delegate) : null;
		}


		@Override
		public SpecialistsBroker getBroker(final long revision)
		{
			// The delegate's broker for the revision is always wrapped in a new GUI broker, with
			// no null check on the delegate's result.
			return new GuiHostDelegatingSpecialistsBroker(_guiHost, _actionProcessor, getDelegate().getBroker(revision));
		}

		public SpecialistsBroker getBrokerByProjectName(String projectName)
		{
			// Without a connection there is no admin service to ask, so the answer is null.
			Connection connection = _guiHost.getConnection();
			if (connection == null)
			{
				return null;
			}
			AdminService adminService = connection.getService(AdminService.class);
			Project project = adminService.getProjectStorage().getProject(projectName);
			// Only an existing, active project yields a broker. That broker comes from the
			// project's user service and is not wrapped with this GUI host, unlike the getBroker
			// results.
			if (project != null && project.isActive())
			{
				return UserServiceDelegatingSpecialistsBroker.from(project.getUserService());
			}

			return null;
		}

		/**
		 * Same lookup as getBrokerByProjectName, but keyed by numeric project id. A missing
		 * connection, an unknown project or an inactive project each give null.
		 */
		public SpecialistsBroker getBrokerByProjectId(long projectId)
		{
			Connection connection = _guiHost.getConnection();
			if (connection == null)
			{
				return null;
			}
			AdminService adminService = connection.getService(AdminService.class);
			Project project = adminService.getProjectStorage().getProject(projectId);
			if (project != null && project.isActive())
			{
				return UserServiceDelegatingSpecialistsBroker.from(project.getUserService());
			}

			return null;
		}
	}

	/**
	 * Answers the operation types listed below with GUI implementations bound to the outer broker.
	 * Any other type is passed to the delegate broker's OperationAgent, and null is returned when
	 * there is neither a delegate nor an agent.
	 */
	private class OperationAgentImpl implements OperationAgent
	{
		@Override
		public <P> P getOperation(final OperationType<P> type)
		{
			// The outer broker, not the delegate, is passed to every operation, so the operations
			// use this broker's GUI specialists.
			final GuiHostDelegatingSpecialistsBroker broker = GuiHostDelegatingSpecialistsBroker.this;
			if (DisplayElementOperation.TYPE.equals(type))
			{
				// Remote elements may be displayed only when the host carries the
				// searchDialogContext attribute.
				final boolean remoteSupported = _guiHost.hasAttribute("searchDialogContext");
				return type.cast(new DisplayElementOperationImpl(broker, remoteSupported));
			}
			else if (RequestOperation.TYPE.equals(type))
			{
				return type.cast(new RequestOperationImpl(broker));
			}
			else if (SelectStoreElementOperation.TYPE.equals(type))
			{
				return type.cast(new SelectStoreElementOperationImpl(broker));
			}
			else if (OpenElementDataFormOperation.TYPE.equals(type))
			{
				return type.cast(new OpenElementDataFormOperationImpl(broker));
			}
			else if (OpenElementMetaFormOperation.TYPE.equals(type))
			{
				return type.cast(new OpenElementMetaFormOperationImpl(broker));
			}
			else if (ShowFormDialogOperation.TYPE.equals(type))
			{
				return type.cast(new ShowFormDialogOperationImpl(broker));
			}
			else if (OpenMergeDialogOperation.TYPE.equals(type))
			{
				return type.cast(new OpenMergeDialogOperationImpl(broker));
			}
			else if (OpenComparisonDialogOperation.TYPE.equals(type))
			{
				return type.cast(new OpenComparisonDialogOperationImpl(broker));
			}
			else if (PreviewOperation.TYPE.equals(type))
			{
				// A usage hit is recorded for every preview operation request, before the
				// operation is created.
				TrackingUtil.track(broker, UsageTrackingPoint.PREVIEW_OPERATION_REQUESTED, HitCategory.API);
				return type.cast(new PreviewOperationImpl(broker));
			}
			else if (GenerateElementOperation.TYPE.equals(type))
			{
				return type.cast(new GenerateElementOperationImpl(broker));
			}
			else if (CreateStoreElementOperation.TYPE.equals(type))
			{
				return type.cast(new CreateStoreElementOperationImpl(broker, _guiHost));
			}
			else if (CreateFolderOperation.TYPE.equals(type))
			{
				return type.cast(new CreateFolderOperationImpl(broker, _guiHost));
			}
			else if (DisplayErrorOperation.TYPE.equals(type))
			{
				return type.cast(new DisplayErrorOperationImpl(broker));
			}
			else if (IDProviderBookmarkOperation.TYPE.equals(type))
			{
				return type.cast(new IDProviderBookmarkOperationImpl(broker));
			}
			else if (SelectFileOperation.TYPE.equals(type))
			{
				return type.cast(new JavaClientSelectFileOperation(broker));
			}
			else if (TransitionConfigurationOperation.TYPE.equals(type))
			{
				return type.cast(new TransitionConfigurationOperationImpl(broker, _guiHost));
			}
			else if (UndeleteOperation.TYPE.equals(type))
			{
				return type.cast(new UndeleteOperationImpl(broker));
			}
			else if (MediaPreviewOperation.TYPE.equals(type))
			{
				return type.cast(new MediaPreviewOperationImpl(broker));
			}
			else if (MergeOperation.TYPE.equals(type))
			{
				return type.cast(new MergeOperationImpl(broker));
			}
			else if (PreviewElementOperation.TYPE.equals(type))
			{
				return type.cast(new PreviewElementOperationImpl(broker));
			}
			else if (DeleteStoreElementOperation.TYPE.equals(type))
			{
				return type.cast(new DeleteStoreElementOperationImpl(broker, _guiHost));
			}
			else if (ProcessOperation.TYPE.equals(type))
			{
				return type.cast(new ProcessOperationImpl(broker));
			}
			else if (ShowElementHistoryOperation.TYPE.equals(type))
			{
				return type.cast(new ShowElementHistoryOperationImpl(broker, _guiHost));
			}
			else if (ShowLockMessageOperation.TYPE.equals(type))
			{
				return type.cast(new ShowLockMessageOperationImpl(broker));
			}
			else if (ShowReferencesOperation.TYPE.equals(type))
			{
				return type.cast(new ShowReferencesOperationImpl(broker));
			}
			else if (ShowUsagesOperation.TYPE.equals(type))
			{
				return type.cast(new ShowUsagesOperationImpl(broker, _guiHost));
			}
			else if (ShowReportOperation.TYPE.equals(type))
			{
				return type.cast(new ShowReportOperationImpl(broker));
			}
			else if (OpenLogWindowOperation.TYPE.equals(type))
			{
				return type.cast(new OpenLogWindowOperationImpl(broker));
			}

			// requestSpecialist is used instead of requireSpecialist, so a delegate without an
			// OperationAgent gives null here rather than failing.
			final SpecialistsBroker brokerDelegate = getBrokerDelegate(OperationAgent.TYPE);
			if (brokerDelegate != null)
			{
				final OperationAgent operationAgentDelegate = brokerDelegate.requestSpecialist(OperationAgent.TYPE);
				if (operationAgentDelegate != null)
				{
					return operationAgentDelegate.getOperation(type);
				}
			}

			return null;
		}
	}


	/**
	 * Passes help requests unchanged to the host it was created with.
	 */
	private static class HelpAgentImpl implements HelpAgent
	{
		private final GuiHost _host;

		HelpAgentImpl(final GuiHost host)
		{
			_host = host;
		}

		@Override
		public void searchOdfs(final String phrase)
		{
			_host.searchOdfs(phrase);
		}

		@Override
		public void showHelpURL(final String helpKey)
		{
			_host.showHelpURL(helpKey);
		}
	}

	/**
	 * Gives the default snippet agent a context built from the broker, so that lookups through
	 * _context resolve against that broker.
	 */
	public static class SnippetAgentImpl extends DefaultSnippetAgentImpl
	{
		SnippetAgentImpl(final SpecialistsBroker broker)
		{
			super(BaseContextImpl.createContext(broker));
		}

		/**
		 * Takes the simple Swing icon for the element's type and converts it to an Image through
		 * the ImageAgent found via the context.
		 */
		public Image<?> getTypeIcon(final IDProvider object)
		{
			Icon icon = StoreElementIcons.getSimpleIcon(object);
			return _context.requireSpecialist(ImageAgent.TYPE).getImageFromIcon(icon);
		}
	}
}
