package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.common.DepthFirstIterator;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Cache;
import de.galbevo.common.util.ReadWriteSynchronizer;
import de.galbevo.common.util.Synchronizer;
import de.galbevo.firstspirit.access.DataAccessException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.logging.ServerLogging;
import de.galbevo.firstspirit.manager.IdManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.event.StoreEvent;
import de.galbevo.firstspirit.server.event.StoreEventImpl;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.server.storemanagement.tree.StoreNode;
import de.galbevo.firstspirit.storage.ContentMetaData;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.StoreElementDTO;
import de.galbevo.firstspirit.store.access.UniqueAttribute;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Internal Implementation of {@link Store}
 */
public final class StoreImpl implements Store, Validator.ValidatorHost
{
	/**
	 * The class object serves as the logging category for every log call in this file.
	 */
	private static final Class<?> LOGGER = StoreImpl.class;

	/**
	 * Iterator to iterate over all children recursively.
	 */
	private final class RecursiveStoreIterator extends DepthFirstIterator<StoreElementDTO> implements Iterable<StoreElementDTO>
	{
		private final long _revisionId;
		private final boolean _release;

		RecursiveStoreIterator(final long id, final long revisionId, final boolean release) throws ElementNotFoundException
		{
			// Resolves the start element in the given revision and tree, so a missing element
			// fails here with ElementNotFoundException rather than during iteration.
			super(findElement(revisionId, id, release));
			_revisionId = revisionId;
			_release = release;
		}

		@Override
		public Iterator<StoreElementDTO> iterator()
		{
			// Returns itself, so the iterable can be walked only once; a second for-each loop sees
			// nothing more.
			return this;
		}

		@Override
		protected Iterator<StoreElementDTO> getChildIterator(StoreElementDTO element)
		{
			// Children are read from the same revision and the same tree (release or current) as
			// the start element.
			return new StoreElementDTOIterator(element, _revisionId, _release);
		}
	}



	/**
	 * Implementations change the parsed node in place.
	 */
	interface Converter
	{
		void convert(final StoreNode node, final ConverterContext ctx);
	}



	static final class StoreVersion8Converter implements Converter
	{
		private static final String UNIQUEDESCRIPTION = "uniquedescription";

		@Override
		public void convert( final StoreNode node, final ConverterContext ctx )
		{
			// Only GCA_PAGE nodes that still carry the attribute are touched; an existing name
			// attribute is overwritten by its value.
			final String tag = node.getTag();
			if ( "GCA_PAGE".equals( tag ) &&
				 node.hasAttribute( UNIQUEDESCRIPTION ) )
			{
				node.setAttribute( "name", node.getAttribute( UNIQUEDESCRIPTION ) );
				node.removeAttribute( UNIQUEDESCRIPTION );
			}
		}
	}

	/**
	 * Attribute names that contain a revision id
	 */
	private static final List<String> REVISION_ATTRIBUTES = Arrays.asList("pictureRevision", "fileRevision");
	private static final List<String> ATTRIBUTES_TO_KEEP_ON_REVERT = Arrays.asList("id", "releaseRevision", "releasedby", "uid", "color", "tasks");
	private static final List<String> ATTRIBUTES_TO_REMOVE_ON_REVERT = Arrays.asList("color", "tasks", "writeLock");
	private static final List<String> ATTRIBUTES_TO_REMOVE_ON_RESTORE = Arrays.asList("color", "tasks", "writeLock");
	private static final List<String> ATTRIBUTES_TO_REMOVE_ON_RESTORE_IF_NOT_IN_RELEASE_STORE = Arrays.asList("releaseRevision", "releasedby");
	/**
	 * Raising this needs a new step in checkAndUpdateVersion guarded by version below the new
	 * value, or stores will be stamped without converting.
	 */
	static final int STORE_VERSION = 15;

	/**
	 * Timeout for acquiring a release lock.
	 */
	private static final long RELEASE_LOCK_TIMEOUT = 5000;

	/**
	 * Reference to the manager host.
	 */
	private final ManagerHost _host;

	/**
	 * The internal projectId.
	 */
	private final long _projectId;

	/**
	 * Name of the node content type.
	 */
	private final Type _xmlType;

	/**
	 * Name of the parent information type.
	 */
	private final Type _parentType;

	/**
	 * Name of the release parent information type.
	 */
	private final Type _releaseParentType;

