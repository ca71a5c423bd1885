/*
 * Reads GlobalReferences.txt while the import context is set up and turns each reference listed in
 * it into an entry of the context's ImportIdMap. contextInit splits the file into blocks of
 * non-empty lines separated by empty lines, and bracketed header lines that set the current
 * exporter info. Each block is parsed into a NamedObjectReference. Once a header has been seen,
 * each reference is also stored under that header in a map kept as a context attribute. After the
 * whole file is read, fillIdMap matches the collected references by name against objects on the
 * server and in the target project.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.PresentationChannel;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.server.projectmanagement.ExternalGroupDTO;
import de.galbevo.firstspirit.server.projectmanagement.GroupDTO;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.nexport.BaseImportContext;
import de.galbevo.firstspirit.store.access.nexport.FileHandleProvider;
import de.galbevo.firstspirit.store.access.nexport.sync.NamedObjectReference;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class GlobalReferencesImporter extends AbstractGlobalImporter {

  /**
   * Context attribute key for the map from exporter info to its references, which
   * getGlobalReferences creates lazily and addGlobalReference fills.
   */
  public static final String GLOBAL_REFERENCES_ATTRIBUTE = "GlobalReferences";

  @Override
  public void contextInit (BaseImportContext context, FileHandleProvider fileHandleProvider) throws IOException {
      // read from the GlobalReferences.txt file
      // parsed data will be stored as import attributes for
      // further import methods
      FileHandle globalReferencesFile = fileHandleProvider.getFileHandle("GlobalReferences.txt", true);
      // If the file is absent nothing is parsed, and neither the id map nor the global references
      // attribute is touched.
      if (globalReferencesFile != null && globalReferencesFile.exists()) {
        BufferedReader reader = null;
        try {
          reader = new BufferedReader(new InputStreamReader(globalReferencesFile.load(), "UTF-8"));
          // The TreeSet orders the references and keeps one of any that compare equal, so
          // fillIdMap handles each such reference once.
          SortedSet<NamedObjectReference> references = new TreeSet<NamedObjectReference>();
          // One buffer is reused for every block and cleared before each block is read.
          LinkedList<String> localBuffer = new LinkedList<String>();
          // Stays null until the first header, so references before any header are still id-mapped
          // but are not recorded per exporter; a header applies to every following block until the
          // next header.
          String refExporterInfo = null;
          String line;
          while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
              // skip empty lines
              continue;
            } else if (line.startsWith("[") && line.endsWith("]")) {
              // exporter information line
              refExporterInfo = line.substring(1, line.length() - 1);
              continue;
            } else {
              // A non-empty line that is not a header starts a block; addLines then consumes lines
              // up to and including the next empty line, so a header placed directly under a block
              // line without an empty line is read as part of that block.
              localBuffer.clear();
              localBuffer.add(line);
              addLines(localBuffer, reader);
              final NamedObjectReference reference = NamedObjectReference.parse(context, localBuffer);
              if (refExporterInfo != null) {
                // The per-exporter list keeps duplicates, unlike the sorted set below.
                addGlobalReference(context, refExporterInfo, reference);
              }
              references.add(reference);
            }
          }
          // Runs only after the whole file has been read, so every reference is known before any
          // mapping is made.
          fillIdMap(context, references);
        }  finally {
          IoUtil.safeClose(reader);
        }
      }
  }


  /**
   * Appends the reference to the list for exporterInfo, creating and storing the list on the first
   * reference for that key; lists keep file order and duplicates.
   */
  public static void addGlobalReference(final BaseImportContext context, String exporterInfo, NamedObjectReference reference) {
    final Map<String, List<NamedObjectReference>> globalReferences = getGlobalReferences(context);
    List<NamedObjectReference> references = globalReferences.get(exporterInfo);
    if(references == null) {
        references = new ArrayList<NamedObjectReference>();
        globalReferences.put(exporterInfo, references);
    }
    references.add(reference);
  }

  /**
   * Returns the map stored in the context, or creates an empty one and stores it, so all callers
   * on one context share a single map; an existing attribute under this key must have this map
   * type or the cast fails.
   */
  public static Map<String, List<NamedObjectReference>> getGlobalReferences(final BaseImportContext context) {
    Map<String, List<NamedObjectReference>> references = (Map<String, List<NamedObjectReference>>) context.getAttribute(GLOBAL_REFERENCES_ATTRIBUTE);
    if(references == null){
      references = new HashMap<String, List<NamedObjectReference>>();
      context.setAttribute(GLOBAL_REFERENCES_ATTRIBUTE,references);
    }
    return references;
  }


  /** Reads the following lines into the buffer, up to the next empty line or the end of the stream. */
  static void addLines(List<String> localBuffer, BufferedReader reader) throws IOException {
    String line;
    while ((line = reader.readLine()) != null) {
      line = line.trim();
      // The terminating empty line is consumed here and not added, so the caller's loop resumes
      // after it.
      if (line.isEmpty()) {
        break;
      }
      localBuffer.add(line);
    }
  }


  /**
   * Builds name-keyed lookup maps first, then maps each reference's old id to the id of the object
   * with the same name, or records only the old id when no object matches.
   */
  static void fillIdMap(BaseImportContext context, Collection<NamedObjectReference> references) {

    final ProjectImpl project = (ProjectImpl) context.getProject();

    // build quick access map for target objects
    final AdminService adminService = context.getConnection().getService(AdminService.class);
    // Projects come from the whole server through AdminService; users, groups and template sets
    // come only from the target project.
    final Map<String, Project> projects = new HashMap<String, Project>();
    final Map<String, User> users = new HashMap<String, User>();
    final Map<String, ExternalGroupDTO> externalGroups = new HashMap<String, ExternalGroupDTO>();
    final Map<String, GroupDTO> groups = new HashMap<String, GroupDTO>();
    final Map<String, TemplateSet> templateSets = new HashMap<String, TemplateSet>();
    final Map<String, PresentationChannel> presentationChannels = new HashMap<String, PresentationChannel>();


    for (Project p : adminService.getProjectStorage().getProjects()) {
      projects.put(p.getName(), p);
    }

    for (User u : project.getUsers()) {
      users.put(u.getLoginName(), u);
      // Groups of project users are collected first; an external group in the project DTO with the
      // same name replaces them below, because the later put wins.
      for (ExternalGroupDTO group : u.getGroups()) {
        externalGroups.put(group.getName(), group);
      }
    }

    for (GroupDTO groupDto : project.getDTO().getGroups()) {
      groups.put(groupDto.getName(), groupDto);
    }

    for (ExternalGroupDTO externalDto : project.getDTO().getExternalGroups()) {
      externalGroups.put(externalDto.getName(), externalDto);
    }


    for(TemplateSet templateSet : project.getTemplateSets()) {
      // Template sets are keyed by uid, so a TemplateSet reference matches only when its name
      // equals a template set uid.
      templateSets.put(templateSet.getUid(), templateSet);
      PresentationChannel channel = templateSet.getPresentationChannel();
      if (channel != null) {
        // Template sets with no channel contribute none; when two channels share a name, the one
        // from the later template set wins.
        presentationChannels.put(channel.getName(), channel);
      }
    }

    // fill the project mapping
    final ImportIdMap idMap = context.getImportIdMap();
    // Each class check is independent; a reference whose class matches none of the six types adds
    // nothing to the id map.
    for (NamedObjectReference reference : references) {
      final String name = reference.getName();
      if (Project.class.equals(reference.getClazz())) {
        Project targetProject;
        // The placeholder name always resolves to the project being imported into, whatever that
        // project is called.
        if (name.equals("_TARGET_PROJECT_")) {
          targetProject = project;
        } else {
          targetProject = projects.get(name);
        }
        
        if (targetProject != null) {
          // register the import id mapping
          idMap.addId(reference.getId(), targetProject.getId());
        } else {
          // No project of that name exists on the server, so only the old id is registered.
          idMap.addOldId(reference.getId());
        }
      }

      if (User.class.equals(reference.getClazz())) {
        final User user = users.get(name);
        if (user != null) {
          // register the import id mapping
          idMap.addId(reference.getId(), user.getId());
        } else {
         idMap.addOldId(reference.getId());
        }
      }

      if (GroupDTO.class.equals(reference.getClazz())) {
        final GroupDTO groupDto = groups.get(name);
        if (groupDto != null) {
          // register the import id mapping
          idMap.addId(reference.getId(), groupDto.getID());
        } else {
         idMap.addOldId(reference.getId());
        }
      }

      if (ExternalGroupDTO.class.equals(reference.getClazz())) {
        final ExternalGroupDTO groupDto = externalGroups.get(name);
        if (groupDto != null) {
          // register the import id mapping
          idMap.addId(reference.getId(), groupDto.getID());
        } else {
         idMap.addOldId(reference.getId());
        }
      }

      if (TemplateSet.class.equals(reference.getClazz())) {
        final TemplateSet templateSet = templateSets.get(name);
        if (templateSet == null) {
          idMap.addOldId(reference.getId());
        } else {
          idMap.addId(reference.getId(), templateSet.getId());
        }
      }

      if (PresentationChannel.class.equals(reference.getClazz())) {
        final PresentationChannel channel = presentationChannels.get(name);
        if (channel == null) {
          idMap.addOldId(reference.getId());
        } else {
          idMap.addId(reference.getId(), channel.getId());
        }
      }
    }

  }
}
