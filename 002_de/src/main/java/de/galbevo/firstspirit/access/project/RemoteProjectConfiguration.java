package de.galbevo.firstspirit.access.project;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.server.usermanagement.Credentials;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;
import de.galbevo.firstspirit.server.usermanagement.UserImpl;

import java.io.Serializable;

/**
 * This class contains the configuration for accessing FirstSpirit-projects
 * on remote servers.
 */
public final class RemoteProjectConfiguration implements Serializable, Cloneable
{
  /**
   * The class is Serializable, so changing this value stops previously serialized instances from
   * deserializing.
   */
  private static final long serialVersionUID = -2803307600894949044L;

  /** The project category prefix. To be used as a prefix for the name of the category. */
  public static final String CATEGORY_PREFIX = "category:";

  /** The name of the default category. */
  public static final String CATEGORY_DEFAULT = "default";

  private String _symbolicName;
  private String _projectName;
  private String _projectCategory;
  private String _prefix;
  private String _loginName;
  /**
   * Holds the value from UserDTO.computePasswordHash or a Credentials passwordHash. It never holds
   * the password string exactly as it was passed in.
   */
  private String _loginPassword;
  /**
   * Defaults to true, so the login getters return null until setUseCurrentUser(false) is called.
   */
  private boolean _useCurrentUser = true;
  /**
   * Remote media is on by default. Related projects, remote schemata and release content are off
   * by default.
   */
  private boolean _useRemoteMedia = true;
  private boolean _useRelatedProjects;
  private boolean _useRemoteSchemata;
  private boolean _useRelease;
  /**
   * Must match the default named in the getUrlCreator documentation.
   */
  private String _urlCreator = "Default URLs";

  /**
   * Returns the symbolic name of the remote project configuration.
   *
   * @return the name
   */
  public String getSymbolicName()
  {
    return _symbolicName;
  }

  /**
   * Sets the symbolic name.
   *
   * @param symbolicName the name
   */
  public void setSymbolicName(final String symbolicName)
  {
    _symbolicName = symbolicName;
  }

  /**
   * Returns the project name.
   *
   * @return the name of this remote project
   */
  public String getProjectName()
  {
    return _projectName;
  }

  /**
   * Sets the name of this remote project.
   *
   * @param projectName the name of this remote project
   */
  public void setProjectName(final String projectName)
  {
    _projectName = projectName;
  }

  /**
   * Returns the name of the project category of this remote project.
   *
   * @return the name of the project-category this remote project belongs to
   */
  public String getProjectCategory()
  {
    return _projectCategory;
  }

  /**
   * Sets the name of the project category of this remote project.
   *
   * @param projectCategory the name of the category
   */
  public void setProjectCategory(final String projectCategory)
  {
    _projectCategory = projectCategory;
  }

  /**
   * Returns the URI-prefix of the CMS-server.
   *
   * @return the URI-Prefix
   */
  public String getPrefix()
  {
    return _prefix;
  }

  /**
   * Sets the URI-prefix of the CMS-server. The prefix consists normally of three parts:
   * The protocol (HTTP, HTTPS) serves as the beginning, the hostname with possibly the
   * port and very well a sub-path are being used for the rest of the prefix.
   *
   * Example: <code>https://www.example.org:80/my/sub/path</code>
   * <ul>
   *   <li><code>https</code> is the protocol</li>
   *   <li><code>www.example.org</code> is the hostname</li>
   *   <li><code>80</code> is the port</li>
   *   <li><code>/my/sub/path</code> is the sub-path</li>
   *   <li>the remaining parts are concatenated by "://", ":" and "/"</li>
   * </ul>
   *
   * The hostname should be the name of the CMS server. However, to connect to
   * the local computer one may use <code>localhost</code>.
   *
   * The port here specified is the port used by the CMS server.
   *
   * @param prefix The URI-Prefix
   */
  public void setPrefix(final String prefix)
  {
    _prefix = prefix;
  }

  /**
   * Returns the login name used to connect to the remote project.
   *
   * @return the login name
   */
  public String getLoginName()
  {
    // Returns null while useCurrentUser() is true, even if a login was stored. The stored name is
    // kept and comes back once the flag is switched off.
    return useCurrentUser() ? null : _loginName;
  }

  /**
   * Setter for login name, does not work anymore
   * @param loginName - not used
   * @deprecated
   */
  @Deprecated
  public void setLoginName(final String loginName)
  {
    // Always throws. Name and password are set only together, through setLoginUser or
    // _setLoginUser.
    throw new UnsupportedOperationException("Method not supported. Use setLoginUser(User, String) instead.");
  }

  /**
   * Returns the password used to connect to the remote project.
   *
   * @return the password
   */
  public String getLoginPassword()
  {
    // Same rule as getLoginName: null while the current user is used, whatever was stored.
    return useCurrentUser() ? null : _loginPassword;
  }