	/**
	 * Name of the children information type.
	 */
	private final Type _childsType;

	/**
	 * Name of the release children information type.
	 */
	private final Type _releaseChildsType;

	/**
	 * The name of the store type queried.
	 */
	private final String _storeType;

	private final de.galbevo.firstspirit.access.store.Store.Type _type;

	/**
	 * The repositoryManager.
	 */
	private final ServerRepositoryManager _repositoryManager;

	/**
	 * The holder for the access store.
	 */
	private final AccessStoreHolder _accessStores;

	/**
	 * The cache to store already accessed storeElements.
	 */
	private final Cache<Long, StoreElementDTO> _currentElementCache;

	/**
	 * Synchronizer for Cache access.
	 */
	private final Synchronizer<Object> _cacheSync;

	/**
	 * The registered validators
	 */
	@SuppressWarnings("ComparableImplementedButEqualsNotOverridden")
	private final Set<Validator> _validators;

	private final Map<IDProvider.UidType, ReferenceNameValidator> _type2referenceNameValidator;

	/**
	 * Caches the root node id.
	 */
	private Long _rootId;

	/**
	 * Map of Locks held on nodes.
	 */
	private final Cache<Long, ReentrantLockWrapper> _storeLocks = Cache.Factory.create(false);

	/**
	 * The map of dependent nodes.
	 */
	private final ConcurrentMap<Long, Collection<Long>> _releaseDependencies = new ConcurrentHashMap<>();

	/**
	 * The locks used for releases.
	 */
	private final LockCache _releaseLocks = new LockCache();

	/**
	 * The lock for executing operations on ui-files of storages.
	 */
	private final ReadWriteSynchronizer _uiFilesSynchonrizer = new ReadWriteSynchronizer(127);

	/**
	 * The lock for executing operations on release files of storages.
	 */
	private final ReadWriteSynchronizer _releaseFilesSynchronizer = new ReadWriteSynchronizer(127);

	/**
	 * Cache of template ids.
	 * null if the store isn't a template store or the cache couldn't be initialized.
	 */
	private final TemplateIdCache _templateIdCache;

	/**
	 * Creates a new store of the given type for the given projectId.
	 *
	 * @param host The manager host to search for needed manager.
	 * @param projectId The internal project ID to use for the store.
	 * @param storeType The type of the store.
	 */
	StoreImpl(ManagerHost host, long projectId, String storeType)
	{
		_host = host;
		_projectId = projectId;
		_repositoryManager = (ServerRepositoryManager) host.getManager(RepositoryManager.class);
		_storeType = storeType;
		_type = de.galbevo.firstspirit.access.store.Store.Type.forName(_storeType);
		_type2referenceNameValidator = new EnumMap<IDProvider.UidType, ReferenceNameValidator>(IDProvider.UidType.class);
		// A DTO_LRU_SIZE of zero or below keeps the default of 5120 entries.
		int lruSize = 5120;
		final int property = host.getManager(ServerManager.class).getIntProperty("DTO_LRU_SIZE");
		if (property > 0)
		{
			lruSize = property;
		}
		_currentElementCache = Cache.Factory.create(lruSize);
		_cacheSync = Synchronizer.create();

		final EnumMap<StoreUtil.StoreTypes, Type> storeTypes = StoreUtil.getStoreTypes(_storeType);
		_xmlType = storeTypes.get(StoreUtil.StoreTypes.NODE_XML);
		_parentType = storeTypes.get(StoreUtil.StoreTypes.PARENT);
		_releaseParentType = storeTypes.get(StoreUtil.StoreTypes.RELEASE_PARENT);
		_childsType = storeTypes.get(StoreUtil.StoreTypes.CHILDS);
		_releaseChildsType = storeTypes.get(StoreUtil.StoreTypes.RELEASE_CHILDS);

		_accessStores = new AccessStoreHolder();
		try
		{
			// Released again only in fireInitialEvents, after STORE_LOADED has been fired.
			this.useRefreshQueue();
			final Revision rev = _repositoryManager.getLatestRevision(_projectId);
			// The root id must be known before checkAndUpdateVersion, because several conversion
			// steps read _rootId.
			_rootId = getRootElementId(rev.getId());
			this.checkAndUpdateVersion();
			try
			{
				final StoreElementDTO root = this.loadStoreElement(_repositoryManager, null, rev.getId(), _rootId);
				updateCurrentElementCache(root); // initialize root-element
			}
			catch (final ElementNotFoundException e)
			{
				throw new IllegalStateException("Root element not found!", e);
			}
			// Assigned inside the try block; the catch always throws, so the final field is never
			// left unset.
			_validators = new HashSet<Validator>();
		}
		catch (final IOException e)
		{
			throw new DataAccessException("couldn't initialize store '" + storeType +
					"' of project " + projectId, e);
		}
		// Built last because it walks the store through this instance; it stays null for
		// non-template stores and on load failure.
		_templateIdCache = createTemplateIdCache();
	}

