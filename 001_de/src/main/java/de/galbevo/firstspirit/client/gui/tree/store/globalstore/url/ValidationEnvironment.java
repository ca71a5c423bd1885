/*
 * Tracks the SEO-URL and short-URL table entries that have been edited and, after each edit,
 * recomputes which complete paths are malformed or collide. entryChanged files an entry into one
 * of two change sets, then rebuilds the set of invalid paths by checking every changed entry
 * against both sets and against the URL registry agent's stored entries and alternative leaf URLs.
 * Callers then ask isValid, isEntryValid and getChangedEntries. reset empties one or both change
 * sets, but the invalid paths are dropped only once both sets are empty.
 */
package de.galbevo.firstspirit.client.gui.tree.store.globalstore.url;

import de.galbevo.common.StringUtil;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.agency.UrlRegistryAgent;
import de.galbevo.firstspirit.generate.path.IDProviderKey;
import de.galbevo.firstspirit.generate.path.SSNodeKey;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

public class ValidationEnvironment {

    private final Set<TableEntry> _changedSeoUrls;
    private final Set<TableEntry> _changedShortUrls;
    /**
     * Holds complete paths rather than entries, so isEntryValid reports every entry that shares a
     * failing path as invalid.
     */
    private final Set<String> _invalidPathes;

    private final UrlRegistryAgent _urlRegistryAgent;

    public enum UrlType {SEO_URL, SHORT_URL}

    public ValidationEnvironment(UrlRegistryAgent urlRegistryAgent) {
        _urlRegistryAgent = urlRegistryAgent;
        _changedSeoUrls = new HashSet<TableEntry>();
        // Short URLs are kept by reference, so two distinct entries that are equal both stay in
        // the set, and removal drops only the exact instance; the SEO set relies on TableEntry
        // equals and hashCode instead.
        _changedShortUrls = new IdentityHashSet<TableEntry>();
        _invalidPathes = new HashSet<String>();
    }

    public boolean hasChanges() {
        return !_changedShortUrls.isEmpty() || !_changedSeoUrls.isEmpty() || !_invalidPathes.isEmpty();
    }

    /**
     * @deprecated {@link #entryChanged(TableEntry, UrlType)}
     */
    @Deprecated
    public void entryChanged(TableEntry entry, boolean isSeoEntry) {
        entryChanged(entry, isSeoEntry ? UrlType.SEO_URL : UrlType.SHORT_URL);
    }

    /**
     * @param entry the entry that has changed
     * @param urlType the type of url of the changed entry
     */
    public void entryChanged(TableEntry entry, UrlType urlType) {
        final String completePath = entry.getCompletePath();
        String oldPath = entry.getOldPath();
        // An empty old path is treated like no old path, so an entry going from "" to null counts
        // as unchanged.
        if (oldPath != null && oldPath.isEmpty()) {
            oldPath = null;
        }
        final boolean pathChanged = !Objects.equal(oldPath, completePath);
        final Set<TableEntry> changeSet = urlType == UrlType.SEO_URL ? _changedSeoUrls : _changedShortUrls;
        // The entry is removed first, so an entry whose path went back to its old value leaves the
        // set; it is added again only if it still qualifies.
        changeSet.remove(entry);
        if (pathChanged) {
            changeSet.add(entry);
        } else if (!entry.isFromDatabase() && !StringUtil.isEmpty(completePath)) {
            // urls not from the database will be added immediately
            changeSet.add(entry);
        }
        // The invalid set is rebuilt from scratch on every change, because editing one entry can
        // create or resolve a collision for another entry.
        _invalidPathes.clear();
        validate(_changedSeoUrls, UrlType.SEO_URL);
        validate(_changedShortUrls, UrlType.SHORT_URL);
    }

    private void validate(Set<TableEntry> changeSet, UrlType urlType) {
        for (final TableEntry tableEntry : changeSet) {
            if (!isValid(tableEntry, urlType)) {
                _invalidPathes.add(tableEntry.getCompletePath());
            }
        }
    }

