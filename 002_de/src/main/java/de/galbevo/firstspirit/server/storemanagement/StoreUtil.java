/*
 * Maps the six named stores to their storage Types and builds the initial element lists for empty
 * stores. It also parses store XML into StoreNode trees and splits a parsed tree into
 * StoreElementDTOs, one per node that carries an id. Every parse hands SimpleXmlParser the shared
 * NAME_CACHE, which is backed by the fixed name list and a concurrent map of names added at
 * runtime. getStoreElementDTOs parses first, then collects id nodes, builds DTOs, and only then
 * detaches the id nodes from their parents. The revision helpers walk the same trees depth-first
 * to collect revision attributes.
 */
package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.common.base.Logging;
import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.util.CollectionUtil;
import de.galbevo.common.util.Pair;
import de.galbevo.common.util.Util;
import de.galbevo.common.xml.SimpleXmlParser;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.manager.IdManager;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.storemanagement.tree.StoreNode;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.StoreElementDTO;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.store.access.UniqueAttribute;
import de.galbevo.storage.Type;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Holds only static members; the private constructor stops instantiation.
 */
public class StoreUtil {
	public static final String XML_ENCODING = "UTF-8";

	/**
	 * Maps each name to itself. Lookups try CONSTANT_NAME_DICT first and then a concurrent map
	 * filled by put.
	 */
	public static final Map<String, String> NAME_CACHE;
	/**
	 * Built by NamesDict.create from the same array that backs NAMES, and consulted before the
	 * runtime entries in NAME_CACHE.get.
	 */
	public static final NamesDict CONSTANT_NAME_DICT;
	/**
	 * Fixed, unmodifiable list of known names. Its size is part of NAME_CACHE.size and its
	 * contents are part of NAME_CACHE.keySet.
	 */
	public static final List<String> NAMES;

	/**
	 * The class to log into.
	 */
	private static final Class<?> LOGGER = StoreUtil.class;

	/**
	 * Keys for the per-store EnumMaps. Each of the six maps below holds an entry for all seven
	 * constants.
	 */
	public static enum StoreTypes { VERSION, ROOT_NODE, NODE_XML, PARENT, CHILDS, RELEASE_PARENT, RELEASE_CHILDS }

	/**
	 * Holds only five of the seven page-store types. getStoreType scans these arrays, so it
	 * returns null for the release parent and release childs types, even though the map below
	 * contains them.
	 */
	private static final Type[] PAGE_STORE_TYPES = new Type[]{
		Types.PAGE_STORE_VERSION,
		Types.PAGE_STORE_ROOT_NODE,
		Types.PAGE_STORE_NODE_XML,
		Types.PAGE_STORE_NODE_PARENT,
		Types.PAGE_STORE_NODE_CHILDS
	};
	/**
	 * Returned as the live shared instance by getStoreTypes, so a caller that changes it changes
	 * it for every later caller.
	 */
	private static final EnumMap<StoreTypes, Type> PAGE_STORE_TYPE_MAP;
	static {
		PAGE_STORE_TYPE_MAP = new EnumMap<StoreTypes, Type>(StoreTypes.class);
		PAGE_STORE_TYPE_MAP.put(StoreTypes.VERSION, Types.PAGE_STORE_VERSION);
		PAGE_STORE_TYPE_MAP.put(StoreTypes.ROOT_NODE, Types.PAGE_STORE_ROOT_NODE);
		PAGE_STORE_TYPE_MAP.put(StoreTypes.NODE_XML, Types.PAGE_STORE_NODE_XML);
		PAGE_STORE_TYPE_MAP.put(StoreTypes.PARENT, Types.PAGE_STORE_NODE_PARENT);
		PAGE_STORE_TYPE_MAP.put(StoreTypes.RELEASE_PARENT, Types.PAGE_STORE_NODE_RELEASE_PARENT);
		PAGE_STORE_TYPE_MAP.put(StoreTypes.CHILDS, Types.PAGE_STORE_NODE_CHILDS);
		PAGE_STORE_TYPE_MAP.put(StoreTypes.RELEASE_CHILDS, Types.PAGE_STORE_NODE_RELEASE_CHILDS);
	}

	/**
	 * Same five-entry layout as the page-store array, used by getStoreType to recognise
	 * media-store types.
	 */
	private static final Type[] MEDIA_STORE_TYPES = new Type[]{
		Types.MEDIA_STORE_VERSION,
		Types.MEDIA_STORE_ROOT_NODE,
		Types.MEDIA_STORE_NODE_XML,
		Types.MEDIA_STORE_NODE_PARENT,
		Types.MEDIA_STORE_NODE_CHILDS
	};
	private static final EnumMap<StoreTypes, Type> MEDIA_STORE_TYPE_MAP;
	static {
		MEDIA_STORE_TYPE_MAP = new EnumMap<StoreTypes, Type>(StoreTypes.class);
		MEDIA_STORE_TYPE_MAP.put(StoreTypes.VERSION, Types.MEDIA_STORE_VERSION);
		MEDIA_STORE_TYPE_MAP.put(StoreTypes.ROOT_NODE, Types.MEDIA_STORE_ROOT_NODE);
		MEDIA_STORE_TYPE_MAP.put(StoreTypes.NODE_XML, Types.MEDIA_STORE_NODE_XML);
		MEDIA_STORE_TYPE_MAP.put(StoreTypes.PARENT, Types.MEDIA_STORE_NODE_PARENT);
		MEDIA_STORE_TYPE_MAP.put(StoreTypes.RELEASE_PARENT, Types.MEDIA_STORE_NODE_RELEASE_PARENT);
		MEDIA_STORE_TYPE_MAP.put(StoreTypes.CHILDS, Types.MEDIA_STORE_NODE_CHILDS);
		MEDIA_STORE_TYPE_MAP.put(StoreTypes.RELEASE_CHILDS, Types.MEDIA_STORE_NODE_RELEASE_CHILDS);
	}

