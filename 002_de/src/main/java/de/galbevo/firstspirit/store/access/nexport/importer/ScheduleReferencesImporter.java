/*
 * Reads a text file of references used by scheduler data during context initialisation, before the
 * actual import. The file is split into sections by bracketed header lines, and each section holds
 * blocks separated by blank lines. Each block is parsed into a reference and added to one of two
 * sets stored as context attributes, which the public static getters expose to other code. Once
 * the whole file is read, element references without a local counterpart have their IDs registered
 * as old IDs in the import ID map.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.nexport.BaseImportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.FileHandleProvider;
import de.galbevo.firstspirit.store.access.nexport.sync.IdProviderReference;
import de.galbevo.firstspirit.store.access.nexport.sync.NamedObjectReference;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ScheduleReferencesImporter extends AbstractGlobalImporter {

  /**
   * Context attribute keys for the two shared sets. Each getter creates and stores its set on
   * first use.
   */
  public static final String SCHEDULE_ELEMENT_REFERENCES_ATTRIBUTE = "SchedulerElementReferences";
  public static final String SCHEDULE_NAMED_REFERENCES_ATTRIBUTE = "SchedulerNamedReferences";

  public ScheduleReferencesImporter() {
    super(ExportUtil.GlobalExport.SCHEDULE_TASKS);
  }

  @Override
  public void contextInit(final BaseImportContext context, final FileHandleProvider fileHandleProvider) throws IOException {
    final FileHandle fileHandle = fileHandleProvider.getFileHandle("ScheduleReferences.txt", true);
    if (fileHandle != null && fileHandle.exists()) {
      BufferedReader reader = null;
      // The sets are fetched before parsing, so new references are added to any already stored in
      // the context.
      final Set<NamedObjectReference> namedReferences = getScheduleNamedReferences(context);
      final Set<IdProviderReference> elementReferences = getScheduleElementReferences(context);
      try {
        reader = new BufferedReader(new InputStreamReader(fileHandle.load(), "UTF-8"));
        String line;
        final LinkedList<String> lines = new LinkedList<>();
        String marker = null;
        while ((line = reader.readLine()) != null) {
          line = line.trim();
          if (line.isEmpty()) {
            continue;
          }
          // A bracketed line such as "[elements]" only switches the current section and carries no
          // data.
          if (line.startsWith("[") && line.endsWith("]")) {
            marker = line;
            continue;
          }
          // The list is cleared and reused for each block. The first non-blank line starts the
          // block, and addLines appends the rest up to the next blank line.
          lines.clear();
          lines.add(line);
          addLines(lines, reader);
          // Blocks under "[elements]" become IdProviderReferences. Blocks under any other header
          // become NamedObjectReferences. Blocks before the first header are read but dropped.
          if ("[elements]".equals(marker)) {
            elementReferences.add(IdProviderReference.parse(context, lines));
          } else if (marker != null) {
            namedReferences.add(NamedObjectReference.parse(context, lines));
          }
        }
      } finally {
        IoUtil.safeClose(reader);
      }
      // Runs only after the whole file is read, over every element reference in the shared set,
      // including ones stored earlier.
      for (final IdProviderReference ref : elementReferences) {
        fillIdMap(context, ref);
      }
    }
  }

  /**
   * Returns the live shared set, creating an empty HashSet and storing it in the context if none
   * exists yet.
   */
  public static Set<de.galbevo.firstspirit.store.access.nexport.sync.IdProviderReference> getScheduleElementReferences(final BaseImportContext context) {
    @SuppressWarnings("unchecked")
    Set<IdProviderReference> references = (Set)context.getAttribute(SCHEDULE_ELEMENT_REFERENCES_ATTRIBUTE);
    if (references == null) {
      references = new HashSet<IdProviderReference>();
      context.setAttribute(SCHEDULE_ELEMENT_REFERENCES_ATTRIBUTE, references);
    }
    return references;
  }

  public static Set<NamedObjectReference> getScheduleNamedReferences(final BaseImportContext context) {
    @SuppressWarnings("unchecked")
    Set<NamedObjectReference> references = (Set)context.getAttribute(SCHEDULE_NAMED_REFERENCES_ATTRIBUTE);
    if (references == null) {
      references = new HashSet<NamedObjectReference>();
      context.setAttribute(SCHEDULE_NAMED_REFERENCES_ATTRIBUTE, references);
    }
    return references;
  }

  /**
   * Reads lines until a blank line or the end of the file. The blank line is consumed here, so the
   * caller's loop resumes after it.
   */
  private static void addLines(final List<String> lines, final BufferedReader reader) throws IOException {
    String line;
    while ((line = reader.readLine()) != null) {
      line = line.trim();
      if (line.isEmpty()) {
        return;
      }
      lines.add(line);
    }
  }

  /**
   * A null reference is ignored. A reference whose element already exists locally adds nothing.
   * Otherwise its ID, and its project ID when present, are registered as old IDs with no new ID.
   */
  private static void fillIdMap(final BaseImportContext context, final IdProviderReference reference) {
    if (reference != null) {
      final IDProvider element = context.getLocalElement(reference);
      if (element == null) {
        final ImportIdMap idMap = context.getImportIdMap();
        idMap.addOldId(reference.getId());
        final Long projectId = reference.getProjectId();
        if (projectId != null) {
          idMap.addOldProjectId(projectId);
        }
      }
    }
  }
}
