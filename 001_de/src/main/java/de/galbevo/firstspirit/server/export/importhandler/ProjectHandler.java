/*
 * Imports the project settings held in the "project.xml" entry, in two passes that share the
 * "oldProject" context attribute. analyse deserializes the exported project and maps its id onto
 * the target project's id. In restore mode it adopts that project as it is; otherwise it copies
 * groups, external groups, languages, resolutions, metadata descriptions, template sets and
 * viewports into the target project under new ids, and then saves. transfer then attaches users to
 * groups and remaps presentation channels, conversion tables and webedit ids, and saves again. It
 * needs analyse to have run first on the same context, because it reads "oldProject" and the ids
 * that analyse mapped.
 */
package de.galbevo.firstspirit.server.export.importhandler;

import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.TemplateManager;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.IdMappingException;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.io.StreamContent;
import de.galbevo.firstspirit.server.projectmanagement.ExternalGroupDTO;
import de.galbevo.firstspirit.server.projectmanagement.GroupDTO;
import de.galbevo.firstspirit.server.projectmanagement.LanguageDTO;
import de.galbevo.firstspirit.server.projectmanagement.LanguageManager;
import de.galbevo.firstspirit.server.projectmanagement.PreviewViewportDTO;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.templatemanagement.ConversionTableImpl;
import de.galbevo.firstspirit.server.templatemanagement.TemplateSetDTO;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Import handler for the export file entry "project.xml".
 */
public class ProjectHandler implements ImportEntryHandler {
    /**
     * Entry name that accept matches exactly, with no prefix or case handling.
     */
    public static final String MAPPING = "project.xml";

    public boolean accept(String entryName) {
        return MAPPING.equals(entryName);
    }