	private TemplateIdCache createTemplateIdCache()
	{
		if (_type == de.galbevo.firstspirit.access.store.Store.Type.TEMPLATESTORE)
		{
			try
			{
				// Walks the whole non-release tree from the root with revision id -1.
				return new TemplateIdCache(_projectId, this, new RecursiveStoreIterator(getRootElementId(), -1, false),
						_host.getManager(ProjectManager.class));
			}
			catch (ElementNotFoundException e)
			{
				Logging.logError("cannot initialize template id cache", e, LOGGER);
			}
		}
		return null;
	}

	/**
	 * Fires {@link StoreEvent.Operation#STORE_LOADED} event. Must be first event.
	 */
	void fireInitialEvents()
	{
		//noinspection ConstantConditions
		this.getEventManager().fireEvent(
				new StoreEventImpl(_projectId,
						false /* on server */,
						getType(),
						getType().toString(),
						-1L,
						-1L,
						-1L,
						getRootElementId(),
						null, // no parent
						StoreEvent.Operation.STORE_LOADED,
						null));
		this.unuseRefreshQueue();
	}

	/**
	 * Checks and updates repository version in case the current is older than the reference version
	 *
	 * @throws java.io.IOException
	 */
	void checkAndUpdateVersion() throws IOException
	{
		final Type typeVersion =
				StoreUtil.getStoreTypes(_storeType).get(StoreUtil.StoreTypes.VERSION);
		de.galbevo.storage.File versionFile = _repositoryManager.getLatestFile(_projectId, typeVersion, 0);
		int version = 0;
		// A missing version file counts as version 0, which is rejected below as unsupported.
		if (versionFile != null)
		{
			// Non-numeric content makes parseInt throw NumberFormatException.
			version = Integer.parseInt(_repositoryManager.getContentString(
					_projectId, versionFile.getRevisionId(), versionFile.getType(), versionFile.getId()));
		}
		// Any mismatch enters this block; every step below is guarded by version < n, so a stored
		// value above STORE_VERSION runs no step and only rewrites the marker.
		if (version != STORE_VERSION)
		{
			// Conversion writes to the repository, so a read-only repository cannot be opened with
			// an outdated store.
			if (_repositoryManager.isReadonly())
			{
				final String message = "Unable to convert " + _storeType + " of project "
						+ _projectId + " from version " + version + " to " + STORE_VERSION +
						", repository is read only!";
				Logging.logFatal(message, LOGGER);
				throw new UnsupportedOperationException(message);
			}
			ServerLogging.setProjectInfo(_projectId);
			// Meta data modification stays switched off for all steps and is switched back on in
			// the finally block, also when a step throws.
			_repositoryManager.toggleMetaDataModification(_projectId, false);
			try
			{
				Logging.logInfo("Converting " + _storeType + " of project " + _projectId + " from version " +
						version + " to " + STORE_VERSION, LOGGER);
				final Revision latestRevision = _repositoryManager.getLatestRevision(_projectId);

				// sequentially switch between the versions and execute the necessary converters
				if (version <= 0)
				{
					// Thrown after the toggle, so the finally block still restores the repository
					// state.
					throw new UnsupportedOperationException("repository version " + version
							+ " not supported - store=" + _storeType + ", project=" + _projectId);
				}
				// The steps are cumulative: a store at version 3, for example, runs steps 4, 7, 8,
				// 10, 11 and the later store-specific steps in this order.
				if (version < 2)
				{
					convertToStoreVersion_2();
				}
				if (version < 3)
				{
					convertToStoreVersion_3();
				}
				if (version < 4)
				{
					convertToStoreVersion_4();
				}

				// The tag set for the version 7 step depends on the start version: six tags from
				// 4, two from 5, and only FORMATTEMPLATE from 6 or below 4.
				if (version == 4)
				{
					final Set<String> tagNamesToCheck = new HashSet<String>();
					tagNamesToCheck.add("LINKTEMPLATEFOLDER");
					tagNamesToCheck.add("LINKTEMPLATE");
					tagNamesToCheck.add("TABLE");
					tagNamesToCheck.add("QUERY");
					tagNamesToCheck.add("SCRIPT");
					tagNamesToCheck.add("FORMATTEMPLATE");
					convertToStoreVersion(
							StoreManager.TEMPLATE_STORE, latestRevision, 7, tagNamesToCheck, new StoreVersion7Converter());
				}
				else if (version == 5)
				{
					final Set<String> tagNamesToCheck = new HashSet<String>();
					tagNamesToCheck.add("SCRIPT");
					tagNamesToCheck.add("FORMATTEMPLATE");
					convertToStoreVersion(
							StoreManager.TEMPLATE_STORE, latestRevision, 7, tagNamesToCheck, new StoreVersion7Converter());
				}
				else
				{
					if (version < 7)
					{
						convertToStoreVersion( StoreManager.TEMPLATE_STORE, latestRevision, 7,
								Collections.singleton("FORMATTEMPLATE"), new StoreVersion7Converter() );
					}
				}

				if ( version < 8 )
				{
					convertToStoreVersion( StoreManager.GLOBAL_STORE, latestRevision, 8,
							Collections.singleton("GCA_PAGE"), new StoreVersion8Converter() );
				}

				if ( version < 10 )
				{
					// The flag also applies the version 9 part when starting below 9.
					convertToStoreVersion( StoreManager.TEMPLATE_STORE, latestRevision, 10,
							Collections.singleton("SCRIPT"), new StoreVersion9and10Converter( version < 9 ) );
				}

				if (version < 11)
				{
					Logging.logInfo("Converting " + _storeType + " of project '" + _projectId +
							" to version " + 11, LOGGER);
					convertToStoreVersion11(latestRevision);
				}

				if (version < 12 && _storeType.equals(StoreManager.GLOBAL_STORE))
				{
					convertGlobalStoreToVersion12(latestRevision.getId());
				}

				if (version < 13 && _storeType.equals(StoreManager.GLOBAL_STORE))
				{
					convertGlobalStoreToVersion13(latestRevision.getId());
				}

				if (version < 14 && _storeType.equals(StoreManager.TEMPLATE_STORE))
				{
					storeVersion14_remove_mappings_node(latestRevision.getId());
				}

				if (version < 15 && _storeType.equals(StoreManager.TEMPLATE_STORE))
				{
					storeVersion15_remove_mappings_node_from_history(_repositoryManager, _projectId, _rootId);
				}

				// write marker
				versionFile = _repositoryManager.getCreateFile(_projectId, latestRevision.getId(), typeVersion, 0);
				_repositoryManager.setContent(_projectId, versionFile, Integer.toString(STORE_VERSION));
			}
			finally
			{
				_repositoryManager.toggleMetaDataModification(_projectId, true);
				// Conversion writes straight to the repository, so cached DTOs may be stale.
				clearElementCache();
				ServerLogging.resetProjectInfo();
			}
		}
	}

