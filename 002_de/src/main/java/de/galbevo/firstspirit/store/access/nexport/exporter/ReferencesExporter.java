/*
 * Writes one text file per exported element that lists the element's own reference, then its
 * previous and next siblings when the element keeps a sibling order, then its outgoing
 * store-element references. Each section is a mark line followed by one line per reference, and
 * appendReference writes every such line. Outgoing references are sorted into four sets, split by
 * required or optional and by whether the entry id equals the target's project id. The sets are
 * then sorted and written in a fixed order. getSiblings finds the neighbours in the parent's child
 * list, and acceptSibling drops those that the export must not point at.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.common.util.Objects;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.ProjectIdProvider;
import de.galbevo.firstspirit.server.reference.ReferenceUtil;
import de.galbevo.firstspirit.store.access.feature.FeatureUtil;
import de.galbevo.firstspirit.store.access.nexport.ElementExporter;
import de.galbevo.firstspirit.store.access.nexport.ExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportFileInfo;
import de.galbevo.firstspirit.store.access.nexport.ExportFileSystem;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementGid;
import de.galbevo.firstspirit.store.access.nexport.sync.IdProviderReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Element exporter for references. Writes the element itself, its siblings and all outgoing
 * references of the exported element.
 */
public class ReferencesExporter implements ElementExporter {
    /**
     * Name returned by getName for the single file this exporter produces.
     */
    public static final String FILE_NAME = "References.txt";

    /**
     * Section headers; each sits on its own line and is followed by the reference lines of that
     * section.
     */
    public static final String SELF_REFERENCE_MARK = "[self]";
    public static final String PREVIOUS_SIBLING_REFERENCE_MARK = "[previousSibling]";
    public static final String NEXT_SIBLING_REFERENCE_MARK = "[nextSibling]";
    public static final String REQUIRED_ID_REFERENCES_MARK = "[requiredId]";
    public static final String REQUIRED_PROJECT_ID_REFERENCES_MARK = "[requiredProjectId]";
    public static final String OPTIONAL_ID_REFERENCES_MARK = "[optionalId]";
    public static final String OPTIONAL_PROJECT_ID_REFERENCES_MARK = "[optionalProjectId]";

    @Override
    public List<? extends ExportFileInfo> exportFiles(final ExportContext context, final IDProvider element) {
        // The file content is assembled in loadContent from the context captured here and the
        // element that getElement returns.
        ExportFileInfo fileInfo = new ByteArrayFileInfo<IDProvider>(element, true) {
            @Override
            byte[] loadContent() {
                IDProvider element = getElement();
                StringBuilder sb = new StringBuilder();
                // The self section is written unconditionally and always comes first.
                sb.append(SELF_REFERENCE_MARK).append('\n');
                appendReference(context, sb, element);
                // getSiblings returns null when the element has no parent, and either side of the
                // pair may be null after filtering; a missing side simply omits its section.
                if (ExportUtil.hasSiblingOrder(element)) {
                    Pair<IDProvider, IDProvider> siblings = getSiblings(context, element);
                    if (siblings != null) {
                        IDProvider previous = siblings.getKey();
                        if (previous != null) {
                            sb.append(PREVIOUS_SIBLING_REFERENCE_MARK).append('\n');
                            appendReference(context, sb, previous);
                        }
                        IDProvider next = siblings.getValue();
                        if (next != null) {
                            sb.append(NEXT_SIBLING_REFERENCE_MARK).append('\n');
                            appendReference(context, sb, next);
                        }
                    }
                }

                // HashSets make a target that several entries reference appear once per group; a
                // target can still land in two groups when different entries classify it
                // differently.
                Collection<IDProvider> requiredIdReferences = new HashSet<IDProvider>();
                Collection<IDProvider> requiredProjectIdReferences = new HashSet<IDProvider>();
                Collection<IDProvider> optionalIdReferences = new HashSet<IDProvider>();
                Collection<IDProvider> optionalProjectIdReferences = new HashSet<IDProvider>();
                for (ReferenceEntry refEntry : context.getOutgoingReferences(element)) {
                    // Broken entries, remote entries and entries whose target is null are all
                    // skipped.
                    if (refEntry.isType(ReferenceEntry.STORE_ELEMENT_REFERENCE) && !refEntry.isBroken() &&
                            !refEntry.isRemote()) {
                        IDProvider refElement = refEntry.getReferencedElement();
                        if (refElement != null) {
                            // Required versus optional is decided from the source element together
                            // with the entry, not from the target alone.
                            if (ReferenceUtil.isRequired(element, refEntry)) {
                                if (isProjectIdReference(refEntry, refElement)) {
                                    requiredProjectIdReferences.add(refElement);
                                }
                                else {
                                    requiredIdReferences.add(refElement);
                                }
                            }
                            else {
                                if (isProjectIdReference(refEntry, refElement)) {
                                    optionalProjectIdReferences.add(refElement);
                                }
                                else {
                                    optionalIdReferences.add(refElement);
                                }
                            }
                        }
                    }
                }
                // HashSet iteration order is unspecified, so each group is sorted before writing
                // to keep the file content stable. Sections follow a fixed order, and empty groups
                // write nothing at all.
                appendReferences(context, REQUIRED_ID_REFERENCES_MARK,
                    sortReferences(requiredIdReferences), sb);
                appendReferences(context, REQUIRED_PROJECT_ID_REFERENCES_MARK,
                    sortReferences(requiredProjectIdReferences), sb);
                appendReferences(context, OPTIONAL_ID_REFERENCES_MARK,
                    sortReferences(optionalIdReferences), sb);
                appendReferences(context, OPTIONAL_PROJECT_ID_REFERENCES_MARK,
                    sortReferences(optionalProjectIdReferences), sb);

                return ExportUtil.toByteArray(sb.toString(), false);
            }

            @Override
            public boolean ignoreContentChanges() {
                return false;
            }

            @Override
            public String getName() {
                return FILE_NAME;
            }

            @Override
            String calculateMimeType() {
                return ExportUtil.getTextMimeType();
            }
        };
        return Collections.singletonList(fileInfo);
    }

