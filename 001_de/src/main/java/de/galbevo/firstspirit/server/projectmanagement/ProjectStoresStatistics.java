/*
 * Exposes element counts for the six stores of one project through an MBean interface. Each store
 * type has a StoreCounter that asks the SearchManager to count elements by the simple class name
 * of an element type and caches each answer. Every count reads as zero until calculateCounters
 * switches the shared status to CALCULATED. The per-store totals and getAll are sums of the
 * per-type getters, so the getAll call inside calculateCounters fills every cache. resetCounters
 * replaces all counters with empty ones and sets the status back, so the next recalculation
 * queries the search manager again; resetProjectStores only forwards to the StoreManager.
 */
package de.galbevo.firstspirit.server.projectmanagement;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.ContentFolder;
import de.galbevo.firstspirit.access.store.globalstore.GCABody;
import de.galbevo.firstspirit.access.store.globalstore.GCAFolder;
import de.galbevo.firstspirit.access.store.globalstore.GCAPage;
import de.galbevo.firstspirit.access.store.globalstore.GCASection;
import de.galbevo.firstspirit.access.store.globalstore.GlobalContentArea;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Content2Section;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.PageFolder;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.pagestore.SectionReference;
import de.galbevo.firstspirit.access.store.sitestore.DocumentGroup;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.StyleTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TableFormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.manager.SearchManager;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.ManagerProvider;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Element counts of the stores of one project.
 */
public class ProjectStoresStatistics implements ProjectStoresStatisticsMBean {
	private final ManagerProvider _provider;
	private final long _projectId;
	/**
	 * One counter per store type, keyed by the same six types the getters use, so after
	 * construction getCounter always finds an entry.
	 */
	private final EnumMap<Store.Type, StoreCounter> _storeCounters;
	/**
	 * Read by every StoreCounter through the outer instance; while NOT_CALCULATED every getter
	 * returns 0 without any search query.
	 */
	private Status _status;

	private enum Status {
		NOT_CALCULATED, CALCULATED
	}

	public ProjectStoresStatistics(final ManagerProvider provider, final ProjectDTO project) {
		_provider = provider;
		_projectId = project.getID();
		_storeCounters = new EnumMap<>(Store.Type.class);
		_status = Status.NOT_CALCULATED;

		// Creates the six counters; without them getCounter would dereference a missing map entry
		// and throw NullPointerException.
		resetCounters();
	}

	// ----------------------------
	// ~ PUBLIC ATTRIBUTES
	// ----------------------------

	@Override
	public long getAll() {
		// Sums the six store totals, which together reach every per-type getter, so one call after
		// calculateCounters queries each of the 29 element types once and caches it.
		return getAll_PageStore() + getAll_ContentStore() + getAll_MediaStore() + getAll_TemplateStore()
				+ getAll_SiteStore() + getAll_GlobalStore();
	}

	@Override
	public void resetCounters() {
		// Set first so that any getter called after a reset returns 0 until calculateCounters runs
		// again.
		_status = Status.NOT_CALCULATED;

		// Lazy initialization on demand
		final EnumSet<Store.Type> types = EnumSet.of(Store.Type.CONTENTSTORE, Store.Type.MEDIASTORE, Store.Type.PAGESTORE, Store.Type.SITESTORE, Store.Type.TEMPLATESTORE, Store.Type.GLOBALSTORE);
		// Putting a new StoreCounter replaces the old one for that type, which discards all counts
		// it had cached.
		for (final Store.Type type : types) {
			_storeCounters.put(type, new StoreCounter(type));
		}
	}

	@Override
	public void calculateCounters() {
		// Must precede getAll, otherwise each StoreCounter.get would return 0 and nothing would be
		// counted or cached.
		_status = Status.CALCULATED;

		// Now all the statistic calls will work
		getAll(); // will trigger all calculations
	}

	@Override
	public String get_Status() {
		// Yields the enum name, either "NOT_CALCULATED" or "CALCULATED".
		return _status.name();
	}