	/**
	 * Does nothing unless this store is of the given store type, so each store converts only its
	 * own elements.
	 */
	private void convertToStoreVersion(
			final String storeType,
			final Revision latestRevision,
			final int targetVersion,
			final Set<String> tagNamesToCheck,
			final Converter converter ) throws IOException
	{
		// check store type specific conditions
		if ( _storeType.equals( storeType ) )
		{
			Logging.logInfo(
					"Converting " + _storeType + " of project " + _projectId + " to version " + targetVersion, LOGGER );

			_repositoryManager.iterateAllFiles( _projectId, null, file ->
			{
				boolean convert = false;
				if (file.getType().equals(_xmlType))
				{
					final String xmlContent = _repositoryManager.getContentString(_projectId, file.getRevisionId(), file.getType(), file.getId());
					// Needs at least "<" plus one character; for "<SCRIPT id=...", for example,
					// the tag read is "SCRIPT".
					if (xmlContent != null && xmlContent.length() > 1 && xmlContent.charAt(0) == '<')
					{
						final String tag = xmlContent.substring(1, indexOfEndOfTagName(xmlContent));
						if (tagNamesToCheck.contains(tag))
						{
							convert = true;
						}
					}

					if (convert)
					{
						// Only files whose root tag is in the given set are passed on.
						createUidFile(xmlContent, latestRevision, file, converter);
					}
				}

				// Returns true for every file, whether or not it was converted.
				return true;
			} );
		}
	}

