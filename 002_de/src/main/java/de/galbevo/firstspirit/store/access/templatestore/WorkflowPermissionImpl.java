package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.admin.UserStorage;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowPermission;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowTransitionPermission;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.workflow.model.Transition;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Default implementation of <code>WorkflowPermission</code>
 */
public class WorkflowPermissionImpl implements WorkflowPermission, Cloneable {

    private Workflow m_workflow;
    private List<User> m_users;
    private List<Group> m_groups;
    private List<WorkflowTransitionPermission> m_transitions;
    private boolean m_useRelease;

    /**
     * Creates an empty permission for the given workflow.
     *
     * @param workflow The Workflow for this Permission
     */
    public WorkflowPermissionImpl(Workflow workflow) {
        m_workflow = workflow;

        m_users = new LinkedList<User>();
        m_groups = new LinkedList<Group>();
        m_transitions = new LinkedList<WorkflowTransitionPermission>();
    }

    /**
     * This constructor is used to create an object from an attribute.
     * The structure of the attribute has to be the following:
     *
     * <code>
     * a
     * w[workflowId]
     * (-r)
     * (-u[userId])*
     * (-g[groupId])*
     * (-t[transitionName])*
     * </code>
     *
     * @param containerStore the container StoreElement.
     * @param attribute      the attribute in the string format.
     */
    public WorkflowPermissionImpl(DefaultStoreElement containerStore, String attribute) {
        m_users = new LinkedList<User>();
        m_groups = new LinkedList<Group>();
        m_transitions = new LinkedList<WorkflowTransitionPermission>();

        UserStorage userStorage = containerStore.getConnection().getService(AdminService.class).getUserStorage();

        // The attribute is split on '-' only, so a token holding a '-' would be cut in two. Tokens
        // are matched by their first letter; a token with an unknown first letter is ignored.
        for (StringTokenizer st = new StringTokenizer(attribute, "-"); st.hasMoreTokens(); ) {
            String token = st.nextToken().trim();

            if (token.startsWith("u")) {
                // This throws NumberFormatException if the token has no numeric part, for example
                // "u" alone.
                Long id = new Long(token.substring(1));
                User u = userStorage.getUserByID(id);
                if (u != null) {
                    m_users.add(u);
                }
            } else if (token.startsWith("g")) {
                long id = Long.parseLong(token.substring(1));
                List<Group> groups = containerStore.getProject().getGroups();
                // Only the first group with a matching id is taken. A group id that is not in the
                // project adds nothing.
                for (Group g : groups) {
                    if (g.getId() == id) {
                        m_groups.add(g);
                        break;
                    }
                }
            } else if (token.startsWith("t") && m_workflow != null) {
                m_transitions.add(new WorkflowTransitionPermissionImpl(m_workflow, token));
            } else if (token.startsWith("w")) {
                long workflowId = Long.parseLong(token.substring(1));
                UserService us = containerStore.getUserService();
                // A workflow id that cannot be resolved aborts parsing with an exception, while an
                // unknown user or group id is silently skipped.
                m_workflow = us.getTemplateStore().getWorkflowById(workflowId);
                if (m_workflow == null) {
                    throw new IllegalStateException("Workflow " + workflowId + " not found!");
                }
            } else if (token.startsWith("a")) {
                m_workflow = null;
            } else if (token.startsWith("r")) {
                m_useRelease = true;
            }
        }
    }

    /**
     * Getter method for associated Workflow.
     *
     * @return The associated Workflow object
     */
    public Workflow getWorkflow() {
        return m_workflow;
    }

    /**
     * Getter method for array of <code>User</code>'s that are allowed to change the status of
     * workflows.
     *
     * @return An array of <code>User</code>'s
     */
    public User[] getAllowedUsers() {
        return m_users.toArray(new User[m_users.size()]);
    }

    /**
     * Getter method for array of <code>Group</code>'s that are allowed to change the status of
     * workflows.
     *
     * @return An array of <code>Group</code>'s
     */
    public Group[] getAllowedGroups() {
        return m_groups.toArray(new Group[m_groups.size()]);
    }

    /**
     * Method to forbid a User to change the status of that/these Workflow(s).
     *
     * @param user The <code>User</code>'s entry in the Allowed list to remove
     */
    public void forbidUser(User user) {
        m_users.remove(user);
    }

    /**
     * Adds a <code>User</code> to the Allowed list of <code>User</code>'s
     */
    public void allowUser(User user) {
        // Duplicates are kept out here, but setAllowedUsers and setAllowedGroups add arrays as
        // given, duplicates included.
        if (!m_users.contains(user)) {
            m_users.add(user);
        }
    }

    /**
     * Method to forbid a Group to change the status of that/these Workflow(s).
     *
     * @param group The <code>Group</code>'s entry in the Allowed list to remove
     */
    public void forbidGroup(Group group) {
        m_groups.remove(group);
    }

    /**
     * Adds a <code>Group</code> to the Allowed list of <code>Group</code>'s
     */
    public void allowGroup(Group group) {
        if (!m_groups.contains(group)) {
            m_groups.add(group);
        }
    }

    /**
     * Getter method for array of <code>WorkflowTransitionPermissions</code>'s that may exist.
     *
     * @return An array of non null <code>WorkflowTransitionPermission</code>'s
     */
    public WorkflowTransitionPermission[] getTransitionPermissions() {
        // The result is a copy, so changing the array does not change this permission.
        WorkflowTransitionPermission[] result = new WorkflowTransitionPermission[m_transitions.size()];
        return m_transitions.toArray(result);
    }