	// ----------------------------
	// ~ CONTENT STORE
	// ----------------------------

	@Override
	public long getAll_ContentStore() {
		return getContentStoreFolders() + getContentStoreDefinitions();
	}

	@Override
	public long getContentStoreFolders() {
		return getCounter(Store.Type.CONTENTSTORE, ContentFolder.class);
	}

	@Override
	public long getContentStoreDefinitions() {
		return getCounter(Store.Type.CONTENTSTORE, Content2.class);
	}

	// ----------------------------
	// ~ MEDIA STORE
	// ----------------------------

	@Override
	public long getAll_MediaStore() {
		return getMediaStoreFolders() + getMediaStoreMedia();
	}

	@Override
	public long getMediaStoreFolders() {
		return getCounter(Store.Type.MEDIASTORE, MediaFolder.class);
	}

	@Override
	public long getMediaStoreMedia() {
		return getCounter(Store.Type.MEDIASTORE, Media.class);
	}

	// ----------------------------
	// ~ PAGE STORE
	// ----------------------------

	@Override
	public long getAll_PageStore() {
		// Six page-store element types summed; each term is a separate cached count.
		return getPageStoreFolders() + getPageStorePages() + getPageStoreBodyNodes() + getPageStoreSections() + getPageStoreSectionReferences() + getPageStoreContentSections();
	}

	@Override
	public long getPageStoreFolders() {
		return getCounter(Store.Type.PAGESTORE, PageFolder.class);
	}

	@Override
	public long getPageStorePages() {
		return getCounter(Store.Type.PAGESTORE, Page.class);
	}

	@Override
	public long getPageStoreBodyNodes() {
		return getCounter(Store.Type.PAGESTORE, Body.class);
	}

	@Override
	public long getPageStoreSections() {
		return getCounter(Store.Type.PAGESTORE, Section.class);
	}

	@Override
	public long getPageStoreSectionReferences() {
		return getCounter(Store.Type.PAGESTORE, SectionReference.class);
	}

	@Override
	public long getPageStoreContentSections() {
		return getCounter(Store.Type.PAGESTORE, Content2Section.class);
	}

	// ----------------------------
	// ~ SITE STORE
	// ----------------------------

	@Override
	public long getAll_SiteStore() {
		return getSiteStoreFolders() + getSiteStorePageReferences() + getSiteStoreDocumentGroups();
	}

	@Override
	public long getSiteStoreFolders() {
		return getCounter(Store.Type.SITESTORE, PageRefFolder.class);
	}

	@Override
	public long getSiteStorePageReferences() {
		return getCounter(Store.Type.SITESTORE, PageRef.class);
	}

	@Override
	public long getSiteStoreDocumentGroups() {
		return getCounter(Store.Type.SITESTORE, DocumentGroup.class);
	}

	// ----------------------------
	// ~ TEMPLATE STORE
	// ----------------------------

	@Override
	public long getAll_TemplateStore() {
		// Ten template element types summed; each is counted independently by its simple class
		// name.
		return getTemplateStorePageTemplates() + getTemplateStoreFormatTemplates() + getTemplateStoreLinkTemplates()
				+ getTemplateStoreTableTemplates() + getTemplateStoreWorkflows() + getTemplateStoreSchemes()
				+ getTemplateStoreQueries() + getTemplateStoreScripts() + getTemplateStoreStyleTemplates() + getTemplateStoreTableFormatTemplates();
	}

	@Override
	public long getTemplateStorePageTemplates() {
		return getCounter(Store.Type.TEMPLATESTORE, PageTemplate.class);
	}

	@Override
	public long getTemplateStoreFormatTemplates() {
		return getCounter(Store.Type.TEMPLATESTORE, FormatTemplate.class);
	}

	@Override
	public long getTemplateStoreLinkTemplates() {
		return getCounter(Store.Type.TEMPLATESTORE, LinkTemplate.class);
	}

