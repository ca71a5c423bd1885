/*
 * Builds read-only lists of URL entries from the stored URL registry. Each registry record becomes
 * an entry carrying element info, language and path, plus a template set, or a picture flag and
 * resolution, depending on its kind. Store, language, resolution and template set lookups all go
 * through the specialists fetched once in the constructor. A record whose element no longer exists
 * still yields an entry, with placeholder element info whose revision of -1 makes isElementDeleted
 * return true.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.generate.path.AbstractIDProviderKey;
import de.galbevo.firstspirit.generate.path.FolderKey;
import de.galbevo.firstspirit.generate.path.MSNodeKey;
import de.galbevo.firstspirit.generate.path.SSNodeKey;
import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of {@link UrlAgent}.
 */
public class UrlAgentImpl implements UrlAgent {

    private final StoreAgent _storeAgent;
    private final ProjectAgent _projectAgent;
    private final LanguageAgent _languageAgent;
    private final ResolutionAgent _resolutionAgent;
    private final UrlRegistryAgent _urlRegistryAgent;

    /**
     * Base implementation of a URL entry.
     */
    private abstract static class UrlEntryImpl implements UrlEntry {
        /**
         * Element info, language and path are fixed at construction; language is null when no
         * project language matched the record.
         */
        private final BasicElementInfo _elementInfo;
        private final String _path;
        private final Language _language;

        UrlEntryImpl(final BasicElementInfo elementInfo, final Language language,
                     final String path) {

            _elementInfo = elementInfo;
            _path = path;
            _language = language;
        }

        @Override
        public boolean isElementDeleted() {
            // -1 is the revision getBasicElementInfo assigns to a placeholder for an element its
            // store no longer finds.
            return _elementInfo.getRevisionId() == -1L;
        }

        @Override
        public BasicElementInfo getElementInfo() {
            return _elementInfo;
        }

        @Override
        public String getPath() {
            return _path;
        }

        @Override
        public Language getLanguage() {
            return _language;
        }
    }

    /**
     * Page reference entries also keep the template set resolved from the key's id, which is null
     * if no set has that id.
     */
    private static class PageRefUrlEntryImpl extends UrlEntryImpl implements PageRefUrlEntry {
        private final TemplateSet _templateSet;

        PageRefUrlEntryImpl(final BasicElementInfo elementInfo, final Language language,
                            final String path, final TemplateSet templateSet) {
            super(elementInfo, language, path);
            _templateSet = templateSet;
        }

        @Override
        public TemplateSet getTemplateSet() {
            return _templateSet;
        }
    }

    private static class PageRefFolderUrlEntryImpl extends UrlEntryImpl implements PageRefFolderUrlEntry {
        private final TemplateSet _templateSet;

        PageRefFolderUrlEntryImpl(final BasicElementInfo elementInfo, final Language language,
                                  final String path, final TemplateSet templateSet) {
            super(elementInfo, language, path);
            _templateSet = templateSet;
        }

        @Override
        public TemplateSet getTemplateSet() {
            return _templateSet;
        }
    }

    private static class MediaUrlEntryImpl extends UrlEntryImpl implements MediaUrlEntry {
        private final boolean _isPicture;
        private final Resolution _resolution;

        MediaUrlEntryImpl(final BasicElementInfo elementInfo, final Language language, final String path, final boolean isPicture, final Resolution resolution) {
            super(elementInfo, language, path);
            _isPicture = isPicture;
            _resolution = resolution;
        }

        @Override
        public Resolution getResolution() {
            return _resolution;
        }

        @Override
        public boolean isPicture() {
            return _isPicture;
        }

        @Override
        public boolean isLanguageIndependent() {
            // True for any entry whose language lookup failed, since getLanguage returns null both
            // when the abbreviation is missing and when it matches no project language.
            return getLanguage() == null;
        }

    }

    private static class MediaFolderUrlEntryImpl extends UrlEntryImpl implements MediaFolderUrlEntry {
        MediaFolderUrlEntryImpl(final BasicElementInfo elementInfo, final Language language, final String path) {
            super(elementInfo, language, path);
        }
    }

