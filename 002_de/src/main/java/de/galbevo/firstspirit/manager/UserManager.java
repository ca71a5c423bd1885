package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;
import de.galbevo.common.ServerAdminOnly;
import de.galbevo.firstspirit.access.DuplicateUserException;
import de.galbevo.firstspirit.access.admin.UserStorage;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.server.projectmanagement.GroupDTO;
import de.galbevo.firstspirit.server.usermanagement.AppPassword;
import de.galbevo.firstspirit.server.usermanagement.InvalidUserException;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;
import de.galbevo.firstspirit.server.usermanagement.UserStatisticDTO;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;

/**
 * Verwaltung der Benutzer.
 *
 */
@PublicManager
public interface UserManager {
  /**
   * Name des Managers
   */
  String NAME = "UserManager";

  /**
   * Login Name des Admin Benutzers
   */
  String ADMIN_USER_NAME = "Admin";

  /**
   * Passwort für den Admin Benutzer
   */
  String DEFAULT_ADMIN_PASSWORD = "Admin";

  /**
   * User id of the system user. Used for operations not initiated by a real user.
   */
  long SYSTEM_USER_ID = 0;

  /**
   * Login of the system user.
   */
  String SYSTEM_USER_NAME = "SYSTEM";

  /**
   * Login of the dummy user that represents deleted users.
   */
  String DELETED_USER_NAME = "{DELETED_USER}";

  /**
   * name of the folder to store user data in
   */
  String USERS_DIR = "users";

  /**
   * name of the file where users are stored
   */
  String USER_XML_FILE = "user.xml";

  /**
   * ID for application/website specific password settings.
   */
  long APP_PASSWORDS_ID = 1;

  /**
   * Key für den internen Adapter
   */
  String INTERNAL_ADAPTER = "";

  /**
   * Parameter name of the login user name.
   */
  String PARAM_LOGIN = "user";

  /**
   * Parameter name of the login password.
   */
  String PARAM_PASSWORD = "password";

  /**
   * Gibt an, ob der genannte Benutzer der Administrator ist.
   *
   * @param id Login-Id des zu prüfenden Benutzers
   * @return <code>true</code>, wenn der genannte Benutzer der Administrator ist, <code>false</code> ansonsten
   */
  boolean isAdminUser(long id);

  /**
   * Sets whether this user is a server admin (root).
   *
   * @param id the id of the user to set
   * @param serverAdmin server admin or not
   * @throws InvalidUserException if the user is invalid
   *
   */
  @ServerAdminOnly
  void setServerAdmin(long id, boolean serverAdmin) throws InvalidUserException;

  /**
   * Gibt das {@link de.galbevo.firstspirit.server.usermanagement.UserDTO} Objekt des Admin Benutzers zurück.
   * Hierbei bezieht sich der Admin Benutzer auf den Benutzer mit dem Login-Namen: {@link #ADMIN_USER_NAME}.
   *
   * @return das {@link de.galbevo.firstspirit.server.usermanagement.UserDTO} Objekt des Admin Benutzers
   */
  UserDTO getAdminUser();

  /**
   * Returns a list of id's that identifies groups to determine if an user is a server admin. The
   * FirstSpirit server is able to verify user credentials against an external directory server, if
   * this external server enables its own set of groups (eg. in ldap "cn=Standardportal Administrator").
   *
   * An user is a server admin if he contained in a group that is returned by this method.
   *
   * @return the external admin group id's
   */
  @ServerAdminOnly
  List<String> getExternalAdminGroups();

  /**
   * Returns a list of id's that identifies groups to determine if an user is a launcher admin. The
   * FirstSpirit server is able to verify user credentials against an external directory server, if
   * this external server enables its own set of groups (eg. in ldap "cn=Standardportal Administrator").
   *
   * @return the external launcher group id's
   */
  List<String> getExternalLauncherGroups();
  /**
   * Prüft die Gültigkeit der übergebenen Anmeldedaten.
   *
   * @param loginName Login-Name der Person
   * @param password  Passwort der Person
   * @return Person, falls Prüfung erfolgreich
   * @throws InvalidUserException Ist die Prüfung nicht erfolgreich, wird eine Exception geworfen
   */
  UserDTO validateUser(String loginName, String password) throws InvalidUserException;

  /**
   * Prüft die Gültigkeit des Benutzers der übergebenen Projektkonfiguration.
   */
  UserDTO validateUser(RemoteProjectConfiguration config) throws InvalidUserException;

  /**
   * Benutzer wird neu angelegt.
   *
   * @param login    Login-Name
   * @param password Passwort
   * @return das erzeugte neue Objekt
   * @throws de.galbevo.firstspirit.access.DuplicateUserException wenn der login-Name schon vergeben ist
   */
  UserDTO createUser(String login, String password) throws DuplicateUserException;

  /**
   * Benutzer wird gelöscht.
   *
   * @param id die id des zu löschenden benutzers
   * @return <code>true</code>, wenn der Benutzer existierte und gelöscht werden konnte
   */
  boolean deleteUser(long id);

  /**
   * Gibt den Benutzer mit Login-Id zurück,, oder <code>null</code>, wenn dieser nicht existiert.
   *
   * @param id das gesuchte Element
   * @return der dort gespeicherte benutzer, oder null, wenn es dort keinen benutzer gibt
   */
  UserDTO getUserByID(long id);