	/**
	 * Five content-store types scanned by getStoreType; the release types are left out here as
	 * well.
	 */
	private static final Type[] CONTENT_STORE_TYPES = new Type[]{
		Types.CONTENT_STORE_VERSION,
		Types.CONTENT_STORE_ROOT_NODE,
		Types.CONTENT_STORE_NODE_XML,
		Types.CONTENT_STORE_NODE_PARENT,
		Types.CONTENT_STORE_NODE_CHILDS
	};
	private static final EnumMap<StoreTypes, Type> CONTENT_STORE_TYPE_MAP;
	static {
		CONTENT_STORE_TYPE_MAP = new EnumMap<StoreTypes, Type>(StoreTypes.class);
		CONTENT_STORE_TYPE_MAP.put(StoreTypes.VERSION, Types.CONTENT_STORE_VERSION);
		CONTENT_STORE_TYPE_MAP.put(StoreTypes.ROOT_NODE, Types.CONTENT_STORE_ROOT_NODE);
		CONTENT_STORE_TYPE_MAP.put(StoreTypes.NODE_XML, Types.CONTENT_STORE_NODE_XML);
		CONTENT_STORE_TYPE_MAP.put(StoreTypes.PARENT, Types.CONTENT_STORE_NODE_PARENT);
		CONTENT_STORE_TYPE_MAP.put(StoreTypes.RELEASE_PARENT, Types.CONTENT_STORE_NODE_RELEASE_PARENT);
		CONTENT_STORE_TYPE_MAP.put(StoreTypes.CHILDS, Types.CONTENT_STORE_NODE_CHILDS);
		CONTENT_STORE_TYPE_MAP.put(StoreTypes.RELEASE_CHILDS, Types.CONTENT_STORE_NODE_RELEASE_CHILDS);
	}

	/**
	 * Five site-store types scanned by getStoreType.
	 */
	private static final Type[] SITE_STORE_TYPES = new Type[]{
		Types.SITE_STORE_VERSION,
		Types.SITE_STORE_ROOT_NODE,
		Types.SITE_STORE_NODE_XML,
		Types.SITE_STORE_NODE_PARENT,
		Types.SITE_STORE_NODE_CHILDS
	};
	private static final EnumMap<StoreTypes, Type> SITE_STORE_TYPE_MAP;
	static {
		SITE_STORE_TYPE_MAP = new EnumMap<StoreTypes, Type>(StoreTypes.class);
		SITE_STORE_TYPE_MAP.put(StoreTypes.VERSION, Types.SITE_STORE_VERSION);
		SITE_STORE_TYPE_MAP.put(StoreTypes.ROOT_NODE, Types.SITE_STORE_ROOT_NODE);
		SITE_STORE_TYPE_MAP.put(StoreTypes.NODE_XML, Types.SITE_STORE_NODE_XML);
		SITE_STORE_TYPE_MAP.put(StoreTypes.PARENT, Types.SITE_STORE_NODE_PARENT);
		SITE_STORE_TYPE_MAP.put(StoreTypes.RELEASE_PARENT, Types.SITE_STORE_NODE_RELEASE_PARENT);
		SITE_STORE_TYPE_MAP.put(StoreTypes.CHILDS, Types.SITE_STORE_NODE_CHILDS);
		SITE_STORE_TYPE_MAP.put(StoreTypes.RELEASE_CHILDS, Types.SITE_STORE_NODE_RELEASE_CHILDS);
	}

	/**
	 * Five template-store types scanned by getStoreType.
	 */
	private static final Type[] TEMPLATE_STORE_TYPES = new Type[]{
		Types.TEMPLATE_STORE_VERSION,
		Types.TEMPLATE_STORE_ROOT_NODE,
		Types.TEMPLATE_STORE_NODE_XML,
		Types.TEMPLATE_STORE_NODE_PARENT,
		Types.TEMPLATE_STORE_NODE_CHILDS
	};
	private static final EnumMap<StoreTypes, Type> TEMPLATE_STORE_TYPE_MAP;
	static {
		TEMPLATE_STORE_TYPE_MAP = new EnumMap<StoreTypes, Type>(StoreTypes.class);
		TEMPLATE_STORE_TYPE_MAP.put(StoreTypes.VERSION, Types.TEMPLATE_STORE_VERSION);
		TEMPLATE_STORE_TYPE_MAP.put(StoreTypes.ROOT_NODE, Types.TEMPLATE_STORE_ROOT_NODE);
		TEMPLATE_STORE_TYPE_MAP.put(StoreTypes.NODE_XML, Types.TEMPLATE_STORE_NODE_XML);
		TEMPLATE_STORE_TYPE_MAP.put(StoreTypes.PARENT, Types.TEMPLATE_STORE_NODE_PARENT);
		TEMPLATE_STORE_TYPE_MAP.put(StoreTypes.RELEASE_PARENT, Types.TEMPLATE_STORE_NODE_RELEASE_PARENT);
		TEMPLATE_STORE_TYPE_MAP.put(StoreTypes.CHILDS, Types.TEMPLATE_STORE_NODE_CHILDS);
		TEMPLATE_STORE_TYPE_MAP.put(StoreTypes.RELEASE_CHILDS, Types.TEMPLATE_STORE_NODE_RELEASE_CHILDS);
	}

