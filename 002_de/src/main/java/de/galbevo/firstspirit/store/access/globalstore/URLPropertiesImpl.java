/*
 * Reads and edits the stored URLs of site store nodes, media and folders, backed by a UrlRegistry
 * obtained from the specialists broker. Each getter or setter builds a key (SSNodeKey, MSNodeKey
 * or FolderKey) and resolves it through getPathEntry, which checks a weak cache before asking the
 * registry. Setters and resets need the element to be locked, change the PathEntry object in place
 * and record it in _changedEntries. saveExternalAttributes then writes those entries to the
 * registry for the revision and empties both maps. Children are restricted to LanguageInfo
 * elements, and delete always throws.
 */
package de.galbevo.firstspirit.store.access.globalstore;

import de.galbevo.common.util.Cache;
import de.galbevo.common.util.CacheType;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LanguageInfo;
import de.galbevo.firstspirit.access.store.PageParams;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.globalstore.URLProperties;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.agency.UrlRegistryAgent;
import de.galbevo.firstspirit.generate.path.FolderKey;
import de.galbevo.firstspirit.generate.path.IDProviderKey;
import de.galbevo.firstspirit.generate.path.MSNodeKey;
import de.galbevo.firstspirit.generate.path.SSNodeKey;
import de.galbevo.firstspirit.generate.path.UrlRegistry;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.or.schema.Entity;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * !! Implementation-specific class !!
 *
 */
public class URLPropertiesImpl extends DefaultStoreElement implements URLProperties  {

    /**
     * Cache of path entries read so far, created as a weak cache with size 64. Since the cache may
     * drop entries, every edited entry is also held in _changedEntries until the next save.
     */
    private final Cache<IDProviderKey, UrlRegistry.PathEntry> _entries = Cache.Factory.create(CacheType.WEAK, 64);
    /**
     * Entries changed since the last save, keyed like the cache. ConcurrentHashMap rejects null
     * keys and values, so every key and entry put here must be non-null.
     */
    private final Map<IDProviderKey, UrlRegistry.PathEntry> _changedEntries = new ConcurrentHashMap<IDProviderKey, UrlRegistry.PathEntry>();

    URLPropertiesImpl(Store store, StoreElement parent, Map<String, String> attributes) {
        super(store, (DefaultStoreElement) parent, attributes);
    }

    @Override
    public String getTagName() {
        return "URLSETTINGS";
    }

    @Override
    public boolean isReleaseSupported() {
        return false;
    }

    @Override
    public void delete() {
        throw new de.galbevo.firstspirit.common.UnsupportedOperationException("Delete not supported for this node", "fs-resource.exception.delete_not_possible");
    }

    @Override
    public void appendChildBefore(final StoreElement child, final StoreElement before) {
        // Only LanguageInfo children pass. Any other type is rejected before the base class
        // inserts anything.
        if(!(child instanceof LanguageInfo)) {
            throw new IllegalArgumentException("illegal child type " + child.getClass());
        }
        super.appendChildBefore(child, before);
    }

