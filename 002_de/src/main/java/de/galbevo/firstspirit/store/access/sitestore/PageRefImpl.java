/*
 * Implements a site-store page reference node. It stores the id of a page-store page in its
 * "pageref" attribute and resolves that page on demand from the page store with the same release
 * flag as this node's store. Per-language child specs hold link settings and scheduled alternative
 * pages. An optional content2 params child ties the reference to the page's content2 section and
 * is created, kept or dropped lazily as that section changes, with lookups cached in the external
 * attribute map. URL building chooses between a stored external URL, a related-project link
 * (guarded by a per-thread set of visited ids) and the supplied URL creator. Generation either
 * emits a redirect or renders the chosen page through its template, while import adjustment,
 * reference listing and uid-change handling keep ids and incoming references consistent.
 */
package de.galbevo.firstspirit.store.access.sitestore;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.Pair;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.AccessSecurityException;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.GenerationContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.UrlCreator;
import de.galbevo.firstspirit.access.UrlCreatorProvider;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.MultiPageParams;
import de.galbevo.firstspirit.access.store.PageParams;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Previewable;
import de.galbevo.firstspirit.access.store.PreviewableProvider;
import de.galbevo.firstspirit.access.store.ReferenceType;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.globalstore.URLProperties;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.pagestore.Content2Section;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.sitestore.AltPageRef;
import de.galbevo.firstspirit.access.store.sitestore.Content2Params;
import de.galbevo.firstspirit.access.store.sitestore.ContentMultiPageParams;
import de.galbevo.firstspirit.access.store.sitestore.PageGroup;
import de.galbevo.firstspirit.access.store.sitestore.PageLangSpec;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreRoot;
import de.galbevo.firstspirit.access.store.sitestore.StartNode;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.access.store.templatestore.QueryReferenceUtil;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateExtension;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.base.store.PreviewUrl;
import de.galbevo.firstspirit.parser.EndlessLoopException;
import de.galbevo.firstspirit.server.reference.ExternalReferenceEntry;
import de.galbevo.firstspirit.server.reference.IdRefDTO;
import de.galbevo.firstspirit.server.reference.IdReferenceEntry;
import de.galbevo.firstspirit.server.reference.NameReferenceEntry;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.firstspirit.store.access.io.ZipExportHook;
import de.galbevo.firstspirit.store.access.pagestore.BodyImpl;
import de.galbevo.firstspirit.store.access.pagestore.PageImpl;
import de.galbevo.firstspirit.store.access.pagestore.PageStoreRootImpl;
import de.galbevo.firstspirit.store.access.templatestore.SnippetSupport;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * @see Page
 */
public final class PageRefImpl extends DefaultStoreElement implements PageRef, ZipExportHook, PreviewableProvider, SnippetSupport {

	/**
	 * A class token handed to every Logging call as the log category, not a logger instance.
	 */
	private static final Class<?> LOGGER = PageRefImpl.class;

	// Attribute names
	public static final String ATTRIBUTE_FILENAME = "htmlname";
	public static final String ATTRIBUTE_UNIQUE_DESCRIPTION = "uniquedescription";
	public static final String ATTRIBUTE_PAGEREF = "pageref";
	public static final String ATTRIBUTE_PAGE_GROUP_POS = "pagegrppos";
	/**
	 * Legacy page group id attribute: getPageGroup still honours it, setPageGroup deletes it, and
	 * adjustAttributes remaps it on import.
	 */
	@Deprecated
	static final String ATTRIBUTE_PAGE_GROUP = "pagegrpid";
	
	/**
	 * External attribute map key whose value is either a Long (the id of the page's content2
	 * section) or a Pair of the highest structure revision id at which no section was found and
	 * FALSE.
	 */
	private static final String CONTENT2SECTION_CACHE_KEY = "HC2S";

	/**
	 * Package-private; the parent is cast to DefaultStoreElement, so any other parent type fails
	 * here with a ClassCastException.
	 */
	PageRefImpl(Store store, StoreElement parent, Map<String, String> attributes) {
		super(store, (DefaultStoreElement) parent, attributes);
		//UniqueDescription instead of name is used!
		removeAttribute("name");
	}

	@Override
	public String getTagName() {
		return "PAGEREF";
	}

	/**
	 * The name is the uid, stored in the uniquedescription attribute, so a rename is a uid change.
	 */
	@Override
	public String getName() {
		return getUid();
	}

	@Override
	public String getUidAttribute() {
		return ATTRIBUTE_UNIQUE_DESCRIPTION;
	}

	@Override
	public boolean hasUid() {
		return true;
	}

	@Override
	public String getDisplayNameAttribute() {
		return ATTRIBUTE_UNIQUE_DESCRIPTION;
	}

	/**
	 * Throws NumberFormatException if the pageref attribute is missing or not a number.
	 */
	@Override
	public long getPageId() {
		return Long.parseLong(getAttribute(ATTRIBUTE_PAGEREF));
	}

	/**
	 * A missing page is logged and returned as null, so callers must handle null; getPageNotNull
	 * is the variant that throws instead.
	 */
	@Override
	public PageImpl getPage() {
		final PageStoreRootImpl ps = getPageStore();
		final long id = getPageId();
		final PageImpl page = (PageImpl) ps.getPageById(id);
		if (page == null) {
			Logging.logError("cannot get page " + id + " for page ref " + getId(), LOGGER);
		}
		return page;
	}

