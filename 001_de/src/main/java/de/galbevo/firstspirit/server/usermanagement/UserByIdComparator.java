package de.galbevo.firstspirit.server.usermanagement;

import de.galbevo.firstspirit.access.admin.UserStorage;

import java.util.Comparator;
import java.util.Locale;

/**
 * Orders user ids by an attribute of the users; unknown users and missing values come last.
 */
class UserByIdComparator implements Comparator<Long> {

	private final UserManagerImpl _userManager;
	private final UserStorage.Order _orderBy;
	private final boolean _ascending;

	UserByIdComparator(final UserManagerImpl userManager, final UserStorage.Order orderBy, final boolean ascending) {
		_userManager = userManager;
		_orderBy = orderBy;
		_ascending = ascending;
	}

	@Override
	public int compare(final Long id1, final Long id2) {
		final int result;
		// Without an order, users are sorted by id.
		if (_orderBy == null || _orderBy == UserStorage.Order.ID) {
			result = id1.compareTo(id2);
		} else {
			final int byValue = compareValues(getValue(id1), getValue(id2));
			// Equal values fall back to the id, so two distinct ids never compare as equal.
			result = byValue != 0 ? byValue : id1.compareTo(id2);
		}
		// Negating also turns the nulls-last rule around, so unknown users and missing values come
		// first in descending order.
		return _ascending ? result : -result;
	}

	private static int compareValues(final String v1, final String v2) {
		if (v1 == null || v2 == null) {
			// Null sorts after any non-null value.
			return v1 == null ? (v2 == null ? 0 : 1) : -1;
		}
		return v1.compareTo(v2);
	}

	private String getValue(final Long id) {
		final UserDTO user = _userManager.getUserByID(id);
		if (user == null) {
			return null;
		}
		final String value;
		switch (_orderBy) {
			case ABBREVIATION:
				value = user.getAbbreviation();
				break;
			case EMAIL:
				value = user.getEMail();
				break;
			case LOGIN:
				value = user.getLoginName();
				break;
			// NAME and every other order compare the user name.
			default:
				value = user.getName();
				break;
		}
		// Lowercasing makes the order ignore case. A fixed locale keeps it independent of the
		// default locale.
		return value != null ? value.toLowerCase(Locale.ENGLISH) : null;
	}
}
