/*
 * Finds numeric ids that occur in more than one of six stores of the current project, then either
 * moves or detaches the later occurrences. doCheck loads the used ids of each store in a fixed
 * order: page, media, content, site, template, global. It compares every newly loaded set with all
 * earlier ones and records each clash in a map of DuplicateId entries sorted by id. Because an id
 * is first recorded when the second store holding it is loaded, each entry lists its stores in
 * load order. fixDuplicateIds and deleteDuplicateIds read that map, so doCheck must run first;
 * both leave the first listed store alone and act on the rest.
 */
package de.galbevo.firstspirit.server.export;

import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.storemanagement.ServerStoreManager;
import de.galbevo.firstspirit.server.storemanagement.StoreUtil;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;
import de.galbevo.storage.FileContent;
import de.galbevo.storage.FileContentListener;
import de.galbevo.storage.StorageUtil;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class DuplicateIdChecker {

	/**
	 * Supplies the project, both managers, the old/new id mapping, status output and logging.
	 */
	private final ImportContext _context;

	private final ServerRepositoryManager _repositoryManager;
	private final ServerStoreManager _storeManager;
	/**
	 * A TreeMap, so logging and both repair methods walk the duplicates in ascending id order.
	 */
	private final Map<Long, DuplicateId> _duplicateIds;

	public DuplicateIdChecker(ImportContext context) {
		_context = context;

		_repositoryManager =
				_context.getManager(ServerRepositoryManager.class);
		_storeManager = _context.getManager(ServerStoreManager.class);

		_duplicateIds = new TreeMap<Long, DuplicateId>();
	}

	/**
	 * The map is not cleared here, so results from an earlier run stay unless clear() is called
	 * first. A store that fails to load is logged and treated as empty, and the scan continues
	 * with the other stores.
	 */
	public void doCheck() throws IOException {
		Set<Long> pageStoreIds = new HashSet<Long>();
		Set<Long> mediaStoreIds = new HashSet<Long>();
		Set<Long> contentStoreIds = new HashSet<Long>();
		Set<Long> siteStoreIds = new HashSet<Long>();
		Set<Long> templateStoreIds = new HashSet<Long>();
		Set<Long> globalStoreIds = new HashSet<Long>();

		// read pagestore ids
		_context.setStatus("Scanning used ids in PageStore", false);
		try {
			pageStoreIds.addAll(_storeManager.getUsedIds(_context.getProject().getID(),
					StoreManager.PAGE_STORE, false));
		} catch(Exception e) {
			_context.log("Error loading PageStore - " + e, e, false);
		}

		// read mediastore ids
		_context.setStatus("Scanning used ids in MediaStore", false);
		try {
			mediaStoreIds.addAll(_storeManager.getUsedIds(_context.getProject().getID(),
					StoreManager.MEDIA_STORE, false));
		} catch(Exception e) {
			_context.log("Error loading MediaStore - " + e, e, false);
		}
		// Each clash adds both store types, and addStoreType ignores repeats, so an id found in
		// three stores ends up with exactly three entries.
		for(Long id : mediaStoreIds) {
			if(pageStoreIds.contains(id)) {
				getDuplicateId(id).addStoreType(StoreManager.PAGE_STORE);
				getDuplicateId(id).addStoreType(StoreManager.MEDIA_STORE);
			}
		}

		// read content store
		_context.setStatus("Scanning used ids in ContentStore", false);
		try {
			contentStoreIds.addAll(_storeManager.getUsedIds(_context.getProject().getID(),
					StoreManager.CONTENT_STORE, false));
		} catch(Exception e) {
			_context.log("Error loading ContentStore - " + e, e, false);
		}
		// Each store is checked against every store loaded before it, so any pair of stores is
		// compared exactly once.
		for(Long id : contentStoreIds) {
			if(pageStoreIds.contains(id)) {
				getDuplicateId(id).addStoreType(StoreManager.PAGE_STORE);
				getDuplicateId(id).addStoreType(StoreManager.CONTENT_STORE);
			}
			if(mediaStoreIds.contains(id)) {
				getDuplicateId(id).addStoreType(StoreManager.MEDIA_STORE);
				getDuplicateId(id).addStoreType(StoreManager.CONTENT_STORE);
			}
		}

		// read site store
		_context.setStatus("Scanning used ids in SiteStore", false);
		try {
			siteStoreIds.addAll(_storeManager.getUsedIds(_context.getProject().getID(),
					StoreManager.SITE_STORE, false));
		} catch(Exception e) {
			_context.log("Error loading SiteStore - " + e, e, false);
		}
		for(Long id : siteStoreIds) {
			if(pageStoreIds.contains(id)) {
				getDuplicateId(id).addStoreType(StoreManager.PAGE_STORE);
				getDuplicateId(id).addStoreType(StoreManager.SITE_STORE);
			}
			if(mediaStoreIds.contains(id)) {
				getDuplicateId(id).addStoreType(StoreManager.MEDIA_STORE);
				getDuplicateId(id).addStoreType(StoreManager.SITE_STORE);
			}
			if(contentStoreIds.contains(id)) {
				getDuplicateId(id).addStoreType(StoreManager.CONTENT_STORE);
				getDuplicateId(id).addStoreType(StoreManager.SITE_STORE);
			}
		}

		// read template store
		_context.setStatus("Scanning used ids in TemplateStore", false);
		try {
			templateStoreIds.addAll(_storeManager.getUsedIds(_context.getProject().getID(),
					StoreManager.TEMPLATE_STORE, false));
		} catch(Exception e) {
			_context.log("Error loading TemplateStore - " + e, e, false);
		}
		for(Long id : templateStoreIds) {
			if(pageStoreIds.contains(id)) {
				getDuplicateId(id).addStoreType(StoreManager.PAGE_STORE);
				getDuplicateId(id).addStoreType(StoreManager.TEMPLATE_STORE);
			}
			if(mediaStoreIds.contains(id)) {
				getDuplicateId(id).addStoreType(StoreManager.MEDIA_STORE);
				getDuplicateId(id).addStoreType(StoreManager.TEMPLATE_STORE);
			}
			if(contentStoreIds.contains(id)) {
				getDuplicateId(id).addStoreType(StoreManager.CONTENT_STORE);
				getDuplicateId(id).addStoreType(StoreManager.TEMPLATE_STORE);
			}
			if(siteStoreIds.contains(id)) {
				getDuplicateId(id).addStoreType(StoreManager.SITE_STORE);
				getDuplicateId(id).addStoreType(StoreManager.TEMPLATE_STORE);
			}
		}

		// read global store
		_context.setStatus("Scanning used ids in GlobalStore", false);
		try {
			globalStoreIds.addAll(_storeManager.getUsedIds(_context.getProject().getID(),
					StoreManager.GLOBAL_STORE, false));
		} catch(Exception e) {
			_context.log("Error loading GlobalStore - " + e, e, false);
		}
		// The global store is loaded last, so it is compared against all five earlier sets.
		for(Long id : globalStoreIds) {
			if(pageStoreIds.contains(id)) {
				getDuplicateId(id).addStoreType(StoreManager.PAGE_STORE);
				getDuplicateId(id).addStoreType(StoreManager.GLOBAL_STORE);
			}
			if(mediaStoreIds.contains(id)) {
				getDuplicateId(id).addStoreType(StoreManager.MEDIA_STORE);
				getDuplicateId(id).addStoreType(StoreManager.GLOBAL_STORE);
			}
			if(contentStoreIds.contains(id)) {
				getDuplicateId(id).addStoreType(StoreManager.CONTENT_STORE);
				getDuplicateId(id).addStoreType(StoreManager.GLOBAL_STORE);
			}
			if(siteStoreIds.contains(id)) {
				getDuplicateId(id).addStoreType(StoreManager.SITE_STORE);
				getDuplicateId(id).addStoreType(StoreManager.GLOBAL_STORE);
			}
			if(templateStoreIds.contains(id)) {
				getDuplicateId(id).addStoreType(StoreManager.TEMPLATE_STORE);
				getDuplicateId(id).addStoreType(StoreManager.GLOBAL_STORE);
			}
		}

		// clear temp lists
		pageStoreIds.clear();
		mediaStoreIds.clear();
		contentStoreIds.clear();
		siteStoreIds.clear();
		templateStoreIds.clear();
		globalStoreIds.clear();

		_context.getImporter().setOperationProgress(-1);

		// logging
		if(_duplicateIds.isEmpty()) {
			_context.log("No duplicate ids found");
		} else {
			// Every DuplicateId here holds at least two store types, because doCheck always adds
			// them in pairs.
			for(DuplicateId dupId : _duplicateIds.values()) {
				StringBuilder message = new StringBuilder();
				message.append("Warning: Duplicate id, ").append(dupId.getId())
						.append(" (old ").append(_context.getOldId(dupId.getId())).append(") ");
				message.append("is used in ");

				// Joins the store names into a readable list: stores a, b, c give "a, b and c",
				// and two stores give "a and b".
				for(int i = 0; i < dupId.getStoresTypes().size(); i++) {
					if(i == 0) {
						message.append(dupId.getStoresTypes().get(i));
					} else if(i == dupId.getStoresTypes().size() - 1) {
						message.append(" and ").append(dupId.getStoresTypes().get(i));
					} else {
						message.append(", ").append(dupId.getStoresTypes().get(i));
					}
				}

				_context.log(message.toString());
			}
		}
	}

	/**
	 * Returns the map itself, not a copy, so callers see later changes and any edits they make
	 * affect the repair methods.
	 */
	public Map<Long, DuplicateId> getDuplicateIds() {
		return _duplicateIds;
	}

	public boolean hasDuplicateIds() {
		return !_duplicateIds.isEmpty();
	}

	public void clear() {
		_duplicateIds.clear();
	}

	/**
	 * For each duplicate and each store after the first, the element gets the id that
	 * _context.getNewId returns. The parent's child list is rewritten, then the latest content of
	 * every file type of the element is copied to the new id and the old file is deleted.
	 */
	public void fixDuplicateIds() throws IOException {
		final long handle = _context.getProject().getID();
		for(DuplicateId dupId : _duplicateIds.values()) {
			// skip first
			for(int i = 1; i < dupId.getStoresTypes().size(); i++) {
				String storeType = dupId.getStoresTypes().get(i);
				// The upper-cased store type, with "STORE" replaced by "_", becomes the type-name
				// prefix passed to getStoreTypes.
				String storePrefix = StringUtil.replaceInString(storeType.toUpperCase(Locale.ENGLISH),"STORE", "_");

				// remap old ids
				EnumMap<StoreUtil.StoreTypes, Type> storeTypes = StoreUtil.getStoreTypes(storeType);
				String id = dupId.getId().toString();
				long newId = _context.getNewId(dupId.getId());

				_context.getImporter().setStatus("Moving " + storeType + " id "
						+ dupId.getId() + " to " + newId, true);
				_context.getImporter().setOperationProgress(-1);

				// replace the id in the childs of the parent element
				Long parentId = new Long(_repositoryManager.getLatestContentString(handle,
						storeTypes.get(StoreUtil.StoreTypes.PARENT), dupId.getId()));
				File childsFile = _repositoryManager.getLatestFile(handle,
						storeTypes.get(StoreUtil.StoreTypes.CHILDS), parentId);
				String childs = _repositoryManager.getContentString(
						handle, childsFile.getRevisionId(), childsFile.getType(), childsFile.getId());
				StringBuilder sb = new StringBuilder();
				// Tokens are trimmed and rejoined with bare commas, and order is kept. With id 42
				// and new id 99, "3, 42,7" becomes "3,99,7". StringTokenizer skips empty tokens,
				// so "3,,7" would come back as "3,7".
				StringTokenizer st = new StringTokenizer(childs, ",");
				while(st.hasMoreTokens()) {
					String token = st.nextToken().trim();

					if(sb.length() > 0) {
						sb.append(',');
					}

					if(token.equals(id)) {
						sb.append(String.valueOf(newId));
					} else {
						sb.append(token);
					}
				}
				_repositoryManager.setContent(handle, childsFile, sb.toString());

				// move all files of this element to the new id
				List<Type> types = getStoreTypes(storePrefix);
				for(Type type : types) {
					// get the last filecontent
					LastFileContentListener listener = new LastFileContentListener();

					_repositoryManager.iterateFileContents(handle, dupId.getId(), type, listener);

					if(listener.hasLastContent()) {
						FileContent content = listener.getLastContent();
						File file = content.getFile();

						// create content
						File newFile = _repositoryManager.createFile(handle,
								file.getRevisionId(), file.getType(), newId);

						// Every occurrence of the substring id="<old>" in the node XML is
						// replaced, wherever it appears.
						if(type.equals(storeTypes.get(StoreUtil.StoreTypes.NODE_XML))) {
							// rewrite node xml file to fix id
							String xml = StorageUtil.toString(content);
							xml = StringUtil.replaceInString(xml,
									"id=\"" + id + '"', "id=\"" + newId + '"');
							_repositoryManager.setContent(handle, newFile, xml);
						} else {
							InputStream in = content.getInputStream();
							_repositoryManager.setContent(handle, newFile, content.getLength(), in);
							in.close();
						}

						// delete old file
						_repositoryManager.deleteFile(handle, file);
					}
				}
			}
		}

		_context.getImporter().setOperationProgress(-1);
	}

	/**
	 * Detaches each later occurrence from the tree instead of moving it: the id is removed from
	 * the parent's child list and the element's parent reference is set to "-1". The element's own
	 * files are not deleted.
	 */
	public void deleteDuplicateIds() throws IOException {
		final long handle = _context.getProject().getID();
		for(DuplicateId dupId : _duplicateIds.values()) {
			// skip first
			for(int i = 1; i < dupId.getStoresTypes().size(); i++) {
				String storeType = dupId.getStoresTypes().get(i);

				EnumMap<StoreUtil.StoreTypes, Type> storeTypes = StoreUtil.getStoreTypes(storeType);
				String id = dupId.getId().toString();

				_context.getImporter().setStatus("Removing id " + id + " from " + storeType, true);

				// read parent reference
				File parentFile = _repositoryManager.getLatestFile(handle,
						storeTypes.get(StoreUtil.StoreTypes.PARENT), dupId.getId());
				// Unlike fixDuplicateIds, this keeps the parent File, because that file is
				// overwritten below.
				Long parentId = new Long(_repositoryManager.getContentString(handle,
						parentFile.getRevisionId(), parentFile.getType(), parentFile.getId()));

				// remove id from childs of parent
				File childsFile = _repositoryManager.getLatestFile(handle,
						storeTypes.get(StoreUtil.StoreTypes.CHILDS), parentId);
				String childs = _repositoryManager.getContentString(handle,
						childsFile.getRevisionId(), childsFile.getType(), childsFile.getId());
				StringBuilder sb = new StringBuilder();
				StringTokenizer st = new StringTokenizer(childs, ",");
				while(st.hasMoreTokens()) {
					String token = st.nextToken().trim();

					// Drops every token equal to the id and keeps the rest in order, so "3,42,7"
					// with id 42 becomes "3,7".
					if (!token.equals(id)) {
						if(sb.length() > 0) {
							sb.append(',');
						}

						sb.append(token);
					}
				}

				// reset parent reference
				_repositoryManager.setContent(handle, parentFile, "-1");

				_repositoryManager.setContent(handle, childsFile, sb.toString());
			}
		}
	}

	/**
	 * Scans all types from Types and keeps those whose type name starts with the given prefix; if
	 * none match, the list is empty.
	 */
	private List<Type> getStoreTypes(String prefix) {
		final List<Type> result = new ArrayList<Type>();
		for(Type type: Types.getAllTypes()) {
			String typeName = Types.getTypeName(type.getType());
			if (typeName.startsWith(prefix)) {
				result.add(type);
			}
		}
		return result;
	}

	/**
	 * Gets the entry for an id, creating and storing it on first use so that repeated calls add to
	 * the same entry.
	 */
	private DuplicateId getDuplicateId(Long id) {
		DuplicateId result = _duplicateIds.get(id);
		if(result == null) {
			result = new DuplicateId(id);
			_duplicateIds.put(id, result);
		}
		return result;
	}

	/**
	 * Holds one id and the store types it was found in, without repeats, in the order they were
	 * first added.
	 */
	public static class DuplicateId {

		private final Long _id;
		private final List<String> _stores;

		public DuplicateId(Long id) {
			_id = id;
			_stores = new ArrayList<String>();
		}

		public Long getId() {
			return _id;
		}

		/**
		 * Returns the list itself; the repair methods rely on index 0 being the store that is
		 * kept.
		 */
		public List<String> getStoresTypes() {
			return _stores;
		}

		public void addStoreType(String storeType) {
			if(!_stores.contains(storeType)) {
				_stores.add(storeType);
			}
		}

	}

	/**
	 * nextFileContent always returns true so iteration runs to the end, leaving the last delivered
	 * content; if nothing is delivered, hasLastContent stays false.
	 */
	private static class LastFileContentListener implements FileContentListener {

		private FileContent _content;

		@Override
		public boolean nextFileContent(FileContent content) throws IOException {
			_content = content;
			// continue
			return true;
		}

		public boolean hasLastContent() {
			return _content != null;
		}

		public FileContent getLastContent() {
			return _content;
		}
	}
}