	private void convertToStoreVersion11(Revision latestRevision) throws IOException
	{
		final File rootXmlFile =
				_repositoryManager.getNearestFile(_projectId, latestRevision.getId(), _xmlType, _rootId);

		// Without a root XML file in this revision there is nothing to convert.
		if (rootXmlFile == null)
		{
			return;
		}

		final String rootXmlContent = _repositoryManager.getContentString(
				_projectId, rootXmlFile.getRevisionId(), rootXmlFile.getType(), rootXmlFile.getId());

		if (rootXmlContent != null && rootXmlContent.length() > 1)
		{
			final StoreNode node = StoreUtil.parse(rootXmlContent);

			final String releaseRevisionAttr = node.getAttribute("releaseRevision");
			if (!StringUtil.isEmpty(releaseRevisionAttr))
			{
				// If the root was released at another revision, that release revision is converted
				// before the given one.
				final long releaseRevisionId = Long.parseLong(releaseRevisionAttr);
				if (releaseRevisionId != latestRevision.getId())
				{
					convertToStoreVersion11(_repositoryManager.getRevision(_projectId, releaseRevisionId));
				}
			}

			final UniqueAttribute ua = AccessImplUtil.UNIQUE_ATTRIBUTES.get(node.getTag());
			// Roots whose tag has no unique attribute keep their XML unchanged.
			if (ua == null)
			{
				return;
			}

			int count = 1;
			final String uidBase = "root";
			String uid = uidBase;
			Long mapped = getIdForUid(uid, ua.getStorageType());
			// Tries "root", then "root_1", "root_2" and so on until a uid is unmapped (null or -1)
			// or already mapped to this root; with "root" and "root_1" taken, "root_2" is used.
			while (mapped != null && mapped != -1 && mapped != rootXmlFile.getId())
			{
				Logging.logError("could not use uid '" + uid + "' for store root '" + _storeType +
						"' - already mapped to ID '" + mapped + '\'', LOGGER);
				uid = uidBase + "_" + count;
				mapped = getIdForUid(uid, ua.getStorageType());
				count++;
			}

			final String attrName = ua.getUidAttributeName();
			final String attributeValue = node.getAttribute(attrName);
			boolean change = false;
			// An existing uid is kept unless it maps to no element, in which case it is replaced.
			if (StringUtil.isEmpty(attributeValue))
			{
				change = true;
			}
			else
			{
				Logging.logError("could not set uid attribute '" + attrName +
						"' to default value 'root' - already set to '" + attributeValue + "' - project='" +
						_projectId + "', store='" + _storeType + '\'', LOGGER);
				final Long id = getIdForUid(attributeValue, ua.getStorageType());
				if (id == null || id == -1)
				{
					change = true;
				}
			}

			if (change)
			{
				Logging.logInfo("setting uid '" + uid + "' for store root '" + _storeType + '\'', LOGGER);
				node.setAttribute(attrName, uid);
			}

			// Written in any case, with no converter, also when the uid attribute did not change.
			createUidFile(node.toXml(), latestRevision, rootXmlFile, null);
		}
	}

	private void convertGlobalStoreToVersion12(final long revisionId) throws IOException
	{
		try
		{
			final StoreElementDTO root = loadStoreElement(_repositoryManager, null, revisionId, _rootId);

			boolean urlSettingsFound = false;
			for (final long childId : root.getIdChildren())
			{
				final StoreElementDTO child = loadStoreElement(_repositoryManager, null, revisionId, childId);
				if ("URLSETTINGS".equals(child.getNode().getTag()))
				{
					urlSettingsFound = true;
					break;
				}
			}

			// Adds a URLSETTINGS child to the root only when none exists yet.
			if (!urlSettingsFound)
			{
				final long newId = ((IdManager) _host.getManager("IdManager")).getNextId();
				final StoreElementDTO elementDTO = new StoreElementDTO(_rootId, newId, Collections.<Long>emptyList(),
						"<URLSETTINGS id=\"" + newId + "\" releaseRevision=\"" + revisionId + "\"/>");
				root.getIdChildren().add(newId);

				// The new element and its parent links are saved before the root, which is saved
				// last with the new child id added.
				saveElement(revisionId, elementDTO);

				saveParent(false, revisionId, elementDTO.getId(), _rootId);
				// The parent link is written for both the current and the release tree.
				saveParent(true, revisionId, elementDTO.getId(), _rootId);

				saveElement(revisionId, root);
			}
		}
		catch (ElementNotFoundException e)
		{
			throw new IOException("Node with id '" + e.getElementId() + "' not found - project='" +
					_projectId + "', store='" + _storeType + '\'', e);
		}
	}

