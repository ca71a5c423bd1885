/*
 * Checked exception for a login name that already exists, carrying that name and a suggested
 * alternative.
 */
package de.galbevo.firstspirit.access;

import de.galbevo.common.HideJavaDoc;

public class DuplicateUserException
		extends Exception {

	private static final long serialVersionUID = 9046349188149864780L;

	private final String _loginName;
	private final String _suggestion;

	@HideJavaDoc
	public DuplicateUserException(final String loginName, final String suggestion) {
		// Example: loginName "anna" gives the message User "anna" already exists on the server!; a
		// null name appears as "null".
		super("User \"" + loginName + "\" already exists on the server!");
		_loginName = loginName;
		_suggestion = suggestion;
	}

	public String getSuggestion() {
		return _suggestion;
	}

	public String getLoginName() {
		return _loginName;
	}

}
