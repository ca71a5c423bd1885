/*
 * Keeps only results that the configured users or groups may access at the requested permission
 * levels. For a content result, the DTO is asked for a content entry that passes the permission
 * check, and the DTO is switched to that entry's id. Any other result is treated as a store
 * element result, and its element is checked directly. One granting user or group entry is enough.
 */
package de.galbevo.firstspirit.server.search.store;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.server.search.SearchEnvironment;
import de.galbevo.firstspirit.server.search.SearchResultDTO;

import java.util.Map;

public class PermissionSearchStage extends AbstractFilterStage<SearchResultDTO>
{
  private final Map<Group, Integer> _groupPermissions;
  private final Map<User, Integer> _userPermissions;


  PermissionSearchStage(
      final SearchEnvironment env,
      final Map<Group, Integer> groupPermissions,
      final Map<User, Integer> userPermissions)
  {
    super(env);
    _groupPermissions = groupPermissions;
    _userPermissions = userPermissions;
  }


  @Override
  protected boolean accept(final SearchResultDTO dto)
  {
    if (dto instanceof ContentResultDTO)
    {
      // Wraps isAllowed so the DTO can apply it to each candidate content entry.
      final Filter<Content2> permissionFilter = new Filter<Content2>()
      {
        private static final long serialVersionUID = 1L;


        public boolean accept(final Content2 element)
        {
          return isAllowed(element);
        }
      };
      final IDProvider element = ((ContentResultDTO) dto).getMatchingContent(getUserService(), permissionFilter);
      if (element != null)
      {
        ((ContentResultDTO) dto).setId(element.getId());
        return true;
      }
    }
    else
    {
      // Non-content results must be StoreElementResultDTO instances; elements that no longer
      // resolve are rejected.
      final IDProvider element = getStoreElement((StoreElementResultDTO) dto);
      if (element != null)
      {
        return isAllowed(element);
      }
    }
    return false;
  }


  private boolean isAllowed(final IDProvider element)
  {
    // User entries are checked first, then group entries, and with both maps empty nothing is
    // allowed. Each integer is passed unchanged to isAllowed on the element's permission for that
    // user or group.
    for (Map.Entry<User, Integer> entry : _userPermissions.entrySet())
    {
      final User user = entry.getKey();
      final Integer permission = entry.getValue();
      if (element.getPermission(user).isAllowed(permission))
        return true;
    }
    for (Map.Entry<Group, Integer> entry : _groupPermissions.entrySet())
    {
      final Group group = entry.getKey();
      final Integer permission = entry.getValue();
      if (element.getPermission(group).isAllowed(permission))
        return true;
    }
    return false;
  }
}
