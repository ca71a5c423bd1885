package de.galbevo.firstspirit.client.dialog;

import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;

/**
 * How users are shown and sorted: by login, by real name, or by real name as "surname, first name".
 */
public enum UserCompareMode {
	LOGIN {
		@Override
		public String getDisplayName(final User user) {
			return user.getLoginName();
		}
	},
	REALNAME {
		@Override
		public String getDisplayName(final User user) {
			return user.getRealname();
		}
	},
	SMART_REALNAME {
		@Override
		public String getDisplayName(final User user) {
			final SmartName name = new SmartName(user.getRealname());
			// Without a first name, only the surname is shown and there is no comma. For example,
			// first name "A" and surname "B" give "B, A".
			return name.getFirstName().length() > 0 ? name.getSurname() + ", " + name.getFirstName() : name.getSurname();
		}
	};

	/**
	 * @return the user's name in this mode
	 */
	public abstract String getDisplayName(User user);

	/**
	 * @param loginName the login name of a user whose user object is not at hand
	 * @return the login name, the only name known
	 */
	public String getDisplayName(final String loginName) {
		// All modes give the same result here, because only the login name is known.
		return loginName;
	}

	public String getLabel() {
		// The resource key is built from the constant's name, so renaming a constant needs a
		// matching resource entry.
		return CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.client.dialog.UserCompareMode_" + name());
	}
}