	@Override
	public long getTemplateStoreTableTemplates() {
		return getCounter(Store.Type.TEMPLATESTORE, TableTemplate.class);
	}

	@Override
	public long getTemplateStoreWorkflows() {
		return getCounter(Store.Type.TEMPLATESTORE, Workflow.class);
	}

	@Override
	public long getTemplateStoreSchemes() {
		return getCounter(Store.Type.TEMPLATESTORE, Schema.class);
	}

	@Override
	public long getTemplateStoreQueries() {
		return getCounter(Store.Type.TEMPLATESTORE, Query.class);
	}

	@Override
	public long getTemplateStoreScripts() {
		return getCounter(Store.Type.TEMPLATESTORE, Script.class);
	}

	@Override
	public long getTemplateStoreStyleTemplates() {
		return getCounter(Store.Type.TEMPLATESTORE, StyleTemplate.class);
	}

	@Override
	public long getTemplateStoreTableFormatTemplates() {
		return getCounter(Store.Type.TEMPLATESTORE, TableFormatTemplate.class);
	}

	// ----------------------------
	// ~ GLOBAL STORE
	// ----------------------------

	@Override
	public long getAll_GlobalStore() {
		return getGlobalStoreBodyNodes() + getGlobalStoreFolders() + getGlobalStorePages() + getGlobalStoreSections()
				+ getGlobalStoreGlobalContentArea();
	}

	@Override
	public long getGlobalStoreBodyNodes() {
		return getCounter(Store.Type.GLOBALSTORE, GCABody.class);
	}

	@Override
	public long getGlobalStoreFolders() {
		return getCounter(Store.Type.GLOBALSTORE, GCAFolder.class);
	}

	@Override
	public long getGlobalStorePages() {
		return getCounter(Store.Type.GLOBALSTORE, GCAPage.class);
	}

	@Override
	public long getGlobalStoreSections() {
		return getCounter(Store.Type.GLOBALSTORE, GCASection.class);
	}

	@Override
	public long getGlobalStoreGlobalContentArea() {
		return getCounter(Store.Type.GLOBALSTORE, GlobalContentArea.class);
	}


	// ----------------------------
	// ~ PRIVATE METHODS
	// ----------------------------

	private long getCounter(final Store.Type storeType, final Class<? extends StoreElement> type) {
		// The tag is the simple class name, e.g. PageRef.class in SITESTORE is counted under
		// "PageRef".
		return _storeCounters.get(storeType).get(type.getSimpleName());
	}

	@Override
	public void resetProjectStores() {
		// Acts on the project stores through the StoreManager and leaves the cached counts and
		// status unchanged.
		_provider.getManager(StoreManager.class).resetProjectStores(_projectId);
	}

	/**
	 * Inner (non-static) class so get can read the outer _status, _provider and _projectId.
	 */
	class StoreCounter {
		private final Store.Type _storeType;
		/**
		 * Cached count per tag; entries are only added, never removed, until resetCounters
		 * replaces the whole counter.
		 */
		private final Map<String, Long> _counts;

		StoreCounter(final Store.Type storeType) {
			_storeType = storeType;
			_counts = new HashMap<>();
		}

		public long get(final String tag) {
			// Checked on every call, so before calculateCounters no search query is issued and 0
			// is returned.
			if (_status == Status.NOT_CALCULATED) {
				return 0;
			}

			// Fast path without the lock; on a miss the lock is taken and the map checked again so
			// two callers missing the same tag query the search manager only once.
			Long result = _counts.get(tag);

			if (result == null) {
				synchronized (_counts) {
					result = _counts.get(tag);

					if (result == null) {

						// Not in map -> needs to be counted first
						result = _provider.getManager(SearchManager.class).countTag(_projectId, _storeType, tag);
						// Stored so later calls for this tag return the cached value, e.g. a
						// second getPageStorePages call does not query again.
						_counts.put(tag, result);
					}
				}
			}

			// Unboxed from Long to the long return type.
			return result;
		}
	}
}
