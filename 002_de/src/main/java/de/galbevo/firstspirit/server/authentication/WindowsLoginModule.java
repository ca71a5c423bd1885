/*
 * Authenticates a client-side login through the JDK's NT login module, which createLoginModule
 * loads by reflection, and then adds the program's own user principal to the subject. login only
 * goes ahead when a GuiHost instance can be looked up; otherwise it logs an error and returns
 * false. commit runs the inherited commit and then takes the first NT user principal and the first
 * NT domain principal from the subject, matched by exact class name. It wraps them in an
 * FSUserPrincipal backed by an external UserDTO and remembers that principal. logout removes the
 * remembered principal before the inherited logout runs.
 */
package de.galbevo.firstspirit.server.authentication;

import de.galbevo.common.LookUp;
import de.galbevo.common.TypedFilter;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.auth.FSUserPrincipal;
import de.galbevo.firstspirit.common.FilteredIterator;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.security.Principal;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * The WindowsLoginModule performs an authentication on the operating system
 * using the com.sun.security.auth.module.NTLoginModule
 */
@ClientModule
@SingleSignOnModule
public class WindowsLoginModule extends DelegateLoginModule
{
  /**
   * These class names are held as strings and resolved with Class.forName, so the classes are only
   * needed at runtime. A missing class shows up as an exception from createLoginModule or as false
   * from insideJavaClient.
   */
  private static final String LOGIN_MODULE_CLASS = "com.sun.security.auth.module.NTLoginModule";
  private static final String GUI_HOST_CLASS     = "de.galbevo.firstspirit.access.GuiHost";

  public static final String NTUSER_PRINCIPAL_CLASS   = "com.sun.security.auth.NTUserPrincipal";
  public static final String NTDOMAIN_PRINCIPAL_CLASS = "com.sun.security.auth.NTDomainPrincipal";

  // --- fields

  private Subject _subject;
  private FSUserPrincipal _userPrincipal;

  @Override
  public void initialize(final Subject subject, final CallbackHandler cbHandler, final Map<String, ?> state,
      final Map<String, ?> options)
  {
    super.initialize(subject, cbHandler, state, options);
    // Kept so that commit and logout read and change the principal set of the same subject that
    // was passed to initialize.
    _subject = subject;
  }

  @Override
  public boolean login() throws LoginException
  {
    // The NTLoginModule can only be used inside the JavaClient
    if (insideJavaClient())
    {
      return super.login();
    }
    Logging.logError("WindowsLoginModule is only allowed to run inside the JavaClient!", WindowsLoginModule.class);
    return false;
  }

  @Override
  public boolean commit() throws LoginException
  {
    // Runs before the scan so that any principals the inherited commit puts into the subject are
    // visible to the filters below.
    super.commit();

    // retrieve the user principal from the subject
    final Iterator<Principal> userPrincipals = FilteredIterator.create(
        _subject.getPrincipals(Principal.class).iterator(),
        new PrincipalClassFilter(NTUSER_PRINCIPAL_CLASS));

    final Iterator<Principal> domainPrincipals = FilteredIterator.create(
        _subject.getPrincipals(Principal.class).iterator(),
        new PrincipalClassFilter(NTDOMAIN_PRINCIPAL_CLASS));

    if (userPrincipals.hasNext())
    {
      // Only the first matching user principal is used; any further NT user principals are
      // ignored.
      final Principal ntp = userPrincipals.next();

      // ensure full username is in the subject
      final UserDTO dto = new UserDTO(ntp.getName(), "", -1L);
      dto.setExternal(true);
      // Only the first domain principal is used. If there is none, the section is set to an empty
      // string.
      dto.setLDAPSection(domainPrincipals.hasNext() ? domainPrincipals.next().getName() : "");
      final FSUserPrincipal fsp = new FSUserPrincipal(ntp.getName(), dto);
      // The contains check stops a repeated commit from adding an equal principal a second time.
      if (!_subject.getPrincipals().contains(fsp))
      {
        _subject.getPrincipals().add(fsp);
      }
      _userPrincipal = fsp;

      if (Logging.isDebugEnabled(WindowsLoginModule.class))
      {
        Logging.logDebug("commit successful.", WindowsLoginModule.class);
      }

      return true;
    }
    else if (Logging.isDebugEnabled(WindowsLoginModule.class))
    {
      Logging.logDebug("commit failed.", WindowsLoginModule.class);
    }
    return false;
  }

  @Override
  public boolean logout() throws LoginException
  {
    // This is null when commit found no user principal or when logout has already run, so a
    // repeated logout only calls the inherited logout.
    if (_userPrincipal != null)
    {
      _subject.getPrincipals().remove(_userPrincipal);
      _userPrincipal = null;
    }
    return super.logout();
  }

  @Override
  protected LoginModule createLoginModule()
  {
    try
    {
      return (LoginModule) Class.forName(LOGIN_MODULE_CLASS).newInstance();
    }
    catch (final RuntimeException e)
    {
      throw e;
    }
    catch (final Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  private boolean insideJavaClient()
  {
    try
    {
      return LookUp.get(Class.forName(GUI_HOST_CLASS)) != null;
    }
    catch (final Exception e)
    {
      return false;
    }
  }

  private static class PrincipalClassFilter extends TypedFilter<Principal>
  {
    private static final long serialVersionUID = 1L;

    private final String _principalClass;

    private PrincipalClassFilter(final String principalClass)
    {
      super(Principal.class);
      _principalClass = principalClass;
    }

    @Override
    public boolean accept(final Principal element)
    {
      // Compares exact runtime class names, so a subclass of the named principal class is not
      // accepted.
      return _principalClass.equals(element.getClass().getName());
    }
  }
}