	/**
	 * Five global-store types scanned by getStoreType.
	 */
	private static final Type[] GLOBAL_STORE_TYPES = new Type[]{
		Types.GLOBAL_STORE_VERSION,
		Types.GLOBAL_STORE_ROOT_NODE,
		Types.GLOBAL_STORE_NODE_XML,
		Types.GLOBAL_STORE_NODE_PARENT,
		Types.GLOBAL_STORE_NODE_CHILDS
	};
	private static final EnumMap<StoreTypes, Type> GLOBAL_STORE_TYPE_MAP;
	static {
		GLOBAL_STORE_TYPE_MAP = new EnumMap<StoreTypes, Type>(StoreTypes.class);
		GLOBAL_STORE_TYPE_MAP.put(StoreTypes.VERSION, Types.GLOBAL_STORE_VERSION);
		GLOBAL_STORE_TYPE_MAP.put(StoreTypes.ROOT_NODE, Types.GLOBAL_STORE_ROOT_NODE);
		GLOBAL_STORE_TYPE_MAP.put(StoreTypes.NODE_XML, Types.GLOBAL_STORE_NODE_XML);
		GLOBAL_STORE_TYPE_MAP.put(StoreTypes.PARENT, Types.GLOBAL_STORE_NODE_PARENT);
		GLOBAL_STORE_TYPE_MAP.put(StoreTypes.RELEASE_PARENT, Types.GLOBAL_STORE_NODE_RELEASE_PARENT);
		GLOBAL_STORE_TYPE_MAP.put(StoreTypes.CHILDS, Types.GLOBAL_STORE_NODE_CHILDS);
		GLOBAL_STORE_TYPE_MAP.put(StoreTypes.RELEASE_CHILDS, Types.GLOBAL_STORE_NODE_RELEASE_CHILDS);
	}

	/**
	 * The node XML types of all six stores plus GLOBAL_SYSSTORE_NODE_XML and STORE_NODE_XML. The
	 * last two appear in no per-store array or map, so getStoreType returns null for them.
	 */
	public static final List<Type> XML_NODE_TYPES;

	private StoreUtil() { }