    /**
     * A null path is valid. Non-folder entries need a file name containing a dot ("index" fails,
     * "index.html" passes) and must not share a path with another changed SEO entry. Every entry
     * is then checked against the changed short URLs and, if its path is non-empty, against the
     * registry.
     */
    private boolean isValid(TableEntry entry, UrlType urlType) {
        // only validate if there is a complete path
        final String path = entry.getCompletePath();
        if (path == null) {
            return true;
        }
        if (!(entry instanceof FolderTableEntry)) {
            final String file = ((PageRefTableEntry) entry).getFile();
            if (file == null || file.length() == 0 || file.indexOf('.') == -1) {
                return false;
            }
            // An entry is skipped only when it is compared with itself under the same type, so a
            // short URL that equals the same entry's SEO URL still counts as a collision.
            for (TableEntry e : _changedSeoUrls) {
                if (!equal(entry, urlType, e, UrlType.SEO_URL) && path.equals(e.getCompletePath())) {
                    return false;
                }
            }
        }

        for (TableEntry e : _changedShortUrls) {
            if (!equal(entry, urlType, e, UrlType.SHORT_URL) && path.equals(e.getCompletePath())) {
                return false;
            }
        }

        if (!path.isEmpty()) {
            final IDProviderKey entryKey = entry.getKey();
            // A registry short URL with the same path conflicts unless it belongs to this key and
            // this entry is being checked as a short URL.
            for (UrlRegistryAgent.UrlRegistryEntry<SSNodeKey> x : _urlRegistryAgent.getAlternativeLeafUrls()) {
                if (!equal(entryKey, urlType, x.getNodeKey(), UrlType.SHORT_URL) && path.equals(x.getPath())) {
                    return false;
                }
            }

            // Works on a copy of the registry keys for this path. It removes the entry's own key
            // when checking an SEO URL, and the keys of all changed SEO entries, whose registered
            // paths are being replaced. For example, if registry {A, B} is at "/x" and A's SEO URL
            // is checked, B remains unless B has also changed, so the path is invalid.
            final Set<IDProviderKey> entries = new HashSet<IDProviderKey>(_urlRegistryAgent.getEntries(path));
            if (urlType == UrlType.SEO_URL) {
                entries.remove(entry.getKey());
            }
            for (TableEntry changedEntry : _changedSeoUrls) {
                entries.remove(changedEntry.getKey());
            }
            if (!entries.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts as the same only if the entries are equal and the URL types match.
     */
    private static boolean equal(TableEntry sourceEntry, UrlType sourceType, TableEntry targetEntry, UrlType targetType) {
        return sourceEntry.equals(targetEntry) && sourceType == targetType;
    }

    private static boolean equal(IDProviderKey sourceEntry, UrlType sourceType, IDProviderKey targetEntry, UrlType targetType) {
        return sourceEntry.equals(targetEntry) && sourceType == targetType;
    }

    public void reset() {
        reset(true);
        reset(false);
    }

    public void reset(boolean seoEntries) {
        if (seoEntries) {
            _changedSeoUrls.clear();
        } else {
            _changedShortUrls.clear();
        }
        // The invalid paths are cleared only when both sets are empty; otherwise the result of the
        // last validation is kept.
        if (_changedSeoUrls.isEmpty() && _changedShortUrls.isEmpty()) {
            _invalidPathes.clear();
        }
    }

    public boolean isEntryValid(TableEntry entry) {
        return !_invalidPathes.contains(entry.getCompletePath());
    }

    public boolean isValid() {
        return _invalidPathes.isEmpty();
    }

    /**
     * Returns read-only views that reflect later changes to the underlying set.
     */
    public Collection<TableEntry> getChangedEntries(boolean seo) {
        if (seo) {
            return Collections.unmodifiableCollection(_changedSeoUrls);
        } else {
            return Collections.unmodifiableCollection(_changedShortUrls);
        }
    }

    /**
     * A set backed by IdentityHashMap, so membership uses == rather than equals.
     */
    private static class IdentityHashSet<T> extends AbstractSet<T> {
        private final IdentityHashMap<T, Boolean> _map;

        protected IdentityHashSet() {
            _map = new IdentityHashMap<T, Boolean>();
        }

        @Override
        public Iterator<T> iterator() {
            return _map.keySet().iterator();
        }

        @Override
        public int size() {
            return _map.size();
        }

        @Override
        public boolean add(T t) {
            // The stored value is always TRUE, so put returns null only for a key that was not
            // already present.
            return _map.put(t, Boolean.TRUE) == null;
        }

        @Override
        public boolean remove(Object o) {
            return _map.remove(o) != null;
        }

        @Override
        public boolean contains(Object o) {
            return _map.containsKey(o);
        }
    }
}
