/*
 * Collects descriptive metadata about one store element into a flat string map and stores it as
 * "key: value" lines. update walks the element's ancestors to find the parent, the first root and
 * the ID and UID paths, optionally visits the children, and gathers outgoing references through
 * addReferencesInfoEntries. That helper fills four sets passed in by update and also writes
 * per-target entries straight into the shared map. read replaces the map contents from text, and
 * write prints them sorted by line. Every Map method delegates to the backing map, so entries
 * added through put also reach write.
 */
package de.galbevo.firstspirit.store.access.io;

import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.ProjectIdProvider;
import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.server.reference.ReferenceUtil;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.feature.FeatureUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ZipInfoMap implements Map<String, String> {
    /**
     * A HashMap has no stable order, which is why write sorts its lines before output.
     */
    private final Map<String, String> _info = new HashMap<String, String>();

    /**
     * Entries are added or overwritten here but never cleared. Conditional keys, such as the
     * parent, root, reference, meta template or entity type keys, therefore survive from an
     * earlier update or read when the current element does not set them.
     */
    public void update(final IDProvider element, final boolean addChildren) {
        _info.put("StoreElementClass", element.getClass().getName());
        _info.put("StoreElementName", ZipExportFileEntry.getName(element));
        _info.put("StoreElementID", Long.toString(element.getId()));

        if (element instanceof ProjectIdProvider) {
            _info.put("StoreElementProjectId", Long.toString(((ProjectIdProvider) element).getProjectId()));
        }

        _info.put("Store", element.getStore().getType().getName());

        final Revision revision = element.getRevision();
        _info.put("StoreElementRevision", Long.toString(revision.getId()));
        // The value holds the raw creation time in milliseconds, followed by its Date text in
        // parentheses.
        _info.put("StoreElementRevisionTime",
                revision.getCreationTime() + " (" + new Date(revision.getCreationTime()) + ')');

        IDProvider parent = element.getParent();

        if (parent != null) {
            _info.put("ParentElementClass", parent.getClass().getName());
            _info.put("ParentElementName", ZipExportFileEntry.getName(parent));
            _info.put("ParentElementID", Long.toString(parent.getId()));
        }

        IDProvider root = null;

        // The search starts at the element itself, so a root element records itself as root. If
        // neither the element nor any ancestor is a root, no Root keys are written.
        parent = element;

        while (parent != null) {
            if (FeatureUtil.isRoot(parent)) {
                root = parent;
                break;
            }

            parent = parent.getParent();
        }

        if (root != null) {
            _info.put("RootElementClass", root.getClass().getName());
            _info.put("RootElementName", ZipExportFileEntry.getName(root));
            _info.put("RootElementID", Long.toString(root.getId()));
        }

        // Each ancestor is prepended, so paths read from the top down. An element 30 under 20
        // under 10 becomes "30", then "20/30", then "10/20/30". UidPath is built the same way from
        // names.
        final StringBuilder path = new StringBuilder();
        final StringBuilder uidPath = new StringBuilder();
        IDProvider elem = element;
        parent = element.getParent();
        path.insert(0, Long.toString(elem.getId()));
        uidPath.insert(0, ZipExportFileEntry.getName(elem));

        while (parent != null) {
            path.insert(0, parent.getId() + "/");
            uidPath.insert(0, ZipExportFileEntry.getName(parent) + '/');
            parent = parent.getParent();
        }

        _info.put("Path", path.toString());
        _info.put("UidPath", uidPath.toString());

        // The lists keep visit order and duplicates. The four reference sets drop duplicate
        // targets and are joined in no fixed order.
        final List<String> childIds = new ArrayList<String>();
        final List<String> projectIds = new ArrayList<String>();

        final Set<String> requiredIdReferences = new HashSet<String>();
        final Set<String> requiredProjectIdReferences = new HashSet<String>();
        final Set<String> optionalIdReferences = new HashSet<String>();
        final Set<String> optionalProjectIdReferences = new HashSet<String>();

        if (element instanceof ProjectIdProvider) {
            projectIds.add(String.valueOf(((ProjectIdProvider) element).getProjectId()));
        }

        addReferencesInfoEntries(requiredIdReferences, requiredProjectIdReferences, optionalIdReferences,
                optionalProjectIdReferences, element);

        // Children contribute their IDs, project IDs and references. Without addChildren, only the
        // element's own references are gathered and ChildIDs is written from an empty list.
        if (addChildren) {
            for (final IDProvider child : element.getChildren(IDProvider.class, true)) {
                childIds.add(String.valueOf(child.getId()));

                if (child instanceof ProjectIdProvider) {
                    projectIds.add(String.valueOf(((ProjectIdProvider) child).getProjectId()));
                }

                addReferencesInfoEntries(requiredIdReferences, requiredProjectIdReferences, optionalIdReferences,
                        optionalProjectIdReferences, child);
            }
        }

        _info.put("ChildIDs", StringUtil.implode(childIds, ","));
        _info.put("ProjectIDs", StringUtil.implode(projectIds, ","));

        // Unlike ChildIDs and ProjectIDs, each reference key is written only when its set has at
        // least one entry.
        if (!requiredIdReferences.isEmpty()) {
            _info.put("RequiredIdReferences", StringUtil.implode(requiredIdReferences, ","));
        }

        if (!requiredProjectIdReferences.isEmpty()) {
            _info.put("RequiredProjectIdReferences", StringUtil.implode(requiredProjectIdReferences, ","));
        }

        if (!optionalIdReferences.isEmpty()) {
            _info.put("OptionalIdReferences", StringUtil.implode(optionalIdReferences, ","));
        }

        if (!optionalProjectIdReferences.isEmpty()) {
            _info.put("OptionalProjectIdReferences", StringUtil.implode(optionalProjectIdReferences, ","));
        }

        if (element instanceof DefaultStoreElement) {
            final Template template = ((DefaultStoreElement) element).getMetaDataTemplate();

            if (template != null) {
                _info.put("MetaTemplateID", String.valueOf(template.getId()));
                _info.put("MetaTemplateName", template.getName());
            }
        }

        if (element instanceof TableTemplate) {
            _info.put("RequiredEntityTypes", ((TableTemplate) element).getEntityType().getName());
        }

        // TableTemplate and Query share the RequiredEntityTypes key. For an element that is both,
        // the Query value is written last and wins.
        if (element instanceof Query) {
            _info.put("RequiredEntityTypes", ((Query) element).getSelectStatement().getEntityTypeName());
        }
    }

    /**
     * Clears the map first, so only keys found in the text remain. Lines starting with "#" and
     * lines without ": " are skipped. The key ends at the first ": " and the rest is the value, so
     * "a: b: c" gives key "a" and value "b: c". A repeated key keeps its last value. The reader is
     * not closed here.
     */
    public void read(final Reader reader) throws IOException {
        clear();

        final BufferedReader lineReader = new BufferedReader(reader);

        while (true) {
            final String line = lineReader.readLine();
            if (line == null) {
                break;
            }

            if (line.startsWith("#")) {
                continue;
            }

            final int i = line.indexOf(": ");

            if (i == -1) {
                continue;
            }

            final String key   = line.substring(0, i);
            final String value = line.substring(i + 2);
            _info.put(key, value);
        }
    }

    public void write(final Writer writer) throws IOException {
        final Set<Entry<String, String>> entries = entrySet();
        final List<String> sortedEntries = new ArrayList<String>(entries.size());

        for (final Entry<String, String> entry : entries) {
            // Whole lines are sorted, not keys alone, so the order follows character codes over
            // "key: value". The caller keeps ownership of the writer, which is flushed but not
            // closed.
            sortedEntries.add(entry.getKey() + ": " + entry.getValue() + '\n');
        }

        Collections.sort(sortedEntries);

        for (final String entry : sortedEntries) {
            writer.write(entry);
        }

        writer.flush();
    }

    @Override
    public int size() {
        return _info.size();
    }

    @Override
    public boolean isEmpty() {
        return _info.isEmpty();
    }

    @Override
    public boolean containsKey(final Object key) {
        return _info.containsKey(key);
    }

    @Override
    public boolean containsValue(final Object value) {
        return _info.containsValue(value);
    }

    @Override
    public String get(final Object key) {
        return _info.get(key);
    }

    @Override
    public String put(final String key, final String value) {
        return _info.put(key, value);
    }

    @Override
    public String remove(final Object key) {
        return _info.remove(key);
    }

    @Override
    public void putAll(final Map<? extends String, ? extends String> map) {
        _info.putAll(map);
    }

    @Override
    public void clear() {
        _info.clear();
    }

    @Override
    public Set<String> keySet() {
        return _info.keySet();
    }

    @Override
    public Collection<String> values() {
        return _info.values();
    }

    /**
     * Returns the live entry view of the backing map, so changes made through it change this map.
     */
    @Override
    public Set<Entry<String, String>> entrySet() {
        return _info.entrySet();
    }

    /**
     * Counts only store-element references that are neither broken nor remote and whose target
     * resolves. Each target's long ID goes into one of the four sets. The set depends on whether
     * ReferenceUtil.isRequired holds for the source element, and on whether the reference ID text
     * equals the target's project ID text.
     */
    private void addReferencesInfoEntries(final Set<String> requiredIdReferences,
                                          final Set<String> requiredProjectIdReferences,
                                          final Set<String> optionalIdReferences,
                                          final Set<String> optionalProjectIdReferences, final IDProvider element) {
        final ReferenceEntry[] refs = element.getOutgoingReferences();

        for (final ReferenceEntry ref : refs) {
            if (!ref.isType(ReferenceEntry.STORE_ELEMENT_REFERENCE)) {
                continue;
            }

            if (ref.isBroken() || ref.isRemote()) {
                continue;
            }

            final IDProvider refElement = ref.getReferencedElement();

            if (refElement != null) {
                final String refId               = String.valueOf(ref.getId());
                final String elementId           = refElement.getLongID().toString();
                String elementProjectId          = null;

                if (refElement instanceof ProjectIdProvider) {
                    final ProjectIdProvider projectIdProvider = (ProjectIdProvider) refElement;
                    elementProjectId = String.valueOf(projectIdProvider.getProjectId());
                }

                // A target without a project ID leaves elementProjectId null, so equals is false
                // and the target lands in an ID set. Example: reference ID 7 and a target with
                // long ID 42 and project ID 7 put "42" into a project-ID set.
                if (refId.equals(elementProjectId)) {
                    if (ReferenceUtil.isRequired(element, ref)) {
                        requiredProjectIdReferences.add(elementId);
                    } else {
                        optionalProjectIdReferences.add(elementId);
                    }
                } else {
                    if (ReferenceUtil.isRequired(element, ref)) {
                        requiredIdReferences.add(elementId);
                    } else {
                        optionalIdReferences.add(elementId);
                    }
                }

                // Per-target keys are suffixed with the long ID, so several references to one
                // target rewrite the same keys with the same values.
                _info.put("RefElementClass_" + elementId, refElement.getClass().getName());
                _info.put("RefElementUid_" + elementId, FeatureUtil.getNodeIdentifier(refElement));

                if (elementProjectId != null) {
                    _info.put("RefElementProjectId_" + elementId, elementProjectId);
                }
            }
        }
    }
}