	static {
		// This one array feeds both NAMES and CONSTANT_NAME_DICT, so any name added or removed
		// here changes both. Case variants such as "FILE" and "file" are separate entries.
		String[] names = new String[]{
			"alias", "ALLOWED", "altpageref", "alwaysActive", "anchor", "asc", "attr", "BODY", "cat", "cdata", "channel", "class", "col", "color", "columnRegion", "comment", "CONTENT2", "CONTENTFOLDER", "CONTENTPARAMETER", "contentsource", "CONTENTSTORE", "contextfree", "conversion", "copyallmedia", "count", "crc", "created", "defaultStyleTemplate", "deletable", "description", "displayname", "DOCGROUP", "DOCLINK", "editable", "editor", "emptypageid", "enabled", "encoding", "ext", "extension", "EXTENSION", "FILE", "file", "filename", "fileRevision", "flow", "FORMATTEMPLATE", "FORMATTEMPLATEFOLDER", "FORMATTEMPLATES", "templateSetId", "GCA_PAGE", "GLOBALCONTENT", "GLOBALCONTENTNODE", "GLOBALSTORE", "height", "hidden", "htmlname", "id", "initialized", "insitemap", "isstartmenu", "isstartpage", "jsp", "keywords", "label", "lastTag", "language", "languagedependent", "lastchange", "layer", "LANG", "ld", "LINK", "link", "LINKTEMPLATE", "LINKTEMPLATEFOLDER", "LINKTEMPLATES", "MAPPING", "MAPPINGS", "maximumColumnCount", "maximumRowCount", "MEDIANODE", "MEDIASTORE", "MEDIUM", "mediumhighlightref", "mediumref", "mediumselectedref", "members", "meta", "minimumColumnCount", "minimumRowCount", "name", "NODE_LANG_SPEC", "notdisplayed", "ORDER", "PAGE", "PAGE_LANG_SPEC", "pagecount", "pagegrpid", "pagegrppos", "PAGENODE", "PAGEREF", "pageref", "PAGESTORE", "pagetemplate", "PAGEGROUP", "PAGETEMPLATES", "PARAM", "parent", "perm", "pic", "PICTURE", "pictureRevision", "position", "pp", "prefix", "previewDeployment", "previewPageRef", "projectdtd", "PROJECTSETTINGS", "QUERY", "query", "quote", "release", "releasedby", "releaseRevision", "render", "replaceable", "RESOLUTION", "resolutionid", "revision", "rowRegion", "SCHEMA", "SCHEMAFOLDER", "SCHEMES", "SCRIPT", "SCRIPTFOLDER", "SCRIPTS", "SECTION", "sectiontemplate", "SECTIONTEMPLATES", "showinpagegrp", "showinsitemap", "source", "sitemaplabel", "sitemappicture", "SITENODE", "SITESTORE", "size", "startmenueid", "startnodeid", "startpageid", "store", "style", "STYLETEMPLATE", "STYLETEMPLATELINK", "substitute", "suffix", "system", "TABLE", "tabletemplate", "TABLEFORMATTEMPLATE", "tag", "target", "tasks", "template", "TEMPLATE", "TEMPLATEBODY", "TEMPLATEFOLDER", "templateid", "templateSet", "templatesets", "TEMPLATESTORE", "translated", "type", "txt", "uid", "uniquedescription", "url", "USERSETTINGS", "useurl", "URLSETTINGS", "validfrom", "validtill", "value", "version", "view", "viewScript", "visible", "webedit", "width", "WORKFLOW", "WORKFLOWFOLDER", "workflowid", "workflowPerm", "WORKFLOWS", "cropData", "deprecated", "writeLock"
		};
		NAMES = Collections.unmodifiableList(Arrays.asList(names));
		CONSTANT_NAME_DICT = NamesDict.create(names);
		// Only get, put, keySet, entrySet and size are overridden. Inherited AbstractMap methods
		// such as containsKey work by iterating entrySet, which rebuilds the key set on every
		// call.
		NAME_CACHE = new AbstractMap<String, String>() {
			// Holds names that were absent from the constant dictionary when put was called. Being
			// a ConcurrentHashMap, it lets parses running at the same time add names without
			// outside locking.
			private final ConcurrentMap<String,String> _delegate = new ConcurrentHashMap<String, String>();

			@Override public String get(final Object key) {
				// The key is cast to String, so a key of any other type throws ClassCastException.
				final String result = CONSTANT_NAME_DICT.get((String)key);
				// A constant name always wins over a runtime entry with the same text.
				return (result != null) ? result : _delegate.get(key);
			}

			@Override @findbugs.SuppressWarnings("ES_COMPARING_PARAMETER_STRING_WITH_EQ")
			public String put(final String key, final String value) {
				// Accepts only the same instance as key and value, because each entry maps a
				// string to itself. Two equal but distinct strings throw IllegalArgumentException;
				// the annotation covers this reference comparison.
				if (key != value) throw new IllegalArgumentException();
				// putIfAbsent keeps the first instance stored for a given text. Unlike a plain
				// Map.put, a non-null value never yields null: the method returns the new value
				// when it was added, or the earlier instance when it was already there.
				final String result = _delegate.putIfAbsent(key, value);
				if (result == null) {
					// The log line is written only when both the global debug mode and debug
					// logging for this class are on. It reports each name added at runtime.
					if (Util.isDebugMode()) {
						if (Logging.isDebugEnabled(LOGGER)) {
							Logging.logDebug("name not in cache: \""+key+'"', LOGGER);
						}
					}
					return value;
				}
				return result;
			}

			@Override public Set<String> keySet() {
				// Builds a new HashSet on each call, so the result is a snapshot, and text present
				// in both sources appears once.
				final Set<String> result = new HashSet<String>(size());
				result.addAll(NAMES);
				result.addAll(_delegate.keySet());
				return result;
			}

			@Override public Set<Map.Entry<String, String>> entrySet() {
				// The key set is taken once here, so the returned entry set does not see names put
				// later.
				final Set<String> keySet = keySet();
				return new AbstractSet<Entry<String, String>>() {
					@Override public Iterator<Entry<String, String>> iterator() {
						return CollectionUtil.mappedIterator(
							keySet.iterator(),
							new UnaryFunction<Entry<String,String>,String>() {
								@Override public Entry<String,String> invoke(final String parameter) {
									// Each entry pairs the name with itself, matching the
									// key-equals-value rule that put enforces.
									return Pair.create(parameter, parameter);
								}
							}
						);
					}
					@Override public boolean contains(final Object o) { return keySet.contains(o); }
					@Override public int size() { return keySet.size(); }
				};
			}

			// Adds the runtime entry count to the fixed list length without removing text present
			// in both.
			@Override public int size() { return _delegate.size()+NAMES.size(); }
		};
		// The capacity of eight matches the eight types added below.
		final List<Type> xmlNodeTypes = new ArrayList<Type>(8);
		xmlNodeTypes.add(Types.PAGE_STORE_NODE_XML);
		xmlNodeTypes.add(Types.MEDIA_STORE_NODE_XML);
		xmlNodeTypes.add(Types.CONTENT_STORE_NODE_XML);
		xmlNodeTypes.add(Types.SITE_STORE_NODE_XML);
		xmlNodeTypes.add(Types.TEMPLATE_STORE_NODE_XML);
		xmlNodeTypes.add(Types.GLOBAL_STORE_NODE_XML);
		xmlNodeTypes.add(Types.GLOBAL_SYSSTORE_NODE_XML);
		xmlNodeTypes.add(Types.STORE_NODE_XML);
		XML_NODE_TYPES = Collections.unmodifiableList(xmlNodeTypes);
	}

	/**
	 * Retrieves the EnumMap containing the storage-types for the specified store.
	 *
	 * @param storeType a string representing a store.
	 *
	 * @return the EnumMap containing the storage-types for the specified store.
	 */
	public static EnumMap<StoreTypes, Type> getStoreTypes(final String storeType) {
		// Dispatches on the first character only. The asserts compare the full name only when
		// assertions are enabled; without them, any string starting with a listed letter gets that
		// store's map. For example, "sXYZ" returns the site map. An empty string throws
		// StringIndexOutOfBoundsException and null throws NullPointerException.
		switch (storeType.charAt(0)) {
		case 'c':
			assert StoreManager.CONTENT_STORE.equals(storeType) : "illegal store type "+storeType;
			return CONTENT_STORE_TYPE_MAP;
		case 'g':
			assert StoreManager.GLOBAL_STORE.equals(storeType) : "illegal store type "+storeType;
			return GLOBAL_STORE_TYPE_MAP;
		case 'm':
			assert StoreManager.MEDIA_STORE.equals(storeType) : "illegal store type "+storeType;
			return MEDIA_STORE_TYPE_MAP;
		case 'p':
			assert StoreManager.PAGE_STORE.equals(storeType) : "illegal store type "+storeType;
			return PAGE_STORE_TYPE_MAP;
		case 's':
			assert StoreManager.SITE_STORE.equals(storeType) : "illegal store type "+storeType;
			return SITE_STORE_TYPE_MAP;
		case 't':
			assert StoreManager.TEMPLATE_STORE.equals(storeType) : "illegal store type "+storeType;
			return TEMPLATE_STORE_TYPE_MAP;
		// Any other first letter is rejected here, whether or not assertions are on.
		default: throw new IllegalArgumentException("Invalid store type: "+storeType);
		}
	}

