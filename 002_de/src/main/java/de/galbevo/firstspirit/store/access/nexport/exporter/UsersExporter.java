/*
 * Exports the project's users as a single Users.xml file under "Project" and recognises that path
 * when reading back. The users are gathered only when the file's content is loaded. At that point
 * each user, and each of the user's external groups, is registered as a source id on the context,
 * and the user DTOs are serialized to XML in login-name order.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.server.projectmanagement.ExternalGroupDTO;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;
import de.galbevo.firstspirit.server.usermanagement.UserImpl;
import de.galbevo.firstspirit.store.access.nexport.BaseExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.GlobalFileInfo;
import de.galbevo.firstspirit.store.access.nexport.sync.NameGid;
import de.galbevo.firstspirit.store.access.nexport.sync.NamedObjectReference;
import de.galbevo.firstspirit.store.access.nexport.xml.NameGidSerializer;
import de.galbevo.firstspirit.store.access.nexport.xml.XmlSerializerUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * {@inheritDoc}
 */
public class UsersExporter extends AbstractGlobalExporter {

  /**
   * The default file name.
   */
  public static final String NAME = "Users.xml";

  /**
   * The type name of a user.
   */
  public static final String GID_TYPE_USER = "User";

  /**
   * Creates a new exporter.
   */
  public UsersExporter() {
    // Ties the exporter to the USERS kind of global export.
    super(ExportUtil.GlobalExport.USERS);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isExporterFrom(final List<String> pathName) throws IOException {
    if (pathName.size() >= 2) {
      final String dirName = pathName.get(pathName.size() - 2);
      final String fileName = pathName.get(pathName.size() - 1);
      // Both the parent directory and the file name must match exactly; for example [...,
      // "Project", "Users.xml"] returns true.
      return "Project".equals(dirName) && NAME.equals(fileName);
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<? extends GlobalFileInfo> exportFiles(final BaseExportContext context) {
    final Project project = context.getProject();
    // Exactly one file info is always returned, even for a project without users, which would then
    // be written from an empty list.
    final BufferedFileInfo info = new BufferedFileInfo(NAME, false, getLastModified(context), "text/xml", "Project") {
      @Override
      public void loadContent(final FileBufferedOutputStream buffer) throws IOException {
        // Keyed by login name, which sorts the output; two users with the same login name would
        // leave only the later one.
        final SortedMap<String, UserDTO> users = new TreeMap<>();
        for (final User user : project.getUsers()) {
          UsersExporter.addSourceId(context, user);
          // The cast to UserImpl is needed to reach the DTO that is serialized.
          users.put(user.getLoginName(), ((UserImpl) user).getDTO());
        }
        Writer writer = null;
        try {
          writer = new OutputStreamWriter(buffer, "UTF-8");
          XmlSerializerUtil.save(new ArrayList(users.values()), writer, new NameGidSerializer(context));
        } finally {
          IoUtil.safeClose(writer);
        }
      }
    };
    return Collections.singletonList(info);
  }

  /**
   * Adds a store element id as a source id.
   *
   * @param context The version export context.
   * @param user    The user
   */
  public static void addSourceId(final BaseExportContext context, final User user) {
    addSourceId(context, user.getId(), GID_TYPE_USER, user.getLoginName());
    // the user's external groups are registered as "ExternalGroup" references
    for (final ExternalGroupDTO group : user.getGroups()) {
      // The NameGid returned for the group is reused to record a named object reference to
      // ExternalGroupDTO, filed under UsersExporter.class on the context.
      final NameGid nameGid = addSourceId(context, group.getID(), "ExternalGroup", group.getName());
      context.addNamedObjectReference(UsersExporter.class, new NamedObjectReference(ExternalGroupDTO.class, nameGid));
    }
  }
}
