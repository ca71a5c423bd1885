/*
 * Defines the sort criteria offered by the search dialog and builds comparators over IDProvider
 * elements for them. Each constant carries a localized label read from the resource bundle once,
 * when the enum is first loaded. getComparator returns a comparator that puts folders before
 * non-folders and then compares by the chosen criterion, with the ascending flag flipping the
 * sign. The user-based criteria resolve users through helpers and compare them by a
 * UserCompareMode. Editor lookups by id go through a static cache shared by every comparator.
 */
package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.admin.UserStorage;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.dialog.SmartName;
import de.galbevo.firstspirit.client.dialog.UserCompareMode;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Basic sort criteria.
 */
enum SortCriterion
{
  NAME(CMSResourceBundle.getResourceBundle().getString("global_Name")),
  CREATION_DATE(CMSResourceBundle.getResourceBundle().getString("fs-resource.global_CreationDate")),
  MODIFICATION_DATE(CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.client.dialog.search.SortCriterion_ModificationDate")),
  CREATOR(CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.client.dialog.search_Creator")),
  LAST_MODIFIER(CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.client.dialog.search.SortCriterion_LastModifier"));

  private String _label;

  SortCriterion(final String label)
  {
    _label = label;
  }

  public String getLabel()
  {
    return _label;
  }

  /**
   * Folders come first in both directions, because those two checks run before multi is applied.
   */
  public static Comparator<IDProvider> getComparator(final SpecialistsBroker broker, final SortCriterion sortCriterion, final boolean ascending, final UserCompareMode userCompareMode)
  {
    return new Comparator<IDProvider>()
    {
      @Override
      public int compare(final IDProvider a, final IDProvider b)
      {
        if (a.isFolder() && !b.isFolder())
        {
          return -1;
        }

        if (!a.isFolder() && b.isFolder())
        {
          return 1;
        }

        final int multi = ascending ? 1 : -1;
        // For creation date and creator, a Dataset is judged by its parent. Name, modification
        // date and last modifier still use the element itself.
        final IDProvider a1 = a instanceof Dataset ? a.getParent() : a;
        final IDProvider b1 = b instanceof Dataset ? b.getParent() : b;
        switch (sortCriterion)
        {
          case NAME:
          {
            final String displayNameA = getDisplayName(broker, a);
            final String displayNameb = getDisplayName(broker, b);

            // When only one side has a value, the result is multi, so the side with a value counts
            // as greater. Ascending puts elements without a name first, and descending puts them
            // last. When both are null, the case breaks and compare returns 0.
            if(displayNameA != null && displayNameb != null)
            {
              return multi * displayNameA.compareToIgnoreCase(displayNameb);
            }
            else if(displayNameA != null)
            {
              return multi;
            }
            else if(displayNameb != null)
            {
              return multi * -1;
            }
            break;
          }
          case CREATION_DATE:
          {
            final Date dateA = getCreatedDate(a1);
            final Date dateB = getCreatedDate(b1);

            if(dateA != null && dateB != null)
            {
              return multi * dateA.compareTo(dateB);
            }
            else if(dateA != null)
            {
              return multi;
            }
            else if(dateB != null)
            {
              return multi * -1;
            }
            break;
          }
          case MODIFICATION_DATE:
          {
            // Compares the revision commit-or-creation times as longs, so equal timestamps return
            // 0 before the sign is applied.
            return multi * Long.valueOf(a.getRevision().getCommitOrCreationTime()).compareTo(Long.valueOf(b.getRevision().getCommitOrCreationTime()));
          }
          case CREATOR:
          {
            return compareUsers(getCreatedBy(a1), getCreatedBy(b1), userCompareMode, multi);
          }
          case LAST_MODIFIER:
          {
            return compareUsers(getUser(broker, a.getRevision().getEditorId()), getUser(broker, b.getRevision().getEditorId()), userCompareMode, multi);
          }
        }

        return 0;
      }
    };
  }

  private static Date getCreatedDate(final IDProvider element)
  {
    if (element instanceof DefaultStoreElement)
    {
      return ((DefaultStoreElement) element).getCreatedDate();
    }
    return null;
  }

  private static User getCreatedBy(final IDProvider element)
  {
    if (element instanceof DefaultStoreElement)
    {
      return ((DefaultStoreElement) element).getCreatedBy();
    }
    return null;
  }

  /**
   * An editor id of 0 means no user and yields null without a lookup. For any other id, the cache
   * is checked first. On a miss, the user is fetched from the admin service's user storage and the
   * result is stored under its id.
   */
  private static User getUser(final SpecialistsBroker broker, final long id)
  {
    if(id == 0)
    {
      return null;
    }
    User user = _users.get(id);
    if(user == null)
    {
      final AdminService adminService = broker.requireSpecialist(ServicesBroker.TYPE).getService(AdminService.class);
      final UserStorage userStorage = adminService.getUserStorage();
      user = userStorage.getUserByID(id);
      _users.put(id, user);
    }
    return user;
  }

  /**
   * Null users are ordered like the date cases: a present user counts as greater, before multi is
   * applied. If both users are present but the mode is not one of the three cases below, the
   * method falls through to 0.
   */
  private static int compareUsers(final User userA, final User userB, final UserCompareMode userCompareMode, final int multi)
  {
    if(userA != null && userB != null)
    {
      switch(userCompareMode)
      {
        case LOGIN:
        {
          return multi * userA.getLoginName().compareTo(userB.getLoginName());
        }
        case REALNAME:
        {
          return multi * userA.getRealname().compareTo(userB.getRealname());
        }
        case SMART_REALNAME:
        {
          // Both real names are wrapped in SmartName, and the order comes from that type's
          // compareTo.
          final SmartName n1 = new SmartName(userA.getRealname());
          final SmartName n2 = new SmartName(userB.getRealname());
          return multi * n1.compareTo(n2);
        }
      }
    }
    else if(userA != null)
    {
      return multi;
    }
    else if(userB != null)
    {
      return multi * -1;
    }
    return 0;
  }

  private static String getDisplayName(final SpecialistsBroker broker, final IDProvider element)
  {
    return broker.requireSpecialist(UIAgent.TYPE).getDisplayName(element);
  }

  /**
   * A static HashMap keyed by user id, which lives for the lifetime of the class.
   */
  private static Map<Long, User> _users = new HashMap<Long, User>();
}