	/**
	 * Get an empty store for the specified store type.
	 *
	 * @param host the {@link ManagerProvider}.
	 * @param storeType a string representing a store.
	 *
	 * @return the store as a list of store-DTO-elements.
	 */
	public static List<StoreElementDTO> getEmptyStore(final ManagerProvider host, final String storeType) {
		// Compares full names, unlike getStoreTypes. A null or unknown storeType matches none of
		// the checks and reaches the IllegalArgumentException below.
		if (StoreManager.PAGE_STORE.equals(storeType)) return getEmptyPageStore(host);
		if (StoreManager.MEDIA_STORE.equals(storeType)) return getEmptyMediaStore(host);
		if (StoreManager.CONTENT_STORE.equals(storeType)) return getEmptyContentStore(host);
		if (StoreManager.SITE_STORE.equals(storeType)) return getEmptySiteStore(host);
		if (StoreManager.TEMPLATE_STORE.equals(storeType)) return getEmptyTemplateStore(host);
		if (StoreManager.GLOBAL_STORE.equals(storeType)) return getEmptyGlobalStore(host);
		throw new IllegalArgumentException(storeType);
	}

	/**
	 * Get the store type for a specified {@link Type}, or null if no such store type can be found.
	 *
	 * @param storageType the storage type to find the store type for.
	 *
	 * @return the store type for a specified {@link Type}, or null if no such store type can be found.
	 */
	public static Store.Type getStoreType(final Type storageType) {
		// Linear scan in a fixed order; the first array containing the type decides the result. A
		// null storageType throws NullPointerException at the first equals call.
		for (final Type type : PAGE_STORE_TYPES) if (storageType.equals(type)) return Store.Type.PAGESTORE;
		for (final Type type : MEDIA_STORE_TYPES) if (storageType.equals(type)) return Store.Type.MEDIASTORE;
		for (final Type type : CONTENT_STORE_TYPES) if (storageType.equals(type)) return Store.Type.CONTENTSTORE;
		for (final Type type : SITE_STORE_TYPES) if (storageType.equals(type)) return Store.Type.SITESTORE;
		for (final Type type : TEMPLATE_STORE_TYPES) if (storageType.equals(type)) return Store.Type.TEMPLATESTORE;
		for (final Type type : GLOBAL_STORE_TYPES) if (storageType.equals(type)) return Store.Type.GLOBALSTORE;
		return null;
	}

	/**
	 * Creates an empty page-store.
	 *
	 * @param host the {@link ManagerProvider}.
	 *
	 * @return the empty page-store.
	 */
	public static List<StoreElementDTO> getEmptyPageStore(final ManagerProvider host) {
		// Takes one id from the id manager. A parent id of -1 marks the root, and it has no
		// children. For id 42 the XML becomes <PAGESTORE id="42" uid="root"/>.
		final long id = getNextId(host);
		final StoreElementDTO elementDTO = new StoreElementDTO(
			-1,
			id,
			Collections.<Long>emptyList(),
			"<PAGESTORE id=\"" + id + "\" uid=\"root\"/>"
		);
		// The singleton list cannot be modified, so callers cannot append elements to it.
		return Collections.singletonList(elementDTO);
	}

	/**
	 * Creates an empty site-store.
	 *
	 * @param host the {@link ManagerProvider}.
	 *
	 * @return the empty site-store.
	 */
	public static List<StoreElementDTO> getEmptySiteStore(final ManagerProvider host) {
		// Same shape as the page store: one fresh id, parent -1, no children, uid "root".
		final long id = getNextId(host);
		final StoreElementDTO elementDTO = new StoreElementDTO(
			-1,
			id,
			Collections.<Long>emptyList(),
			"<SITESTORE id=\"" + id + "\" uid=\"root\"/>"
		);
		return Collections.singletonList(elementDTO);
	}

	/**
	 * Creates an empty media-store.
	 *
	 * @param host the {@link ManagerProvider}.
	 *
	 * @return the empty media-store.
	 */
	public static List<StoreElementDTO> getEmptyMediaStore(final ManagerProvider host) {
		// Same single-root shape as the page store, with a MEDIASTORE tag.
		final long id = getNextId(host);
		final StoreElementDTO elementDTO = new StoreElementDTO(
			-1,
			id,
			Collections.<Long>emptyList(),
			"<MEDIASTORE id=\"" + id + "\" uid=\"root\"/>"
		);
		return Collections.singletonList(elementDTO);
	}