    /**
     * Fetches all five collaborating specialists from the broker once, so later lookups reuse
     * them.
     */
    UrlAgentImpl(final SpecialistsBroker broker) {
        _storeAgent = broker.requireSpecialist(StoreAgent.TYPE);
        _projectAgent = broker.requireSpecialist(ProjectAgent.TYPE);
        _languageAgent = broker.requireSpecialist(LanguageAgent.TYPE);
        _resolutionAgent = broker.requireSpecialist(ResolutionAgent.TYPE);
        _urlRegistryAgent = broker.requireSpecialist(UrlRegistryAgent.TYPE);
    }

    @Override
    public Collection<UrlEntry> getSEOUrls() {
        // Collects page reference, media and folder URLs in that order into one list, returned as
        // an unmodifiable view.
        final ArrayList<UrlEntry> result = new ArrayList<UrlEntry>();

        addSSNodeKeys(result, _urlRegistryAgent.getStoredLeafUrls());
        addMSNodeKeys(result, _urlRegistryAgent.getStoredMediaUrls());
        addFolderKeys(result, _urlRegistryAgent.getStoredFolderUrls());

        return Collections.unmodifiableCollection(result);
    }

    @Override
    public Collection<UrlEntry> getShortUrls() {
        // Only alternative leaf URLs count as short URLs, so every entry here is a page reference
        // entry; an empty registry gives an empty collection.
        final ArrayList<UrlEntry> result = new ArrayList<UrlEntry>();

        addSSNodeKeys(result, _urlRegistryAgent.getAlternativeLeafUrls());

        return Collections.unmodifiableCollection(result);
    }

    /**
     * Looks the element up by the key's own store type and node id; storeType and isFolder only
     * choose the tag for a missing element. Example: a missing media-store folder gets tag
     * MEDIANODE, a null fourth argument and revision -1, while a missing site-store leaf keeps the
     * default PAGEREF.
     */
    private BasicElementInfo getBasicElementInfo(final AbstractIDProviderKey key, final Store.Type storeType, final boolean isFolder) {
        final IDProvider storeElement = _storeAgent.getStore(key.getStoreType()).getStoreElement(key.getNodeId());

        if (storeElement == null) {
            String nodeTag = "PAGEREF";

            if (storeType == Store.Type.SITESTORE && isFolder) {        // is PageRefFolder
                nodeTag = "SITENODE";
            } else if (storeType == Store.Type.MEDIASTORE && !isFolder) {   // is Medium File
                nodeTag = "MEDIUM";
            } else if (storeType == Store.Type.MEDIASTORE) {            // is Media Folder
                nodeTag = "MEDIANODE";
            }

            // The placeholder's store type comes from the key, not from the storeType argument.
            return new BasicElementInfoImpl(key.getStoreType(),
                    nodeTag, key.getNodeId(), null, -1L);
        }

        return new BasicElementInfoImpl(storeElement);
    }


    private boolean isPicture(final MSNodeKey key) {
        // A missing element gives false; the cast assumes a media-store key always resolves to a
        // Media.
        final Media media = (Media) _storeAgent.getStore(key.getStoreType()).getStoreElement(key.getNodeId());
        // media type 1 denotes a picture
        return media != null && media.getType() == Media.PICTURE;
    }

    /**
     * Each site-store leaf record becomes a page reference entry; isFolder is false, so a missing
     * element is tagged PAGEREF.
     */
    private void addSSNodeKeys(final Collection<UrlEntry> collection, final Iterable<UrlRegistryAgent.UrlRegistryEntry<SSNodeKey>> nodes) {
        for (final UrlRegistryAgent.UrlRegistryEntry<SSNodeKey> key : nodes) {
            final BasicElementInfo elementInfo = getBasicElementInfo(key.getNodeKey(), Store.Type.SITESTORE, false);
            collection.add(new PageRefUrlEntryImpl(elementInfo, getLanguage(key.getNodeKey().getLanguageAbbreviation()), key.getPath(), getTemplateSet(key)));
        }
    }