    /**
     * Returns the <code>WorkflowTransitionPermission</code> for the given transition, creating
     * and adding a new one if none exists yet.
     *
     * @param transition The <code>Transition</code> whose permission is requested
     * @return A non null <code>WorkflowTransitionPermission</code>
     */
    public WorkflowTransitionPermission getTransitionPermission(Transition transition) {
        // try to find it
        for (WorkflowTransitionPermission permission : m_transitions) {
            if (permission.getTransition().equals(transition)) {
                return permission;
            }
        }

        // not found, so create and add a new one
        WorkflowTransitionPermissionImpl permission = new WorkflowTransitionPermissionImpl(transition);
        // The new permission is added as a side effect, so even a read-only lookup changes the
        // list and later output of toString.
        m_transitions.add(permission);

        return permission;
    }

    /**
     * Remove a <code>WorkflowTransitionPermission</code> completely.
     *
     * @param transition the <code>Transition</code> from which the
     *                   <code>WorkflowTransitionPermission</code> should be removed.
     */
    public void removeTransitionPermission(Transition transition) {
        Iterator it = m_transitions.iterator();
        while (it.hasNext()) {
            WorkflowTransitionPermission permission = (WorkflowTransitionPermission) it.next();
            if (permission.getTransition().equals(transition)) {
                it.remove();
            }
        }
    }

    /**
     * Method to set the array of WorkflowTransitionPermission's to the one given.
     *
     * @param permissions the new array of workflow transition permissions
     */
    public void setTransitionPermissions(WorkflowTransitionPermission[] permissions) {
        m_transitions.clear();
        m_transitions.addAll(Arrays.asList(permissions));
    }

    /**
     * Removes all of the <code>WorkflowTransitionPermission</code>'s completely in case no
     * <code>WorkflowTransitionPermission</code> has been set. So the default permission is
     * the <code>WorkflowPermission</code> defined.
     */
    public void removeAllTransitionPermissions() {
        m_transitions.clear();
    }

    /**
     * True if the Workflow is NULL
     *
     * @return True if all Workflow's are desired
     */
    public boolean allWorkflows() {
        return (m_workflow == null);
    }

    /**
     * Set the allowed <code>Users</code> to the given array of <code>Users</code>.
     *
     * @param users the array of <code>Users</code> that is going to replace the current users
     */
    public void setAllowedUsers(User[] users) {
        m_users.clear();
        m_users.addAll(Arrays.asList(users));
    }

    /**
     * Set the allowed <code>Groups</code> to the given array of <code>Groups</code>.
     *
     * @param groups the array of <code>Groups</code> that is going to replace the current groups
     */
    public void setAllowedGroups(Group[] groups) {
        m_groups.clear();
        m_groups.addAll(Arrays.asList(groups));
    }

    /**
     * Returns the String representation of this object.
     * <p>
     * The String representation looks like this (square-parenthesis stand for an optional
     * attribute):
     * <p>
     * a/w + '-'[+ user]* + '-'[+ group]* + '-'[+ transition]*
     * <p>
     * u -> User, g -> Group, t -> Transition, w -> Workflow, a -> all Workflows, r -> Release
     *
     * @return string representation of this object
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        // The output follows the layout the attribute constructor parses. Example: workflow 12,
        // release, user 5 and group 7 give "w12-r-u5-g7". With no workflow, the output starts with
        // "a" instead.
        if (m_workflow != null) {
            buffer.append('w').append(m_workflow.getWorkflowId());
        } else {
            buffer.append('a');
        }
        if (m_useRelease) {
            buffer.append('-').append('r');
        }

        for (User user : m_users) {
            buffer.append('-').append('u').append(user.getId());
        }
        for (Group group : m_groups) {
            buffer.append('-').append('g').append(group.getId());
        }
        // Each transition permission writes its own token. The parser hands tokens starting with
        // "t" back to WorkflowTransitionPermissionImpl.
        for (WorkflowTransitionPermission transition : m_transitions) {
            buffer.append('-').append(transition.toString());
        }

        return buffer.toString();
    }

    /**
     * Check if a User is allowed to use the current Workflow
     *
     * @param user the User to check
     * @return the permission status of the given User
     */
    public boolean isUserAllowed(User user) {
        // A user is allowed if listed directly or if a member of any listed group. Transition
        // permissions are not checked here.
        if (m_users.contains(user)) {
            return true;
        }
        for (Group group : m_groups) {
            if (group.isMember(user)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the state "use release permission" for this object.
     *
     * @return true if this permission is used for release state developments otherwise false
     */
    public boolean useReleasePermission() {
        return m_useRelease;
    }

    /**
     * Sets a flag, whether this permission is used only for release state developments.
     *
     * @param use A boolean flag.
     */
    public void setUseReleasePermission(boolean use) {
        m_useRelease = use;
    }

    /**
     * Clones this <code>WorkflowPermission</code> object. The clone refers to the same Workflow
     * and the same users and groups; the transition permissions are cloned.
     *
     * @return a clone of this object
     */
    public WorkflowPermission clone() {
        // Users and groups are the same objects in a new list. Each transition permission is
        // cloned, so changing the clone's transitions does not affect this object.
        WorkflowPermissionImpl clone = new WorkflowPermissionImpl(m_workflow);
        clone.m_users.addAll(m_users);
        clone.m_groups.addAll(m_groups);
        for (WorkflowTransitionPermission transition : m_transitions) {
            clone.m_transitions.add(((WorkflowTransitionPermissionImpl) transition).clone());
        }
        clone.m_useRelease = m_useRelease;
        return clone;
    }
}