	/**
	 * Creates an empty template-store.
	 *
	 * @param host the {@link ManagerProvider}.
	 *
	 * @return the empty template-store.
	 */
	public static List<StoreElementDTO> getEmptyTemplateStore(final ManagerProvider host) {
		// The store id is drawn before any child id, so the ids are taken in the order root,
		// PAGETEMPLATES, SECTIONTEMPLATES, and so on.
		final long storeId = getNextId(host);
		final List<Long> childsIds = new ArrayList<Long>(8);
		final List<StoreElementDTO> result = new ArrayList<StoreElementDTO>(9);
		// Reserves slot 0 for the root, because the root's child id list is complete only after
		// the loop. The placeholder is replaced at the end so the root comes first in the result.
		result.add(null);
		for (final String tag : new String[]{
			"PAGETEMPLATES", "SECTIONTEMPLATES", "LINKTEMPLATES", "FORMATTEMPLATES",
			"SCRIPTS", "WORKFLOWS", "SCHEMES"
		}) {
			final long id = getNextId(host);
			childsIds.add(id);
			// Each child points at storeId as its parent, has no children of its own, and carries
			// only an id attribute, no uid.
			result.add(new StoreElementDTO(
				storeId,
				id,
				Collections.<Long>emptyList(),
				'<' + tag + " id=\"" + id + "\"/>"
			));
		}
		// Puts the real root into the reserved slot. Its child ids follow the tag order of the
		// loop; if the manager hands out 10, 11, ... the root gets 10 and PAGETEMPLATES gets 11.
		result.set(0, new StoreElementDTO(
			-1,
			storeId,
			childsIds,
			"<TEMPLATESTORE id=\"" + storeId + "\" uid=\"root\"/>"
		));
		return result;
	}

	/**
	 * Creates an empty content-store.
	 *
	 * @param host the {@link ManagerProvider}.
	 *
	 * @return the empty content-store.
	 */
	public static List<StoreElementDTO> getEmptyContentStore(final ManagerProvider host) {
		// Same single-root shape as the page store, with a CONTENTSTORE tag.
		final long id = getNextId(host);
		final StoreElementDTO elementDTO = new StoreElementDTO(
			-1,
			id,
			Collections.<Long>emptyList(),
			"<CONTENTSTORE id=\"" + id + "\" uid=\"root\"/>"
		);
		return Collections.singletonList(elementDTO);
	}

	/**
	 * Creates an empty global-store.
	 *
	 * @param host the {@link ManagerProvider}.
	 *
	 * @return the empty global-store.
	 */
	public static List<StoreElementDTO> getEmptyGlobalStore(final ManagerProvider host) {
		// Same placeholder technique as the template store, with four child containers; the list
		// capacity is larger than the five elements it ends up holding.
		final long storeId = getNextId(host);
		final List<Long> childsIds = new ArrayList<Long>(8);
		final List<StoreElementDTO> result = new ArrayList<StoreElementDTO>(9);
		// Slot 0 waits for the root until all four child ids are known.
		result.add(null);
		for (final String tag : new String[]{
			"USERSETTINGS", "PROJECTSETTINGS", "GLOBALCONTENT", "URLSETTINGS"
		}) {
			final long id = getNextId(host);
			childsIds.add(id);
			result.add(new StoreElementDTO(
				storeId,
				id,
				Collections.<Long>emptyList(),
				'<' + tag + " id=\"" + id + "\"/>"
			));
		}
		// The root's childIds follow the order USERSETTINGS, PROJECTSETTINGS, GLOBALCONTENT,
		// URLSETTINGS.
		result.set(0, new StoreElementDTO(
			-1,
			storeId,
			childsIds,
			"<GLOBALSTORE id=\"" + storeId + "\" uid=\"root\"/>"
		));
		return result;
	}

	/**
	 * Retrieves the next id from the id manager of the specified provider.
	 *
	 * @param host the provider to retrieve the id from.
	 *
	 * @return the next id from the id manager of the specified provider.
	 */
	public static long getNextId(final ManagerProvider host) {
		// Looks the manager up under the name "IdManager" and casts it. Each call uses up one id.
		return ((IdManager) host.getManager("IdManager")).getNextId();
	}

	/**
	 * Retrieves all revisions represented by the Xml.
	 *
	 * @param xml the Xml to retrieve the revisions from.
	 *
	 * @return all revisions represented by the Xml.
	 */
	public static List<Long> getReferencedRevisions(final String xml) {
		// Null or empty input returns an empty immutable list without parsing.
		if (xml == null || xml.length() == 0) return Collections.emptyList();
		return getReferencedRevisions(StoreUtil.parse(xml));
	}

	/**
	 * Depth-first walk: a node's own values come before those of its descendants. Duplicates are
	 * kept. The match is case-sensitive, so pictureRevision, fileRevision and releaseRevision are
	 * collected but a plain revision attribute is not. A non-numeric value throws
	 * NumberFormatException.
	 */
	private static List<Long> getReferencedRevisions(final StoreNode node) {
		final List<Long> result = new ArrayList<Long>();
		for (final String name : node.getAttributeNames()) {
			if (name.contains("Revision")) {
				final String value = node.getAttribute(name);
				if (value != null && value.length() > 0) result.add(new Long(value));
			}
		}
		for (final StoreNode child : node.getAllChilds()) result.addAll(getReferencedRevisions(child));
		return result;
	}

	/**
	 * Retrieves the lowest referenced picture and file revisions of the current and release element.
	 *
	 * @param info the revision info of the element.
	 *
	 * @return the lowest referenced revision per media type.
	 */
	public static Map<Type,Long> getReferencedRevisions(final ElementRevisionInfo info) {
		// The current and release elements feed one map, so each media type ends up with the
		// smaller value found across both trees.
		final Map<Type,Long> result = new HashMap<Type, Long>();
		getReferencedRevisions(result, info.getCurrentElement().getNode());
		// The release tree is scanned only when the element has a release version; otherwise only
		// current values count.
		if (info.hasReleaseVersion()) getReferencedRevisions(result, info.getReleaseElement().getNode());
		return result;
	}