    /**
     * Each media record becomes a media entry; isPicture looks the element up a second time, and
     * the resolution is resolved from the key's uid.
     */
    private void addMSNodeKeys(final Collection<UrlEntry> collection, final Iterable<UrlRegistryAgent.UrlRegistryEntry<MSNodeKey>> nodes) {
        for (final UrlRegistryAgent.UrlRegistryEntry<MSNodeKey> key : nodes) {
            final BasicElementInfo elementInfo = getBasicElementInfo(key.getNodeKey(), Store.Type.MEDIASTORE, false);
            collection.add(new MediaUrlEntryImpl(elementInfo, getLanguage(key.getNodeKey().getLanguageAbbreviation()), key.getPath(), isPicture(key.getNodeKey()), getResolution(key)));
        }
    }

    /**
     * Folder records pick their entry type from the key's store type; a folder key from any store
     * other than the media or site store adds no entry.
     */
    private void addFolderKeys(final Collection<UrlEntry> collection, final Iterable<UrlRegistryAgent.UrlRegistryEntry<FolderKey>> nodes) {
        for (final UrlRegistryAgent.UrlRegistryEntry<FolderKey> key : nodes) {
            final BasicElementInfo storeElement = getBasicElementInfo(key.getNodeKey(), key.getNodeKey().getStoreType(), true);
            if (key.getNodeKey().getStoreType() == Store.Type.MEDIASTORE) {
                collection.add(new MediaFolderUrlEntryImpl(storeElement, getLanguage(key.getNodeKey().getLanguageAbbreviation()), key.getPath()));
            } else if (key.getNodeKey().getStoreType() == Store.Type.SITESTORE) {
                collection.add(new PageRefFolderUrlEntryImpl(storeElement, getLanguage(key.getNodeKey().getLanguageAbbreviation()), key.getPath(), getTemplateSet(key)));
            }
        }
    }

    /**
     * Scans the project languages on every call and matches the abbreviation ignoring case, so
     * "EN" finds a language abbreviated "en"; no match returns null.
     */
    private Language getLanguage(final String languageAbbreviation) {
        final List<Language> languages = _languageAgent.getLanguages();

        for (final Language language : languages) {
            if (language.getAbbreviation().equalsIgnoreCase(languageAbbreviation)) {
                return language;
            }
        }

        return null;
    }

    /**
     * Only media keys carry a resolution uid, which is passed to the lookup by name; any other key
     * gives null.
     */
    private Resolution getResolution(final UrlRegistryAgent.UrlRegistryEntry<?> key) {
        final AbstractIDProviderKey idProviderKey = key.getNodeKey();
        if (idProviderKey instanceof MSNodeKey) {
            final MSNodeKey nodeKey = (MSNodeKey) idProviderKey;
            return _resolutionAgent.getResolutionByName(nodeKey.getResolutionUid());
        }

        return null;
    }

    /**
     * Site-store leaf keys and folder keys carry a template set id; other keys give null.
     */
    private TemplateSet getTemplateSet(final UrlRegistryAgent.UrlRegistryEntry<?> key) {
        final AbstractIDProviderKey idProviderKey = key.getNodeKey();
        if (idProviderKey instanceof SSNodeKey) {
            final SSNodeKey nodeKey = (SSNodeKey) idProviderKey;
            return getTemplateSetFromBroker(nodeKey.getTemplateSetId());
        } else if (idProviderKey instanceof FolderKey) {
            final FolderKey nodeKey = (FolderKey) idProviderKey;
            return getTemplateSetFromBroker(nodeKey.getTemplateSetId());
        }
        return null;
    }

    /**
     * Searches the project's template sets one by one for the numeric id and returns null if none
     * matches.
     */
    private TemplateSet getTemplateSetFromBroker(final long id) {
        for (final TemplateSet templateSet : _projectAgent.getTemplateSets()) {
            if (templateSet.getId() == id) {
                return templateSet;
            }
        }
        return null;
    }

}