	/**
	 * Using the same release flag as this site store keeps a release reference from resolving to a
	 * working-copy page, and the reverse.
	 */
	private PageStoreRootImpl getPageStore() {
		return (PageStoreRootImpl) getUserService().getStore(Store.Type.PAGESTORE, getStore().isRelease());
	}

	private PageImpl getPageNotNull() {
		PageImpl page = getPage();
		if (page == null) {
			// non recoverable problem
			throw new IllegalStateException("cannot get page " + getPageId() + " for page ref '" + getUid() + "' (id=" + getId() + ')');
		}
		return page;
	}

	@Override
	public void setPage(Page page) {
		setAttribute(ATTRIBUTE_PAGEREF, Long.toString(page.getId()));
	}

	/**
	 * A node without a parent folder, or whose folder's start node cannot be read because of an
	 * AccessSecurityException, counts as not being the start node.
	 */
	@Override
	public boolean isStartNode() {
		// determine if node is start node, taking into account module access
		// constraints
		SiteStoreFolder parent = getParentFolder();
		try {
			StartNode startNode = parent != null ? parent.getStartNode() : null;
			return startNode != null && startNode.equals(this);
		} catch (AccessSecurityException e) {
			return false;
		}
	}

	/**
	 * The position comes from the group's current member list, not from the stored pagegrppos
	 * attribute. It is -1 with no group, and also when the group was matched only through the
	 * legacy id and this node is not among its members.
	 */
	@Override
	public int getPageGroupPosition() {
		PageGroup group = getPageGroup();
		if (group != null) {
			return group.getMembers().indexOf(this);
		} else {
			return -1;
		}
	}