	/**
	 * Only pictureRevision and fileRevision count, and each keeps the minimum across the whole
	 * tree. For example, values "120" in the current element and "95" in the release element leave
	 * 95 under MEDIA_STORE_PICTURE.
	 */
	private static void getReferencedRevisions(final Map<Type,Long> result, final StoreNode node) {
		for (final String name : node.getAttributeNames()) {
			if ("pictureRevision".equals(name)) {
				final String value = node.getAttribute(name);
				if (value != null && value.length() > 0) {
					if (result.containsKey(Types.MEDIA_STORE_PICTURE)) {
						final long rev = Math.min(
							Long.parseLong(value),
							result.get(Types.MEDIA_STORE_PICTURE)
						);
						result.put(Types.MEDIA_STORE_PICTURE, rev);
					} else result.put(Types.MEDIA_STORE_PICTURE, new Long(value));
				}
			}
			else if ("fileRevision".equals(name)) {
				final String value = node.getAttribute(name);
				if (value != null && value.length() > 0) {
					if (result.containsKey(Types.MEDIA_STORE_FILE)) {
						final long rev = Math.min(
							Long.parseLong(value),
							result.get(Types.MEDIA_STORE_FILE)
						);
						result.put(Types.MEDIA_STORE_FILE, rev);
					} else result.put(Types.MEDIA_STORE_FILE, new Long(value));
				}
			}
		}
		// Recurses through getAllChilds, so descendants at every depth contribute to the minima.
		for (final StoreNode child : node.getAllChilds()) getReferencedRevisions(result, child);
	}

	/**
	 * Used to parse a xml store chunk.
	 *
	 * @param xml the xml to parse.
	 *
	 * @return the parsing result.
	 */
	public static StoreNode parse(final byte[] xml) {
		// Byte input goes through the parser's factory method; the shared NAME_CACHE is attached
		// before any token is read.
		final SimpleXmlParser sxp = SimpleXmlParser.create(xml);
		sxp.setNameCache(NAME_CACHE);
		return parse(sxp);
	}

	/**
	 * Used to parse a xml store chunk.
	 *
	 * @param xml the xml to parse.
	 *
	 * @return the parsing result.
	 */
	public static StoreNode parse(final String xml) {
		// String input is wrapped directly, with the same shared name cache attached before
		// parsing.
		final SimpleXmlParser sxp = new SimpleXmlParser(xml);
		sxp.setNameCache(NAME_CACHE);
		return parse(sxp);
	}

	/**
	 * Documents shorter than this, as measured by getLength, skip the sibling duplicate check in
	 * parse.
	 */
	private static final int MIN_LEN_TO_CHECK_FOR_DUPLICATES = 8192;

	private static StoreNode parse(final SimpleXmlParser sxp) {
		// Checking is done only for longer inputs. For example, a length of 8191 allows duplicates
		// and a length of 8192 checks them.
		boolean allowDuplicates = sxp.getLength() < MIN_LEN_TO_CHECK_FOR_DUPLICATES;
		StoreNode root = null;
		StoreNode parent = null;
		// Reads the first token ahead. Each case must leave the next token current, so the
		// start-element case needs no extra read: its attribute loop stops on the first
		// non-attribute token.
		sxp.readToken();
		while (true) switch (sxp.lastToken()) {
		case SimpleXmlParser.TOKEN_START_ELEMENT: { // start tag, followed by its attributes (token 2)
			final String tag = sxp.getTagName();
			// A HashMap loses attribute order, and a repeated attribute name keeps its last value.
			final Map<String, String> attributes = new HashMap<String, String>();
			while (sxp.readToken() == SimpleXmlParser.TOKEN_ATTRIBUTE) {
				attributes.put(sxp.getAttributeName(), sxp.getAttributeValue());
			}
			// The node gets its parent before the duplicate check, because isNoDuplicate scans
			// siblings through node.getParent().
			final StoreNode node = new StoreNode(parent, tag, attributes);
			if (parent != null) {
				// A rejected duplicate is not attached, but it still becomes the current parent.
				// Its own subtree is built under it and then dropped, and its end tag climbs back
				// to the real parent.
				if (allowDuplicates || isNoDuplicate(node)) parent.addChild(node);
			} else root = node;
			parent = node;
			continue;
		}
		case SimpleXmlParser.TOKEN_END_ELEMENT: { // end tag
			// Climbs through the node's parent reference. An end tag with no open element leaves
			// parent null and throws NullPointerException.
			parent = parent.getParent();
			sxp.readToken();
			continue;
		}
		case SimpleXmlParser.TOKEN_TEXT: { // text
			// Text that appears before any element is ignored; otherwise the text goes to the
			// innermost open element.
			if (parent != null) parent.setContent(sxp.getTextValue());
			sxp.readToken();
			continue;
		}
		case SimpleXmlParser.TOKEN_EOF: { // end of document
			// Input that contains no element fails here instead of returning null.
			if (root == null) throw new IllegalArgumentException("empty document");
			return root;
		}
		default: continue;
		}
	}

	/** map from tag to uid (check for duplicates) */
	private static final Map<String,String> TAG_TO_UID;
	static {
		// Names, per tag, the attribute that must be unique among same-tag siblings. For example,
		// two LANG children of one parent with the same language value keep only the first once
		// the input reaches the length threshold.
		TAG_TO_UID = new HashMap<String, String>();
		TAG_TO_UID.put("LANG", "language");
		TAG_TO_UID.put("DOCLINK", "target");
		TAG_TO_UID.put("FILE", "language");
		TAG_TO_UID.put("PICTURE", "language");
		TAG_TO_UID.put("RESOLUTION", "resolutionid");
		TAG_TO_UID.put("EXTENSION", "templateSet");
		TAG_TO_UID.put("ALLOWED", "templateid");
	}