  /**
   * Setter for login password, does not work anymore
   * @param loginPassword - not used
   * @deprecated
   */
  @Deprecated
  public void setLoginPassword(final String loginPassword)
  {
    throw new UnsupportedOperationException("Method not supported. Use setLoginUser(User, String) instead.");
  }
  /**
   * Sets the login user and password used to connect to the project.
   *
   * @param user the user
   * @param loginPassword the password
   */
  public void setLoginUser(User user, String loginPassword)
  {
    // Only UserImpl instances are accepted; any other User implementation fails with
    // ClassCastException. A null user fails when getDTO is called.
    setLoginUser(((UserImpl) user).getDTO(), loginPassword);
  }


  /**
   * Indicates whether the session's current user should be used to authorized the 'sub' session.
   *
   * @return <code>true</code> if the session's current user should be used for authorization,
   * <code>false</code> if not.
   */
  public boolean useCurrentUser()
  {
    return _useCurrentUser;
  }

  /**
   * Determines whether to use the session's current user to authorized the 'sub' session.
   *
   * @param useCurrentUser <code>true</code> if the session's current user should be used for authorization,
   * <code>false</code> if not.
   */
  public void setUseCurrentUser(boolean useCurrentUser)
  {
    _useCurrentUser = useCurrentUser;
  }

  /**
   * Returns whether media from the remote project should be used.
   *
   * @return <code>true</code> if remote media should be used, <code>false</code> otherwise.
   */
  public boolean useRemoteMedia ()
  {
    return _useRemoteMedia;
  }

  /**
   * Sets whether media from the remote project should be used.
   *
   * @param useRemoteMedia <code>true</code> to use remote media.
   */
  public void setUseRemoteMedia(boolean useRemoteMedia)
  {
    _useRemoteMedia = useRemoteMedia;
  }

  /**
   * Returns whether related projects should be used.
   *
   * @return <code>true</code> if related projects should be used, <code>false</code> otherwise.
   */
  public boolean useRelatedProjects()
  {
    return _useRelatedProjects;
  }

  /**
   * Sets whether related projects should be used.
   *
   * @param useRelatedProjects <code>true</code> to use related projects
   */
  public void setUseRelatedProjects(boolean useRelatedProjects)
  {
    _useRelatedProjects = useRelatedProjects;
  }

  /**
   * Returns whether remote schemata should be used.
   *
   * @return <code>true</code> if remote schemata should be used, <code>false</code> otherwise.
   */
  public boolean useRemoteSchemata()
  {
    return _useRemoteSchemata;
  }

  /**
   * Sets whether remote schemata should be used.
   *
   * @param useRemoteSchemata <code>true</code> to use remote schemata.
   */
  public void setUseRemoteSchemata(boolean useRemoteSchemata) {
    _useRemoteSchemata = useRemoteSchemata;
  }

  /**
   * Returns whether the released content should be used in this project.
   *
   * @return <code>true</code> if the released content should be used,
   * <code>false</code> if otherwise.
   */
  public boolean useRelease() {
    return _useRelease;
  }

  /**
   * Sets whether the released content should be used from the remote project.
   *
   * @param useRelease <code>true</code> if the released content should be used,
   * <code>false</code> if not.
   */
  public void setUseRelease(boolean useRelease) {
    _useRelease = useRelease;
  }

  /**
   * Returns the name of the UrlCreator to be used by the remote project.
   * By default this is "Default URLs".
   *
   * @return the name of the UrlCreator.
   */
  public String getUrlCreator()
  {
    return _urlCreator;
  }

  /**
   * Sets the name of the UrlCreator to be used by the remote project.
   *
   * @param value the name of the UrlCreator
   */
  public void setUrlCreator(String value)
  {
    _urlCreator = value;
  }

  /**
   * Returns the symbolic name.
   *
   * @return the symbolic name
   */
  @Override
  public String toString()
  {
    // Returns null if no symbolic name has been set.
    return getSymbolicName();
  }

  /**
   * Erstellt eine Kopie des Objekts.
   *
   * @return Kopie des Objekts
   */
  @Override
  @HideJavaDoc
  public RemoteProjectConfiguration clone()
  {
    try
    {
      // The shallow copy is enough because all fields are Strings or booleans. A clone shares only
      // immutable strings with the original.
      return (RemoteProjectConfiguration) super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      // Cannot occur, because the class implements Cloneable.
      throw new AssertionError(e); // should not happen
    }
  }

  @SuppressWarnings("restriction")
  @HideJavaDoc
  public void setLoginUser(UserDTO user, String loginPassword)
  {
    _loginName = user.getLoginName();
    // The hash is computed from both the password and the user, so name and hash always come from
    // the same user.
    _loginPassword = UserDTO.computePasswordHash(loginPassword, user);
  }

  /**
   * Sets the login user and password used to connect to the project.
   *
   * @param credentials the preencrypted user credentials
   */
  @HideJavaDoc
  public void _setLoginUser(Credentials credentials) {
    // Stored exactly as given, with no hashing. passwordHash must already be in the form
    // computePasswordHash produces.
    _loginName = credentials.userName;
    _loginPassword = credentials.passwordHash;
  }
}