    public void analyse(ImportContext context, String entryName, InputStream inputStream) {
        context.setStatus("Loading old project");
        ProjectManager projectManager = context.getManager(ProjectManager.class);

        try {
            // The entry is parsed through the context's XML reader and class mapper, so the result
            // is the project as it was exported, still carrying its old ids.
            ProjectDTO oldProject = (ProjectDTO)XmlSerializer.fromXml(ExportUtil.getXmlReader(context, entryName, inputStream), context.getClassMapper());

            context.log("old project id was " + oldProject.getID() + ", version " + oldProject.getMajorVersion() + '.'
                + oldProject.getMinorVersion() + '.' + oldProject.getServerBuild());

            try {
                // A conflict on the project id is rethrown as IllegalStateException. The
                // IOException handler below does not catch it, so it aborts analyse, while group
                // conflicts further down are only logged.
                context.addId(oldProject.getID(), context.getProject().getID());
            } catch(IdMappingException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }

            ProjectDTO newProject;

            // In restore mode the exported project replaces the target as is, keeping its own ids.
            // None of the copying below runs, and transfer returns at once.
            if(context.getImporter().getRestoreProject()) {
                context.setStatus("Restoring old project");
                newProject = oldProject;
                context.getImporter().setProject(newProject);
            } else {
                newProject = context.getProject();

                context.setStatus("Importing old groups");

                List<GroupDTO> groups = oldProject.getGroups();

                for(GroupDTO group : groups) {
                    GroupDTO newGroup;

                    // Everyone and administrator groups are not created again. Their old ids are
                    // mapped onto the target project's existing built-in groups, and only other
                    // groups receive an id from getNewId.
                    if(group.isEveryone()) {
                        newGroup = newProject.getEveryoneGroup();
                    } else if(group.isAdmin()) {
                        newGroup = newProject.getAdministrationGroup();
                    } else {
                        newGroup = newProject.createGroup(group.getName(), context.getNewId(group.getID()), -1);
                        context.log("Creating internal group " + group.getName() + " (new id=" + newGroup.getID() + ')');
                    }

                    // The email is copied for every group, the built-in ones included.
                    newGroup.setEmail(group.getEmail());

                    // transfer finds each group again through this mapping. On a conflict only a
                    // warning is logged and the loop goes on with the next group.
                    try {
                        context.addId(group.getID(), newGroup.getID());
                    } catch(IdMappingException e) {
                        context.log("Warning: Error creating internal group '" + group.getName() + "'. Id mapping conflict for "
                            + "new id " + e.getNewId() + ", old id " + e.getOldId() + " was already mapped to new id "
                            + e.getPreviousNewId());
                    }
                }

                List<ExternalGroupDTO> externalGroups = oldProject.getExternalGroups();

                for(ExternalGroupDTO group : externalGroups) {
                    context.log("Creating external group " + group.getName());
                    // External groups are always created new, together with their admin flag and
                    // email.
                    ExternalGroupDTO newGroup = newProject.createExternalGroup(context.getNewId(group.getID()), group.getName(),
                        group.getExternalName());
                    newGroup.setAdmin(group.isAdmin());
                    newGroup.setEmail(group.getEmail());

                    try {
                        context.addId(group.getID(), newGroup.getID());
                    } catch(IdMappingException e) {
                        context.log("Warning: Error creating external group '" + group.getName() + "'. Id mapping conflict for "
                            + "new id " + e.getNewId() + ", old id " + e.getOldId() + " was already mapped to new id "
                            + e.getPreviousNewId());
                    }
                }

                context.setStatus("Importing languages");
                List<LanguageDTO> languages = oldProject.getLanguages();
                // The exported language list is assigned as is. Each language is then checked
                // against the server's encodings, which only logs a warning, and is added to the
                // LanguageManager only if its abbreviation is unknown there, so existing server
                // languages are left unchanged.
                newProject.setLanguages(languages);

                LanguageManager languageManager = context.getManager(LanguageManager.class);
                List<String> supportedEncodings = context.getManager(ServerManager.class).getSupportedEncodings();

                for(LanguageDTO lang : languages) {
                    if(!supportedEncodings.contains(lang.getHTMLEncoding())) {
                        context.log("Warning: Language '" + lang.getName() + "' uses an unsupported HTML encoding ("
                            + lang.getHTMLEncoding() + ')');
                    }

                    if(languageManager.getLanguage(lang.getAbbreviation()) == null) {
                        languageManager.addNewLanguage(lang.getAbbreviation(), lang.getName(), lang.getLocale());
                    }
                }

                context.setStatus("Importing resolutions");
                newProject.setResolutions(oldProject.getResolutions());

                newProject.setMetadataDescriptions(oldProject.getMetadataDescriptions());

                context.setStatus("Importing old template sets");
                List<TemplateSetDTO> newTemplateSets = new ArrayList<TemplateSetDTO>();
                List<TemplateSetDTO> templateSets = oldProject.getTemplateSets();
                for(TemplateSetDTO templateSet : templateSets) {
                    // Each template set gets a new id and the old one's data, but keeps the
                    // exported presentation channel and conversion table until transfer remaps
                    // them.
                    TemplateSetDTO newTemplateSet = new TemplateSetDTO(context.getNewId(templateSet.getId()));
                    newTemplateSet.updateData(templateSet);
                    newTemplateSets.add(newTemplateSet);
                }

                context.setStatus("Importing viewports");
                PreviewViewportDTO newViewport;
                List<PreviewViewportDTO> newViewports = new ArrayList<PreviewViewportDTO>();
                for(PreviewViewportDTO oldViewport : oldProject.getPreviewViewports()) {
                    // Viewports are cloned, and their template set reference goes through
                    // getNewId, the same call that gave the template sets their new ids above.
                    newViewport = oldViewport.clone();
                    newViewport.setTemplateSetId(context.getNewId(oldViewport.getTemplateSetId()));
                    newViewports.add(newViewport);
                }

                newProject.setPreviewViewports(newViewports);

                newProject.importProperties(oldProject, false);
                newProject.setTemplateSets(newTemplateSets);
            }

            // Stored in both modes. In restore mode transfer never reads it.
            context.setAttribute("oldProject", oldProject);

            // It is the saved result, not newProject, that is handed to the importer.
            ProjectDTO changedProject = projectManager.saveProjectChanges(newProject);
            context.getImporter().setProject(changedProject);

        } catch(IOException e) {
            // Only IOException is caught here. In that case nothing is saved and no "oldProject"
            // attribute is set.
            context.log("Error loading old project - " + e, e, true);
        }
    }

