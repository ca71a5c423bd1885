/*
 * Imports users from users.xml or externalUsers.xml entirely during analysis, and transfer does
 * nothing. Each deserialized user is passed to the user manager's importUser. The old-to-new id
 * pair is then registered in the context, and only users from the internal file are also added to
 * the project. A failure for one user is logged and the loop goes on to the next.
 */
package de.galbevo.firstspirit.server.export.importhandler;

import de.galbevo.common.crypto.PasswordUtil;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.IdMappingException;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.io.StreamContent;
import de.galbevo.firstspirit.server.usermanagement.ServerUserManager;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class UsersHandler implements ImportEntryHandler {
  private static final String INTERNAL_USERS_XML = "users.xml";
  private static final String EXTERNAL_USERS_XML = "externalUsers.xml";
  /**
   * Length of the random password given to internal users who arrive without a usable one.
   */
  private static final int RANDOM_PASSWORD_LENGTH = 12;


  @Override
  public boolean accept(final String entryName) {
    return INTERNAL_USERS_XML.equals(entryName) ||
        EXTERNAL_USERS_XML.equals(entryName);
  }


  @SuppressWarnings("unchecked")
  @Override
  public void analyse(final ImportContext context, final String entryName, final InputStream inputStream) {
    final boolean internalUsers = INTERNAL_USERS_XML.equals(entryName);
    // The user manager is looked up by the name "UserManager" and cast; the status line is the
    // same for both files.
    final ServerUserManager userManager = (ServerUserManager) context.getManager("UserManager");

    context.setStatus("Importing internal and external users");
    try {
      final List<UserDTO> exportedUsers = (List<UserDTO>) XmlSerializer.fromXml(ExportUtil.getXmlReader(context, entryName, inputStream), context.getClassMapper());

      for (final UserDTO exportedUser : exportedUsers) {
        // External users are never given a password here; an internal user gets one when the
        // password is missing or empty.
        if (!exportedUser.isExternal() && (!exportedUser.hasPassword() || exportedUser.hasEmptyPassword())) {
          context.log("Warning: User '" + exportedUser.getLoginName() +
              "' has no password, a random password will be generated");
          exportedUser.setPassword(new String(PasswordUtil.generateRandomPassword(RANDOM_PASSWORD_LENGTH)));
        }

        UserDTO localUser = null;
        try {
          // If importUser throws, localUser stays null, so that user gets no id mapping and is not
          // added to the project.
          localUser = userManager.importUser(exportedUser);
        } catch (Exception e) {
          context.log("Cannot convert user " + exportedUser.getLoginName(), e, true);
        }

        if (localUser != null) {
          context.log("Convert " + (internalUsers ? "internal" : "external") + " user " + localUser.getLoginName() + "(old id = " + exportedUser.getId() + ", new id = " + localUser.getId() + ")");
          if (internalUsers) {
            // Only users from users.xml become project users; external users are imported and
            // mapped but not added.
            context.getProject().addUser(localUser);
          }
          try {
            // A mapping conflict is only logged as a warning; by this point the user has already
            // been imported and, if internal, added to the project.
            context.addId(exportedUser.getId(), localUser.getId());
          } catch (IdMappingException e) {
            context.log("Warning: Error creating user '" + localUser.getLoginName() + "'. " +
                "Id mapping conflict for new id " + e.getNewId() + ", old id " + e.getOldId() + " was already mapped to new id " + e.getPreviousNewId());
          }
        }
      }
    } catch (IOException e) {
      context.log("error importing users", e, true);
    }
  }

  /**
   * All user work is done in analyse.
   */
  @Override
  public void transfer(ImportContext context, String entryName, StreamContent streamContent) {
    // intentionally empty
  }
}