  /**
   * Gibt den Benutzer mit Login-Namen zurück oder <code>null</code>, wenn dieser
   * nicht existiert.
   *
   * @param login Login-Name das gesuchte Element
   * @return Objekt mit Daten des Benutzers
   */
  UserDTO getUserByLoginName(String login);

  /**
   * returns all users as a list
   *
   * @return alle users
   */
  @Deprecated
  List<UserDTO> getUsers();

  /**
   * Returns the ids of all users in storage order.
   */
  Long[] getUserIds();

  /**
   * Returns all user ids sorted by the given order, in ascending or descending direction.
   */
  Long[] getUserIds(final UserStorage.Order order, boolean ascending);

  /**
   * Returns the ids of deactivated users only.
   */
  Long[] getDeactivatedUserIds();

  /**
   * Returns deactivated user ids sorted by the given order and direction.
   */
  Long[] getDeactivatedUserIds(UserStorage.Order order, boolean ascending);

  /**
   * Returns the ids of the users matching the pattern; how the pattern is matched is defined by
   * the storage.
   */
  Long[] findUsers(final String pattern);

  /**
   * Same search as above, but with the result sorted by the given order and direction.
   */
  Long[] findUsers(final String pattern, final UserStorage.Order order, boolean ascending);

  /**
   * Loads several users in one call; the ids are untyped objects, usually the values returned by
   * the id queries above.
   */
  UserDTO[] getUsers(Object[] ids);

  /**
   * Ändert die Daten eines Benutzers.
   *
   * @param user Objekt mit Informationen des Benutzers
   * @throws InvalidUserException         wenn die Änderung nicht erlaubt ist
   * @throws de.galbevo.firstspirit.access.DuplicateUserException wenn der neue 'Login-Name' schon existiert
   * @throws java.lang.SecurityException  wenn die Änderung nicht zulässig ist
   */
  void updateUserData(UserDTO user) throws InvalidUserException, DuplicateUserException, SecurityException;

  /**
   * Updates the last login of the user with the given id.
   *
   * @param id the id of the user to update
   */
  void updateLastLogin(long id);

  /**
   * Returns the pseudo user representing the system itself.
   *
   * @return the system user
   */
  UserDTO getSystemUser();

  /**
   * Liefert die Statistik Info zu dem Benutzer.
   *
   * @param id Benutzer zu dem Statistik Informationen erzeugt werden sollen
   * @return erzeugte Statistik Informationen
   */
  UserStatisticDTO getUserStatistic(long id);

  /**
   * Returns the key value bindings of the given user.
   *
   * @param id The id of the user.
   * @return The key value bindings of the given user.
   */
  Map<String, String> getUserBindings(long id);

  /**
   * Returns the value bound to the given key for the given user.
   *
   * @param id The id of the user.
   * @param key The key of the bindings.
   * @return The value of the binding.
   */
  String getUserBinding(long id, String key);

  /**
   * Setzt die Bindings-Properties des Benutzers
   *
   * @param bindings Neue Bindings-Properties
   */
  void setUserBindings(Map<String, String> bindings, long userId) throws IOException;

  /**
   * Returns the filetype-bindings of the given user.
   *
   * @return the Map of filetype bindings
   * @param userId the id of the user
   * @see #setFiletypeBindings
   */
  Map<String, String> getFiletypeBindings(long userId);

  /**
   * Sets the filetype-bindings of the given user.
   *
   * @param bindings the Map of bindings: put(jpath, templateName)
   * @param userId the id of the user
   */
  void setFiletypeBindings(Map<String, String> bindings, long userId) throws IOException;

  /**
   * Liest die assoziierten Gruppen für einen bestimmten Benutzer aus
   *
   * @param userId    Id des Benutzers
   * @param projectId Id des Projekts.
   * @return Liste mit Gruppen für einen bestimmten Benutzer
   */
  List<GroupDTO> getGroups(long userId, long projectId);



  /**
   * Returns the ids of users whose stored password hash is still in an old format, so they can be
   * found and migrated.
   */
  List<Long> getOldPasswordHashUsers();

  /**
   * Method getAppPasswords.
   *
   * @return the app password list
   */
  @ServerAdminOnly
  List<AppPassword> getAppPasswords();

  /**
   * Method saveAppPassword.
   *
   * @param appPassword the app password
   */
  @ServerAdminOnly
  void saveAppPassword(AppPassword appPassword);
  /**
   * Saves the app password using the given encryption key; the overload without a key leaves key
   * handling to the implementation.
   */
  @ServerAdminOnly
  void saveAppPassword(AppPassword appPassword, char[] encryptionKey);

  /**
   * Method deleteAppPassword.
   *
   * @param appPassword the app password to delete
   */
  @ServerAdminOnly
  void deleteAppPassword(AppPassword appPassword);

  /**
   * Method validateAppPassword.
   *
   * @param password the password to check
   * @param inetAddress the ip address to check
   *
   * @return boolean
   */
  @ServerAdminOnly
  boolean validateAppPassword(char[] password, InetAddress inetAddress);
}
