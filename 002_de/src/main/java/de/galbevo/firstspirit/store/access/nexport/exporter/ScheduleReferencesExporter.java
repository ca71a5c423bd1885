/*
 * Builds one global text file listing what the current project's schedule refers to: the project,
 * users and groups of each schedule entry, and the template sets and site or media start nodes of
 * generate tasks in schedule entries and in schedule task templates. exportFiles walks both
 * sources, and its private add helpers resolve each id, register it with the export context
 * through addSourceId and add a reference to a sorted collection. The anonymous BufferedFileInfo
 * it returns captures those collections and writes them as marked sections only when its content
 * is loaded, so they must be complete before the method returns.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.project.PresentationChannel;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.server.projectmanagement.GroupDTO;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.scheduler.GenerateTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleEntryDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleManager;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskTemplateDTO;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;
import de.galbevo.firstspirit.store.access.nexport.BaseExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.GlobalFileInfo;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementGid;
import de.galbevo.firstspirit.store.access.nexport.sync.IdProviderReference;
import de.galbevo.firstspirit.store.access.nexport.sync.NameGid;
import de.galbevo.firstspirit.store.access.nexport.sync.NamedObjectReference;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Datei mit Referenzen der Zeitplaneintraege.
 */
public class ScheduleReferencesExporter extends AbstractGlobalExporter
{
  public static final String FILE_NAME = "ScheduleReferences.txt";

  // abschnittsmarken in der datei
  public static final String PROJECTS_REFERENCE_MARK = "[projects]";
  public static final String USERS_REFERENCE_MARK = "[users]";
  public static final String GROUPS_REFERENCE_MARK = "[groups]";
  public static final String TEMPLATE_SETS_REFERENCE_MARK = "[templateSets]";
  public static final String ELEMENTS_REFERENCE_MARK = "[elements]";

  public ScheduleReferencesExporter()
  {
    super(ExportUtil.GlobalExport.SCHEDULE_TASKS);
  }

