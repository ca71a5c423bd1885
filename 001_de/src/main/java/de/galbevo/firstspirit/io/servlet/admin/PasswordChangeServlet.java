/*
 * Lets a logged-in user change their own password: the old password is checked against the login
 * name of the connection's user through the user manager, and only then is the new one stored.
 * Success redirects to the root web app's context; an empty new password or a failed check
 * redirects to the password page with an error flag.
 */
package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.firstspirit.access.DuplicateUserException;
import de.galbevo.firstspirit.io.servlet.FSServlet;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.server.module.WebAppType;
import de.galbevo.firstspirit.server.usermanagement.InvalidUserException;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;
import de.galbevo.firstspirit.server.usermanagement.UserImpl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PasswordChangeServlet extends FSServlet {

  private static final long serialVersionUID = 1101821540125711055L;
  public final static String PARAM_PASSWORD = "passwordNew";
  public final static String PARAM_PASSWORD_OLD = "passwordOld";

  @Override
  public void doPost(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
    // The error URL adds "/" only when the context name is longer than one character, so a context
    // of "/" gives "/password.jsp?error=wrongPassword" and "/fs5" gives
    // "/fs5/password.jsp?error=wrongPassword".
    final String contextName = getManager(WebServerManager.class).getContextName(WebAppType.FS5ROOT);
    try {
      final String password = req.getParameter(PARAM_PASSWORD);
      final String passwordOld = req.getParameter(PARAM_PASSWORD_OLD);
      final UserImpl user = getConnection(req).getUser();
      // Validation runs before the new password is looked at, so a wrong old password takes the
      // InvalidUserException branch even when the new one is empty; both cases end in the same
      // redirect.
      final UserDTO userDTO = getManager(UserManager.class).validateUser(user.getLoginName(), passwordOld);
      // A missing or empty new password is rejected here and the stored password stays as it was.
      if (password != null && password.length() > 0) {
        userDTO.setPassword(password);
        getManager(UserManager.class).updateUserData(userDTO);
        res.sendRedirect(contextName);
      } else {
        res.sendRedirect(contextName + (contextName.length() > 1 ? "/" : "") + "password.jsp?error=wrongPassword");
      }
    } catch (InvalidUserException e){
      res.sendRedirect(contextName + (contextName.length() > 1 ? "/" : "") + "password.jsp?error=wrongPassword");
    } catch (DuplicateUserException e) {
      // A duplicate login from the update is not turned into a redirect but escapes as an
      // unchecked exception.
      throw new IllegalArgumentException("Duplicate login: " + e.getLoginName(), e);
    }
  }

}