	private void convertGlobalStoreToVersion13(final long revisionId) throws IOException
	{
		try
		{
			final StoreElementDTO root = loadStoreElement(_repositoryManager, null, revisionId, _rootId);

			// Check if an URLSETTINGS node exists
			StoreElementDTO urlSettings = null;
			for (final long childId : root.getIdChildren())
			{
				final StoreElementDTO child = loadStoreElement(_repositoryManager, null, revisionId, childId);
				if ("URLSETTINGS".equals(child.getNode().getTag()))
				{
					urlSettings = child;
					break;
				}
			}

			// An existing URLSETTINGS child is added to the release children if missing; without
			// one, only an error is logged.
			if (urlSettings != null)
			{
				// URLSETTINGS exists -> add id to release children

				final List<Long> releaseChildren = (List<Long>) getReleaseChildren(
						_repositoryManager, null, revisionId, root.getId(), null, null).getKey();

				if (!releaseChildren.contains(urlSettings.getId()))
				{
					releaseChildren.add(urlSettings.getId());
					// save the release children directly
					saveChildren(true, revisionId, (ContentMetaData<Long>) getContentMetaData(revisionId, root),
							root.getId(), releaseChildren);

					// Make sure the node gets saved as actual revision data
					root.setReleaseAttributes(revisionId, -1);
					saveElement(revisionId, root, false);
				}
			}
			else
			{
				Logging.logError("URL settings note not found - project='" + _projectId + "', store='" + _storeType + '\'', LOGGER );
			}
		}
		catch (ElementNotFoundException e)
		{
			throw new IOException("Node with id '" + e.getElementId() + "' not found - project='" +
					_projectId + "', store='" + _storeType + '\'', e);
		}
	}

	private void storeVersion14_remove_mappings_node(final long revisionId) throws IOException
	{
		try
		{
			final StoreElementDTO root = loadStoreElement(_repositoryManager, null, revisionId, _rootId);

			// Check if an MAPPINGS node exists
			StoreElementDTO mappings = null;
			List<Long> idChildren = root.getIdChildren();
			for (final long childId : idChildren)
			{
				final StoreElementDTO child = loadStoreElement(_repositoryManager, null, revisionId, childId);
				if ("MAPPINGS".equals(child.getNode().getTag()))
				{
					mappings = child;
					break;
				}
			}

			if (mappings != null)
			{
				Logging.logDebug("removing MAPPINGS node id=" + mappings.getId() + ", revision=" + revisionId, LOGGER);
				// Removes by value, since a long argument cannot select the index overload
				// remove(int).
				idChildren.remove(mappings.getId());
				// Math.max keeps the revision at 1 or above; revision 0, for example, becomes 1.
				saveChildren(false, Math.max(1, root.getRevisionId()), null, root.getId(), idChildren);

				List<Long> releaseChildren = (List<Long>) getReleaseChildren(
						_repositoryManager, null, revisionId, root.getId(), null, null).getKey();
				// The release children are saved only if the node was listed there.
				if (releaseChildren.remove(mappings.getId()))
				{
					saveChildren(true, revisionId, null, root.getId(), releaseChildren);
				}
				// Parent -1 detaches the node in both trees.
				saveParent(false, Math.max(1, mappings.getRevisionId()), mappings.getId(), (long) -1);
				saveParent(true, Math.max(1, mappings.getReleaseRevisionId()), mappings.getId(), (long) -1);
				// These entries were changed directly in the repository, so they are dropped from
				// the cache.
				_currentElementCache.remove(mappings.getId());
				_currentElementCache.remove(root.getId());
			}
		}
		catch (ElementNotFoundException e)
		{
			throw new IOException("Node with id '" + e.getElementId() + "' not found - project='" +
					_projectId + "', store='" + _storeType + '\'', e);
		}
	}

}