  /**
   * Collects in two passes, schedule entries first and task templates second, and returns an empty
   * list when no reference of any kind was found.
   */
  public List<? extends GlobalFileInfo> exportFiles(final BaseExportContext context) {
    final ScheduleManager scheduleManager = context.getManager(ScheduleManager.class);
    final UserManager userManager = context.getManager(UserManager.class);
    final Project project = context.getProject();
    final long projectId = project.getId();
    final UserService userService = context.getUserService();
    final long lastModified = getLastModified(context);

    // gruppen für zugriff per id
    final Map<Long, Group> groupById = new HashMap<Long, Group>();
    // Only groups and, below, template sets of the current project are indexed, so an id naming
    // any other group or template set is skipped silently by addGroups or addTemplateSets.
    for (final Group group : project.getGroups()) {
      groupById.put(group.getId(), group);
    }

    // template sets für schnellen zugriff per id
    final Map<Long, TemplateSet> templateSetById = new HashMap<Long, TemplateSet>();
    for (final TemplateSet templateSet : project.getTemplateSets()) {
      templateSetById.put(templateSet.getId(), templateSet);
    }

    // The TreeSets keep each section sorted and drop any reference that compares equal to one
    // already present; both the order and that equality come from NamedObjectReference's own
    // comparison.
    final SortedSet<NamedObjectReference> projects = new TreeSet<NamedObjectReference>();
    final SortedSet<NamedObjectReference> templateSets = new TreeSet<NamedObjectReference>();
    final SortedSet<NamedObjectReference> users = new TreeSet<NamedObjectReference>();
    final SortedSet<NamedObjectReference> groups = new TreeSet<NamedObjectReference>();
    // Keyed by store element id so one start node used by several tasks keeps a single reference
    // gathering all its referrer texts; the TreeMap also writes them in ascending id order, e.g.
    // ids added as 42 then 7 come out as 7, 42.
    final SortedMap<Long, IdProviderReference> elements = new TreeMap<Long, IdProviderReference>();

    // zeitplan
    for (final ScheduleEntryDTO entry : scheduleManager.getScheduleForProject(projectId)) {
      // projekt
      addProject(context, projects, entry.getProjectId());
      // benutzer
      addUsers(context, userManager, users, entry.getUserIds());
      // gruppen
      addGroups(context, groupById, groups, entry.getGroupIds());

      // knoten und template sets
      for (final ScheduleTaskDTO task : entry.getTasks()) {
        // Tasks of other types add nothing, though the entry's project, users and groups were
        // already added above.
        if (task instanceof GenerateTaskDTO) {
          // template sets
          addTemplateSets(context, templateSetById, templateSets, (GenerateTaskDTO)task);
          // elemente
          addElements(context, elements, userService, (GenerateTaskDTO)task, "Schedule entry '" + entry.getName() + "' task '" + task.getName() + '\'');
        }
      }
    }

    // aufgabenschablonen (templates)
    for (final ScheduleTaskTemplateDTO template : scheduleManager.getScheduleTaskTemplates(projectId)) {
      final ScheduleTaskDTO task = template.getTask();
      // Templates have no project, users or groups, so only a generate task is inspected, and its
      // template id is also registered as a source id under the type ScheduleTaskTemplate.
      if (task instanceof GenerateTaskDTO) {
        // template sets
        addTemplateSets(context, templateSetById, templateSets, (GenerateTaskDTO)task);
        // elemente
        addElements(context, elements, userService, (GenerateTaskDTO)task, "Schedule task template " + template.getId() + " task '" + task.getName() + '\'');
        // intern
        addSourceId(context, task.getTemplateId(), "ScheduleTaskTemplate", template.getTask().getName());
      }
    }

    // hinzugefügte elemente in den export context übernehmen
    for (final Map.Entry<Long, IdProviderReference> element : elements.entrySet()) {
      // Element source ids are registered after both passes, once per distinct start node, since
      // the same node may be reached from many tasks.
      context.addSourceId(element.getKey(), element.getValue().getId());
    }

    // This only yields the empty list for a schedule with no resolvable references; any entry
    // naming the current project already adds one, because addProject never skips that case.
    if (projects.isEmpty() && templateSets.isEmpty() && users.isEmpty() && groups.isEmpty() && elements.isEmpty()) {
      return Collections.emptyList();
    }

    return Collections.singletonList(new BufferedFileInfo(FILE_NAME, true, lastModified, "text/plain") {
      @Override
      public void loadContent(final FileBufferedOutputStream buffer) throws IOException {
        OutputStreamWriter w = null;
        try {
          // The writer encodes as UTF-8 and buffers, so its text reaches buffer only once it is
          // flushed or closed, which the finally block leaves to IoUtil.safeClose.
          w = new OutputStreamWriter(buffer, "UTF-8");
          // Sections follow the order projects, template sets, users, groups, elements, each a
          // mark line plus one line per reference, and empty sections are left out with their
          // mark; e.g. one project and two users give [projects], one line, [users], two lines.
          if (!projects.isEmpty()) {
            w.write(PROJECTS_REFERENCE_MARK);
            w.write('\n');
            for (NamedObjectReference ref : projects) {
              ref.export(w);
              w.write('\n');
            }
          }
          if (!templateSets.isEmpty()) {
            w.write(TEMPLATE_SETS_REFERENCE_MARK);
            w.write('\n');
            for (NamedObjectReference ref : templateSets) {
              ref.export(w);
              w.write('\n');
            }
          }
          if (!users.isEmpty()) {
            w.write(USERS_REFERENCE_MARK);
            w.write('\n');
            for (NamedObjectReference ref : users) {
              ref.export(w);
              w.write('\n');
            }
          }
          if (!groups.isEmpty()) {
            w.write(GROUPS_REFERENCE_MARK);
            w.write('\n');
            for (NamedObjectReference ref : groups) {
              ref.export(w);
              w.write('\n');
            }
          }
          if (!elements.isEmpty()) {
            w.write(ELEMENTS_REFERENCE_MARK);
            w.write('\n');
            for (IdProviderReference ref : elements.values()) {
              ref.export(w);
              w.write('\n');
            }
          }
        } finally {
          IoUtil.safeClose(w);
        }
      }
    });
  }

  /**
   * The project being exported is recorded under the fixed name _TARGET_PROJECT_ rather than its
   * own name; any other project is looked up through ProjectManager and dropped, with no source
   * id, when getProject returns null.
   */
  private static void addProject(final BaseExportContext context, final SortedSet<NamedObjectReference> projects, final long projectId) {
    if (projectId == context.getProject().getId()) {
      // zum projekt exportiert
      final NameGid nameGid = addSourceId(context, projectId, Project.class.getSimpleName(), "_TARGET_PROJECT_");
      projects.add(new NamedObjectReference(Project.class, nameGid));
    } else {
      final ProjectManager projectManager = context.getManager(ProjectManager.class);
      final ProjectDTO project = projectManager.getProject(projectId);
      if (project != null) {
        final NameGid nameGid = addSourceId(context, projectId, Project.class.getSimpleName(), project.getName());
        projects.add(new NamedObjectReference(Project.class, nameGid));
      }
    }
  }