	/**
	 * Reads the stored legacy position; Integer.parseInt throws NumberFormatException on both null
	 * and non-numeric text, so each of those yields -1.
	 */
	@Deprecated
	int _getOldPageGroupPositiong() {
		String s = getAttribute(ATTRIBUTE_PAGE_GROUP_POS);
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@Deprecated
	String getStoredPageGroupId() {
		return getAttribute(ATTRIBUTE_PAGE_GROUP);
	}

	/**
	 * Scans the parent folder's groups in order and returns the first one whose id equals the
	 * legacy attribute or whose members contain this node. Without a parent the result is null.
	 */
	@Override
	public PageGroup getPageGroup() {
		SiteStoreFolder folder = (SiteStoreFolder) getParent();
		if (folder != null) {
			String pageGroupId = getAttribute(ATTRIBUTE_PAGE_GROUP);
			for (PageGroup pageGroup : folder.getPageGroups()) {
				if ((pageGroupId != null && pageGroupId.equals(pageGroup.getId())) || pageGroup.getMembers().contains(this)) {
					return pageGroup;
				}
			}
		}
		return null;
	}

	/**
	 * Because the legacy id is removed first, the null branch finds the old group only through
	 * membership, and after any call membership alone decides getPageGroup.
	 */
	@Override
	public void setPageGroup(PageGroup group) {
		// drop the legacy page group id
		removeAttribute(ATTRIBUTE_PAGE_GROUP);
		
		if (group == null) {
			PageGroup oldGroup = getPageGroup();
			if (oldGroup != null) {
				oldGroup.remove(this);
			}
		} else {
			group.add(this);
		}
	}

	/**
	 * Creates the spec if it is missing, so the assertion only documents that the result is never
	 * null.
	 */
	@Override
	public PageLangSpec getPageLangSpec(Language language) {
		final PageLangSpec result = _getPageLangSpec(language, false, true);
		assert result != null;
		return result;
	}

	public PageLangSpec getPageLangSpec(Language language, boolean createOnDemand) {
		return _getPageLangSpec(language, false, createOnDemand);
	}

	/**
	 * Double-checked creation. The first lookup runs unsynchronized; if it misses, the method
	 * re-enters with sync=true inside synchronized(this), which looks again before creating, so
	 * concurrent callers on the same object cannot both create a spec for one language. The sync
	 * branch throws IllegalArgumentException for a language outside the project and creates the
	 * spec under privileged access, so callers without write permission still get one.
	 */
	private PageLangSpec _getPageLangSpec(Language language, boolean sync, boolean createOnDemand) {
		final PageLangSpec result = _getPageLangSpec(language);
		if (createOnDemand && result == null) {
			if (sync) {
				// prüfen, ob Sprache gültig ist
				if (!getProject().getLanguages().contains(language)) {
					throw new IllegalArgumentException("invalid language '" + language.getAbbreviation() + "'");
				}

				/*
				 * Requesting privileged access here to allow creating the
				 * lang spec even with insufficient permissions.
				 */
				requestPrivilegedAccess();
				try {
					return SiteStoreElementFactory.createPageLangSpec(this, language);
				} finally {
					returnPrivilegedAccess();
				}
			} else {
				// synchronize: result is created that way!
				final PageLangSpec spec;
				synchronized (this) {
					spec = _getPageLangSpec(language, true, createOnDemand);
				}
				return spec;
			}
		} else {
			return result;
		}
	}

	/**
	 * Returns the first child spec whose language equals the argument, or null. The argument must
	 * not be null because equals is called on it.
	 */
	private PageLangSpecImpl _getPageLangSpec(Language language) {
		for (PageLangSpecImpl spec : getChildren(PageLangSpecImpl.class)) {
			if (language.equals(spec.getLanguage())) {
				return spec;
			}
		}
		return null;
	}

	/**
	 * A read that can change the tree. With no params child yet: when the user service is bound to
	 * a revision, a stored FALSE under "HC2P" returns null at once; otherwise creation from the
	 * page's content2 section is attempted and a failure is remembered as FALSE. Without a
	 * revision, creation is tried on every call. An existing child is dropped when the page no
	 * longer has a content2 section, and replaced when the section's table template differs from
	 * the one stored in the child.
	 */
	@Override
	public Content2ParamsImpl getContent2Params() {
		Content2ParamsImpl content2Params = _getContent2Params();
		if (content2Params == null) {
			if (getUserService().getRevision() != null) {
				Object o = getExternalAttributeMap().get("HC2P");
				if (Boolean.FALSE.equals(o)) {
					return null;				
				}
				
				content2Params = _createContent2Params(null);
				if (content2Params == null) {
					// do not query anymore for this page ref
					getExternalAttributeMap().put("HC2P", Boolean.FALSE, true);
				}
				return content2Params;
			}
			
			return _createContent2Params(null);
		} else {
			Content2Section contentSection = getContent2Section();
			if (contentSection == null) {
				// remove params node
				removeContent2Params(content2Params);
				return null;
			} else {
				// check if still the right section section
				TableTemplate tableTemplate = contentSection.getTableTemplate();
				if (Objects.equal(tableTemplate, content2Params.getTableTemplate())) {
					return content2Params;
				} else {
					// remove params node
					removeContent2Params(content2Params);
					// create node for new table/template
					content2Params = _createContent2Params(contentSection);
				}
			}
			return content2Params;
		}
	}

	/**
	 * The child is removed under CAN_CHANGE privileged access, released in finally. In a
	 * revision-bound view the "HC2P" flag is then set, so later getContent2Params calls return
	 * null without recreating the child.
	 */
	private void removeContent2Params(Content2ParamsImpl content2Params) {
		requestPrivilegedAccess(Permission.CAN_CHANGE);
		try {
			removeChild(content2Params);
		} finally {
			returnPrivilegedAccess(Permission.CAN_CHANGE);
		}
		if (getUserService().getRevision() != null) {
			// do not query anymore for this page ref
			getExternalAttributeMap().put("HC2P", Boolean.FALSE, true);
		}
	}

	/**
	 * Returns the page's content2 section using the cache entry under CONTENT2SECTION_CACHE_KEY. A
	 * Pair entry means no section was found at a recorded revision; a Long entry names the section
	 * directly. Any other or stale entry triggers a fresh scan whose outcome is written back to
	 * the cache.
	 */
	private Content2Section getContent2Section() {
		Object cache = getExternalAttributeMap().get(CONTENT2SECTION_CACHE_KEY);

		if (cache instanceof Pair) {
			// verify cache
			@SuppressWarnings("unchecked")
			Pair<Long, Boolean> cachePair = (Pair<Long, Boolean>) cache;
			Long revId = cachePair.getKey();
			
			PageImpl page = getPage();
			if (page == null) {
				return null;
			}
			// Example: cached Pair(120, FALSE) with a page at revision 100 and bodies at 110 and
			// 120 gives a highest revision of 120; since 120 >= 120 the method returns null
			// without scanning. After a body change raises it to 130, 120 < 130, so the page is
			// scanned again.
			if (revId >= getHighestStructureRevisionId(page)) {
				return null;
			}
		}
		
		// check if ID of content2 node in cache
		if (cache instanceof Long) {
			Long secId = (Long)cache;
			Content2Section section = (Content2Section)getPageStore().getStoreElement(secId);
			if (section != null && !section.isDeleted()) {
				return section;
			}
		}
		
		// no valid cache -> get Section from page
		Content2Section section = null;
		PageImpl page = getPage();
		// Default for a page that does not resolve. Any later higher structure revision
		// invalidates Pair(-1, FALSE), so the page is rescanned once it resolves again.
		Object cacheVal = Pair.create(-1L, Boolean.FALSE);
		if (page != null) {
			// Takes the first Content2Section yielded by page.getChildren(Content2Section.class,
			// true).
			section = page.getChildren(Content2Section.class, true).getFirst();
			if (section == null) {
				cacheVal = Pair.create(getHighestStructureRevisionId(page), Boolean.FALSE);
			} else {
				// cache id of content2 node
				cacheVal = section.getId();
			}
		}
		getExternalAttributeMap().put(CONTENT2SECTION_CACHE_KEY, cacheVal, false);
		return section;
	}
	
	/**
	 * Returns the maximum of the page's own revision id and those of its direct BodyImpl children,
	 * so a change in any body invalidates the no-section cache. Example: page 100 with bodies 140
	 * and 90 gives 140.
	 */
	private long getHighestStructureRevisionId(PageImpl page) {
		long revId = page.getRevisionId();
		for (BodyImpl body : page.getChildren(BodyImpl.class)) {
			final long bodyId = body.getRevisionId();
			revId = bodyId > revId ? bodyId : revId;
		}
		return revId;
	}

	/**
	 * Returns the first Content2ParamsImpl child, or null when there is none.
	 */
	private Content2ParamsImpl _getContent2Params() {
		return getChildren(Content2ParamsImpl.class).getFirst();
	}

	/**
	 * When no section is passed in, it is looked up through the cache; with none found, null is
	 * returned and nothing is created. The new child starts with count 0, pagecount 1, the
	 * section's table name as source and its table template's id, and is appended under privileged
	 * access released in finally.
	 */
	private Content2ParamsImpl _createContent2Params(Content2Section contentSection) {
		if (contentSection == null) {
			contentSection = getContent2Section();	
		}
		if (contentSection != null) {
			final String tableName = contentSection.getTableName();
			final TableTemplate tableTemplate = contentSection.getTableTemplate();
			// neuen Node mit Standardwerten anlegen
			Map<String, String> params = new HashMap<String, String>();
			params.put("count", "0");
			params.put("pagecount", "1");
			params.put("source", tableName);
			params.put("templateid", String.valueOf(tableTemplate.getTemplateId()));
			// privilegierten Modus aktivieren
			requestPrivilegedAccess(20);
			try {
				Content2ParamsImpl newContent2Params = new Content2ParamsImpl(getStore(), this, params);
				appendChild(newContent2Params);
				return newContent2Params;
			} finally {
				returnPrivilegedAccess(20);
			}
		} else {
			return null;
		}
	}

	@Override
	public IDProvider.UidType getUidType() {
		return UID_TYPE;
	}

	/**
	 * The assertion only runs with assertions enabled; otherwise a missing htmlname attribute
	 * returns null.
	 */
	@Override
	public String getFilename() {
		final String value = getAttribute(ATTRIBUTE_FILENAME);
		assert value != null : "page ref id=" + getId() + "has no attribute " + ATTRIBUTE_FILENAME;
		return value;
	}

	@Override
	public void setFilename(String filename) {
		setAttribute(ATTRIBUTE_FILENAME, filename);
	}

	@Override
	public SiteStoreFolder getParentFolder() {
		return (SiteStoreFolder) getParent();
	}

	@Override
	public boolean isImportSupported() {
		return true;
	}

	@Override
	public boolean isExportSupported() {
		return true;
	}

	@Override
	public void exportData(ZipExportFileEntry entry, ZipOutputStream zipOut) {
		// not used
	}

	@Override
	public void importData(ZipExportFileEntry entry, ZipFile zipFile) {
		// not used
	}

	/**
	 * Adjust the pageref, altpageref, pagegroup and content2params's attributes
	 * for the import. Add contained store elements to the {@link ImportIdMap}.
	 * 
	 * @param ids the map with old and new IDs 
	 * @param infoMap the zip export info. may be null.
	 * @param parent the parent node. never null.
	 * @throws IOException 
	 */
	public void adjustAttributes(ImportIdMap ids, Map<String, String> infoMap, StoreElement parent) throws IOException {
		// A node not yet attached to a parent must be imported below a PageRefFolder or
		// SiteStoreRoot; any other target fails with IllegalArgumentException.
		if (getParent() == null) {
			//New Parent can be other than the original one,
			//but the correct parent was set before --> check parent type
			if (!PageRefFolder.class.isAssignableFrom(parent.getClass()) && !SiteStoreRoot.class.isAssignableFrom(parent.getClass())) {
				throw new IllegalArgumentException("Export data not compatible: " + getClass().getName() + ", parent: " + parent.getClass().getName());
			}
		}

		// pageid
		final long pageId = getPageId();
		// Only ids known to the map are rewritten, so a reference to a page outside the imported
		// data keeps its old id.
		if (ids.containsOldId(pageId)) {
			setAttribute(ATTRIBUTE_PAGEREF, Long.toString(ids.getNewId(pageId)));
		}

		// altpageref's
		for (Language language : getProject().getLanguages()) {
			PageLangSpecImpl spec = _getPageLangSpec(language);
			if (spec != null) {
				List<AltPageRef> altPageRefs = spec.getScheduledPageRefs();
				for (AltPageRef altPageRef : altPageRefs) {
					final long altPageId = ((AltPageRefImpl) altPageRef).getPageId();
					if (ids.containsOldId(altPageId)) {
						((AltPageRefImpl) altPageRef).setPageId(ids.getNewId(altPageId));
					}
				}
			}
		}

		// content2params
		Content2ParamsImpl content2Params = _getContent2Params();
		if (content2Params != null) {
			content2Params.adjustAttributes(ids, infoMap);
		}
		
		// legacy page group ID
		String pageGroupId = getAttribute(ATTRIBUTE_PAGE_GROUP);
		// An id the map does not yet know is added with addOldId before getNewId is asked for it.
		// Empty or non-numeric values are left unchanged.
		if (pageGroupId != null && !pageGroupId.isEmpty()) {
			try {
				long id = Long.parseLong(pageGroupId);
				if (!ids.containsOldId(id)) {
					ids.addOldId(id);
				}
				setAttribute(ATTRIBUTE_PAGE_GROUP, String.valueOf(ids.getNewId(id)));
			} catch (NumberFormatException ignore) {
				// ignore invalid value
			}
		}
	}

	@Override
	public void afterImport(ZipExportFileEntry entry, ZipFile zipFile) {
		// not used
	}

	/**
	 * Each target is added as the resolved element where possible, otherwise as a raw id entry
	 * carrying its id type, store type and release flag, so unresolved targets are still listed.
	 * Per language this covers the sitemap picture (by element or by name reference), the trimmed
	 * external URL and any scheduled alternative pages that resolve. From content2 params it
	 * covers the query and its entity references, the table template id and the empty page,
	 * skipping ids of -1.
	 */
	@Override
	public Set<ReferenceEntry> getReferences() {
		final Set<ReferenceEntry> result = super.getReferences();
		final boolean release = getStore().isRelease();
		// page reference
		final DefaultStoreElement page = getPage();
		if (page != null) {
			result.add(new IdReferenceEntry(getUserService(), page));
		} else {
			// In this fallback the pageref attribute is parsed again, so a missing or non-numeric
			// attribute throws NumberFormatException here.
			result.add(new IdReferenceEntry(getUserService(), new Long(getAttribute(ATTRIBUTE_PAGEREF)).longValue(), IdRefDTO.IdType.STORE_ELEMENT_ID,
					Store.Type.PAGESTORE, release));
		}
		// sprachspezifisch verwendete Elemente
		for (Language lang : getProject().getLanguages()) {
			PageLangSpec langSpec = _getPageLangSpec(lang);
			if (langSpec != null) {
				Picture pic = langSpec.getSiteMapPicture();
				if (pic != null) {
					// The reference points at the picture's parent element rather than at the
					// picture itself.
					result.add(new IdReferenceEntry(getUserService(), (IDProvider) pic.getParent()));
				} else if (langSpec.getSiteMapPictureRef() != null && langSpec.getSiteMapPictureRef().length() > 0) {
					result.add(new NameReferenceEntry(getUserService(), langSpec.getSiteMapPictureRef(), release, Media.UID_TYPE));
				}

				// link url
				String url = langSpec.getUrl();
				if (url != null && url.trim().length() > 0) {
					result.add(new ExternalReferenceEntry("url", url.trim(), release));
				}
				// altpagerefs
				for (AltPageRef altPageRef : langSpec.getScheduledPageRefs()) {
					Page altPage = altPageRef.getPage();
					if (altPage != null) {
						result.add(new IdReferenceEntry(getUserService(), altPage));
					}
				}
			}
		}
		// content2params
		Content2ParamsImpl content2Params = _getContent2Params();
		if (content2Params != null) {
			Query query = content2Params.getQuery();
			if (query != null) {
				result.add(new IdReferenceEntry(getUserService(), query));
				result.addAll(QueryReferenceUtil.createEntityReferences(content2Params, getStore().isRelease()));
			} else {
				long id = content2Params.getQueryId();
				if (id != -1) {
					result.add(new IdReferenceEntry(getUserService(), id, IdRefDTO.IdType.STORE_ELEMENT_ID, Store.Type.TEMPLATESTORE, release));
				}
			}
			long templateId = content2Params.getTableTemplateId();
			if (templateId != -1) {
				result.add(new IdReferenceEntry(getUserService(), templateId, IdRefDTO.IdType.TEMPLATE_ID, Store.Type.TEMPLATESTORE, release));
			}
			IDProvider emptyPage = content2Params.getEmptyPage();
			if (emptyPage != null) {
				result.add(new IdReferenceEntry(getUserService(), emptyPage));
			} else {
				long id = content2Params.getEmptyPageId();
				if (id != -1L) {
					result.add(new IdReferenceEntry(getUserService(), id, IdRefDTO.IdType.STORE_ELEMENT_ID, Store.Type.PAGESTORE, release));
				}
			}
		}
		return result;
	}

	/**
	 * Incoming references are looked up before the superclass step runs. If that step throws
	 * ElementDeletedException or LockException, the nodes locked by the lookup are unlocked and
	 * the exception is rethrown; on success the references are rewritten to the new uid.
	 */
	@Override
	protected void _addToPackageChangeUid(de.galbevo.firstspirit.access.packagepool.Package pck, Revision revision, AtomicLong lastRevisionTouch, long touchInterval,
			Set<Long> revisionsToTouch, Map<Store.Type, Set<Long>> lockedNodes) throws LockException, ElementDeletedException {
		// update incoming references to the changed uid
		final ReferenceMap references = findIncomingReferences();
		try {
			super._addToPackageChangeUid(pck, revision, lastRevisionTouch, touchInterval, revisionsToTouch, lockedNodes);
		} catch (ElementDeletedException e) {
			references.unlockNodes();
			throw e;
		} catch (LockException e) {
			references.unlockNodes();
			throw e;
		}
		references.changeReferences();
	}

	/**
	 * The reference name is the PAGEREF type prefix followed by the uid.
	 */
	@Override
	public String getReferenceName() {
		return ReferenceType.PAGEREF.prefix() + getUid();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Previewable getPreviewable() {
		return this;
	}

	/**
	 * Read permission is checked on this node and, when the page resolves, on the page too; a page
	 * that does not resolve does not block the preview URL.
	 */
	@Override
	public String getPreviewUrl(
			Language language,
			TemplateSet templateSet,
			boolean release,
			int mode,
			Map<?, ?> params) {
		checkAccess(Permission.CAN_READ);
		final PageImpl page = getPage();
		if (page != null) {
			page.checkAccess(Permission.CAN_READ);
		}
		return AccessImplUtil.getPreviewUrl(getUserService(), this, language, templateSet, release, mode, params);
	}

	@Override
	public PreviewUrl getPreviewUrlObject(Language language, TemplateSet templateSet, boolean release, int mode, Map<?, ?> params) {
		checkAccess(Permission.CAN_READ);
		final PageImpl page = getPage();
		if (page != null) {
			page.checkAccess(Permission.CAN_READ);
		}
		return AccessImplUtil.getPreviewUrlObject(getUserService(), this, language, templateSet, release, mode, params);
	}

	/**
	 * After the superclass checks, the page must exist (IllegalStateException otherwise) and must
	 * be present in the release store.
	 */
	@Override
	public void checkRelease(boolean checkChildren) {
		super.checkRelease(checkChildren);
		Page page = getPageNotNull(); // is never null;
		if (!page.isInReleaseStore()) {
			throw new IllegalStateException("page '" + page.getUid() + "' (ID=" + page.getId() + ") of pageref '" + getUid() + " (ID=" + getId()
					+ ") is never released");
		}
	}

	/**
	 * return pageparams for a link to this reference.
	 */
	@Override
	public MultiPageParams getMultiPageParams(Language language, TemplateSet templateSet) {
		if (isExternalLink(language)) {
			return MultiPageParams.SINGLE_PAGE_PARAMS;
		}

		boolean temporal = getUserService().getRevision() != null;
		if (temporal) {
			MultiPageParams mpp = (MultiPageParams)getExternalAttributeMap().get("MPP");
			if (mpp != null) {
				return mpp;
			}
		}
		Content2Params cs = getContent2Params();
		if (cs != null) {
			try {
				return cs.getMultiPageParams(language);
			} catch (RuntimeException e) {
				Logging.logError("pageref " + getId() + ": cannot get multipage params for language " + language + " - " + e, e, LOGGER);
				return MultiPageParams.SINGLE_PAGE_PARAMS;
			}
		}
		if (temporal) {
			getExternalAttributeMap().put("MPP", MultiPageParams.SINGLE_PAGE_PARAMS);
		}
		return MultiPageParams.SINGLE_PAGE_PARAMS;
	}

	/**
	 * Get URL for the page ref node.
	 */
	public String getUrl(UrlCreator urlCreator, Language lang, TemplateSet templateSet, PageParams pageParams, int mode) {
		if (urlCreator instanceof de.galbevo.firstspirit.generate.UrlCreator) {
			return getUrl((de.galbevo.firstspirit.generate.UrlCreator) urlCreator, lang, templateSet, pageParams, mode);
		}

		return getUrl((de.galbevo.firstspirit.generate.UrlCreator.Factory.from(urlCreator)), lang, templateSet, pageParams, mode);
	}

	/**
	 * A stored external URL is returned as is; related-project links throw
	 * UnsupportedOperationException here, unlike the UrlCreatorProvider overload.
	 */
	public String getUrl(de.galbevo.firstspirit.generate.UrlCreator urlCreator, Language lang, TemplateSet templateSet, PageParams pageParams, int mode) {
		PageLangSpec pageLangSpec = getPageLangSpec(lang);
		if (pageLangSpec.useExternalUrl()) {
			// get external url:="url:" + url
			return pageLangSpec.getUrl();
		}

		if (pageLangSpec.useRelatedProjectUrl()) {
			throw new UnsupportedOperationException("not supported for remote project links");
		}
		return urlCreator.getUrl(this, lang, templateSet, pageParams, mode);
	}

	/**
	 * Related-project links must start with "pageref:"; the rest is looked up as a page ref uid in
	 * the remote project's site store, with the release flag taken from this provider. The remote
	 * language is matched by abbreviation with the master language as fallback, and the template
	 * set by uid with the remote project's first set as fallback. Null is returned when the remote
	 * configuration is missing or the link lacks the prefix, the latter being logged.
	 */
	@Override
	public String getUrl(UrlCreatorProvider urlCreatorProvider, Language lang, TemplateSet templateSet, PageParams pageParams, int mode) {
		final PageLangSpec pageLangSpec = getPageLangSpec(lang);
		if (pageLangSpec.useExternalUrl()) {
			// get external url:="url:" + url
			return pageLangSpec.getUrl();
		}

		if (pageLangSpec.useRelatedProjectUrl()) {
			// get another project's URL by delegation...
			final RemoteProjectConfiguration remoteProjectConfiguration = pageLangSpec.getRemoteProjectConfiguration();
			// if not found, then do nothing
			if (remoteProjectConfiguration == null) {
				return null;
			}
			String ref = pageLangSpec.getUrl();
			if (ref != null && ref.startsWith("pageref:")) {
				final UrlCreatorProvider remoteUrlCreatorProvider = urlCreatorProvider.getUrlCreatorProvider(remoteProjectConfiguration);
				final UserService remoteUserService = remoteUrlCreatorProvider.getUserService();
				final Store store;
				store = remoteUserService.getStore(Store.Type.SITESTORE, urlCreatorProvider.useRelease());

				ContentProducer target = (ContentProducer) store.getStoreElement(ref.substring("pageref:".length()), PageRef.UID_TYPE);
				final Project remoteProject = remoteUserService.getProject();
				Language remoteLang = remoteProject.getLanguage(lang.getAbbreviation());
				if (remoteLang == null) {
					remoteLang = remoteProject.getMasterLanguage();
				}
				TemplateSet remoteTemplateSet = AccessImplUtil.getTemplateSetByName(templateSet.getUid(), remoteProject);
				if (remoteTemplateSet == null) {
					remoteTemplateSet = remoteProject.getTemplateSets().get(0);
				}
				try {
					checkEndlessLoop();
					// Relative mode becomes absolute for the remote call and every other mode
					// passes through unchanged; the remote page is always asked for its first
					// page.
					return target.getUrl(remoteUrlCreatorProvider,
							remoteLang,
							remoteTemplateSet,
							MultiPageParams.FIRST_PAGE,
							mode == de.galbevo.firstspirit.generate.UrlCreator.Mode.RELATIVE_URL.ordinal()
							? de.galbevo.firstspirit.generate.UrlCreator.Mode.ABSOLUTE_URL.ordinal()
							: mode
							);
				} finally {
					resetEndlessLoopCheck();
				}
			} else {
				Logging.logError("invalid related project link '" + ref + "' - project '" + getProject().getName() + "' (id=" + getProject().getId() +
						"), node pageref:\"" + getUid() + "\" (id=" + getId() + ')', LOGGER);
				return null;
			}
		}

		return urlCreatorProvider.getUrlCreator().getUrl(this, lang, templateSet, pageParams, mode);
	}

	/**
	 * Per thread, the long ids of page refs whose related-project URL is currently being resolved,
	 * shared by checkEndlessLoop and resetEndlessLoopCheck.
	 */
	private static final ThreadLocal<Set<Long>> ENDLESS_LOOP_DETECTION = new ThreadLocal<Set<Long>>();

	/**
	 * Adds this node's id, or throws EndlessLoopException if it is already present. Example: A
	 * resolves a link to B in another project, and B's link points back to A; the nested call on A
	 * finds A's id already in the set and throws.
	 */
	private void checkEndlessLoop() {
		Set<Long> ids = ENDLESS_LOOP_DETECTION.get();
		if (ids == null) {
			ids = new HashSet<Long>();
			ENDLESS_LOOP_DETECTION.set(ids);
		}
		Long id = getLongID();
		if (ids.contains(id)) {
			throw new EndlessLoopException("circular remote reference chain detected from project '" + getProject().getName() + "' (id=" + getProject().getId() +
					"), node pagref:\"" + getUid() + "\" (id=" + getId() + ')');
		}

		ids.add(id);
	}

	/**
	 * Removes the whole thread-local when only one id is left, so an idle thread holds no set;
	 * otherwise only this node's id is removed.
	 */
	private void resetEndlessLoopCheck() {
		Set<Long> ids = ENDLESS_LOOP_DETECTION.get();
		if (ids != null) {
			if (ids.size() == 1) {
				ENDLESS_LOOP_DETECTION.remove();
			} else {
				ids.remove(getLongID());
			}
		}
	}

	/**
	 * Any spec that does not use an internal URL, whether external or related-project, counts as
	 * an external link; the spec is created if missing.
	 */
	private boolean isExternalLink(Language language) {
		PageLangSpec pageLangSpec = getPageLangSpec(language);
		return !pageLangSpec.useInternalUrl();
	}

	/**
	 * create output for page reference.
	 */
	@Override
	public void createContent(GenerationContext gc, PageParams params) throws IOException {
		if (!gc.getProject().getRenderExternalLinks() && isExternalLink(gc.getLanguage())) {
			String url = getUrl(gc.getUrlCreatorProvider(), gc.getLanguage(), gc.getTemplateSet(), params, de.galbevo.firstspirit.generate.UrlCreator.Mode.ABSOLUTE_URL.ordinal());
			if (url == null) {
				Logging.logError("failed to create redirect url for reference '" + getUid() + "' (id=" + getId() + ", " + gc.getTemplateSet().getUid() + ", " + gc.getLanguage().getAbbreviation() + ')', LOGGER);
			} else {
				if (gc.isPreview() && !(url.startsWith("/") || url.matches("\\p{Alpha}+://.+"))) {
					throw new IllegalStateException("illegal redirect url detected '" + url + '\'');
				}
				PageTemplate template = gc.getProject().getRedirectTemplate();
				if (template != null) {
					Logging.logInfo("generating redirect page for reference '" + getUid() + "' (id=" + getId() + ", " + gc.getTemplateSet().getUid() + ", " + gc.getLanguage().getAbbreviation()
							+ ')', LOGGER);
					// define url for redirection template
					gc.getContext().setVariableValue("#url", url);
					// print redirect template
					TemplateDocument templateDocument = template.getTemplateDocument(gc.getTemplateSet());
					templateDocument.print(gc);
				} else {
					Logging.logInfo("generating default redirect page for reference '" + getUid() + "' (id=" + getId() + ", " + gc.getTemplateSet().getUid() + ", "
							+ gc.getLanguage().getAbbreviation() + ')', LOGGER);
					Writer writer = gc.getOut();
					writer.write("<head><meta http-equiv=\"refresh\" content=\"0; URL=");
					writer.write(XmlUtilities.normalizeAttribute(url));
					writer.write("\"/></head>");
				}
			}
			return;
		}
		if (Logging.isInfoEnabled(LOGGER)) {
			gc.getTemplateSet().getUid();
			gc.getLanguage().getAbbreviation();
			String suffix = (params != null) ? params.getPageSuffix() : "";
			Logging.logInfo("generating page reference '" + getUid() + "' (id=" + getId() + ", " + gc.getTemplateSet().getUid() + ", " + gc.getLanguage().getAbbreviation()
					+ (suffix.length() > 0 ? ", " + suffix : "") + ')', LOGGER);
		}
		if (params instanceof ContentMultiPageParams.ContentPageParams) {
			createContent(gc, (ContentMultiPageParams.ContentPageParams) params);
		} else {
			render(gc, getPageForRendering(gc));
		}
	}

	/**
	 * For an empty data set the empty page from the content2 params replaces the referenced page,
	 * if one is set; getPageNotNull still requires the referenced page to exist.
	 */
	private void createContent(GenerationContext gc, ContentMultiPageParams.ContentPageParams params) throws IOException {
		Page page = getPageNotNull();

		// add empty page if data is empty, and a page id is set in content2 params
		if (params.getData().isEmpty()) {
			Content2ParamsImpl content2Params = getContent2Params();
			if (content2Params != null && content2Params.getEmptyPage() != null) {
				page = content2Params.getEmptyPage();
			}
		}
		render(gc, page);
	}

	/**
	 * Without creating a spec, this picks the scheduled alternative page with the latest validFrom
	 * strictly before the generation start, skipping those whose page does not resolve. Example:
	 * start 1000 and alternatives valid from 500, 900 and 1200 select the one from 900; with none
	 * qualifying, the referenced page is used.
	 */
	private Page getPageForRendering(GenerationContext gc) {
		PageLangSpec pageLangSpec = getPageLangSpec(gc.getLanguage(), false);
		Page result = getPageNotNull();
		if (pageLangSpec != null) {
			long time = gc.getStartTime().getTime();
			long maxValidTime = Long.MIN_VALUE;
			for (AltPageRef altPageRef : pageLangSpec.getScheduledPageRefs()) {
				long validFrom = altPageRef.getValidFrom().getTime();
				Page page = altPageRef.getPage();
				// take AltPageRef if time is between generation start time and maxValidTime. 
				if (validFrom < time && validFrom > maxValidTime && page != null) {
					// TODO what if altPageRef.getValidUntil().getTime() < time? 
					result = page;
					maxValidTime = validFrom;
				}
			}
		}
		return result;
	}

	/**
	 * The context's page is swapped to the language-specific page for printing. The finally block
	 * restores the previous page and clears the master-language-data flag even when printing
	 * fails.
	 */
	private void render(GenerationContext gc, Page page) throws IOException {
		Page oldPage = gc.getPage();
		try {
			page = gc.getLanguageSpecificPage(page);
			gc.setPage(page);
			gc.addDataToContext(page);
			gc.getEvaluator().print(page.getTemplate().getTemplateDocument(gc.getTemplateSet()));
		} finally {
			gc.setPage(oldPage);
			gc.setUseMasterLanguageForData(false);
		}
	}

	/**
	 * Get the extension.
	 *
	 * @param templateSet
	 * 		the template set
	 *
	 * @return the extension used in links to this ref, e.g. ".htm".
	 */
	@Override
	public String getExtension(TemplateSet templateSet) {
		// if page template is replaceable, check if section template differs, and then use the section template
		Page page = getPageNotNull();
		TemplateExtension templateExtension = page.getTemplate().getTemplateExtension(templateSet);
		String extension = templateExtension.getLinkExtension();
		if (templateExtension.isReplaceable()) {
			for (Section<?> section : page.getChildren(Section.class, true)) {
				String childExtension = section.getTemplate().getTemplateExtension(templateSet).getLinkExtension();
				if (!extension.equals(childExtension)) {
					return childExtension;
				}
			}
		}
		return extension;
	}

	/**
	 * Returns the stored URL for this page ref
	 * in the specified {@link Language language} and {@link TemplateSet templateSet}.
	 *
	 * @param language
	 * 		the desired {@link Language}
	 * @param templateSet
	 * 		the desired {@link TemplateSet}
	 * @param multiPageObject
	 * 		object which provides further information on the data that shall be displayed
	 *
	 * @see URLProperties#getStoredUrl(PageRef, Language, TemplateSet, Object)
	 */
	@Override
	public String getStoredUrl(Language language, TemplateSet templateSet, Object multiPageObject) {
		// requireNonNull throws NullPointerException when the global store has no URLProperties
		// child.
		final URLProperties urlProperties = java.util.Objects.requireNonNull(getUserService().getStore(Store.Type.GLOBALSTORE, false, false).getChildren(URLProperties.class).getFirst());
		return urlProperties.getStoredUrl(this, language, templateSet, multiPageObject);
	}

	/**
	 * A provider exists only when permissions are unsupported or readable and the page resolves;
	 * it wraps the page's own snippet provider for this context. Otherwise the result is null.
	 */
	@Override
	protected SnippetProvider createSnippetProvider(final BaseContext context) {
		if (!isPermissionSupported() || getPermission().canRead()) {
			final PageImpl page = getPage();
			if (page != null) {
				final SnippetProvider snippetProvider = page.getSnippetProvider(context);
				return new PageRefSnippetProvider(this, snippetProvider, context);
			}
		}
		return null;
	}

	
}
