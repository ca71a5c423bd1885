/*
 * Holds which users and groups may fire one workflow transition, and converts that permission to
 * and from a '+'-separated attribute string. The parsing constructor resolves user tokens through
 * the connection's admin service, group tokens against the workflow's project groups, and the
 * transition token against the workflow model. toString writes the same token format back, so a
 * parsed permission can be stored again. The allow, forbid and set methods edit two mutable lists,
 * which isUserAllowed and the array getters read.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowTransitionPermission;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.workflow.model.Transition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class WorkflowTransitionPermissionImpl implements WorkflowTransitionPermission,
        Cloneable {

    private Transition _transition = null;
    private List<User> _users = null;
    private List<Group> _groups = null;

    public WorkflowTransitionPermissionImpl(final Transition transition) {
        _transition = transition;
        _users = new ArrayList<User>();
        _groups = new ArrayList<Group>();
    }

    /**
     * Builds a permission from an attribute such as "t5+u12+g3": t5 sets transitionId 5, u12 looks
     * up user 12 and g3 adds the project group with ID 3. Tokens are trimmed, and tokens with any
     * other first letter are skipped.
     */
    public WorkflowTransitionPermissionImpl(final Workflow workflow, String attribute) {

        if (workflow == null) {
            throw new NullPointerException("Workflow null!");
        }

        if (attribute == null) {
            throw new NullPointerException("Attribute null!");
        }
        final AdminService adminService = ((DefaultStoreElement)workflow).getConnection().getService(AdminService.class);
        _users = new ArrayList<User>();
        _groups = new ArrayList<Group>();
        // -1 means no t token was seen; in that case _transition stays null, and toString yields
        // an empty string.
        long transitionId = -1L;

        // tokens: "u<id>" = user, "g<id>" = group, "t<id>" = transition
        final StringTokenizer st = new StringTokenizer(attribute, "+");
        String token;

        while (st.hasMoreTokens()) {
            token = st.nextToken().trim();

            if (token.startsWith("u")) {

                // A bad user ID or a failed lookup is only logged, so the remaining tokens are
                // still parsed; an ID for which the lookup returns null is dropped.
                try {
                    final Long id = new Long(token.substring(1));
                    final User u = adminService.getUserStorage().getUserByID(id);
                    if (u != null) {
                        _users.add(u);
                    }
                } catch (Exception e) {
                    Logging.logError("Error parsing workflow transition permission - " + e, e, WorkflowTransitionPermissionImpl.class);
                }

            } else if (token.startsWith("g")) {
                final long id = Long.parseLong(token.substring(1));

                final List<Group> groups = workflow.getProject().getGroups();
                for (Group g : groups) {
                    if (g.getId() == id) {
                        _groups.add(g);
                        break;
                    }
                }

            } else if (token.startsWith("t")) {
                // When several t tokens appear, the last one wins.
                transitionId = Long.parseLong(token.substring(1));
            }
        }

        if (transitionId != -1) {
            final de.galbevo.firstspirit.workflow.model.Workflow model = workflow.getWorkflowModel();
            // If no transition in the model has this ID, _transition stays null.
            for (Iterator<? extends Transition> iterator = model.transitions(); iterator.hasNext();  ) {
                Transition t = iterator.next();
                if (t.getID() == transitionId) {
                    _transition = t;
                    break;
                }
            }
        }
    }

    @Override
    public Transition getTransition() {
        return _transition;
    }

    @Override
    public User[] getAllowedUsers() {
        final User[] result = new User[_users.size()];
        return _users.toArray(result);
    }

    @Override
    public Group[] getAllowedGroups() {
        final Group[] result = new Group[_groups.size()];
        return _groups.toArray(result);
    }

    @Override
    public void forbidUser(User user) {
        _users.remove(user);
    }

    @Override
    public void allowUser(User user) {
        // contains relies on User equality, so allowing the same user twice keeps one entry.
        if (!_users.contains(user)) {
            _users.add(user);
        }
    }

    @Override
    public void forbidGroup(Group group) {
        _groups.remove(group);
    }

    @Override
    public void allowGroup(Group group) {
        if (!_groups.contains(group)) {
            _groups.add(group);
        }
    }

    @Override
    public void setAllowedUsers(User[] users) {
        // Replaces rather than merges: earlier entries are dropped, and duplicates in the array
        // are kept.
        _users.clear();
        _users.addAll(Arrays.asList(users));
    }

    @Override
    public void setAllowedGroups(Group[] groups) {
        _groups.clear();
        _groups.addAll(Arrays.asList(groups));
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // Without a transition nothing is written, even when users or groups are set; with
        // transition 5, user 12 and group 3 the result is "t5+u12+g3".
        if (_transition != null) {
            buffer.append("t").append(_transition.getID());
            for (User user : _users) {
                buffer.append("+u").append(user.getId());
            }
            for (Group group : _groups) {
                buffer.append("+g").append(group.getId());
            }
        }

        return buffer.toString();
    }

    @Override
    public boolean isUserAllowed(final User user) {

        // Users match by login name, so a different User instance with the same login passes;
        // otherwise membership in any allowed group grants access.
        for (User u : _users) {
            if (u.getLoginName().equals(user.getLoginName())) {
                return true;
            }
        }

        for (Group group : _groups) {
            if (group.isMember(user)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public WorkflowTransitionPermission clone() {
        // The copy gets its own lists holding the same User and Group objects, so changes to the
        // clone's lists leave this instance unchanged.
        WorkflowTransitionPermissionImpl clone = new WorkflowTransitionPermissionImpl(_transition);
        clone._users.addAll(_users);
        clone._groups.addAll(_groups);
        return clone;
    }

}