    @Override
    public String getStoredUrl(final ContentProducer node, final Language language, final TemplateSet templateSet, final Object multiPageObject) {
        // Paging info is part of the key, so each page of a multi-page node has its own stored
        // URL.
        PageParams pageParams = toPageParams(multiPageObject);
        SSNodeKey entry = new SSNodeKey(node, templateSet, language, pageParams);
        return getUrl(entry);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setStoredUrl(final String url, final ContentProducer node, final Language language, final TemplateSet templateSet, final Object multiPageObject) {
        PageParams pageParams = toPageParams(multiPageObject);
        IDProviderKey entry = new SSNodeKey(node, templateSet, language, pageParams);
        setUrl(entry, url);
    }

    /**
     * Access to alternative urls
     * @return the alternative urls of the node
     */
    @SuppressWarnings("deprecation")
    @Override
    public List<String> getAlternativeUrls(final ContentProducer node, final Language language, final TemplateSet templateSet) {
        // Alternative URLs always use SINGLE_PAGE_PARAMS, so they are shared by all pages of a
        // node rather than kept per page.
        SSNodeKey entry = new SSNodeKey(node, templateSet, language, PageParams.SINGLE_PAGE_PARAMS);
        return getAlternativeUrls(entry);
    }

    public List<String> getAlternativeUrls(final SSNodeKey entry) {
        return getPathEntry(entry).getAlternativePathes();
    }

    @SuppressWarnings({"deprecation"})
    @Override
    public void setAlternativeUrls(Collection<String> urls, final ContentProducer node, final Language language, final TemplateSet templateSet) {
        SSNodeKey key = new SSNodeKey(node, templateSet, language, PageParams.SINGLE_PAGE_PARAMS);
        setAlternativeUrls(key, urls);
    }

    public void setAlternativeUrls(final SSNodeKey key, final Collection<String> urls) {
        // The entry is taken from the cache or registry and changed in place. Putting it into
        // _changedEntries is what makes the next save persist it.
        checkIsLocked();
        UrlRegistry.PathEntry entry = getPathEntry(key);
        entry.setAlternativePathes(urls);
        _changedEntries.put(key, entry);
    }

    /**
     * A null object maps to SINGLE_PAGE_PARAMS and a PageParams object is used as it is. An Entity
     * becomes an EntityPageParam keyed by its first key value. An Integer i becomes PageParams(i,
     * i == 0), so 0 is flagged true and 3 is flagged false. Any other type throws
     * IllegalArgumentException.
     */
    private PageParams toPageParams(Object multiPageObject) {
        PageParams pageParams;
        if (multiPageObject == null) {
            pageParams = PageParams.SINGLE_PAGE_PARAMS;
        } else if (multiPageObject instanceof PageParams) {
            pageParams = (PageParams) multiPageObject;
        } else if (multiPageObject instanceof Entity) {
            pageParams = new EntityPageParam((Entity) multiPageObject);
        } else if (multiPageObject instanceof Integer) {
            final int index = (Integer) multiPageObject;
            pageParams = new PageParams(index, index == 0);
        } else {
            throw new IllegalArgumentException("unsupported type for multi page object: " + multiPageObject.getClass());
        }
        return pageParams;
    }

    /**
     * get url representation for a media reference
     * @param node media node
     * @param language language, null is given if node not languagedependent
     * @param resolution media selection, null is given if node is a no picture
     * @return url representation for a media reference
     */
    @Override
    public String getStoredUrl(final Media node, final Language language, final Resolution resolution) {
        MSNodeKey key = createKeyEntry(node, language, resolution);
        return getUrl(key);
    }

    @Override
    public void setStoredUrl(String url, Media node, Language language, Resolution resolution) {
        MSNodeKey key = createKeyEntry(node, language, resolution);
        setUrl(key, url);
    }

    private MSNodeKey createKeyEntry(final Media node, final Language language, final Resolution resolution) {
         // Both checks run before the key is built. Language-dependent media need a language, and
         // pictures need a resolution.
         if(node.isLanguageDependent() && language == null) {
            throw new NullPointerException("language is null for lanuage dependent media node");
        }
        // type 1 is a picture
        if(node.getType() == Media.PICTURE && resolution == null) {
            throw new NullPointerException("resolution is null for media node of type picture");
        }
        return new MSNodeKey(node, language, resolution);
    }

    private String getUrl(IDProviderKey key) {
        final UrlRegistry.PathEntry entry = getPathEntry(key);
        return entry.getPath();
    }

    /**
     * Fills the cache lazily from the registry. getPathEntryNotNull lets callers use the result
     * without a null check. While an entry stays cached, repeated lookups return the same object,
     * so edits made through it are seen by later reads.
     */
    private UrlRegistry.PathEntry getPathEntry(IDProviderKey key) {
        UrlRegistry.PathEntry entry = _entries.get(key);
        if(entry == null) {
            UrlRegistry urlRegistry = getUrlRegistry();
            entry = urlRegistry.getPathEntryNotNull(key);
            _entries.set(key, entry);
        }
        return entry;
    }

    @Override
    public String getStoredUrl(final SiteStoreFolder folder, final Language language, final TemplateSet templateSet) {
        // Site store folder keys require folder, language and template set. Media folder keys
        // further down pass null as the template set instead.
        Objects.requireNonNull(folder);
        Objects.requireNonNull(language);
        Objects.requireNonNull(templateSet);
        final FolderKey entry = new FolderKey(folder, templateSet, language);
        return getUrl(entry);
    }

    @Override
    public void setStoredUrl(String url, SiteStoreFolder folder, Language language, TemplateSet templateSet) {
        Objects.requireNonNull(folder);
        Objects.requireNonNull(language);
        Objects.requireNonNull(templateSet);
        setUrl(new FolderKey(folder, templateSet, language), url);
    }

    @Override
    public String getStoredUrl(MediaFolder folder, Language language) {
        Objects.requireNonNull(folder);
        Objects.requireNonNull(language);
        // Media folder URLs have no template set, so null takes its place in the key.
        final FolderKey entry = new FolderKey(folder, null, language);
        return getUrl(entry);
    }

    @Override
    public void setStoredUrl(String url, MediaFolder folder, Language language) {
        Objects.requireNonNull(folder);
        Objects.requireNonNull(language);
        setUrl(new FolderKey(folder, null, language), url);
    }

    @Override
    public int resetStoredUrls(IDProvider node) {
        // For a folder, each non-folder element returned by getChildren(IDProvider.class, true) is
        // reset, and their counts are summed. Folders themselves are never reset. The return value
        // is the number of entries whose path was cleared.
        checkIsLocked();
        int count = 0;
        if(node.isFolder()) {
            for(IDProvider child: node.getChildren(IDProvider.class, true)) {
                if(!child.isFolder()) {
                    count += _resetStoredUrls(child.getId());
                }
            }
        } else {
            count = _resetStoredUrls(node.getId());
        }
        return count;
    }

    private int _resetStoredUrls(long nodeId) {
        int count = 0;
        Map<IDProviderKey, UrlRegistry.PathEntry> storedEntries = getUrlRegistry().getStoredEntries(nodeId);
        for (Map.Entry<IDProviderKey, UrlRegistry.PathEntry> entry : storedEntries.entrySet()) {
            // The cached entry is preferred over the registry copy, so unsaved edits are the ones
            // reset. The same object then goes into both maps.
            UrlRegistry.PathEntry pathEntry = _entries.get(entry.getKey());
            if (pathEntry == null) {
                pathEntry = entry.getValue();
            }
            // Manual entries and entries with no path are left alone. For example, with three
            // stored entries of which one is manual and one already has a null path, only one is
            // cleared and the count is 1.
            if(!pathEntry.isManual() && pathEntry.getPath() != null) {
                _entries.set(entry.getKey(), pathEntry);
                _changedEntries.put(entry.getKey(), pathEntry);
                pathEntry.setPath(null, true);
                count++;
            }
        }
        return count;
    }

    private void checkIsLocked() {
        if (!isLocked()) {
            throw new IllegalStateException("not locked");
        }
    }

    public void setUrl(IDProviderKey entry, String url) {
        checkIsLocked();
        UrlRegistry.PathEntry pathEntry = getPathEntry(entry);
        // The second argument is true only when a URL is given, so passing null as the URL stores
        // false.
        pathEntry.setPath(url, url != null);
        _changedEntries.put(entry, pathEntry);
    }

    private UrlRegistry getUrlRegistry() {
        // The registry is fetched from the specialists broker on every call rather than held in a
        // field. requireSpecialist is the call that yields the UrlRegistryAgent.
        return getSpecialistsBroker().<UrlRegistryAgent>requireSpecialist(UrlRegistryAgent.TYPE).getUrlRegistry();
    }

    @Override
    protected void saveExternalAttributes(Revision revision) throws IOException {
        // Base attributes are saved first, then the changed entries for the same revision. Both
        // maps are cleared only after the registry save returns, so the next reads fetch fresh
        // entries from the registry.
        super.saveExternalAttributes(revision);
        getUrlRegistry().save(_changedEntries, revision);
        _entries.clear();
        _changedEntries.clear();
    }

    /**
     * Page params for an entity, built with index -1 and a false flag. Equality and hash use only
     * the suffix string, so two entities with the same first key value map to the same URL key.
     * equals also requires the exact class.
     */
    private static final class EntityPageParam extends PageParams {
        private final String _pageSuffix;

        EntityPageParam(Entity entity) {
            super(-1, false);
            // String.valueOf turns a null first key value into the text "null" instead of failing.
            _pageSuffix = String.valueOf(entity.getKeyValue().getValue(0));
        }

        @Override
        public String getPageSuffix() {
            return _pageSuffix;
        }

        @Override
        public int hashCode() {
            return _pageSuffix.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            return o == this || (o != null && o.getClass() == EntityPageParam.class && _pageSuffix.equals(((EntityPageParam) o)._pageSuffix));
        }
    }
}
