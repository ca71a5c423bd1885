/*
 * Change filter that accepts an editor only when that user is a member of one project group. The
 * group is looked up once from the project's groups when the filter is built, while each editor id
 * is resolved through the user storage on every check; if the group id matches no group, every
 * editor is rejected.
 */
package de.galbevo.firstspirit.server.search.store;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.admin.UserStorage;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.search.query.Role;
import de.galbevo.firstspirit.server.search.SearchEnvironment;

import java.util.List;

public class GroupChangeFilter extends UserChangeFilter {

  private final Group _group;

  private final UserStorage _userStorage;

  GroupChangeFilter(final SearchEnvironment env, final long from, final long until, final long groupId, final Role role) {
    super(env, from, until, groupId, role);
    _group = getGroupById(env.getProject().getGroups(), groupId);
    _userStorage = env.getUserService().getConnection().getService(AdminService.class).getUserStorage();
  }

  @Override
  protected boolean acceptEditor(long editorId) {
    if (_group != null) {
      final User user = getUser(editorId);
      if (user != null) {
        return _group.isMember(user);
      }
    }
    return false;
  }

  /**
   * Returns null for unknown ids, which acceptEditor treats as no match.
   */
  private User getUser(long id) {
    return _userStorage.getUserByID(id);
  }

  private static Group getGroupById(final List<Group> groups, final long groupId) {
    for (final Group group : groups) {
      if (group.getId() == groupId) {
        return group;
      }
    }
    return null;
  }
}
