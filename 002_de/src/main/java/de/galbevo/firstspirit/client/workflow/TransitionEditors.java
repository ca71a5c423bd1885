/*
 * Works out which users and groups may act as editors once a workflow transition has been taken,
 * and which of them start out selected. The constructor collects the transitions leaving the
 * states that follow the transition's target activity, and every later permission check is made
 * against those. Allowed principals and default selections are computed lazily, once, on first
 * access. The allowed user set can later be widened with each project user who may fire one of
 * those transitions. The selection sets are handed out live and can be replaced through update
 * from comma-separated id lists.
 */
package de.galbevo.firstspirit.client.workflow;

import de.galbevo.firstspirit.access.Principal;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.server.taskmanagement.ServerTask;
import de.galbevo.firstspirit.server.usermanagement.Users;
import de.galbevo.firstspirit.workflow.model.Activity;
import de.galbevo.firstspirit.workflow.model.State;
import de.galbevo.firstspirit.workflow.model.Transition;
import de.galbevo.firstspirit.workflow.model.WorkflowElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class TransitionEditors
{
  private final StoreElement _storeElement;
  private final Task _task;
  private final Transition _transition;
  /**
   * Selections are kept as login and group names, so getSelectedUsers and getSelectedGroups map
   * them back to objects through the allowed sets.
   */
  private final Set<String> _selectedUserLogins;
  private final Set<String> _selectedGroupNames;
  private final Set<User> _allowedUsers;
  private final Set<Group> _allowedGroups;
  private final List<Transition> _futureTransitions;

  /**
   * Each flag is set once by calculateSelections or calculateAllowedUsers so each computation runs
   * only once per instance; nothing resets them.
   */
  private boolean _selectionsCalculated;
  private boolean _allowedUsersCalculated;

  public TransitionEditors(StoreElement storeElement, Task task, Transition transition)
  {
    _storeElement = storeElement;
    _task = task;
    _transition = transition;

    _selectedGroupNames = new HashSet<String>();
    _selectedUserLogins = new HashSet<String>();
    _allowedUsers = new HashSet<User>();
    _allowedGroups = new HashSet<Group>();

    _selectionsCalculated = false;
    _allowedUsersCalculated = false;

    _futureTransitions = new ArrayList<Transition>();
    // Only an Activity target yields future transitions; for any other target the list stays empty
    // and isAllowed(User) finds no transition to check.
    WorkflowElement target = _transition.getTarget();
    if (target instanceof Activity)
    {
      Activity activity = (Activity)target;
      List<? extends Transition> targetTransitions = activity.getTargetTransitions();
      for (Transition targetTransition : targetTransitions)
      {
        // The cast requires each transition leaving the activity to end in a State; the
        // transitions leaving that state are what the chosen editors will later perform.
        State targetState = (State) targetTransition.getTarget();
        if (targetState != null)
        {
          _futureTransitions.addAll(targetState.getTargetTransitions());
        }
      }
    }
  }

  private void calculateSelections()
  {
    if (!_selectionsCalculated)
    {
      // The allowed principals come from the server task for the future transitions and are split
      // by type; principals that are neither User nor Group are dropped.
      final Collection<Principal> principals = ((ServerTask) _task).getAllowedPrincipals(_storeElement, _futureTransitions);
      for (Principal principal : principals)
      {
        if (principal instanceof User)
        {
          _allowedUsers.add((User)principal);
        }
        else if (principal instanceof Group)
        {
          _allowedGroups.add((Group) principal);
        }
      }

      final List<String> noEditorGroupNames = _transition.getNoEditorGroups();
      final List<Group> noEditorGroups = new ArrayList<Group>(noEditorGroupNames.size());

      // collect the no-editor groups; if the "Everyone" group is one of them, nothing gets selected
      for (Group group : _task.getProject().getGroups())
      {
        if (noEditorGroupNames.contains(group.getName()))
        {
          // Returning here leaves both selection sets empty while the allowed sets are already
          // filled, and still marks the work as done.
          if (group.isEveryone())
          {
            _selectionsCalculated = true;
            return;
          }
          noEditorGroups.add(group);
        }
      }

      // A group is selected by default unless its name is on the no-editor list.
      for (final Group group : _allowedGroups)
      {
        if (!noEditorGroupNames.contains(group.getName()))
        {
          _selectedGroupNames.add(group.getName());
        }
      }

      for (User user : _allowedUsers)
      {
        // Super admins are never preselected; any other user is skipped if a member of at least
        // one no-editor group.
        if (!Users.isSuperAdmin(user))
        {
          boolean selectUser = true;
          for (Group group : noEditorGroups)
          {
            if (group.isMember(user))
            {
              selectUser = false;
              break;
            }
          }
          if (selectUser)
          {
            _selectedUserLogins.add(user.getLoginName());
          }
        }
      }
      _selectionsCalculated = true;
    }
  }

  private void calculateAllowedUsers()
  {
    // Selections must be fixed before the allowed users are widened, otherwise the extra project
    // users would also become preselected.
    calculateSelections();
    if (!_allowedUsersCalculated)
    {
      final ServerTask task = (ServerTask) _task;
      for (final User user : task.getProject().getUsers())
      {
        // isAllowed runs while the flag is still false, so it falls back to the per-transition
        // permission check instead of trusting the set.
        if (!Users.isSuperAdmin(user) && !_allowedUsers.contains(user) && isAllowed(user))
        {
          _allowedUsers.add(user);
        }
      }
      _allowedUsersCalculated = true;
    }
  }

  public boolean isAllowed(Principal principal)
  {
    if (principal instanceof User)
    {
      return isAllowed((User) principal);
    }
    else if (principal instanceof Group)
    {
      return isAllowed((Group) principal);
    }
    else
    {
      return false;
    }
  }

  public boolean isAllowed(User user)
  {
    final boolean contained = _allowedUsers.contains(user);
    // Once the full set is built, membership alone decides; before that, a user not yet in the set
    // is tested against each future transition and the first permitted one returns true.
    if (_allowedUsersCalculated || contained)
    {
      return contained;
    }
    else
    {
      for (final Transition t : _futureTransitions)
      {
        if (((ServerTask) _task).isTransitionAllowed(_task.getProject(), _storeElement, t, user))
        {
          return true;
        }
      }
      return false;
    }
  }

  public boolean isAllowed(Group group)
  {
    return getAllowedGroups().contains(group);
  }

  /**
   * The returned sets are the internal ones, so changes made by a caller or by update are seen by
   * all later calls.
   */
  public Set<String> getSelectedUserLogins()
  {
    calculateSelections();
    return _selectedUserLogins;
  }

  public Set<String> getSelectedGroupNames()
  {
    calculateSelections();
    return _selectedGroupNames;
  }

  public Set<User> getAllowedUsers()
  {
    calculateAllowedUsers();
    return _allowedUsers;
  }

  public Set<Group> getAllowedGroups()
  {
    calculateSelections();
    return _allowedGroups;
  }

  public User[] getAllowedUsersArray()
  {
    calculateAllowedUsers();
    return _allowedUsers.toArray(new User[_allowedUsers.size()]);
  }

  public Group[] getAllowedGroupsArray()
  {
    calculateSelections();
    return _allowedGroups.toArray(new Group[_allowedGroups.size()]);
  }

  /**
   * Only allowed users whose login is in the selection are returned, in set iteration order.
   */
  public List<User> getSelectedUsers()
  {
    calculateSelections();
    List<User> result = new ArrayList< User >( _selectedUserLogins.size() );
    for (final User user : _allowedUsers)
    {
      if (_selectedUserLogins.contains(user.getLoginName()))
      {
        result.add(user);
      }
    }
    return result;
  }

  public List<Group> getSelectedGroups()
  {
    calculateSelections();
    List<Group> result = new ArrayList< Group >( _selectedGroupNames.size() );
    for (final Group group : _allowedGroups)
    {
      if (_selectedGroupNames.contains(group.getName()))
      {
        result.add(group);
      }
    }
    return result;
  }

  /**
   * Replaces both selections from comma-separated id lists; for example groupIdString "12, 7"
   * selects the allowed groups with ids 12 and 7, ids with no allowed match are ignored, and a
   * null or empty string clears that selection.
   */
  public void update(final String groupIdString, final String userIdString)
  {
    Group group;
    User user;

    calculateSelections();

    // select the groups that are allowed and switched on
    if ((groupIdString != null) && (groupIdString.length() > 0))
    {
      List<Long> ids = new ArrayList<Long>();
      final StringTokenizer st = new StringTokenizer(groupIdString, ",");
      while (st.hasMoreTokens())
      {
        // A token that is not a number after trimming makes Long.parseLong throw
        // NumberFormatException, and since clearing comes after parsing, that selection is left
        // unchanged.
        ids.add(Long.parseLong(st.nextToken().trim()));
      }
      _selectedGroupNames.clear();
      for (final Iterator<Group> iGroup = _allowedGroups.iterator(); iGroup.hasNext();)
      {
        group = iGroup.next();
        if (ids.contains(group.getId()))
        {
          _selectedGroupNames.add(group.getName());
        }
      }
    }
    else
    {
      _selectedGroupNames.clear();
    }

    // select the users that are allowed and switched on
    if ((userIdString != null) && (userIdString.length() > 0))
    {
      List<Long> ids = new ArrayList<Long>();
      final StringTokenizer st = new StringTokenizer(userIdString, ",");
      while (st.hasMoreTokens())
      {
        ids.add(Long.parseLong(st.nextToken().trim()));
      }
      _selectedUserLogins.clear();
      // Users are matched against the allowed set as it is now, which includes the widened users
      // only if calculateAllowedUsers has already run.
      for (final Iterator<User> iUser = _allowedUsers.iterator(); iUser.hasNext();)
      {
        user = iUser.next();
        if (ids.contains(user.getId()))
        {
          _selectedUserLogins.add(user.getLoginName());
        }
      }
    }
    else
    {
      _selectedUserLogins.clear();
    }
  }

}
