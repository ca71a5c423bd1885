package de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.cells;

import de.galbevo.common.util.ComparableRenderer;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.ProjectMembersAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.common.swing.MultiSelectTwinListView;

import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * This class provides a reusable component to pick lists of users and groups.
 * 
 */
public class MembersPicker {

	private final SpecialistsBroker _broker;
	private final EnumSet<MembersView.Mode> _mode;

	private List<Group> _groups;
	private List<User> _users;

	private JComponent _component;
	private MultiSelectTwinListView<Group> _groupsSelectView;
	private MultiSelectTwinListView<User> _usersSelectView;

	/**
	 * @param broker
	 *          the broker to access specialist
	 * @param mode
	 *          the mode to determine if only users or groups will be offered for
	 *          selection
	 */
	public MembersPicker(SpecialistsBroker broker, EnumSet<MembersView.Mode> mode) {
		this._broker = broker;
		this._mode = mode;
	}

	/**
	 * Specify the preselection of groups.
	 * It is returned as long as no selection component has been created and
	 * can be retrieved after selection with {@link #getSelectedGroups()}.
	 * 
	 * @param groups
	 *          the initial selection.
	 */
	public void setSelectedGroups(List<Group> groups) {
		_groups = groups;
	}

	/**
	 * Returns the current selection (defaults to the list specified with
	 * {@link #setSelectedGroups(List)}).
	 * 
	 * @return the current selection
	 */
	public List<Group> getSelectedGroups() {

		// Returns null rather than an empty list when groups are not part of the mode.
		if (!_mode.contains(MembersView.Mode.GROUPS)) {
			return null;
		} else if (_groupsSelectView != null) {
			// Once the component exists, the view's selection replaces the preset list; a copy is
			// taken so later view changes don't alter the returned list.
			_groups = new LinkedList<Group>(_groupsSelectView.getSelection());
		}

		return _groups;
	}

	/**
	 * Specify the preselection of users.
	 * It is returned as long as no selection component has been created and
	 * can be retrieved after selection with {@link #getSelectedUsers()}.
	 * 
	 * @param users
	 *          the initial selection.
	 */
	public void setSelectedUsers(List<User> users) {
		_users = users;
	}

	/**
	 * Returns the current selection (defaults to the list specified with
	 * {@link #setSelectedUsers(List)}).
	 * 
	 * @return the current selection
	 */
	public List<User> getSelectedUsers() {

		// Returns null rather than an empty list when users are not part of the mode.
		if (!_mode.contains(MembersView.Mode.USERS)) {
			return null;
		} else if (_usersSelectView != null) {
			_users = new LinkedList<User>(_usersSelectView.getSelection());
		}

		return _users;
	}

	/**
	 * Returns a reusable component for picking users and/or groups.
	 * 
	 * @return the component
	 */
	public JComponent getComponent() {

		// Created lazily once; later calls return the same component, so the preselection only
		// applies if set before the first call.
		if (_component == null) {
			_component = createComponent();
		}

		return _component;
	}

	private JComponent createComponent() {

		ProjectMembersAgent projectMembersAgent = _broker.requireSpecialist(ProjectMembersAgent.TYPE);
		LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);

		if (_mode.contains(MembersView.Mode.GROUPS)) {

			List<Group> selectableGroups = projectMembersAgent.getGroups();

			_groupsSelectView = new MultiSelectTwinListView<Group>(_broker, selectableGroups);
			_groupsSelectView
					.setSourcesHeadline(localizationAgent.getMessage("de.galbevo.firstspirit.client.AllGroups"));
			_groupsSelectView
					.setSelectionsHeadline(localizationAgent.getMessage("de.galbevo.firstspirit.client.SelectedGroups"));
			_groupsSelectView.setRenderer(new ComparableRenderer<String>() {

				private static final long serialVersionUID = 1L;

				@Override
				public String render(Object object) {
					return ((Group)object).getName();
				}
			});
			// Applies the preselection given before the component was built.
			_groupsSelectView.setSelection(_groups);
		}

		if (_mode.contains(MembersView.Mode.USERS)) {

			List<User> selectableUsers = projectMembersAgent.getUsers();

			_usersSelectView = new MultiSelectTwinListView<User>(_broker, selectableUsers);
			_usersSelectView.setSourcesHeadline(localizationAgent.getMessage("de.galbevo.firstspirit.client.AllUsers"));
			_usersSelectView
					.setSelectionsHeadline(localizationAgent.getMessage("de.galbevo.firstspirit.client.SelectedUsers"));
			_usersSelectView.setRenderer(new ComparableRenderer<String>() {

				private static final long serialVersionUID = 1L;

				@Override
				public String render(Object object) {
					return ((User)object).getName();
				}
			});
			_usersSelectView.setSelection(_users);
		}

		// Both modes show groups and users in separate tabs; a single mode shows its list alone.
		// An empty mode matches none of these and ends in the exception.
		if (_mode.containsAll(EnumSet.allOf(MembersView.Mode.class))) {

			JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
			tabbedPane.addTab(localizationAgent.getMessage("global_Groups"), _groupsSelectView.getComponent());
			tabbedPane.addTab(localizationAgent.getMessage("global_Users"), _usersSelectView.getComponent());

			return tabbedPane;
		} else if (_mode.equals(EnumSet.of(MembersView.Mode.GROUPS))) {
			return _groupsSelectView.getComponent();
		} else if (_mode.equals(EnumSet.of(MembersView.Mode.USERS))) {
			return _usersSelectView.getComponent();
		}

		throw new IllegalStateException("Unhandle mode for members picker '" + _mode + "'.");
	}
}
