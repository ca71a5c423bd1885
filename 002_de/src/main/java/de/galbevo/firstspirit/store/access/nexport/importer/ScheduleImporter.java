/*
 * Imports a project's scheduler data from a "Schedule" folder in the export, reading task
 * templates first and then schedule entries. Both files hold XML-serialized DTO lists. A single
 * private Helper wraps the import context, its schedule manager and the shared ImportIdMap. The
 * Helper is passed to each DTO's importDTO call as the IdContext, so the IDs inside the imported
 * DTOs are looked up through that map. Because templates run first, any ID mappings they record
 * are already in the map when the entries are imported.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Dict;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.server.export.IdContext;
import de.galbevo.firstspirit.server.export.IdMappingException;
import de.galbevo.firstspirit.server.scheduler.ScheduleEntryDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleManager;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskTemplateDTO;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.nexport.BaseImportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.FileHandleProvider;
import de.galbevo.firstspirit.store.access.nexport.xml.XmlSerializerUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Imports scheduler entries.
 *
 */
@SuppressWarnings("unchecked")
public class ScheduleImporter extends AbstractGlobalImporter {

  /**
   * The logger.
   */
  private static final Class<?> LOGGER = ScheduleImporter.class;

  /**
   * Default constructor.
   */
  public ScheduleImporter() {
    // Registers under the same global export kind as ScheduleReferencesImporter.
    super(ExportUtil.GlobalExport.SCHEDULE_TASKS);
  }

  @Override
  public void importFiles(final BaseImportContext context, final FileHandleProvider fileHandleProvider) throws IOException {
    // Nothing is imported unless the Schedule folder handle exists. Inside the folder, a missing
    // TaskTemplates.xml or Entries.xml only skips that one step.
    FileHandle fileHandle = fileHandleProvider.getFileHandle("Schedule", false);
    if (fileHandle != null && fileHandle.exists()) {
      // One Helper serves both steps, so the manager and project ID are resolved once and the ID
      // map is shared.
      final Helper helper = new Helper(context);
      fileHandle = fileHandleProvider.getFileHandle("TaskTemplates.xml", false, "Schedule");
      if (fileHandle != null) {
        helper.importTemplates(fileHandle);
      }
      fileHandle = fileHandleProvider.getFileHandle("Entries.xml", false, "Schedule");
      if (fileHandle != null) {
        helper.importEntries(fileHandle);
      }
    }
  }

  /**
   * Helper class to import scheduler entries and templates.
   */
  private static class Helper implements IdContext, Dict<Long, Long> {

    private final BaseImportContext _context;
    private final ScheduleManager _scheduleManager;
    private final ImportIdMap _idMap;
    /**
     * Captured at construction. Used to find entries by name within this project and to list the
     * project's own templates.
     */
    private final long _projectId;

    /**
     * Constructor.
     */
    Helper(final BaseImportContext context) {
      _context = context;
      _scheduleManager = _context.getManager(ScheduleManager.class);
      _idMap = _context.getImportIdMap();
      _projectId = _context.getProject().getId();
    }

    /**
     * Imports the scheduler entries and checks for existing entries with the same name.
     *
     * @param fileHandle The file handle to load the scheduler entries from.
     * @throws java.io.IOException if an I/O error occurs.
     */
    @SuppressWarnings("unchecked")
    public void importEntries(final FileHandle fileHandle) throws IOException {
      // The unchecked cast assumes the XML holds a List of ScheduleEntryDTO. A null result means
      // the file does not exist, and the method does nothing.
      final List<ScheduleEntryDTO> importEntries = (List<ScheduleEntryDTO>)load(fileHandle);
      if (importEntries != null) {
        for (final ScheduleEntryDTO importEntry : importEntries) {
          try {
            ScheduleEntryDTO localEntry;
            // Imported entries are matched to local ones only by name within the current project.
            localEntry = _scheduleManager.getScheduleEntryForProject(_projectId, importEntry.getName());
            if (localEntry == null) {
              // For a new entry, the exported ID is registered as known but not yet mapped, before
              // importDTO copies the entry through this IdContext.
              addOldId(importEntry.getId());
              localEntry = ScheduleEntryDTO.importDTO(importEntry, this);
              // Newly created entries are always stored inactive.
              localEntry.setActive(false);
            } else {
              // For an existing entry, the exported ID is mapped to the local entry's ID, so the
              // imported copy is saved under the local identity.
              addId(importEntry.getId(), localEntry.getId());
              final ScheduleEntryDTO oldEntry = localEntry;
              localEntry = ScheduleEntryDTO.importDTO(importEntry, this);
              // The imported content replaces the local entry, but the local entry's active flag
              // and version are carried over.
              localEntry.setActive(oldEntry.isActive());
              localEntry.setVersion(oldEntry.getVersion());
            }
            _scheduleManager.saveScheduleEntry(localEntry);
          } catch (IdMappingException e) {
            // A mapping conflict becomes an unchecked exception and ends the loop, so any later
            // entries in the file are not saved.
            throw new IllegalStateException(e);
          }

        }
      }
    }