	/**
	 * Tags without an entry here, or nodes lacking the attribute, always count as new. Otherwise
	 * the node's parent's existing children are scanned, so the first sibling seen wins, at a cost
	 * linear in the sibling count.
	 */
	private static boolean isNoDuplicate(final StoreNode node) {
		final String tag = node.getTag();
		final String attributeName = TAG_TO_UID.get(tag);
		if (attributeName == null) return true;
		final String attributeValue = node.getAttribute(attributeName);
		if (attributeValue == null) return true;
		final StoreNode parent = node.getParent();
		for (int i = 0, childCount = parent.getChildCount(); i < childCount; i++) {
			final StoreNode sibling = parent.getChild(i);
			if (tag.equals(sibling.getTag()) && attributeValue.equals(sibling.getAttribute(attributeName))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Retrieves list of store-DTOs for the specified parent and xml.
	 *
	 * @param rootParentId the id of the parent.
	 * @param xml the xml to parse.
	 *
	 * @return the list of store-DTOs for the specified parent and xml.
	 */
	public static List<StoreElementDTO> getStoreElementDTOs(final long rootParentId, final String xml) {
		// The id nodes are collected in pre-order with the root first, so the root's DTO is
		// element 0. A root without an id throws IllegalArgumentException.
		final StoreNode rootNode = StoreUtil.parse(xml);
		final List<StoreNode> idNodes = new ArrayList<StoreNode>();
		if (rootNode.hasId()) {
			idNodes.add(rootNode);
			addAllIdNodes(idNodes, rootNode);
		} else throw new IllegalArgumentException("Root node has no id!");
		final List<StoreElementDTO> elementDTOs = new ArrayList<StoreElementDTO>(idNodes.size());
		for (final StoreNode node : idNodes) {
			final long id = node.getId();
			// Nodes without an id are skipped, so the parent id is that of the nearest ancestor
			// that has one. Only the root has no such ancestor, and it receives rootParentId.
			StoreNode parent = node.getParent();
			while (parent != null && !parent.hasId()) parent = parent.getParent();
			final long parentId = (parent != null) ? parent.getId() : rootParentId;
			final List<StoreNode> childs = node.getChilds();
			final List<Long> childIds = new ArrayList<Long>(childs.size());
			for (final StoreNode child : childs) {
				final long childId = child.getId();
				// Children without an id (reported as -1) stay inside the parent's XML rather than
				// becoming separate elements, so they are left out of childIds, but id nodes
				// nested inside them are listed.
				if (childId != -1) childIds.add(childId);
				else addChildIds(childIds, child);
			}
			// The DTO takes the node itself. Its XML still contains the id descendants at this
			// point and loses them in the next loop.
			elementDTOs.add(new StoreElementDTO(parentId, id, childIds, node));
		}
		// The detaching must wait until every DTO exists, because the loop above walks parents and
		// children through these links. For example, <A id="1"><B><C id="2"/></B></A> yields
		// (rootParentId,1,[2]) and (1,2,[]); afterwards B no longer holds C.
		for (final StoreNode node : idNodes) {
			final StoreNode parent = node.getParent();
			if (parent != null) {
				parent.removeChild(node);
				// Clearing the parent reference makes each detached node a standalone root for its
				// own DTO.
				node.setParent(null);
			}
		}
		return elementDTOs;
	}

	/**
	 * Pre-order and unbounded in depth: the walk also descends into id nodes, so nested id nodes
	 * are listed after their id ancestors.
	 */
	protected static void addAllIdNodes(final List<StoreNode> result, final StoreNode rootNode) {
		final List<StoreNode> childs = rootNode.getChilds();
		for (final StoreNode child : childs) {
			if (child.hasId()) result.add(child);
			addAllIdNodes(result, child);
		}
	}

	/**
	 * Stops at the first id node on each path, so only the nearest id descendants under an id-less
	 * child are listed, not their own id descendants.
	 */
	private static void addChildIds(final List<Long> result, final StoreNode node) {
		for (final StoreNode child : node.getChilds()) {
			if (child.hasId()) result.add(child.getId());
			else addChildIds(result, child);
		}
	}

	/**
	 * Picks the uid in this order: the tag's UniqueAttribute, then "name", then
	 * "uniquedescription", then a lower-cased tag for store and container tags, and finally the
	 * "id" attribute. The result is null only if all of these are missing.
	 */
	static String getUid(final StoreElementDTO element) {
		final UniqueAttribute ua = AccessImplUtil.UNIQUE_ATTRIBUTES.get(element.getNode().getTag());
		String uid = (ua != null) ? ua.getUid(element) : null;
		if (uid == null) uid = element.getNode().getAttribute("name");
		if (uid == null)uid = element.getNode().getAttribute("uniquedescription");
		if (uid == null) {
			final String tag = element.getNode().getTag();
			if (
				tag.endsWith("STORE") || tag.endsWith("TEMPLATES") ||
				tag.equals("WORKFLOWS") || tag.equals("SCRIPTS") ||
				tag.equals("MAPPINGS") || tag.equals("SCHEMES")
			) {
				// Locale.ENGLISH keeps the lower-casing independent of the default locale. For
				// example, "SCRIPTS" becomes "scripts" and "PAGETEMPLATES" becomes "pagetemplates"
				// everywhere.
				uid = tag.toLowerCase(Locale.ENGLISH);
			} else uid = element.getNode().getAttribute("id");
		}
		return uid;
	}

}
