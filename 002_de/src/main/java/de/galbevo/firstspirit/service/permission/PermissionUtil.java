/*
 * Turns selected and deselected group paths into group sets, converts paths to groups, and
 * converts priorities between ints and strings. Priorities are the ordinals of the Priority enum,
 * so ALLOW is 0 and DENY is 1. normalize classifies each group with an id under a GroupRoot by its
 * own path or by its nearest listed ancestor. It then uses the priority to settle groups that
 * share an id but land on both sides.
 */
package de.galbevo.firstspirit.service.permission;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.service.permission.groups.Group;
import de.galbevo.firstspirit.service.permission.groups.GroupRoot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Utility-class
 * PermissionUtil offers some methods for handling groups and priorities.
 *
 *
 */

public class PermissionUtil
{
	private static final Class<?> LOGGER = PermissionUtil.class;

	public static final int ALLOW_PRIORITY = Priority.ALLOW.ordinal();
	public static final int DENY_PRIORITY = Priority.DENY.ordinal();

	public static final int DEFAULT_PRIORITY = Priority.defaultPriority().ordinal();

	/**
	 * Sorts selected and deselected groups according to current priority.
	 *
	 * @param selected     paths
	 * @param deselected   paths
	 * @return Group[][] array of selected and deselected.
	 */
	public static Group[][] normalize(GroupRoot root, Collection<String> selected, Collection<String> deselected, int priority)
	{
		//covering null group-root
		if (root == null)
		{
			// A null root yields two empty arrays instead of failing.
			Logging.logWarning("normalize called on <null>", LOGGER);

			Group[][] result = new Group[2][];
			result[0] = new Group[0];
			result[1] = new Group[0];

			return result;
		}

		Set<Group> selectedGroups = new HashSet<Group> ();
		Set<Group> deselectedGroups = new HashSet<Group> ();
		final Set<String> selectedIds = new HashSet<String>();
		final Set<String> deselectedIds = new HashSet<String>();

		for (Group group : root.getAllChildren())
		{
			// Groups without an id are skipped and appear in neither result.
			if (!group.hasId())
			{
				continue;
			}

			String path = group.getPath();

			// A path listed in both collections counts as selected, since selected is checked
			// first.
			if (selected.contains(path))
			{
				selectedGroups.add(group);
				selectedIds.add(group.getId());
			}
			else if (deselected.contains(path))
			{
				deselectedGroups.add(group);
				deselectedIds.add(group.getId());
			}
			else
			{
				boolean found = false;

				//sucht über alle vorgänger eintrag in selected/deselected
				for (Group parent = group.getParent(); parent != null && !found; parent = parent.getParent())
				{
					if (!parent.hasId())
					{
						continue;
					}

					String parentPath = parent.getPath();

					if (selected.contains(parentPath))
					{
						selectedGroups.add(group);
						selectedIds.add(group.getId());
						found = true;
					}
					else if (deselected.contains(parentPath))
					{
						deselectedGroups.add(group);
						deselectedIds.add(group.getId());
						found = true;
					}
				}

				// A group with no listed path on itself or on any ancestor defaults to deselected.
				if (!found)
				{
					deselectedGroups.add(group);
					deselectedIds.add(group.getId());
				}

			}
		}

		// ALLOW drops from the deselected set any group whose id also appears among the selected;
		// DENY does the reverse; any other value keeps both sets as built.
		if (priority == ALLOW_PRIORITY)
		{
			for (Iterator<Group> iterator = deselectedGroups.iterator(); iterator.hasNext(); )
			{
				Group group = iterator.next();

				if (selectedIds.contains(group.getId()))
				{
					iterator.remove();
				}
			}
		}
		else if (priority == DENY_PRIORITY)
		{
			for (Iterator<Group> iterator = selectedGroups.iterator(); iterator.hasNext(); )
			{
				Group group = iterator.next();

				if (deselectedIds.contains(group.getId()))
				{
					iterator.remove();
				}
			}
		}
		Group[][] result = new Group[2][2];

		result[0] = selectedGroups.toArray(new Group[selectedGroups.size()]);
		result[1] = deselectedGroups.toArray(new Group[deselectedGroups.size()]);

		return result;
	}

	/**
	 * utility-method converts the given paths to groups, skipping unknown paths
	 *
	 * @param paths    to convert
	 * @return array of group-objects
	 */
	public static Group[] getGroups(GroupRoot root, Collection<String> paths)
	{
		List<Group> result = new ArrayList<Group>();

		for (String path : paths)
		{
			// Paths unknown to the root are dropped, while the order and duplicates of the input
			// are kept.
			Group group = root.getGroupByPath(path);

			if (group != null)
			{
				result.add(group);
			}
		}

		return result.toArray(new Group[result.size()]);
	}

	/**
	 * returns the priority as string
	 */
	public static String priorityToString(int priority)
	{
		// Any value other than ALLOW_PRIORITY is rendered with deny first.
		if (priority == ALLOW_PRIORITY)
		{
			return "allow, deny";
		}
		else
		{
			return "deny, allow";
		}
	}

	/**
	 * parses the priority-string and return the priority as integer
	 */
	public static int parsePriority(String priority)
	{
		if (priority != null && priority.length() > 0)
		{
			// The first token equal to allow or deny, ignoring case and spaces, wins: "Deny,
			// Allow" gives DENY and "x,allow" gives ALLOW; null, empty or unmatched input gives
			// DEFAULT_PRIORITY.
			for (StringTokenizer st = new StringTokenizer(priority.toLowerCase(Locale.ENGLISH).trim(), ","); st.hasMoreTokens(); )
			{
				String token = st.nextToken().trim();

				if (token.equals("allow"))
				{
					return ALLOW_PRIORITY;
				}
				else if (token.equals("deny"))
				{
					return DENY_PRIORITY;
				}
			}
		}

		return DEFAULT_PRIORITY;

	}
}