    /**
     * Imports the scheduler task templates and checks for existing task templates with the same name.
     *
     * @param fileHandle The file handle to load the task templates from.
     * @throws java.io.IOException if an I/O error occurs.
     */
    public void importTemplates(final FileHandle fileHandle) throws IOException {
      final List<ScheduleTaskTemplateDTO> importedTemplates = (List<ScheduleTaskTemplateDTO>)load(fileHandle);
      if (importedTemplates != null) {
        final Map<String, ScheduleTaskTemplateDTO> existingGlobalTemplates = new HashMap<>();
        final Map<String, ScheduleTaskTemplateDTO> existingProjectTemplates = new HashMap<>();
        // Templates are keyed by task name. If two existing templates share a name, the one listed
        // last wins.
        for (final ScheduleTaskTemplateDTO template : _scheduleManager.getScheduleTaskTemplates(-1)) { // collect global templates
          existingGlobalTemplates.put(template.getTask().getName(), template);
        }
        for (final ScheduleTaskTemplateDTO template : _scheduleManager.getScheduleTaskTemplates(_projectId)) { // collect project templates
          existingProjectTemplates.put(template.getTask().getName(), template);
        }
        for (final ScheduleTaskTemplateDTO importTemplate : importedTemplates) { // import
          final ScheduleTaskDTO task = importTemplate.getTask();
          ScheduleTaskTemplateDTO localTemplate;
          // A positive project ID marks a project template. Zero or a negative value is looked up
          // among the global templates, e.g. a template with project ID 0 is matched only against
          // the -1 list.
          if (importTemplate.getProjectId() > 0) {
            localTemplate = existingProjectTemplates.get(task.getName());
          } else {
            localTemplate = existingGlobalTemplates.get(task.getName());
          }
          if (localTemplate == null) {
            // Only unmatched templates are created and saved. A matching local template is never
            // overwritten; only its ID is mapped so references to the exported ID resolve to it.
            localTemplate = ScheduleTaskTemplateDTO.importDTO(importTemplate, this);
            _scheduleManager.saveScheduleTaskTemplate(localTemplate);
          } else {
            _idMap.addId(importTemplate.getId(), localTemplate.getId());
          }
        }
      }
    }

    @Override
    public void setStatus(final String text) {
    }

    @Override
    public void setStatus(final String status, final boolean infoStatus) {
      // Only status messages flagged as info reach the context log.
      if (infoStatus) {
        _context.logInfo(status, LOGGER);
      }
    }

    @Override
    public void addOldId(final long id) {
      _idMap.addOldId(id);
    }

    @Override
    public void addId(final long oldId, final long newId) throws IdMappingException {
      _idMap.addId(oldId, newId);
    }

    @Override
    public long getNewId(final long oldId) {
      // Delegates with addIfNotExists set to false.
      return getNewId(oldId, false);
    }

    @Override
    public long getNewId(final long oldId, final boolean addIfNotExists) {
      try {
        // An old ID not yet in the map is registered before the lookup. An IOException from the
        // map is rethrown as an IllegalStateException.
        if (!_idMap.containsOldId(oldId)) {
          _idMap.addOldId(oldId);
        }
        return _idMap.getNewId(oldId);
      } catch (final IOException e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public void log(final String message) {
      _context.logInfo(message, LOGGER);
    }

    @Override
    public Dict<Long, Long> getIdMapping() {
      // The Helper is its own Dict view of the ID map: isSet tests whether an old ID is known, and
      // get returns its mapped new ID.
      return this;
    }

    @Override
    public Object getAttribute(final String key) {
      return _context.getAttribute(key);
    }

    @Override
    public boolean isSet(final Long value) {
      return _idMap.containsOldId(value);
    }

    @Override
    public Long get(final Long key) {
      try {
        return _idMap.getNewId(key);
      } catch (final IOException e) {
        throw new IllegalStateException(e);
      }
    }

    /**
     * Returns null when the file does not exist. Otherwise it decodes the file as UTF-8 and
     * deserializes it with the connection's class loader. The reader is closed in the finally
     * block even when parsing throws.
     */
    Object load(final FileHandle fileHandle) throws IOException {
      if (fileHandle.exists()) {
        Reader fileReader = null;
        try {
          fileReader = new InputStreamReader(fileHandle.load(), "UTF-8");
          return XmlSerializerUtil.fromXml(fileReader, _context.getConnection().getClassLoader());
        } finally {
          IoUtil.safeClose(fileReader);
        }
      }
      return null;
    }
  }
}
