/*
 * Builds the Swing form for a project's name, description and notification e-mail, fills it from a
 * Project in load and writes it back in store. When the name has changed, store first looks for
 * other projects whose remote project configurations point at the old name. It asks the user
 * whether to rewrite those references and checks the user's rights, then saves each referencing
 * project under a lock before renaming the project itself. Every edit in the three fields is
 * passed on to the registered SignalListeners, so a surrounding dialog can call isValid again. All
 * dialogs are RequestOperations taken from the broker, with their message shown in the scrolling
 * text area built by createDialogTextComponent.
 */
package de.galbevo.firstspirit.admin.gui.projectpanels;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.admin.gui.PanelProvider;
import de.galbevo.firstspirit.agency.ManagerBroker;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.common.AbortException;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.server.NotLockedException;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.operations.JavaClientRequestConfigurator;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ProjectPanel extends PanelProvider {
	private final SpecialistsBroker _broker;
	private final ExtendedResourceBundle _resourceBundle;
	private final AdminService _adminService;
	/**
	 * Listeners told about every text change; being a set, a listener added twice is still called
	 * once per change.
	 */
	private final Set<SignalListener> _listeners;
	private RestrictedTextField _nameField;
	private RestrictedTextField _descriptionField;
	private FsTextField _mailField;

	public ProjectPanel(final SpecialistsBroker broker, final GuiHost host, final AdminService adminService) {
		_broker = broker;
		_resourceBundle = host.getResourceBundle();
		_adminService = adminService;
		_listeners = new ConcurrentHashSet<>();
	}

	@Override
	protected void initPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);

		GridBag.addAlignmentRow(panel, computeDefaultLabelWidth()); // bits um spaltengröße an JLabel zu koppeln

		// Name
		final JLabel lbl = new JLabel(_resourceBundle.getString("global_Name") + ' ');
		panel.add(lbl, GridBag.forLabel().getConstraints());
		_nameField = new RestrictedTextField();
		// The characters < > ' and " cannot be typed into the name; the description gets the same
		// rule, the e-mail field none.
		_nameField.setForbiddenChars("<>'\"");
		_nameField.setBackground(Color.white);
		_nameField.setToolTipText(_resourceBundle.getString("fs.admin.ProjectDialog_nameEdtToolTip"));
		panel.add(_nameField, GridBag.forRemainingCells().getConstraints());

		// Description
		final JLabel descriptionLabel = new JLabel(_resourceBundle.getString("global_Description") + ' ');
		panel.add(descriptionLabel, GridBag.forLabel().getConstraints());
		_descriptionField = new RestrictedTextField();
		_descriptionField.setForbiddenChars("<>'\"");
		_descriptionField.setBackground(Color.white);
		_descriptionField.setToolTipText(_resourceBundle.getString("fs.admin.ProjectDialog_descriptionEdtToolTip"));
		panel.add(_descriptionField, GridBag.forRemainingCells().getConstraints());

		// Mailadress for notification
		final JLabel label = new JLabel(_resourceBundle.getString("fs.admin_EMailNotification") + ' ');
		panel.add(label, GridBag.forLabel().getConstraints());
		_mailField = new FsTextField();
		_mailField.setBackground(Color.white);
		_mailField.setToolTipText(_resourceBundle.getString("fs.admin.ProjectDialog_emailEdtToolTip"));
		panel.add(_mailField, GridBag.forRemainingCells().getConstraints());

		// fill remaining space
		panel.add(Box.createVerticalGlue(), GridBag.forExpansionCell().getConstraints());

		// One listener instance is shared by all three documents, so any insert, removal or
		// attribute change in any field fires notifyListeners.
		final DocumentListener changeNotifyingListener = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				notifyListeners();
			}

			public void removeUpdate(DocumentEvent e) {
				notifyListeners();
			}

			public void changedUpdate(DocumentEvent e) {
				notifyListeners();
			}
		};

		_nameField.getDocument().addDocumentListener(changeNotifyingListener);
		_descriptionField.getDocument().addDocumentListener(changeNotifyingListener);
		_mailField.getDocument().addDocumentListener(changeNotifyingListener);

		// store checks this field to tell whether the form has been built at all.
		_component = panel;
	}

	public void load(final Project project) {
		// The fields are only created in initPanel, so getComponent is called before they are
		// written.
		getComponent();
		_nameField.setText(project.getName());
		_descriptionField.setText(project.getDescription());
		_mailField.setText(project.getEMail());
	}

	/**
	 * Returns false only when the user cancels one of the rename dialogs; the name and description
	 * fields then show the project's values again and the project is not changed. If the form was
	 * never built, nothing is written and true is returned. Example: renaming "A" to "B" while
	 * projects X and Y hold remote configurations for "A", and choosing the automatic change,
	 * rewrites X and Y to "B" before this project gets "B".
	 */
	public boolean store(final Project project) {
		if (_component != null) {
			if (!_nameField.getText().equals(project.getName())) {
				final List<ProjectDTO> connectedProjects = getConnectedProjects(project.getName());
				if (!connectedProjects.isEmpty()) {
					try {
						// Choosing the manual change returns false here, so the references keep
						// the old name while the project is still renamed below.
						if (shouldAutomaticallyRenameReferences(connectedProjects)) {
							checkChangePermissions(connectedProjects);
							renameReferences(connectedProjects, project.getName(), _nameField.getText());
						}
					} catch (AbortException e) {
						_nameField.setText(project.getName());
						_descriptionField.setText(project.getDescription());
						return false;
					}
				}
			}
			// This runs after the references were rewritten, so project.getName() above still gave
			// the old name that renameReferences looked for.
			project.setName(_nameField.getText());
			project.setDescription(_descriptionField.getText());
			project.setEMail(_mailField.getText());
		}
		return true;
	}

	/**
	 * Server admins pass without a check. For anyone else, each connected project that cannot be
	 * loaded from storage, or that the user is not project admin of, is listed in an error dialog.
	 * Continue returns normally and the rename goes on for all connected projects; Cancel or
	 * closing the dialog throws AbortException.
	 */
	private void checkChangePermissions(final List<ProjectDTO> connectedProjects) throws AbortException {
		final User user = _broker.requireSpecialist(UserAgent.TYPE).getUser();
		if (!user.isServerAdmin()) {
			final StringBuilder messageBuilder = new StringBuilder();
			for (ProjectDTO projectDTO : connectedProjects) {
				final Project project = _adminService.getProjectStorage().getProject(projectDTO.getID());
				if (project == null || !user.isProjectAdmin(project)) {// if current user is project admin, remote project name can be changed.
					messageBuilder.append(projectDTO.getName());
					messageBuilder.append('\n');
				}
			}
			if (messageBuilder.length() > 0) {
				messageBuilder.insert(0, _resourceBundle.getString("de.galbevo.firstspirit.admin_RenameProjectMissingPermissionMsg") + "\n\n");
				final RequestOperation request = _broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE);
				request.addAnswer(_resourceBundle.getString("global_Continue"));
				request.setTitle(_resourceBundle.getString("de.galbevo.firstspirit.admin_RenameProjectMissingPermissionTitle"));
				final RequestOperation.Answer abort = request.addCancel();
				request.setKind(RequestOperation.Kind.ERROR);
				request.getConfigurator(JavaClientRequestConfigurator.class).setAdditionalComponent(createDialogTextComponent(messageBuilder.toString()));
				final RequestOperation.Answer answer = request.perform("");
				// A null answer, such as a dialog closed without a choice, is treated like Cancel.
				if (answer == null || answer == abort) {
					throw new AbortException("User aborted renaming");
				}
			}
		}
	}

	/**
	 * For each connected project found in storage, every remote configuration naming oldName is
	 * set to newName, then the list is saved under the project's lock. Projects missing from
	 * storage are skipped without notice. A LockException does not stop the loop; each one adds a
	 * line to a single error dialog shown once at the end, and nothing is thrown, so store still
	 * renames the project.
	 */
	private void renameReferences(final List<ProjectDTO> connectedProjects, final String oldName, final String newName) {
		final StringBuilder errorMessage = new StringBuilder();
		connectedProjects.forEach(connectedProjectDTO -> {
			final Project connectedProject = _adminService.getProjectStorage().getProject(connectedProjectDTO.getID());
			if (connectedProject != null) {
				final List<RemoteProjectConfiguration> remoteProjectConfigurations = connectedProject.getRemoteProjectConfigurations();
				// The names are changed in the list before locking; they only reach the project
				// through setRemoteProjectConfigurations and save inside the lock.
				remoteProjectConfigurations.stream().filter(element -> element.getProjectName().equals(oldName))
						.forEach(remoteProjectConfiguration -> remoteProjectConfiguration.setProjectName(newName));
				try {
					connectedProject.lock();
					connectedProject.setRemoteProjectConfigurations(remoteProjectConfigurations);
					connectedProject.save();
				} catch (final LockException e) {
					// The placeholders in the localized lock message are filled with the locked
					// object's id and the login name of the lock holder.
					final Map<String, String> values = new HashMap<>();
					values.put("${objectId}", String.valueOf(e.getObjectId()));
					values.put("${userLoginName}", String.valueOf(e.getUserLoginName()));
					errorMessage.append(_resourceBundle.getString("fs.exception.ProjectLockException", values));
					errorMessage.append('\n');
					Logging.logInfo(String.format("The remote project configuration of '%s' cannot be modified because the project is locked.", connectedProject.getName()), getClass());
				} finally {
					// unlock also runs when lock itself failed; the NotLockedException raised in
					// that case is dropped.
					try {
						connectedProject.unlock();
					} catch (final NotLockedException ignore) {}
				}
			}
		});
		if (errorMessage.length() > 0) {
			errorMessage.insert(0, _resourceBundle.getString("de.galbevo.firstspirit.admin_RenameProjectLockExceptionMsg") + "\n\n");
			final RequestOperation request = _broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE);
			request.getConfigurator(JavaClientRequestConfigurator.class).setAdditionalComponent(createDialogTextComponent(errorMessage.toString()));
			request.setTitle(_resourceBundle.getString("de.galbevo.firstspirit.admin_RenameProjectLockExceptionTitle"));
			request.addOk();
			request.setKind(RequestOperation.Kind.ERROR);
			request.perform("");
		}
	}

	/**
	 * Lists each connected project as "name (id)" and offers three answers: Cancel, or closing the
	 * dialog, throws AbortException, the manual change gives false and the automatic change gives
	 * true.
	 */
	private boolean shouldAutomaticallyRenameReferences(final List<ProjectDTO> connectedProjects) throws AbortException {
		final String message = _resourceBundle.getString("de.galbevo.firstspirit.admin_RenameProjectMsg");
		final StringBuilder messageBuilder = new StringBuilder(message);
		messageBuilder.append("\n\n");
		connectedProjects.forEach(project -> {
			messageBuilder.append(project.getName() + " (" + project.getID() + ')');
			messageBuilder.append('\n');
		});

		final RequestOperation request = _broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE);
		request.getConfigurator(JavaClientRequestConfigurator.class).setAdditionalComponent(createDialogTextComponent(messageBuilder.toString()));
		request.setTitle(_resourceBundle.getString("de.galbevo.firstspirit.admin_RenameProjectTitle"));
		final RequestOperation.Answer abort = request.addCancel();
		request.addAnswer(_resourceBundle.getString("de.galbevo.firstspirit.admin_RenameProjectManuallyChange"));
		final RequestOperation.Answer ok = request.addAnswer(_resourceBundle.getString("de.galbevo.firstspirit.admin_RenameProjectAutomaticallyChange"));
		request.setKind(RequestOperation.Kind.QUESTION);

		final RequestOperation.Answer answer = request.perform("");
		if (answer == null || answer == abort) {
			throw new AbortException("User aborted renaming");
		}
		return answer == ok;
	}

	/**
	 * Wraps the message in a read-only text area of 50 columns by 18 rows that wraps at word
	 * boundaries. It scrolls only vertically, and its null background makes it take its parent's
	 * colour.
	 */
	private JScrollPane createDialogTextComponent(final String message) {
		final JPanel container = new JPanel();
		final JScrollPane scrollPane = new JScrollPane(container, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(new EmptyBorder(0, 10, 10, 10));
		final JTextArea textComp = new JTextArea(message);
		textComp.setEditable(false);
		textComp.setBackground(null);
		textComp.setColumns(50);
		textComp.setRows(18);
		textComp.setLineWrap(true);
		textComp.setWrapStyleWord(true);
		container.add(textComp);
		return scrollPane;
	}

	/**
	 * Scans every project known to the ProjectManager and keeps those with at least one remote
	 * configuration whose project name equals projectName exactly, with case counting.
	 */
	private List<ProjectDTO> getConnectedProjects(final String projectName) {
		final ProjectManager projectManager = _broker.requireSpecialist(ManagerBroker.TYPE).getManager(ProjectManager.class);
		return projectManager.getAllProjects().stream()
				.filter(projectDTO -> projectDTO.getRemoteProjectConfigurations().stream().anyMatch(remoteProjectConfiguration -> remoteProjectConfiguration.getProjectName().equals(projectName)))
				.collect(Collectors.toList());
	}

	/**
	 * The e-mail may be empty; a name or description holding only spaces still counts as filled.
	 */
	public boolean isValid() {
		return !_nameField.getText().isEmpty() && !_descriptionField.getText().isEmpty();
	}

	/**
	 * Called from the document listener, so listeners run on whichever thread changed the field
	 * text.
	 */
	private void notifyListeners() {
		for (SignalListener listener : _listeners) {
			listener.onEvent();
		}
	}

	public void addListener(final SignalListener listener) {
		_listeners.add(listener);
	}
}
