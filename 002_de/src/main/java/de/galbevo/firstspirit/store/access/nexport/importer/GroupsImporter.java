/*
 * Merges the internal and external groups of an exported project into the target project and
 * records old-to-new group ids for later imports. contextInit first registers the target project's
 * existing group ids as old ids, provided Groups.xml exists. analyse lists a named reference for
 * each exported group. importFiles then reuses groups that match, creates missing ones with ids
 * from getNewId, copies email, members and admin flags, and removes target groups whose names are
 * absent from the import. Each structural change marks the project as changed through
 * ProjectImporter.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.server.projectmanagement.ExternalGroupDTO;
import de.galbevo.firstspirit.server.projectmanagement.GroupDTO;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;
import de.galbevo.firstspirit.store.access.nexport.BaseImportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.FileHandleProvider;
import de.galbevo.firstspirit.store.access.nexport.sync.NamedObjectReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Imports the user groups global to a project into the server
 * <p>Files used: Groups.xml, ExternalGroups.xml<p>
 */
public class GroupsImporter extends AbstractGlobalImporter {

 /** The Logger of this Class. */
  private static final Class<?> LOGGER = GroupsImporter.class;

/** The prefix of this import */
  public final static String GROUPS_PREFIX = "Groups";

  /**
   * Registers this importer for the USER_GROUPS global export.
   */
  public GroupsImporter() {
    super(ExportUtil.GlobalExport.USER_GROUPS);
  }

  @Override
  public void contextInit(BaseImportContext context, FileHandleProvider fileHandleProvider) throws IOException {
    // Existing group ids are registered only when Groups.xml exists in the "Project" location.
    final FileHandle groupsFile = fileHandleProvider.getFileHandle("Groups.xml", false, "Project");
    if(groupsFile != null && groupsFile.exists()) {

      final Project project = context.getProject();
      for (final Group group : project.getGroups()) {
        // add the oldId of the (current) Group to context.
        // may it be overwritten later through import
        addOldId(context, GROUPS_PREFIX, group.getName(), group.getId());
      } 
    }
  }

  @Override
  public Set<NamedObjectReference> analyse (BaseImportContext context, FileHandleProvider fileHandleProvider) throws IOException {
    final Set<NamedObjectReference> result = new HashSet<NamedObjectReference>();

    // The raw cast relies on Groups.xml holding GroupDTO objects; a null result skips internal
    // groups entirely.
    List<GroupDTO> groups = (List) load(context, fileHandleProvider, "Groups.xml", "Project");
    if (groups != null) {
      for (GroupDTO group : groups) {
        // Internal and external groups get name gids of different kinds, "Group" and
        // "ExternalGroup", so equal names do not collide.
        result.add(new NamedObjectReference(GroupDTO.class, context.getNameGid("Group", group.getName())));
      }
    }

    List<ExternalGroupDTO> externalGroups = (List) load(context, fileHandleProvider, "ExternalGroups.xml", "Project");
    if(externalGroups != null) {
      for (ExternalGroupDTO externalGroup : externalGroups) {
        result.add(new NamedObjectReference(ExternalGroupDTO.class, context.getNameGid("ExternalGroup", externalGroup.getName())));
      }
    }

    return result;
  }

  @Override
  public void importFiles(BaseImportContext context, FileHandleProvider fileHandleProvider) throws IOException {

    final ProjectDTO project = getNewProject(context);
    final UserManager userManager = context.getManager(UserManager.class);
    List<GroupDTO> groups = (List) load(context, fileHandleProvider,
                                      "Groups.xml", "Project");
    if (groups != null) {
      for (GroupDTO group : groups){
        GroupDTO newGroup;
        // The Everyone and administration groups are matched by role rather than by name, so they
        // map even when their names differ between projects.
        if (group.isEveryone()) {
          newGroup = project.getEveryoneGroup();
        } else if (group.isAdmin()) {
          newGroup = project.getAdministrationGroup();
        } else {
          newGroup = project.getGroupByName(group.getName());
        }
        if (newGroup != null) { // group already exists
          // Maps the exported id to the existing group id, so references to the old group resolve
          // to it.
          addId(context, group.getID() , newGroup.getID() );
        } else { // create new group
          newGroup = project.createGroup(group.getName(), this.getNewId(context, group.getID()), -1);
          ProjectImporter.setProjectChanged(context, true);
          context.logInfo("Creating internal group " + group.getName() + " (new id=" + newGroup.getID() + ')', LOGGER);
        }
        // Email is overwritten on existing groups as well as on new ones.
        newGroup.setEmail(group.getEmail());

        // add new users for this group
        final Set<Long> oldUsers = group.getUserIds();
        // Members are only added here, never removed; an exported user whose mapped id has no user
        // in the UserManager is skipped.
        if (oldUsers != null) {
          for (Long userId : oldUsers) {
            final Long newUserId = getNewId(context, userId);
            final UserDTO newUser = userManager.getUserByID(newUserId);
            if (newUser != null) {
              newGroup.addUser(newUser);
            }
          }
        }
      }

       // remove internal groups, that are not present in the import

        List<GroupDTO> currentGroups = new ArrayList<GroupDTO>(project.getGroups());
        // Iterates over a copy because removeGroup changes the project's group list; a target
        // group is kept only if an exported group has exactly the same name.
        for (GroupDTO group : currentGroups) {
          if (!groupExists(groups, group.getName())) {
            // Remove group in target project
            project.removeGroup(group);
            ProjectImporter.setProjectChanged(context, true);
          }
        }

    }

    List<ExternalGroupDTO> externalGroups = (List) load (context, fileHandleProvider, "ExternalGroups.xml", "Project");
    if (externalGroups != null) {
      for (ExternalGroupDTO group : externalGroups) {
        context.logInfo("Creating external group " + group.getName(), LOGGER);
        ExternalGroupDTO newGroup = project.getExternalGroupByName(group.getName());
        if (newGroup != null) {
          addId(context, group.getID(), newGroup.getID());
        } else {
          newGroup = project.createExternalGroup(this.getNewId(context, group.getID()), group.getName(),group.getExternalName());
          ProjectImporter.setProjectChanged(context, true);
        }
        // The admin flag and email are copied onto reused external groups as well as new ones.
        newGroup.setAdmin(group.isAdmin());
        newGroup.setEmail(group.getEmail());

      }
       // remove external groups, that are not present in the import
        List<ExternalGroupDTO> currentExternalGroups = new ArrayList<ExternalGroupDTO>(project.getExternalGroups());
        // External groups are removed directly from the collection returned by getExternalGroups,
        // again iterating over a copy.
        for (ExternalGroupDTO group : currentExternalGroups) {
          if (!externalGroupExists(externalGroups, group.getName())) {
            // remove from target project
            project.getExternalGroups().remove(group);
            ProjectImporter.setProjectChanged(context, true);
          }
        }
    } 
  }

  /**
   * Linear search by exact name, so the removal pass costs one scan of the exported list per
   * target group.
   */
  private boolean groupExists(List<GroupDTO> groups, String groupName) {
    for (GroupDTO group : groups) {
      if (group.getName().equals(groupName)) {
        return true;
      }
    }
    return false;
  }

  private boolean externalGroupExists(List<ExternalGroupDTO> groups, String groupName) {
    for (ExternalGroupDTO group : groups) {
      if (group.getName().equals(groupName)) {
        return true;
      }
    }
    return false;
  }
}