    /**
     * Second pass. It reads the old project from the "oldProject" attribute and ids mapped in
     * analyse, and works on context.getProject().
     */
    @Override
    public void transfer(ImportContext context, String entryName, StreamContent streamContent) {

        // setting every project already fully handled in analyse step
        if(context.getImporter().getRestoreProject()) {
            return;
        }

        TemplateManager templateManager = (TemplateManager)context.getManager("TemplateManager");
        UserManager userManager = (UserManager)context.getManager("UserManager");

        ProjectDTO newProject = context.getProject();
        ProjectDTO oldProject = (ProjectDTO)context.getAttribute("oldProject");

        context.setStatus("Importing project group users");
        // Old group and user ids are both mapped through getNewId. A group with a null user list
        // is skipped, and a missing new user or group logs a warning and skips only that user.
        for(GroupDTO group : oldProject.getGroups()) {
            long newGroupId = context.getNewId(group.getID());
            GroupDTO newGroup = newProject.getGroupByID(newGroupId);
            Collection<Long> users = group.getUserIds();
            if(users != null) {
                for(Long id : users) {
                    long newUserId = context.getNewId(id);
                    UserDTO newUser = userManager.getUserByID(newUserId);
                    if(newUser != null) {
                        if(newGroup != null) {
                            newGroup.addUser(newUser);
                        } else {
                            context.log("Warning: Cannot add user '" + newUser.getLoginName() + "' to group '" + group.getName()
                                + "', group not found (new id=" + newGroupId + ", old id=" + group.getID() + ')');
                        }
                    } else {
                        context.log("Warning: Cannot add user " + id + " to group '" + group.getName() + "', user not found (new id="
                            + newUserId + ')');
                    }
                }
            }
        }

        context.setStatus("Converting template sets");

        // If this attribute is absent, every template set logs an error and keeps its exported
        // channel id. Its conversion table is still handled.
        @SuppressWarnings("unchecked")
        Map<Long, Long> channelMap = (Map<Long, Long>)context.getAttribute("PresentationChannelMap");
        Long newId, oldId;

        for(TemplateSetDTO templateSet : newProject.getTemplateSets()) {
            if(channelMap != null) {
                oldId = templateSet.getPresentationChannelId();
                newId = channelMap.get(oldId);
                if(newId != null) {
                    templateSet.setPresentationChannelId(newId);
                } else {
                    context.log("Error: Unable to map channel for template set '" + templateSet.getName() + "', channel " + oldId
                        + " not found", true);
                }
            } else {
                context.log("Error: Could not find presentation channel mapping", true);
            }

            ConversionTableImpl ct = templateSet.getConversionTable();
            if(ct != null) {
                // Tables are matched by name. If the server has none with that name, the exported
                // table is stored on the server; if it has one, the template set is switched to
                // the server's table, so the server's version wins.
                ConversionTableImpl serverCt = templateManager.getConversionTable(ct.getName());
                if(serverCt == null) {
                    try {
                        templateManager.setConversionTable(ct);
                    } catch(CMSException e) {
                        context.log("Error: Cannot import ConversionTable '" + ct.getName() + '\'', e, true);
                    }
                } else {
                    templateSet.setConversionTable(serverCt);
                }
            }
        }

        // -1 marks that no webedit template set is set; any other value, for example an old id of
        // 42, is replaced by getNewId(42).
        long oldWebeditTemplateSetId = oldProject.getWebeditTemplateSetId();
        if(oldWebeditTemplateSetId != -1) {
            newProject.setWebeditTemplateSetId(context.getNewId(oldWebeditTemplateSetId));
        }

        // This value is read from newProject, not oldProject, and is remapped unless it is -1.
        long oldWebeditSystemFolder = newProject.getWebeditSystemFolder();
        if(oldWebeditSystemFolder != -1L) {
            newProject.setWebeditSystemFolder(context.getNewId(oldWebeditSystemFolder));
        }

        // Saves the remapped project a second time and hands the result to the importer, as
        // analyse does.
        final ProjectDTO changedProject = context.getManager(ProjectManager.class).saveProjectChanges(newProject);
        context.getImporter().setProject(changedProject);
    }

}
