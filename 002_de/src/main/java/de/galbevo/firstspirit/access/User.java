package de.galbevo.firstspirit.access;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.server.projectmanagement.ExternalGroupDTO;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Representation of a FirstSpirit users which is used to authenticate users etc.
 *
 */
public interface User extends Principal
{

	/**
	 * Fixed login of the built-in administrator account.
	 */
	String ADMIN_USER_NAME = "Admin";

	/**
	 * Returns the login name of the User.
	 */
	String getLoginName();

	/**
	 * Sets the login name of the User.
	 */
	void setLoginName(String loginName);

	/**
	 * Sets, unsets or modifies the login password of the User.
	 */
	void setLoginPassword(String password);

	/**
	 * Verifies the given password.
	 *
	 * @return <code>true</code> if the password is correct.
	 */
	boolean verifyPassword(String password);

	/**
	 * Returns the real name of the User.
	 */
	String getRealname();

	/**
	 * Sets the real name of the User.
	 */
	void setRealname(String realname);

	/**
	 * Returns the email address of the User.
	 */
	String getEMail();

	/**
	 * Sets the email address of the User.
	 */
	void setEMail(String eMail);

	/**
	 * Returns the phone number of the User.
	 */
	String getPhoneNumber();

	/**
	 * Sets the phone number of the User.
	 */
	void setPhoneNumber(String phoneNumber);

	/**
	 * Returns the abbreviation of the User.
	 */
	String getAbbreviation();

	/**
	 * Sets the abbreviation of the User.
	 */
	void setAbbreviation(String abbreviation);

	/**
	 * Returns if the User uses the LDAP mechanism..
	 */
	boolean isLDAPUser();

	/**
	 * Set, if the User is using the LDAP mechanism
	 */
	void setLDAPUser(boolean ldapUser);

	/**
	 * Returns the LDAP Section of the User.
	 */
	String getLDAPSection();

	/**
	 * Sets the LDAP Section of the User.
	 * The LDAP section has to be defined by a valid key.
	 *
	 * @see ServerConfiguration#getLDAPSections()
	 */
	void setLDAPSection(String ldapSection);

	/**
	 * Returns if the User belongs to the FirstSpirit Administrator group.
	 */
	boolean isAdmin();

	/**
	 * Returns if the User belongs to the FirstSpirit Administrator group (same as isAdmin).
	 */
	boolean isServerAdmin();

	/**
	 * Retrieves whether the user has admin privileges on the given {@link Project}.
	 */
	boolean isProjectAdmin(Project project);

	/**
	 * Returns if the User belongs to the FirstSpirit Administrator group.
	 */
	boolean getAdminMode() throws SecurityException;

	/**
	 * Sets the Administrator mode.
	 */
	void setAdminMode(boolean adminMode) throws SecurityException;

	/**
	 * Returns all extended MIME-type bindings of a user.
	 *
	 * @return Hashtable used to look up an application name with the corresponding extension as key.
	 * @see User#setUserBindings(Map)
	 */
	Map<String, String> getUserBindings();

	/**
	 * Sets all extended MIME-type bindings of a user.
	 *
	 * @param applicationUserBindings Hashtable used to look up an application name with the corresponding extension as key.
	 * @see User#getUserBindings()
	 */
	void setUserBindings(Map<String, String> applicationUserBindings);

	/**
	 * Returns all extended MIME-type bindings of a user regardless of the way of invocation.
	 *
	 * @return Hashtable used to look up an application name with the MIME-type as key.
	 * @see User#setFiletypeBindings(Map)
	 * @see User#setUserBindings(Map)
	 * @see User#getUserBindings()
	 */
	Map<String, String> getFiletypeBindings();

	/**
	 * Sets all extended MIME-type bindings of a user regardless of the way of invocation.
	 *
	 * @param applicationFiletypeBindings Hashtable used to look up an application name with the MIME-type as key.
	 * @throws IOException if any error occurs while writing to the storage medium.
	 * @see User#getFiletypeBindings()
	 * @see User#getUserBindings()
	 * @see User#setUserBindings(Map)
	 */
	void setFiletypeBindings(Map<String, String> applicationFiletypeBindings) throws IOException;

	/**
	 * Returns the name of the User.
	 */
	@Override
	String getName();

	/**
	 * Returns if the user/group is active.
	 */
	boolean isActive();

	/**
	 * Activates the user/group.
	 */
	void setActive(boolean active);

	/**
	 * Memberships held as external group records.
	 */
	@HideJavaDoc
	List<ExternalGroupDTO> getGroups();

}
