/*
 * Writes two XML entries: users.xml with the users listed by the project, and externalUsers.xml
 * with all other server users that the project reports as members. Both lists are built from
 * UserDTOs fetched through getUserDTO.
 */
package de.galbevo.firstspirit.server.export.exporthandler;

import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ProjectExporter;
import de.galbevo.firstspirit.server.export.io.TgzOutputStream;
import de.galbevo.firstspirit.server.usermanagement.ServerUserManager;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * ExportHandler exporting users info and external users that are members of the project
 * to users.xml and externalUsers.xml.
 */
public class UsersHandler implements ExportHandler
{
  public void transfer(final ProjectExporter exporter, final TgzOutputStream out) throws IOException
  {
    final UserManager userManager = exporter.getUserManager();

    // write current users
    exporter.setStatus("Writing users.xml", true);
    // Copying the ids into a HashSet removes duplicates and makes the contains check in the second
    // pass fast.
    final Set<Long> prjUserIds = new HashSet<Long>(exporter.getProject().getUserIds());
    final List<UserDTO> exportUsers = new ArrayList<UserDTO>(prjUserIds.size());
    for (Long id : prjUserIds)
    {
      final UserDTO user = getUserDTO(userManager, id);
      if (user != null)
      {
        exportUsers.add(user);
      }
      else
      {
        // A user id that cannot be resolved is logged and left out of users.xml.
        exporter.log("User with id " + id + " not found");
      }
    }
    ExportUtil.writeExportEntry(out, "users.xml", XmlSerializer.toXml(exportUsers));

    // write other users that are members of this project
    exporter.setStatus("Writing externalUsers.xml", true);
    // The list is reused, so it is cleared after users.xml has been written to keep those users
    // out of externalUsers.xml.
    exportUsers.clear();
    for (Long id : userManager.getUserIds())
    {
      if (!prjUserIds.contains(id))
      {
        final UserDTO user = getUserDTO(userManager, id);
        if (user != null)
        {
          // Only users outside the project's own id set that isMember(user, false) accepts are
          // written; users that cannot be resolved are skipped without a log entry.
          if (exporter.getProject().isMember(user, false))
          {
            exportUsers.add(user);
          }
        }
      }
    }
    ExportUtil.writeExportEntry(out, "externalUsers.xml", XmlSerializer.toXml(exportUsers));
  }

  /**
   * Uses ServerUserManager.exportUser when the manager is that type, and getUserByID otherwise; a
   * null result means the user was not found.
   */
  private static UserDTO getUserDTO(final UserManager userManager, final long userId)
  {
    final UserDTO user;
    if (userManager instanceof ServerUserManager)
    {
      user = ((ServerUserManager) userManager).exportUser(userId);
    }
    else
    {
      user = userManager.getUserByID(userId);
    }
    return user;
  }
}
