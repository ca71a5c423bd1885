package de.galbevo.firstspirit.server.storemanagement;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Cache;
import de.galbevo.firstspirit.access.DataAccessException;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.server.storemanagement.tree.StoreNode;
import de.galbevo.firstspirit.server.templatemanagement.TemplateSetDTO;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.PermissionMap;
import de.galbevo.firstspirit.store.access.StoreElementDTO;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.store.access.UniqueAttribute;
import de.galbevo.storage.File;
import de.galbevo.storage.FileContent;
import de.galbevo.storage.FileContentListener;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public final class StoreImpl implements Store, Validator.ValidatorHost {
	private static final Class<?> LOGGER = StoreImpl.class;

	private final ManagerHost _host;
	private final long _projectId;
	private final Type _xmlType;
	private final Type _parentType;
	private final Type _childsType;
	private final String _storeType;
	private final ServerRepositoryManager _repositoryManager;
	private final AccessStoreHolder _accessStores;
	private final Cache<Long, StoreElementDTO> _currentElementCache;
	private Long _rootId;

	static class ConverterContext {
		private final ManagerProvider _managerProvider;
		private final long _projectId;
		private final File _file;

		ConverterContext(ManagerProvider manager, long projectId, File file) {
			_managerProvider = manager;
			_projectId = projectId;
			_file = file;
		}

		public ManagerProvider getManagerProvider() {
			return _managerProvider;
		}

		public long getProjectId() {
			return _projectId;
		}

		public File getFile() {
			return _file;
		}
	}

	interface Converter {
		void convert(StoreNode node, ConverterContext context);
	}

	/**
	 * The first content of each sequence is only the reference. The second must add exactly one id
	 * to it, and that id is then removed from every later content that holds it. If the second
	 * content adds zero or several ids, nothing is removed. One listener instance serves both
	 * iterations, so the state found in the CHILDS history carries over into the RELEASE_CHILDS
	 * pass.
	 */
	static void storeVersion15_remove_mappings_node_from_history(ServerRepositoryManager repositoryManager, long projectId, long rootId) throws IOException {
		EnumMap<StoreUtil.StoreTypes, Type> storeTypes = StoreUtil.getStoreTypes(StoreManager.TEMPLATE_STORE);
		Type childType = storeTypes.get(StoreUtil.StoreTypes.CHILDS);
		Type releaseChildType = storeTypes.get(StoreUtil.StoreTypes.RELEASE_CHILDS);
		// the first content is the reference; the single id added by the second content is removed from all following ones
		FileContentListener fileContentListener = new FileContentListener() {
			String firstIDs;
			// -1 means the id is not determined yet; Long.MIN_VALUE means give up, and every later
			// call, including those of the release pass, then returns false.
			long toRemove = -1L;

			public boolean nextFileContent(FileContent fileContent) throws IOException {
				String idString = IoUtil.streamToString(fileContent.getInputStream(), "ASCII", true);
				if (firstIDs == null) {
					firstIDs = idString;
					return true;
				}
				List<Long> childIDs = parseAsListOfLongs(idString);
				if (toRemove == -1L) {
					Set<Long> set = new HashSet<>(childIDs);
					set.removeAll(parseAsListOfLongs(firstIDs));
					if (set.size() != 1) {
						// not exactly one additional id - nothing to remove
						toRemove = Long.MIN_VALUE;
						return false;
					}
					toRemove = set.iterator().next();
					return true;
				}
				if (toRemove == Long.MIN_VALUE) {
					return false;
				}
				// The boxed Long makes this remove by value, not by index, and only the first
				// occurrence goes. The content is rewritten only when something was actually
				// removed.
				if (childIDs.remove(Long.valueOf(toRemove))) {
					repositoryManager.setContent(projectId, fileContent.getFile(), StoreImpl.childrenToString(childIDs));
				}
				return true;
			}

			// An empty string splits to one empty part, and parseLong then throws
			// NumberFormatException.
			private List<Long> parseAsListOfLongs(String s) {
				String[] split = s.split(",");
				// The capacity leaves room to grow, e.g. 4 ids give 6.
				List<Long> result = new ArrayList<>(split.length * 3 / 2);
				for (String part : split) {
					result.add(Long.parseLong(part));
				}
				return result;
			}
		};
		repositoryManager.iterateFileContents(projectId, rootId, childType, fileContentListener);
		repositoryManager.iterateFileContents(projectId, rootId, releaseChildType, fileContentListener);
	}

	/**
	 * Starts at 1 to skip '<' and returns the index of the first whitespace, '/' or '>'. For
	 * "<PAGE id=...>" this is 5, and for "<PAGE" with nothing after it, 5 as well (the length).
	 */
	private int indexOfEndOfTagName(String xmlContent) {
		int i = 1;
		while (i < xmlContent.length()) {
			char c = xmlContent.charAt(i);
			switch (c) {
				case '\t':
				case ' ':
				case '/':
				case '>':
					return i;
				default:
					if (Character.isWhitespace(c)) {
						return i;
					}
					i++;
					continue;
			}
		}
		return xmlContent.length();
	}

	/**
	 * Only tags that have a unique attribute get a uid entry. Elements whose parent is -1 count as
	 * deleted and are skipped, except the root.
	 */
	private void createUidFile(String xmlContent, Revision latestRevision, File file, Converter converter) throws IOException {
		StoreNode xmlNode = StoreUtil.parse(xmlContent);
		if (converter != null) {
			ConverterContext context = new ConverterContext(_host, _projectId, file);
			converter.convert(xmlNode, context);
		}
		UniqueAttribute uniqueAttribute = AccessImplUtil.UNIQUE_ATTRIBUTES.get(xmlNode.getTag());
		if (uniqueAttribute != null) {
			File parentFile = _repositoryManager.getNearestFile(_projectId, latestRevision.getId(), _parentType, file.getId());
			if (parentFile != null) {
				String parentString = _repositoryManager.getContentString(_projectId, parentFile.getRevisionId(), _parentType, parentFile.getId());
				if (parentString != null) {
					long parent = Long.parseLong(parentString);
					// only elements which are not deleted (or the root element)
					if (parent != -1L || _rootId.longValue() == xmlNode.getId()) {
						StoreElementDTO dto = new StoreElementDTO(parent, file.getId(), Collections.<Long>emptyList(), xmlNode);
						saveStoreElementXml(file.getRevisionId(), dto);
						try {
							saveUniqueIdentifier(file.getRevisionId(), dto);
						} catch (IllegalStateException e) {
							Logging.logError("cannot store uid for node with id " + file.getId() + " (" + _storeType + ')', e, StoreImpl.class);
						}
					}
				}
			}
		}
	}

	/**
	 * Site store only. LINK elements are turned into DOCLINK elements, keyed by their old id, and
	 * embedded into the DOCGROUP that lists them as children.
	 */
	private void convertToStoreVersion_4() throws IOException {
		Logging.logInfo("Converting " + _storeType + " of project (ID=" + _projectId + ") to version 4", LOGGER);
		if (_storeType.equals(StoreManager.SITE_STORE)) {
			Map<File, String> docGroups = new HashMap<>();
			Map<Long, String> links = new HashMap<>();
			_repositoryManager.iterateAllFiles(_projectId, null, file -> {
				if (file.getType().equals(Types.SITE_STORE_NODE_XML)) {
					String xml = _repositoryManager.getContentString(_projectId, file.getRevisionId(), file.getType(), file.getId());
					int type = -1;
					if (xml.startsWith("<DOCGROUP")) {
						type = 1;
					} else if (xml.startsWith("<LINK")) {
						type = 2;
					}
					if (type != -1) {
						if (type == 1) {
							docGroups.put(file, xml);
						} else {
							try {
								// convert LINK to DOCLINK without id attribute
								int index = xml.indexOf(" id=");
								// The character right after " id=" is taken as the quote, so both
								// quote styles work. For ` id="7"`, index+4 is the quote and the
								// id starts at index+5.
								String quote = xml.substring(index + 4, index + 5);
								int endQuote = xml.indexOf(quote, index + 5);
								String idString = xml.substring(index + 5, endQuote);
								try {
									Long id = new Long(idString);
									StringBuilder newLinkXml = new StringBuilder(xml.length());
									newLinkXml.append('<');
									newLinkXml.append("DOCLINK");
									// Cuts out the whole id attribute. substring(5) then drops
									// "<LINK", so `<LINK id="7" x="a"/>` becomes `<DOCLINK
									// x="a"/>`.
									String linkXml1 = xml.substring(0, index) + xml.substring(endQuote + 1);
									linkXml1 = linkXml1.substring(5);
									newLinkXml.append(linkXml1);
									links.put(id, newLinkXml.toString());
								} catch (NumberFormatException e) {}
							} catch (NumberFormatException e) {}
						}
					}
				}
				return true;
			});
			// embed the links into their docgroups
			for (Map.Entry<File, String> docEntry : docGroups.entrySet()) {
				File docXmlFile = docEntry.getKey();
				File childFile = _repositoryManager.getNearestFile(_projectId, docXmlFile.getRevisionId(), getChildsType(), docXmlFile.getId());
				if (childFile == null) {
					continue;
				}
				String childContent = _repositoryManager.getContentString(_projectId, childFile.getRevisionId(), childFile.getType(), childFile.getId());
				if (!StringUtil.isEmpty(childContent)) {
					StringTokenizer st = new StringTokenizer(childContent, ",");
					if (!st.hasMoreTokens()) {
						continue;
					}
					String docXml = docEntry.getValue();
					StringBuilder newXml = new StringBuilder(docXml.length());
					// A self-closing docgroup is opened ("/>" becomes ">") so the links can be
					// appended as its content.
					if (docXml.endsWith("/>")) {
						newXml.append(docXml.substring(0, docXml.lastIndexOf("/>")));
						newXml.append('>');
					} else {
						newXml.append(docXml);
					}
					while (st.hasMoreTokens()) {
						String linkXml = links.get(new Long(st.nextToken()));
						newXml.append(linkXml);
					}
					newXml.append("</DOCGROUP>");
					File newDocXmlFile = _repositoryManager.getCreateFile(_projectId, docXmlFile.getRevisionId(), docXmlFile.getType(), docXmlFile.getId());
					_repositoryManager.setContent(_projectId, newDocXmlFile, newXml.toString());
					Logging.logDebug("Converting docgroup ID='" + docXmlFile.getId() + "' new XML-----" + newXml.toString() + "-----", LOGGER);
					// The children list is emptied because the links now live inside the docgroup
					// XML.
					_repositoryManager.setContent(_projectId, childFile, "");
				}
			}
		}
	}

	/**
	 * Only template stores have files to convert; for other stores the list stays empty. The
	 * channel content of a FORMATTEMPLATE goes into a source file typed by the template set id. A
	 * channel whose name matches no template set keeps its content.
	 */
	private void convertToStoreVersion_3() throws IOException {
		Logging.logInfo("Converting " + _storeType + " of project (ID=" + _projectId + ") to version 3", LOGGER);
		List<File> templateXmls = new ArrayList<>();
		if (_storeType.equals(StoreManager.TEMPLATE_STORE)) {
			_repositoryManager.iterateAllFiles(_projectId, null, file -> {
				if (file.getType().equals(Types.TEMPLATE_STORE_NODE_XML)) {
					templateXmls.add(file);
				}
				return true;
			});
		}
		List<TemplateSetDTO> sets = ((ProjectManager)_host.getManager(ProjectManager.class)).getProject(_projectId).getTemplateSets();
		for (File xmlFile : templateXmls) {
			String xml = _repositoryManager.getContentString(_projectId, xmlFile.getRevisionId(), xmlFile.getType(), xmlFile.getId());
			StoreNode node = StoreUtil.parse(xml);
			if ("FORMATTEMPLATE".equals(node.getTag())) {
				// move channel contents into separate source files
				for (StoreNode child : node.getAllChilds()) {
					if ("channel".equals(child.getTag())) {
						String channelName = child.getAttribute("name");
						for (TemplateSetDTO set : sets) {
							if (set.getName().equals(channelName)) {
								String content = child.getContent();
								if (!StringUtil.isEmpty(content)) {
									File contentFile = _repositoryManager.getCreateFile(_projectId, xmlFile.getRevisionId(), Type.createType(Types.FORMATTEMPLATE_SOURCE, set.getId()), node.getId());
									_repositoryManager.setContent(_projectId, contentFile, content);
								}
								// The content is cleared even when it was empty, so the rewritten
								// XML never carries channel content for a known set.
								child.setContent(null);
								break;
							}
						}
					}
				}
				_repositoryManager.setContent(_projectId, xmlFile, node.toXml());
			}
		}
	}

	/**
	 * Each unique-attribute file is replaced by an entry in file id 1 of the same type, written as
	 * "<oldId>" plus a marker. Empty content gives "\n1" and "-1" gives "\n-", e.g. old file 42
	 * with "-1" becomes "42\n-".
	 */
	private void convertToStoreVersion_2() throws IOException {
		Logging.logInfo("Converting " + _storeType + " of project (ID=" + _projectId + ") to version 2", LOGGER);
		List<File> oldUiFiles = new ArrayList<>();
		Collection<UniqueAttribute> uniqueAttributes = AccessImplUtil.UNIQUE_ATTRIBUTES.values();
		_repositoryManager.iterateAllFiles(_projectId, null, file -> {
			for (UniqueAttribute ui : uniqueAttributes) {
				if (file.getType().getType() == ui.getStorageType().getType()) {
					oldUiFiles.add(file);
					break;
				}
			}
			return true;
		});
		for (File oldFile : oldUiFiles) {
			String content = _repositoryManager.getContentString(_projectId, oldFile.getRevisionId(), oldFile.getType(), oldFile.getId());
			if (StringUtil.isEmpty(content)) {
				content = "\n1";
			} else {
				// A newline marks the new format, so running this again skips files already
				// converted.
				if (content.contains("\n")) {
					// already converted
					continue;
				}
				assert "-1".equals(content) : "Illegal ui file content: '" + content + "', " + oldFile;
				content = "\n-";
			}
			File newFile = _repositoryManager.getCreateFile(_projectId, oldFile.getRevisionId(), oldFile.getType(), 1L);
			_repositoryManager.setContent(_projectId, newFile, oldFile.getId() + content);
			_repositoryManager.deleteFile(_projectId, oldFile);
		}
	}

	@Override
	public long getProjectId() {
		return _projectId;
	}

	@Override
	public String getStoreType() {
		return _storeType;
	}

	@Override
	public Type getChildsType() {
		return _childsType;
	}

	@Override
	public void clearElementCache() {
		_currentElementCache.clear();
		_accessStores.clear();
	}

	/**
	 * Reads the root id from file 0 of the root type. If that file is missing or unparseable, a
	 * new empty store is written into revision 1, except on cluster nodes, which throw instead.
	 */
	private long getRootElementId(long revisionId) {
		try {
			Type rootType = StoreUtil.getStoreTypes(_storeType).get(StoreUtil.StoreTypes.ROOT_NODE);
			File rootFile = _repositoryManager.getNearestFile(_projectId, revisionId, rootType, 0);
			if (rootFile != null) {
				String content = _repositoryManager.getContentString(_projectId, rootFile.getRevisionId(), rootFile.getType(), rootFile.getId());
				try {
					return Long.parseLong(content);
				} catch (NumberFormatException e) {
					Logging.logError("Could not parse store root id '" + content + "'!", LOGGER);
				}
			}
			// create empty store (also necessary for (initially) empty project...)
			if (_host.isClusterNode()) {
				// root node must exist on cluster nodes
				throw new IllegalStateException("project id=" + _projectId + ", " + _storeType + " not initialized?");
			}
			// store empty store in initial revision
			revisionId = _repositoryManager.getRevision(_projectId, 1).getId();
			// Metadata modification is switched off for the whole initialisation and always
			// switched back on in finally.
			_repositoryManager.toggleMetaDataModification(_projectId, false);
			try {
				List<StoreElementDTO> elements = StoreUtil.getEmptyStore(_host, _storeType);
				long rootId = elements.get(0).getId();
				rootFile = _repositoryManager.getCreateFile(_projectId, revisionId, rootType, 0);
				_repositoryManager.setContent(_projectId, rootFile, Long.toString(rootId));
				// store all folders/files
				PermissionMap permissions = new PermissionMap("");
				ProjectDTO project = ((ProjectManager)_host.getManager(ProjectManager.class)).getProject(_projectId);
				permissions.put(project.getEveryoneGroup().getID(), 3);
				permissions.put(project.getAdministrationGroup().getID(), 2047);
				elements.get(0).getNode().setAttribute("perm", permissions.toString());
				// Every element is saved with its parent before any release, so each release finds
				// all of its elements.
				for (StoreElementDTO elementDTO : elements) {
					saveElement(revisionId, elementDTO);
					saveParent(revisionId, elementDTO);
				}
				// release content after initialization
				for (StoreElementDTO elementDTO : elements) {
					try {
						releaseElement(revisionId, elementDTO, 0);
					} catch (ElementNotFoundException e) {
						// A failed release is logged per element so the others are still released.
						Logging.logError("initial release of '" + elementDTO.getId() + "' failed - " + e, e, LOGGER);
					}
				}
				// store version
				File file = _repositoryManager.getCreateFile(_projectId, revisionId, StoreUtil.getStoreTypes(_storeType).get(StoreUtil.StoreTypes.VERSION), 0);
				// A newly created store is recorded directly at version 15.
				_repositoryManager.setContent(_projectId, file, Integer.toString(15));
				return rootId;
			} finally {
				_repositoryManager.toggleMetaDataModification(_projectId, true);
			}
		} catch (IOException e) {
			throw new DataAccessException("no root element found for project " + _projectId + ", revision " + revisionId, e);
		}
	}

	@Override
	public long getRootElementId() {
		try {
			// Loaded once from the latest revision and cached. clearElementCache() does not reset
			// it.
			if (_rootId == null) {
				_rootId = getRootElementId(_repositoryManager.getLatestRevision(_projectId).getId());
			}
			return _rootId;
		} catch (IOException e) {
			throw new DataAccessException("couldn't get root element id!", e);
		}
	}

	/**
	 * When an XML file has empty content, the search retries at the revision just before it, down
	 * to revision 1. For example, an empty file at revision 10 leads to a lookup from revision 9.
	 */
	private StoreElementDTO loadStoreElement(NearestFileProvider repository, Map<Type,Long> revisionInfo, long revisionId, Long id) throws ElementNotFoundException {
		try {
			File xmlFile;
			byte[] xml;
			long xmlRevisionId = revisionId;
			do {
				xmlFile = repository.getNearestFile(_projectId, xmlRevisionId, _xmlType, id);
				if (xmlFile == null) {
					StringBuilder sb = new StringBuilder();
					sb.append("Element with id ").append(id).append(" not found for revision ").append(xmlRevisionId).append(" (initial=").append(revisionId).append(") (current) ").append(_storeType).append(')');
					if (isArchivedRevision(revisionId)) {
						sb.append(", revision ").append(revisionId).append(" is archived!");
					}
					throw new ElementNotFoundException(getProjectId(), getType(), id, false, sb.toString());
				}
				xml = _repositoryManager.getContent(_projectId, xmlFile.getRevisionId(), _xmlType, id);
				if ((xml != null) && (xml.length > 0)) {
					break;
				}
				// broken store version!
				xmlRevisionId = xmlFile.getRevisionId() - 1;
			} while (xmlRevisionId >= 1);
			// revisionInfo records which revision each part (xml, parent, children) was read from.
			// The parent is recorded only when it is non-empty.
			if (revisionInfo != null) {
				revisionInfo.put(xmlFile.getType(), xmlFile.getRevisionId());
			}
			File childsFile = repository.getNearestFile(_projectId, revisionId, _childsType, id);
			File parentFile = repository.getNearestFile(_projectId, revisionId, _parentType, id);
			long parent;
			if (parentFile != null) {
				String parentString = _repositoryManager.getContentString(_projectId, parentFile.getRevisionId(), _parentType, id);
				// An empty or missing parent file yields -1, the same marker used for deleted
				// elements.
				if (StringUtil.isEmpty(parentString)) {
					parent = -1L;
				} else {
					if (revisionInfo != null) {
						revisionInfo.put(parentFile.getType(), parentFile.getRevisionId());
					}
					parent = Long.parseLong(parentString);
				}
			} else {
				parent = -1L;
			}
			StoreElementDTO result = new StoreElementDTO(parent, id, Collections.<Long>emptyList(), xml);
			// The element revision is the newest of its three parts. Missing parts count as
			// revision 1.
			result.setRevisionId(max(xmlFile.getRevisionId(), getRevision(childsFile), getRevision(parentFile)));
			if (childsFile != null) {
				String childsString = _repositoryManager.getContentString(_projectId, childsFile.getRevisionId(), _childsType, id);
				if (childsString != null) {
					if (revisionInfo != null) {
						revisionInfo.put(childsFile.getType(), childsFile.getRevisionId());
					}
					StringTokenizer st = new StringTokenizer(childsString, ",");
					while (st.hasMoreTokens()) {
						result.getIdChildren().add(Long.parseLong(st.nextToken()));
					}
				}
			}
			return result;
		} catch (IOException | IllegalArgumentException e) {
			throw new DataAccessException("couldn't load store-element " + id + ", revision " + revisionId, e);
		}
	}

	@Override
	public ElementRevisionInfo getElementRevisonInfo(NearestFileProvider repository, long revisionId, long id) throws ElementNotFoundException {
		Map<Type,Long> currentRevisionInfo = new HashMap<>();
		StoreElementDTO current = loadStoreElement(repository, currentRevisionInfo, revisionId, id);
		Map<Type,Long> releaseRevisionInfo = new HashMap<>();
		StoreElementDTO release = null;
		// An element with no release version is normal here. The release side of the result is
		// then null.
		try {
			release = loadReleaseElement(repository, releaseRevisionInfo, revisionId, current);
		} catch (ElementNotFoundException e) {
			Logging.logInfo("StoreImpl.getElementRevisonInfo() - " + e, LOGGER);
		}
		// The root has parent -1 too, so it is excluded from the deleted check.
		boolean isCurrentDeleted = ((id != getRootElementId()) && (current.getParent() == -1L));
		if (release != null) {
			return new ElementRevisionInfo(current, currentRevisionInfo, release, releaseRevisionInfo, isCurrentDeleted, isReachableInRelease(revisionId, id));
		}
		return new ElementRevisionInfo(current, currentRevisionInfo, null, null, isCurrentDeleted, isReachableInRelease(revisionId, id));
	}

	private long getRevision(File file) {
		return file != null ? file.getRevisionId() : 1;
	}

	private long max(long a, long b, long c) {
		return (a > b) ? Math.max(a, c) : Math.max(b, c);
	}

	@Override
	public void setRootElementId(long revisionId, long rootId) {
		try {
			_rootId = rootId;
			File rootFile = _repositoryManager.getCreateFile(_projectId, revisionId, StoreUtil.getStoreTypes(_storeType).get(StoreUtil.StoreTypes.ROOT_NODE), 0);
			_repositoryManager.setContent(_projectId, rootFile, Long.toString(rootId));
		} catch (IOException e) {
			throw new DataAccessException("couldn't set root element of project " + _projectId, e);
		}
	}

	@Override
	public void importElement(long revisionId, StoreElementDTO element) {
		// Paired with unuseRefreshQueue() in finally. The element, its parent and its children are
		// all saved before listeners are notified.
		useRefreshQueue();
		try {
			saveElement(revisionId, element);
			saveParent(revisionId, element);
			saveChildren(false, revisionId, null, element.getId(), element.getIdChildren());
			elementInserted(revisionId, null, element, false);
		} catch (IOException e) {
			throw new DataAccessException("couldn't import element " + element + ", revision " + revisionId, e);
		} finally {
			unuseRefreshQueue();
		}
	}

	/**
	 * Uses the cached _rootId as is. It is filled only by getRootElementId() or
	 * setRootElementId().
	 */
	StoreElementDTO getRootElement(boolean release) throws ElementNotFoundException {
		return getElement(_rootId, release);
	}

	@Override
	public StoreElementDTO getRootElement(long revisionId, boolean release) throws ElementNotFoundException {
		return getElement(revisionId, _rootId, release);
	}

	private StoreElementDTO findElement(long revisionId, long id, boolean release) throws ElementNotFoundException {
		// A negative revision id stands for the working copy.
		if (revisionId < 0) {
			// working copy
			return _getElement(id, release, true);
		}
		return getElement(revisionId, id, release);
	}

}
