/*
 * Builds the project-scope application list. initPanel asks ProjectAppManager for the app handlers
 * of the current project's id and hands them to an inner list pane, which becomes the panel's
 * component. The inner pane turns install, update and uninstall requests into ProjectAppManager
 * calls keyed by module name, app name and project id. After an install or update it fetches a
 * fresh handler from the manager. The descriptors offered for installing come from ModuleManager's
 * ProjectApp components, and several base-class hooks here return null, empty arrays or do
 * nothing.
 */
package de.galbevo.firstspirit.admin.gui.projectpanels;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.ProjectAppManager;
import de.galbevo.firstspirit.module.ComponentHandler;
import de.galbevo.firstspirit.module.ProjectApp;
import de.galbevo.firstspirit.module.ProjectEnvironment;
import de.galbevo.firstspirit.module.WebServerHandler;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.ProjectAppDescriptor;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Panel for the configuration of applications in the scope of a project in FirstSpirit Project Manager.
 */
public class ApplicationsProjectScopePanel
		extends ApplicationsPanel<ComponentHandler<ProjectAppDescriptor, ProjectEnvironment>, ProjectAppDescriptor, ProjectEnvironment>
{

	/**
	 * Creates a panel that manages project apps.
	 * @param parent the parent window
	 * @param guiHost the GUI host
	 * @param broker the specialists broker
	 * @param project the project
	 * @param connection the server connection
	 */
	public ApplicationsProjectScopePanel(final Window parent, final GuiHost guiHost, final SpecialistsBroker broker,
										 final Project project, final ServerConnection connection)
	{
		super(parent, guiHost, broker, project, connection);
	}

	@Override
	protected void initPanel()
	{
		final Set<ComponentHandler<ProjectAppDescriptor, ProjectEnvironment>> projectAppHandler =
				getManager(ProjectAppManager.class).getProjectAppHandlers(_project.getId(), _connection, getBroker());
		// The manager returns a Set, so it is copied into an ArrayList to give the pane an
		// indexable list; the order is whatever the set yields on iteration.
		final List<ComponentHandler<ProjectAppDescriptor, ProjectEnvironment>> projectApplications = new ArrayList<>(projectAppHandler);

		_component = new ApplicationListPaneProject(projectApplications);
	}

	@Override
	protected String getDeploySuccessMessage(final WebServerHandler targetWebServer)
	{
		// No deploy success message is supplied for project-scoped apps.
		return null;
	}

	protected class ApplicationListPaneProject
			extends ApplicationListPane
	{
		protected ApplicationListPaneProject(final List<ComponentHandler<ProjectAppDescriptor, ProjectEnvironment>> webApplications)
		{
			super(webApplications, true);
			// Initialization runs only after the superclass constructor has returned.
			init();
		}

		@Override
		public JButton[] getAdditionalWebAppRelatedButtons()
		{
			// An empty array rather than null, so the pane adds no extra buttons.
			return new JButton[0];
		}

		@Override
		public ComponentHandler<ProjectAppDescriptor, ProjectEnvironment> installApp(final ProjectAppDescriptor descriptor)
		{
			try
			{
				// Installing and then looking up the handler by the same module name, app name and
				// project id returns the handler for the newly installed app.
				getManager(ProjectAppManager.class).installProjectApp(descriptor.getModuleName(), descriptor.getName(), _project.getId());

				return getManager(ProjectAppManager.class).getProjectAppHandler(descriptor.getModuleName(), descriptor.getName(), _project.getId(), _connection, getBroker());
			}
			catch (IOException e)
			{
				// installApp declares no checked exception, so the IOException is rethrown wrapped
				// in the unchecked IOError.
				throw new IOError(e);
			}
		}

		@Override
		public void uninstallApp(final ComponentHandler<ProjectAppDescriptor, ProjectEnvironment> app)
		{
			final String moduleName = app.getDescriptor().getModuleName();
			final String name = app.getDescriptor().getName();
			// The app is identified only by its descriptor's module name and name within this
			// project; nothing is returned to the pane.
			getManager(ProjectAppManager.class).uninstallProjectApp(moduleName, name, _project.getId());
		}

		@Override
		public ComponentHandler<ProjectAppDescriptor, ProjectEnvironment> updateApp(final ComponentHandler<ProjectAppDescriptor, ProjectEnvironment> app) throws IOException
		{
			final String moduleName = app.getDescriptor().getModuleName();
			final String name = app.getDescriptor().getName();
			// Unlike installApp, a failure here surfaces as an IOException declared on the method.
			getManager(ProjectAppManager.class).updateProjectApp(moduleName, name, _project.getId());

			// A new handler is fetched after the update so the list holds the updated state
			// instead of the old handler.
			return getManager(ProjectAppManager.class).getProjectAppHandler(moduleName, name, _project.getId(), _connection, getBroker());
		}

		/**
		 * Configuration and selection changes raise no events in this scope.
		 */
		@Override
		public void fireConfigChangedEvent()
		{

		}

		@Override
		public void fireSelectionChanged(final ComponentHandler<ProjectAppDescriptor, ProjectEnvironment> app)
		{

		}

		@Override
		public List<ProjectAppDescriptor> getDescriptorList()
		{
			final Collection<ComponentDescriptor> descriptors = getManager(ModuleManager.class).getComponents(ProjectApp.class);
			final List<ProjectAppDescriptor> result = new ArrayList<ProjectAppDescriptor>();
			for (final ComponentDescriptor descriptor : descriptors)
			{
				// The cast requires that every component registered for ProjectApp.class is a
				// ProjectAppDescriptor; any other type would throw ClassCastException.
				result.add((ProjectAppDescriptor) descriptor);
			}

			return result;
		}

		@Override
		protected String[] getAdditionalColNames()
		{
			// No additional columns, which matches getValueAt returning null for every column.
			return new String[0];
		}

		@Override
		public String getDescriptorListTitle()
		{

			// The list title is taken from the GUI host's resource bundle.
			return _guiHost.getResourceBundle().getString("fs-resource.fs.admin_ProjectWebAppTitle");
		}

		@Override
		public JPanel getAdditionalTopPanel()
		{
			return null;
		}

		@Override
		protected Object getValueAt(final ComponentHandler<ProjectAppDescriptor, ProjectEnvironment> app, final String columnName)
		{
			return null;
		}
	}

	@Override
	protected String getDownloadAbortMessage(String warFileName)
	{
		// No abort message is supplied for this scope, and both event callbacks below ignore their
		// events.
		return null;
	}

	@Override
	public void actionPerformed(final ActionEvent actionEvent)
	{

	}

	@Override
	public void itemStateChanged(final ItemEvent itemEvent)
	{

	}
}