  /**
   * Users are resolved server-wide through UserManager rather than from the project, named by
   * login name, and ids for which getUserByID returns null are skipped.
   */
  private static void addUsers(final BaseExportContext context, final UserManager userManager, final SortedSet<NamedObjectReference> users, final List<Long> userIds) {
    for (final Long userId : userIds) {
      final UserDTO user = userManager.getUserByID(userId);
      if (user != null) {
        final NameGid nameGid = addSourceId(context, user.getId(), User.class.getSimpleName(), user.getLoginName());
        users.add(new NamedObjectReference(User.class, nameGid));
      }
    }
  }

  private static void addGroups(final BaseExportContext context, final Map<Long, Group> groupById, final SortedSet<NamedObjectReference> groups, final List<Long> groupIds) {
    for (final Long groupId : groupIds) {
      final Group group = groupById.get(groupId);
      if (group != null) {
        final NameGid nameGid = addSourceId(context, group.getId(), Group.class.getSimpleName(), group.getName());
        groups.add(new NamedObjectReference(GroupDTO.class, nameGid));
      }
    }
  }

  /**
   * Every template set id of every language map is considered and the Boolean values are ignored;
   * a found set is named by its uid, and its presentation channel, if any, gets a source id as
   * well although channels have no section in the file.
   */
  private static void addTemplateSets(final BaseExportContext context, final Map<Long, TemplateSet> templateSetById, final SortedSet<NamedObjectReference> templateSets, final GenerateTaskDTO task) {
    for (final Map<Long, Boolean> templateSetMap : task.getLanguages2TemplateSetsMap().values()) {
      for (final Long id : templateSetMap.keySet()) {
        final TemplateSet set = templateSetById.get(id);
        if (set != null) {
          final NameGid nameGid = addSourceId(context, set.getId(), TemplateSet.class.getSimpleName(), set.getUid());
          templateSets.add(new NamedObjectReference(TemplateSet.class, nameGid));

          // name des zugehörigen render channels merken
          final PresentationChannel channel = set.getPresentationChannel();
          if (channel != null) {
            addSourceId(context, channel.getId(), PresentationChannel.class.getSimpleName(), channel.getName());
          }
        }
      }
    }
  }

  /**
   * Site store and media store start nodes are handled alike: a null array means none, an id
   * missing from its store is skipped, and an id already in elements reuses that reference so the
   * new referrer text is added to it. E.g. entry 'Nightly' task 'Pages' and template 5 task
   * 'Pages', both starting at node 42, leave one reference for 42 holding both texts.
   */
  private static void addElements(final BaseExportContext context, final SortedMap<Long, IdProviderReference> elements, final UserService userService, final GenerateTaskDTO task, final String referrerInfo) {
    // pageref generate tasks
    final long[] startnodes = task.getStartnodes();
    if (startnodes != null) {
      final Store pageStore = userService.getStore(Store.Type.SITESTORE, false);
      for (long startnode : startnodes) {
        final IDProvider store = pageStore.getStoreElement(startnode);
        if (store != null) {
          final IdProviderReference ref;
          if (elements.containsKey(startnode)) {
            ref = elements.get(startnode);
          } else {
            // A gid is requested from the context only on a start node's first occurrence.
            final ElementGid elementGid = context.getCreateElementGid(store, null);
            ref = new IdProviderReference(store, elementGid);
          }
          ref.addReferrerInfo(referrerInfo);
          elements.put(startnode, ref);
        }
      }
    }

    // mediaref generate tasks
    final long[] mediaStartnodes = task.getMediaStartnodes();
    if (mediaStartnodes != null) {
      final Store pageStore = userService.getStore(Store.Type.MEDIASTORE, false);
      for (long mediaStartnode : mediaStartnodes) {
        final IDProvider store = pageStore.getStoreElement(mediaStartnode);
        if (store != null) {
          final IdProviderReference ref;
          if (elements.containsKey(mediaStartnode)) {
            ref = elements.get(mediaStartnode);
          } else {
            final ElementGid elementGid = context.getCreateElementGid(store, null);
            ref = new IdProviderReference(store, elementGid);
          }
          ref.addReferrerInfo(referrerInfo);
          elements.put(mediaStartnode, ref);
        }
      }
    }
  }
}
