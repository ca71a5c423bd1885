package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.ImportContext;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementReferences;
import de.galbevo.firstspirit.store.access.nexport.sync.IdProviderReference;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Read in the "References.txt" of all elements and set the required/optional id's.
 *
 */
public class ReferencesImporter extends AbstractImporter {
    /**
     * Fails with IllegalStateException when References.txt is missing or has no [self] block,
     * because init needs the element's own reference.
     */
    @Override
    public void sourceInit(final ImportContext context, final ImportElement element) throws IOException {
        IdProviderReference self = null;
        IdProviderReference previousSibling = null;
        IdProviderReference nextSibling = null;
        List<IdProviderReference> requiredId = new ArrayList<>();
        List<IdProviderReference> requiredProjectId = new ArrayList<>();
        List<IdProviderReference> optionalId = new ArrayList<>();
        List<IdProviderReference> optionalProjectId = new ArrayList<>();

        BufferedReader reader = null;
        String line;

        try {
            reader = ExportUtil.getReaderFileContent(context, element, true, "References.txt");
            if (reader != null) {
                List<String> lines = new LinkedList<>();
                List<IdProviderReference> refs = null;

                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // Fixed headers hold one block each. The list headers only choose the target
                    // list; the blocks that follow are added to it.
                    if (line.equals("[self]")) {
                        addLines(lines, reader);
                        self = IdProviderReference.parse(context, lines);
                    } else if (line.equals("[previousSibling]")) {
                        addLines(lines, reader);
                        previousSibling = IdProviderReference.parse(context, lines);
                    } else if (line.equals("[nextSibling]")) {
                        addLines(lines, reader);
                        nextSibling = IdProviderReference.parse(context, lines);
                    } else if (line.equals("[requiredId]")) {
                        refs = requiredId;
                    } else if (line.equals("[requiredProjectId]")) {
                        refs = requiredProjectId;
                    } else if (line.equals("[optionalId]")) {
                        refs = optionalId;
                    } else if (line.equals("[optionalProjectId]")) {
                        refs = optionalProjectId;
                    } else if (refs != null) {
                        addLines(lines, reader);
                        // The block's first line was already read as the branch trigger, so it is
                        // put back at the front.
                        lines.add(0, line);
                        refs.add(IdProviderReference.parse(context, lines));
                    }
                }
            }

            if (self == null) {
                throw new IllegalStateException("Self reference not found");
            }

            // complete the element references
            ElementReferences references = new ElementReferences();
            references.previousSibling(previousSibling).nextSibling(nextSibling);
            references.requiredIds(requiredId).requiredProjectIds(requiredProjectId);
            references.optionalIds(optionalId).optionalProjectIds(optionalProjectId);

            // initialize the element source data and adjust the id maps
            element.init(self, references);

            // only the self reference may get a new id, and only outside of export operations
            fillIdMap(context, self, !context.isExportOperation());
            // Siblings and related ids are never given new ids here; only self may be, which keeps
            // references to existing elements.
            fillIdMap(context, previousSibling, false);
            fillIdMap(context, nextSibling, false);
            fillIdMap(context, requiredId);
            fillIdMap(context, requiredProjectId);
            fillIdMap(context, optionalId);
            fillIdMap(context, optionalProjectId);
        } finally {
            IoUtil.safeClose(reader);
        }
    }

    /**
     * Fetch lines until the next empty line.
     *
     * @param lines  the lines to append to
     * @param reader the input reader
     * @throws IOException In case of failures
     */
    private static void addLines(List<String> lines, BufferedReader reader) throws IOException {
        // Clears the list first, so each parse sees only its own block.
        lines.clear();
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                break;
            }
            lines.add(line);
        }
    }

    /**
     * Put a collection of references.
     *
     * @param context    the import context
     * @param references a collection of id references
     */
    private static void fillIdMap(ImportContext context, Collection<IdProviderReference> references) {
        for (IdProviderReference reference : references) {
            fillIdMap(context, reference, false);
        }
    }

    /**
     * Set the mapping information between the old and new id.
     *
     * @param context  the import context
     * @param reference the id reference
     * @param forceNewId  if true, will use a new (generated) id
     */
    private static void fillIdMap(ImportContext context, IdProviderReference reference, boolean forceNewId) {
        if (reference != null) {
            IDProvider element = context.getLocalElement(reference);
            // An id is only registered when the element is missing locally and a new id is
            // allowed.
            if (element == null && forceNewId) {
                ImportIdMap idMap = context.getImportIdMap();
                idMap.addOldId(reference.getId());

                Long projectId = reference.getProjectId();
                if (projectId != null) {
                    idMap.addOldProjectId(projectId);
                }
            }
        }
    }
}
