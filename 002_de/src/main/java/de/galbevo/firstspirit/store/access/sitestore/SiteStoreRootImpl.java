/*
 * Root element of the site store: it creates page-ref folders, page refs, document groups and page
 * groups beneath itself through SiteStoreElementFactory, holds the store's variable data, and
 * manages the start node and per-language keywords. The shorter create overloads fill in defaults
 * and funnel into the full-argument variants. Data reads and writes go through DataProviderHelper,
 * and loadExternalAttributes and saveExternalAttributes move that data between storage and this
 * element. Keywords live in FolderLangSpec children that are created on demand per language under
 * a lock on this root.
 */
package de.galbevo.firstspirit.store.access.sitestore;

import de.galbevo.firstspirit.access.DuplicateReferenceNameException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.LicenseException;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.ReferenceType;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.globalstore.URLProperties;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.sitestore.FolderLangSpec;
import de.galbevo.firstspirit.access.store.sitestore.PageGroup;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreRoot;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreVariableFormData;
import de.galbevo.firstspirit.access.store.sitestore.StartNode;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.server.reference.AbstractEntry;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DataProviderHelper;
import de.galbevo.firstspirit.store.access.DataUtil;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;
import de.galbevo.firstspirit.store.access.MutableDataContainer;
import de.galbevo.firstspirit.store.access.SiteStoreFolderHelper;
import de.galbevo.firstspirit.store.access.StoreElementCache;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class SiteStoreRootImpl extends DefaultStoreRoot implements SiteStoreRoot, MutableDataContainer {

    /**
     * Package-private; SiteStoreHandler's root factory calls it with the parse context's user
     * service, element cache and release flag.
     */
    SiteStoreRootImpl(final UserService userService, final StoreElementCache elementCache,
        final Map<String, String> attributes, final boolean release) {
        super(userService, elementCache, attributes, release);
    }

    @Override
    public String getTagName() {
        return "SITESTORE";
    }

    @Override
    public Store.Type getType() {
        return Store.Type.SITESTORE;
    }

    @Override
    public final String getUidAttribute() {
        return "uid";
    }

    @Override
    public IDProvider.UidType getUidType() {
        return SiteStoreFolder.UID_TYPE;
    }

    /**
     * Defaults cascade: (name) becomes (name, false), then (uid, null, false), then (uid, null,
     * false, null), and only that last form reaches the factory.
     */
    @Override
    public PageRefFolder createPageRefFolder(String name) throws LockException, ElementDeletedException {
        return createPageRefFolder(name, false);
    }

    @Override
    public PageRefFolder createPageRefFolder(String uid, boolean unifyNameOnServer) throws LockException, ElementDeletedException {
        return createPageRefFolder(uid, null, unifyNameOnServer);
    }

    @Override
    public PageRefFolder createPageRefFolder(String uid, Map<Language, String> lang2DisplayName, boolean unifyNameOnServer) throws LockException, ElementDeletedException {
        return createPageRefFolder(uid, lang2DisplayName, unifyNameOnServer, null);
    }

    @Override
    public PageRefFolder createPageRefFolder(String uid, Map<Language, String> lang2DisplayName, boolean unifyNameOnServer, IDProvider nextSibling) throws LockException, DuplicateReferenceNameException, ElementDeletedException {
        return SiteStoreElementFactory.createPageRefFolder(this, uid, lang2DisplayName, unifyNameOnServer, nextSibling);
    }

    /**
     * Same cascade: (name, page) becomes (name, page, false), then (name, page, null, false)
     * before reaching the factory.
     */
    @Override
    public PageRef createPageRef(String name, Page page) throws LockException, ElementDeletedException {
        return createPageRef(name, page, false);
    }

    @Override
    public PageRef createPageRef(String name, Page page, boolean unifyNamesOnServer) throws LockException, ElementDeletedException {
        return createPageRef(name, page, null, unifyNamesOnServer);
    }

    @Override
    public PageRef createPageRef(String uid, Page page, Map<Language, String> lang2DisplayName, boolean unifyNameOnServer) throws LockException, ElementDeletedException {
        return SiteStoreElementFactory.createPageRef(this, uid, page, lang2DisplayName, unifyNameOnServer);
    }

    @Override
    public DocumentGroupImpl createDocumentGroup(String uid, boolean unifyNameOnServer) throws LockException, DuplicateReferenceNameException, LicenseException, ElementDeletedException {
        return createDocumentGroup(uid, unifyNameOnServer, null);
    }

    /**
     * Not an override; adds display names to the interface method and is the overload that reaches
     * the factory.
     */
    public DocumentGroupImpl createDocumentGroup(String uid, boolean unifyNameOnServer, Map<Language, String> lang2DisplayName)
            throws LockException, DuplicateReferenceNameException, LicenseException, ElementDeletedException {
        return SiteStoreElementFactory.createDocumentGroup(this, uid, unifyNameOnServer, lang2DisplayName);
    }

    @Override
    public de.galbevo.storage.Type getDataXmlStorageType() {
        return Types.DATA_XML;
    }

    @Override
    public Data getData() {
        return DataProviderHelper.getData(this);
    }

    @Override
    public void setData(Data data) {
        DataProviderHelper.setData(this, data);
    }

    @Override
    public void setDataXml(String dataXml) {
        DataProviderHelper.setDataXml(this, dataXml);
    }

    @Override
    public void clearCachedData() {
        DataProviderHelper.clearCachedData(this);
    }

    /**
     * A new wrapper is built on each call around the current getData() result, so edits made
     * through it land in that Data object.
     */
    @Override
    public SiteStoreVariableFormData getFormData() {
        return new SiteStoreVariableFormDataImpl(getData(), getUserService());
    }

    @Override
    public void setFormData(FormData formData) {
        DataUtil.injectFormData(formData, this);
    }

    /**
     * The id must belong to a page reference; any other element type fails the cast with
     * ClassCastException, while a missing element passes through as null.
     */
    public PageRefImpl getPageRefById(long id) {
        return (PageRefImpl) getStoreElement(id);
    }

    @Override
    public PageGroup createPageGroup(String name) {
        return SiteStoreElementFactory.createPageGroup(this, name);
    }

    @Override
    public PageGroup[] getPageGroups() {
        // Copies the PageGroup children into an array, which is empty when there are none.
        List<PageGroup> result = new ArrayList<PageGroup>();
        for (PageGroup child : getChildren(PageGroup.class)) {
            result.add(child);
        }
        return result.toArray(new PageGroup[result.size()]);
    }

    @Override
    public void deletePageGroup(PageGroup pageGroup) {
        removeChild(pageGroup);
    }

    @Override
    public void loadExternalAttributes() {
        DataProviderHelper.load(this);
    }

    @Override
    public void saveExternalAttributes(Revision revision) throws IOException {
        // The superclass attributes are saved first, then this root's variable data under the same
        // revision.
        super.saveExternalAttributes(revision);
        DataProviderHelper.save(this, revision);
    }

    @Override
    public SiteStoreFolder getParentFolder() {
        // The root is the top of the folder tree, so there is no parent folder.
        return null;
    }

    /**
     * setStartFolder and setStartPage both pass their value to the same helper that setStartNode
     * uses.
     */
    public void setStartFolder(PageRefFolder value) {
        SiteStoreFolderHelper.setStartNode(this, value);
    }

    @Override
    public void setStartNode(StartNode startNode) {
        SiteStoreFolderHelper.setStartNode(this, startNode);
    }

    @Override
    public StartNode findStartNode() {
        return SiteStoreFolderHelper.findStartNode(this);
    }

    @Override
    public StartNode getStartNode() {
        return SiteStoreFolderHelper.getStartNode(this);
    }

    public PageRefFolder getStartFolder() {
        return SiteStoreFolderHelper.getStartFolder(this);
    }

    public PageRef getStartPage() {
        return SiteStoreFolderHelper.getStartPage(this);
    }

    public void setStartPage(PageRef value) {
        SiteStoreFolderHelper.setStartNode(this, value);
    }

    @Override
    public boolean isStartNode() {
        // The root always reports itself as a start node.
        return true;
    }

    @Override
    public boolean isImportSupported() {
        return true;
    }

    @Override
    public String getKeyWords() {
        // Without a language argument, keywords are read and written for the project's master
        // language.
        return getKeyWords(getProject().getMasterLanguage());
    }

    @Override
    public void setKeyWords(String keywords) {
        setKeyWords(keywords, getProject().getMasterLanguage());
    }

    @Override
    public String getKeyWords(Language language) {
        // Reads without creating: when no language spec exists for the language, the result is an
        // empty string.
        FolderLangSpec result = getFolderLangSpec(language, false);
        if (result != null) {
            return result.getKeywords();
        }

        return "";
    }

    @Override
    public void setKeyWords(String keywords, Language language) {
        // This path passes createOnDemand true, so writing keywords for a new language first
        // creates its FolderLangSpec.
        getFolderLangSpec(language).setKeywords(keywords);
    }

    public FolderLangSpec getFolderLangSpec(Language language) {
        return _getFolderLangSpec(language, false, true);
    }

    public FolderLangSpec getFolderLangSpec(Language language, boolean createOnDemand) {
        return _getFolderLangSpec(language, false, createOnDemand);
    }

    public void adjustAttributes(ImportIdMap idMap, Map<String, String> infoMap, StoreElement parent)
            throws IOException {
        SiteStoreFolderHelper.adjustAttributes(this, idMap, infoMap, parent);
    }

    /**
     * Double-checked creation: the outer call (withSync false) looks for an existing spec. If none
     * exists and createOnDemand is set, it enters synchronized(this) and recurses with withSync
     * true, which looks again before creating. Example: two threads both find no spec for one
     * language; the second to take the lock finds the spec the first created and returns it
     * instead of creating a duplicate.
     */
    private FolderLangSpec _getFolderLangSpec(Language language, boolean withSync, boolean createOnDemand) {
        FolderLangSpec existingSpec = _getFolderLangSpec(language);
        if (createOnDemand && (existingSpec == null)) {
            FolderLangSpec spec;
            if(withSync) {
                // The language must be one of the project's languages; otherwise an
                // IllegalArgumentException is thrown before any privileged access is taken.
                if (!getProject().getLanguages().contains(language)) {
                    throw new IllegalArgumentException("invalid language '" + language.getAbbreviation() + "'");
                }
                // Privileged access is returned in finally, so it is released even when creation
                // throws.
                requestPrivilegedAccess();
                try {
                    spec = SiteStoreElementFactory.createFolderLangSpec(this, language);
                } finally {
                    returnPrivilegedAccess();
                }
                return spec;
            } else {
                synchronized (this) {
                    spec = _getFolderLangSpec(language, true, createOnDemand);
                    return spec;
                }
            }
        }
        return existingSpec;
    }


    private FolderLangSpec _getFolderLangSpec(Language language) {
        // Linear scan of the FolderLangSpec children that returns null when none matches; language
        // must not be null, since equals is called on it.
        final Iterator<FolderLangSpec> it = iterator(FolderLangSpec.class, false);
        while (it.hasNext()) {
            FolderLangSpec spec = it.next();
            if (language.equals(spec.getLanguage())) {
                return spec;
            }
        }
        return null;
    }

    @Override
    public String getReferenceName() {
        // The root names itself like a page-ref folder: the type string, a colon, then the uid.
        return ReferenceType.PAGEREFFOLDER.type() + ':' + getUid();
    }

    @Override
    public final ReferenceEntry[] getOutgoingReferences(boolean release, Revision revision, boolean forceReleaseFlag) {
        // Without meta data there are no outgoing references, and the shared empty array is
        // returned.
        if(hasMeta()) {
            return super.getOutgoingReferences(release, revision, forceReleaseFlag);
        }

        return AbstractEntry.EMPTY_REFERENCES;
    }

    @Override
    public String getStoredUrl(Language language, TemplateSet templateSet) {
        // Uses the first URLProperties child of the global store; requireNonNull throws
        // NullPointerException when there is none.
        URLProperties urlProperties = Objects.requireNonNull(getUserService().getStore(Store.Type.GLOBALSTORE, false, false).getChildren(URLProperties.class).getFirst());
        return urlProperties.getStoredUrl(this, language, templateSet);
    }
}
