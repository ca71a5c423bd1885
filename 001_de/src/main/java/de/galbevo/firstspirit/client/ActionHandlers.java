/*
 * Handles the choose-project action by picking a project and then dispatching either a boot event
 * for it or an abort event, through the ActionProcessor found in LookUp. A project can be
 * preselected through the system properties project (by name) and projectId (by id); each is read
 * once and then cleared. Without a preselection, or in GUI test mode, a dialog lists the projects
 * allowed for the SITE_ARCHITECT application plugin. Server errors and an empty project list are
 * reported in error dialogs and lead to the abort event.
 */
package de.galbevo.firstspirit.client;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.Handle;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.control.ProjectEvents;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.ChooseProjectDialog;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.server.application.DefaultApplicationPlugins;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Project action handler.
 */
class ActionHandlers implements ActionHandler {

	private static final Class<ActionHandlers> LOGGER = ActionHandlers.class;
	private final GuiHost _host;

	ActionHandlers(final GuiHost host) {
		_host = host;
	}

	@Override
	public Collection<ActionEventType> getHandleTypes() {
		return Collections.<ActionEventType>singletonList(ProjectEvents.CHOOSE_PROJECT);
	}

	@Override
	public Handle<?> getHandle(final ActionProcess process, final ActionEvent event) {
		if (event.getType() == ProjectEvents.CHOOSE_PROJECT) {
			final Project project = selectProject();

			final ActionProcessor actionProcessor = LookUp.getNotNull(ActionProcessor.class);

			if (project != null) {
				actionProcessor.process(ProjectEvents.boot(project));
			} else {
				actionProcessor.process(ProjectEvents.abortChoose());
			}
		}
		return Handle.done();
	}

	private Project selectProject() {
		Project[] projects;
		try {
			projects = _host.getConnection().getProjects();
		} catch (final RuntimeException e) {
			Logging.logDebug("ActionHandlers.selectProject() - " + e, e, LOGGER);
			CMSDialog.showErrorDialog(_host.getMasterFrame(), _host.getResourceBundle().getString("de.galbevo.firstspirit.client_NoContactToServerErrorMsg"));
			return null;
		}
		if (projects == null || projects.length == 0) {
			CMSDialog.showErrorDialog(_host.getMasterFrame(), _host.getResourceBundle().getString("de.galbevo.firstspirit.client_NoProjectsOnServerErrorMsg"));
			return null;
		}
		Project selectedProject = null;
		String projectName = System.getProperty("project");
		if (projectName != null && projectName.length() > 0) {
			// Clearing the property makes it apply to the first choice only, so a later
			// choose-project action shows the dialog.
			System.clearProperty("project");
			for (Project project : projects) {
				if (projectName.equals(project.getName())) {
					selectedProject = project;
					break;
				}
			}
		}
		String projectId = System.getProperty("projectId");
		if (projectId != null && projectId.length() > 0) {
			System.clearProperty("projectId");
			// Checked after the name, so when both properties match, the id wins.
			long id = Long.parseLong(projectId);
			for (Project project : projects) {
				if (id == project.getId()) {
					selectedProject = project;
					break;
				}
			}
		}
		// GUI tests ignore any preselection and always go through the dialog.
		if (selectedProject != null && !GuiUtil.isGuiTest()) {
			return selectedProject;
		}
		try {
			final ServerConnection connection = (ServerConnection) _host.getConnection();
			GuiHostDelegatingSpecialistsBroker broker = GuiHostDelegatingSpecialistsBroker.from(_host);
			List<Project> projectList = DefaultApplicationPlugins.SITE_ARCHITECT.getAllowedProjects(broker);
			ChooseProjectDialog cpd = new ChooseProjectDialog(_host.getMasterFrame(), connection, projectList);
			selectedProject = cpd.getResult();
		} catch (Exception e) {
			Logging.logDebug("ActionHandlers.selectProject() - " + e, e, LOGGER);
		}
		return selectedProject;
	}
}