    /**
     * An empty collection writes nothing, not even its mark, so a reader sees only the sections
     * that have entries.
     */
    private void appendReferences(ExportContext context, String mark, Collection<IDProvider> references,
            StringBuilder builder) {
        if (!references.isEmpty()) {
            builder.append(mark).append('\n');
            for (IDProvider reference : references) {
                appendReference(context, builder, reference);
            }
        }
    }

    /**
     * Copies the set into a new list and sorts that list. The comparator uses compareTo first.
     * Only on a tie does it compare uid type and uid when both elements have a uid, then name,
     * then id. For example, two elements that compareTo ranks equal, with uids "a" and "b", are
     * ordered by uid.
     */
    private ArrayList<IDProvider> sortReferences(Collection<IDProvider> references) {
        ArrayList<IDProvider> result = new ArrayList<IDProvider>(references);
        Collections.sort(result, new Comparator<IDProvider>() {
            @Override
            public int compare(IDProvider o1, IDProvider o2) {
                int compare = o1.compareTo(o2);
                if (compare == 0) {
                    if (o1.hasUid() && o2.hasUid()) {
                        compare = Objects.compare(o1.getUidType(), o2.getUidType());
                        if (compare == 0) {
                            compare = Objects.compare(o1.getUid(), o2.getUid());
                        }
                    }
                    if (compare == 0) {
                        compare = Objects.compare(o1.getName(), o2.getName());
                    }
                    if (compare == 0) {
                        compare = Objects.compare(o1.getId(), o2.getId());
                    }
                }
                return compare;
            }
        });
        return result;
    }

    /**
     * Serializes a reference item to appendable.
     */
    private static void appendReference(ExportContext context, Appendable appendable, IDProvider element) {
        try {
            ElementGid elementGid = context.getCreateElementGid(element, null);
            IdProviderReference reference = new IdProviderReference(element, elementGid);
            reference.export(appendable);
            appendable.append('\n');
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True only when the entry's id and the target's project id give the same string, for example
     * entry id 42 and project id 42. Targets that are not a ProjectIdProvider leave projectId
     * null, so equals returns false and they count as plain id references.
     */
    private static boolean isProjectIdReference(ReferenceEntry ref, IDProvider refElement) {
        String id = String.valueOf(ref.getId());
        String projectId = null;
        if (refElement instanceof ProjectIdProvider) {
            ProjectIdProvider pip = (ProjectIdProvider)refElement;
            projectId = String.valueOf(pip.getProjectId());
        }
        return id.equals(projectId);
    }

    /**
     * Returns previous and next sibling of provided element.
     */
    private static Pair<IDProvider, IDProvider> getSiblings(ExportContext context, IDProvider element) {
        IDProvider parent = element.getParent();
        if (parent != null) {
            IDProvider previous = null;
            IDProvider next = null;
            // With children A, B, C and element B, this gives previous A and next C; with element
            // A it gives previous null and next B.
            for (Iterator<IDProvider> iterator = parent.getChildren(IDProvider.class).iterator(); iterator.hasNext(); ) {
                IDProvider sibling = iterator.next();
                if (!sibling.equals(element)) {
                    previous = sibling;
                }
                else {
                    if (iterator.hasNext()) {
                        next = iterator.next();
                    }
                    break;
                }
            }
            // A rejected neighbour becomes null; it is not replaced by a sibling further out.
            previous = acceptSibling(context, previous);
            next = acceptSibling(context, next);
            return new Pair<IDProvider, IDProvider>(previous, next);
        }
        return null;
    }

    /**
     * Returns null for a lost-and-found folder unless the export parameters ask for it, and for an
     * element missing from the export file system. When there is no export file system, that
     * second check is skipped.
     */
    private static IDProvider acceptSibling(ExportContext context, IDProvider sibling) {
        if (sibling != null) {
            if (FeatureUtil.isLostAndFoundFolder(sibling) && !context.getExportParameters().getExportLostAndFound()) {
                // Do not consider l&f element
                return null;
            }
            ExportFileSystem exportFileSystem = context.getExportFileSystem();
            if (exportFileSystem != null && !exportFileSystem.contains(sibling)) {
                // Do not consider element not part of export fs
                return null;
            }
        }
        return sibling;
    }
}
