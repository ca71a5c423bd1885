/*
 * Keeps a store as a tree of elements on a revisioned file repository, each element spread over
 * per-revision files for node XML, parent id, child id list, release parent and release child
 * list, plus uid mapping files. Reads build element DTOs from the nearest files at or before a
 * revision and cache the latest state. Writes save files, call registered validators around each
 * change, update the cache, and queue access-store refreshes and events per thread until the
 * outermost operation ends. Construction resolves or creates the root and converts older store
 * versions. Element locks and release locks with dependency sets coordinate concurrent changes.
 */
package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.common.DepthFirstIterator;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoError;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Cache;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Lockable;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.Pair;
import de.galbevo.common.util.ReadWriteSynchronizer;
import de.galbevo.common.util.Synchronizer;
import de.galbevo.firstspirit.access.DataAccessException;
import de.galbevo.firstspirit.access.DuplicateReferenceNameException;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.access.store.ElementInfo;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.logging.ServerLogging;
import de.galbevo.firstspirit.manager.ArchiveManager;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.IdManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.LockManager;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.event.Event;
import de.galbevo.firstspirit.server.event.ReferenceInfos;
import de.galbevo.firstspirit.server.event.StoreEvent;
import de.galbevo.firstspirit.server.event.StoreEventImpl;
import de.galbevo.firstspirit.server.projectmanagement.LanguageDTO;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.storemanagement.exception.ChildElementMovedException;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.server.storemanagement.exception.RevisionMismatchException;
import de.galbevo.firstspirit.server.storemanagement.tree.StoreNode;
import de.galbevo.firstspirit.server.templatemanagement.TemplateSetDTO;
import de.galbevo.firstspirit.storage.AbstractReleaseOperationImpl;
import de.galbevo.firstspirit.storage.ContentMetaData;
import de.galbevo.firstspirit.storage.CreateOperationImpl;
import de.galbevo.firstspirit.storage.ModifyOperationImpl;
import de.galbevo.firstspirit.storage.MoveOperationImpl;
import de.galbevo.firstspirit.storage.ReleaseOperationImpl;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.RevisionOperation;
import de.galbevo.firstspirit.storage.RevisionOperationImpl;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.storage.StoreElementContentMetaData;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.AccessStoreBuilder;
import de.galbevo.firstspirit.store.access.AccessStoreContext;
import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;
import de.galbevo.firstspirit.store.access.DeletedElementsInfoImpl;
import de.galbevo.firstspirit.store.access.ElementInfoImpl;
import de.galbevo.firstspirit.store.access.PermissionMap;
import de.galbevo.firstspirit.store.access.StoreElementDTO;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.store.access.UniqueAttribute;
import de.galbevo.storage.File;
import de.galbevo.storage.FileContent;
import de.galbevo.storage.FileContentListener;
import de.galbevo.storage.RevisionImpl;
import de.galbevo.storage.Type;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Internal Implementation of {@link Store}
 */
public final class StoreImpl implements Store, Validator.ValidatorHost
{
	/**
	 * Class object used as the logging category by every Logging call in this class and its nested
	 * classes.
	 */
	private static final Class<?> LOGGER = StoreImpl.class;

	/**
	 * Iterator to iterate over all children recursively.
	 */
	private final class RecursiveStoreIterator extends DepthFirstIterator<StoreElementDTO> implements Iterable<StoreElementDTO>
	{
		/**
		 * Revision and view used for every child read, so the whole walk stays in one revision
		 * (negative means working copy) and one view, current or release.
		 */
		private final long _revisionId;
		private final boolean _release;

		/**
		 * The start element is read through findElement before the fields are set; a missing start
		 * element fails the constructor with ElementNotFoundException instead of giving an empty
		 * walk.
		 */
		RecursiveStoreIterator(final long id, final long revisionId, final boolean release) throws ElementNotFoundException
		{
			super(findElement(revisionId, id, release));
			_revisionId = revisionId;
			_release = release;
		}

		/**
		 * Returns itself, so each instance supports one for-each pass only; getStoreIterator
		 * builds a new instance for every iterator() call.
		 */
		@Override
		public Iterator<StoreElementDTO> iterator()
		{
			return this;
		}

		@Override
		protected Iterator<StoreElementDTO> getChildIterator(StoreElementDTO element)
		{
			// Children come from StoreElementDTOIterator, which silently skips ids that cannot be
			// loaded or that read as null (for example children without a release version).
			return new StoreElementDTOIterator(element, _revisionId, _release);
		}
	}



	/**
	 * Rewrites one parsed node in place during a store version conversion; the context gives
	 * access to managers, the project id and the repository file being converted, so a converter
	 * can write extra files at that file's revision.
	 */
	interface Converter
	{
		void convert(final StoreNode node, final ConverterContext ctx);
	}



	static final class StoreVersion8Converter implements Converter
	{
		private static final String UNIQUEDESCRIPTION = "uniquedescription";

		/**
		 * Only GCA_PAGE nodes carrying "uniquedescription" change: its value moves to "name" and
		 * the old attribute is dropped, so uniquedescription="start" becomes name="start". Any
		 * existing "name" value is overwritten.
		 */
		@Override
		public void convert( final StoreNode node, final ConverterContext ctx )
		{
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
	/**
	 * Attributes that revert copies from the current element rather than from the old revision, so
	 * identity, release state, uid and workflow color and tasks survive a revert.
	 */
	private static final List<String> ATTRIBUTES_TO_KEEP_ON_REVERT = Arrays.asList("id", "releaseRevision", "releasedby", "uid", "color", "tasks");
	/**
	 * Attributes that revert never copies from the old revision. Because "color" and "tasks" are
	 * also in the keep list they still come from the current element; only "writeLock" ends up
	 * dropped.
	 */
	private static final List<String> ATTRIBUTES_TO_REMOVE_ON_REVERT = Arrays.asList("color", "tasks", "writeLock");
	/**
	 * Stripped from the element restored by restore(), so workflow color, tasks and write lock of
	 * the deleted state do not return with it.
	 */
	private static final List<String> ATTRIBUTES_TO_REMOVE_ON_RESTORE = Arrays.asList("color", "tasks", "writeLock");
	/**
	 * Release markers that restore() removes only when the restored element is not reachable in
	 * the release tree at the restore revision.
	 */
	private static final List<String> ATTRIBUTES_TO_REMOVE_ON_RESTORE_IF_NOT_IN_RELEASE_STORE = Arrays.asList("releaseRevision", "releasedby");
	/**
	 * Version written into the version marker file after conversion; getRootElementId writes the
	 * literal 15 for a freshly created store, so both must change together.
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

	/**
	 * Store type enum parsed from the store type name; it decides whether a template id cache
	 * exists, whether release is supported, and the type recorded in element infos and events.
	 */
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

	/**
	 * Maps each uid type to its reference name validator; filled only by
	 * addValidator(ReferenceNameValidator). Uid lookups, changeUid and uid removal call get() on
	 * it and expect the validator for that uid type to be registered already.
	 */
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
		// Default LRU size for the current-element cache; the server property DTO_LRU_SIZE
		// replaces it only when it is a positive number, so 0 or a missing property keeps 5120.
		int lruSize = 5120;
		final int property = host.getManager(ServerManager.class).getIntProperty("DTO_LRU_SIZE");
		if (property > 0)
		{
			lruSize = property;
		}
		_currentElementCache = Cache.Factory.create(lruSize);
		_cacheSync = Synchronizer.create();

		// The repository file types for this store kind are resolved once here; every later read
		// and write of XML, parent and child files uses these fields.
		final EnumMap<StoreUtil.StoreTypes, Type> storeTypes = StoreUtil.getStoreTypes(_storeType);
		_xmlType = storeTypes.get(StoreUtil.StoreTypes.NODE_XML);
		_parentType = storeTypes.get(StoreUtil.StoreTypes.PARENT);
		_releaseParentType = storeTypes.get(StoreUtil.StoreTypes.RELEASE_PARENT);
		_childsType = storeTypes.get(StoreUtil.StoreTypes.CHILDS);
		_releaseChildsType = storeTypes.get(StoreUtil.StoreTypes.RELEASE_CHILDS);

		// The access store holder exists before any element is loaded because clearElementCache,
		// called from version conversion, clears it.
		_accessStores = new AccessStoreHolder();
		try
		{
			// Opens the per-thread event and refresh queue for construction; it is closed by
			// fireInitialEvents, so fireInitialEvents must run after construction on the same
			// thread, or the queued events are never fired.
			this.useRefreshQueue();
			final Revision rev = _repositoryManager.getLatestRevision(_projectId);
			// Resolving the root id may create an empty store in revision 1; it must precede the
			// version check because several converters read _rootId.
			_rootId = getRootElementId(rev.getId());
			// Conversion runs before the root DTO is cached, and on conversion it clears the
			// element cache in its finally block, so the cache starts from converted data.
			this.checkAndUpdateVersion();
			try
			{
				// Loads the root at the latest revision and seeds the cache with it; a missing
				// root here is treated as a broken store and turned into IllegalStateException.
				final StoreElementDTO root = this.loadStoreElement(_repositoryManager, null, rev.getId(), _rootId);
				updateCurrentElementCache(root); // initialize root-element
			}
			catch (final ElementNotFoundException e)
			{
				throw new IllegalStateException("Root element not found!", e);
			}
			// The validator set is created empty at the end of construction; validators are
			// registered afterwards through addValidator, so construction and conversion run
			// without validation.
			_validators = new HashSet<Validator>();
		}
		catch (final IOException e)
		{
			// Any repository IOException during construction, including from conversion, ends
			// construction with a DataAccessException naming the store and project.
			throw new DataAccessException("couldn't initialize store '" + storeType +
					"' of project " + projectId, e);
		}
		// Built last because it walks the whole working copy from the root, which requires the
		// root id and the converted data to be in place.
		_templateIdCache = createTemplateIdCache();
	}

	private TemplateIdCache createTemplateIdCache()
	{
		// Only template stores get an id cache; for every other store type the field stays null
		// and getElementId falls back to a full tree search.
		if (_type == de.galbevo.firstspirit.access.store.Store.Type.TEMPLATESTORE)
		{
			try
			{
				// The cache is filled from a depth-first walk of the working copy (revision -1)
				// from the root.
				return new TemplateIdCache(_projectId, this, new RecursiveStoreIterator(getRootElementId(), -1, false),
						_host.getManager(ProjectManager.class));
			}
			catch (ElementNotFoundException e)
			{
				// A missing root only disables the cache (null is returned) instead of failing
				// construction.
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
		// Closes the queue opened in the constructor; STORE_LOADED is fired directly just before,
		// so it reaches listeners ahead of any events queued during construction, which are
		// flushed here.
		this.unuseRefreshQueue();
	}

	/**
	 * Checks and updates repository version in case the current is older than the reference version
	 *
	 * @throws java.io.IOException
	 */
	void checkAndUpdateVersion() throws IOException
	{
		// The version is stored as a decimal string in the version file with id 0; with no such
		// file the version stays 0, which the conversion path below rejects.
		final Type typeVersion =
				StoreUtil.getStoreTypes(_storeType).get(StoreUtil.StoreTypes.VERSION);
		de.galbevo.storage.File versionFile = _repositoryManager.getLatestFile(_projectId, typeVersion, 0);
		int version = 0;
		if (versionFile != null)
		{
			version = Integer.parseInt(_repositoryManager.getContentString(
					_projectId, versionFile.getRevisionId(), versionFile.getType(), versionFile.getId()));
		}
		// Any mismatch enters the conversion path, including a marker above STORE_VERSION; then no
		// step matches and only the marker is rewritten to STORE_VERSION.
		if (version != STORE_VERSION)
		{
			// A read-only repository cannot be converted, so loading fails with
			// UnsupportedOperationException instead of running on old-format data.
			if (_repositoryManager.isReadonly())
			{
				final String message = "Unable to convert " + _storeType + " of project "
						+ _projectId + " from version " + version + " to " + STORE_VERSION +
						", repository is read only!";
				Logging.logFatal(message, LOGGER);
				throw new UnsupportedOperationException(message);
			}
			ServerLogging.setProjectInfo(_projectId);
			// Metadata modification is switched off while converters rewrite files and switched
			// back on in the finally block, even when a step throws.
			_repositoryManager.toggleMetaDataModification(_projectId, false);
			try
			{
				Logging.logInfo("Converting " + _storeType + " of project " + _projectId + " from version " +
						version + " to " + STORE_VERSION, LOGGER);
				final Revision latestRevision = _repositoryManager.getLatestRevision(_projectId);

				// sequentially switch between the versions and execute the necessary converters
				if (version <= 0)
				{
					// Reached for a missing marker (0) or a negative value; the finally block
					// still restores metadata modification and clears the cache.
					throw new UnsupportedOperationException("repository version " + version
							+ " not supported - store=" + _storeType + ", project=" + _projectId);
				}
				// Steps are cumulative: a store at version 1 runs the version 2, 3 and 4 steps in
				// that order, then the later ones; the local version variable is not updated
				// between steps.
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

				// Picks the tag set for the version 7 converter: version 4 checks six tags,
				// version 5 only SCRIPT and FORMATTEMPLATE, and versions 1 to 3 and 6 only
				// FORMATTEMPLATE, since the variable still holds the old value after earlier
				// steps.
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
					// convertToStoreVersion acts only when the given store type equals this
					// store's type, so in other stores this call does nothing.
					convertToStoreVersion( StoreManager.GLOBAL_STORE, latestRevision, 8,
							Collections.singleton("GCA_PAGE"), new StoreVersion8Converter() );
				}

				if ( version < 10 )
				{
					// The flag runs the version 9 part only for stores older than 9; a store at
					// version 9 gets only the version 10 LANG cleanup.
					convertToStoreVersion( StoreManager.TEMPLATE_STORE, latestRevision, 10,
							Collections.singleton("SCRIPT"), new StoreVersion9and10Converter( version < 9 ) );
				}

				if (version < 11)
				{
					// Unlike most steps, version 11 runs for every store type; it assigns a uid to
					// the store root.
					Logging.logInfo("Converting " + _storeType + " of project '" + _projectId +
							" to version " + 11, LOGGER);
					convertToStoreVersion11(latestRevision);
				}

				// Versions 12 and 13 touch only the global store; version 12 ensures a URLSETTINGS
				// child and version 13 puts it into the root's release child list.
				if (version < 12 && _storeType.equals(StoreManager.GLOBAL_STORE))
				{
					convertGlobalStoreToVersion12(latestRevision.getId());
				}

				if (version < 13 && _storeType.equals(StoreManager.GLOBAL_STORE))
				{
					convertGlobalStoreToVersion13(latestRevision.getId());
				}

				// Version 14 removes the MAPPINGS node from the template store root at the latest
				// revision; version 15 then removes its id from older child list contents.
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
				// Converters write repository files directly, bypassing the cache, so cached DTOs
				// may be stale and are dropped together with the access stores.
				clearElementCache();
				ServerLogging.resetProjectInfo();
			}
		}
	}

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
			// Scans every file of the project, not only this store's, and acts only on files of
			// this store's node XML type.
			Logging.logInfo(
					"Converting " + _storeType + " of project " + _projectId + " to version " + targetVersion, LOGGER );

			_repositoryManager.iterateAllFiles( _projectId, null, file ->
			{
				boolean convert = false;
				if (file.getType().equals(_xmlType))
				{
					final String xmlContent = _repositoryManager.getContentString(_projectId, file.getRevisionId(), file.getType(), file.getId());
					// Only content that is at least two characters long and starts with '<' is
					// inspected; the top-level tag name runs from the second character to the
					// first blank, '/' or '>', so "<SCRIPT id=\"3\">" gives SCRIPT.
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
						// Matching nodes are converted and written back at their own revision,
						// together with their uid mapping.
						createUidFile(xmlContent, latestRevision, file, converter);
					}
				}

				// Returning true keeps iterateAllFiles going through all files.
				return true;
			} );
		}
	}

	private void convertToStoreVersion11(Revision latestRevision) throws IOException
	{
		// Reads the root XML nearest to the given revision; without root XML there is nothing to
		// convert.
		final File rootXmlFile =
				_repositoryManager.getNearestFile(_projectId, latestRevision.getId(), _xmlType, _rootId);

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
				final long releaseRevisionId = Long.parseLong(releaseRevisionAttr);
				if (releaseRevisionId != latestRevision.getId())
				{
					// When the root was released in another revision, that revision is converted
					// first by a recursive call that reads the root XML as of the release
					// revision, so the released root gets a uid too.
					convertToStoreVersion11(_repositoryManager.getRevision(_projectId, releaseRevisionId));
				}
			}

			final UniqueAttribute ua = AccessImplUtil.UNIQUE_ATTRIBUTES.get(node.getTag());
			if (ua == null)
			{
				return;
			}

			int count = 1;
			final String uidBase = "root";
			String uid = uidBase;
			Long mapped = getIdForUid(uid, ua.getStorageType());
			// Finds a free uid: "root" first, then "root_1", "root_2" and so on, while the
			// candidate maps to an id other than the root XML file's id; null or -1 count as free.
			// If "root" maps to 17 and the root is 3, "root_1" is tried next.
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
			// An empty uid attribute is always set; a non-empty one is logged and replaced only
			// when it maps to no element (null or -1).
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

			// Writes the root XML back at the root file's revision and records the uid mapping; no
			// converter is passed.
			createUidFile(node.toXml(), latestRevision, rootXmlFile, null);
		}
	}

	private void convertGlobalStoreToVersion12(final long revisionId) throws IOException
	{
		try
		{
			final StoreElementDTO root = loadStoreElement(_repositoryManager, null, revisionId, _rootId);

			boolean urlSettingsFound = false;
			// Loads every root child at the given revision to look for a URLSETTINGS tag; the
			// first match ends the search.
			for (final long childId : root.getIdChildren())
			{
				final StoreElementDTO child = loadStoreElement(_repositoryManager, null, revisionId, childId);
				if ("URLSETTINGS".equals(child.getNode().getTag()))
				{
					urlSettingsFound = true;
					break;
				}
			}

			if (!urlSettingsFound)
			{
				// Creates a new URLSETTINGS element with an id from the id manager, with
				// releaseRevision already set to this revision.
				final long newId = ((IdManager) _host.getManager("IdManager")).getNextId();
				final StoreElementDTO elementDTO = new StoreElementDTO(_rootId, newId, Collections.<Long>emptyList(),
						"<URLSETTINGS id=\"" + newId + "\" releaseRevision=\"" + revisionId + "\"/>");
				// The id is appended to the root's child list before the root is saved, and
				// saveElement also writes the child list file.
				root.getIdChildren().add(newId);

				saveElement(revisionId, elementDTO);

				saveParent(false, revisionId, elementDTO.getId(), _rootId);
				// Both the current and the release parent of the new node point to the root, so it
				// is in the release tree at once.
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

			if (urlSettings != null)
			{
				// URLSETTINGS exists -> add id to release children

				final List<Long> releaseChildren = getReleaseChildren(
						_repositoryManager, null, revisionId, root.getId(), null, null).getKey();

				if (!releaseChildren.contains(urlSettings.getId()))
				{
					releaseChildren.add(urlSettings.getId());
					// save the release children directly
					saveChildren(true, revisionId, getContentMetaData(revisionId, root),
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
			// The root's child list itself is searched and later modified, so MAPPINGS is removed
			// from the same list that is saved.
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
				idChildren.remove(mappings.getId());
				// Math.max keeps the revision at least 1 when the root DTO carries a revision of 0
				// or less; the child list is written without content metadata.
				saveChildren(false, Math.max(1, root.getRevisionId()), null, root.getId(), idChildren);

				List<Long> releaseChildren = getReleaseChildren(
						_repositoryManager, null, revisionId, root.getId(), null, null).getKey();
				// The release child list is rewritten only when MAPPINGS was actually in it.
				if (releaseChildren.remove(mappings.getId()))
				{
					saveChildren(true, revisionId, null, root.getId(), releaseChildren);
				}
				// Setting both parents to -1 detaches MAPPINGS from the current and release trees;
				// both DTOs are then evicted because their files changed behind the cache.
				saveParent(false, Math.max(1, mappings.getRevisionId()), mappings.getId(), (long) -1);
				saveParent(true, Math.max(1, mappings.getReleaseRevisionId()), mappings.getId(), (long) -1);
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

	static class ConverterContext {
		private final ManagerProvider _managerProvider;
		private final long _projectId;
		private final File _file;

		/**
		 * Bundles the manager provider, project id and converted file for one convert call;
		 * createUidFile builds a new context per file.
		 */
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

	static void storeVersion15_remove_mappings_node_from_history(ServerRepositoryManager repositoryManager, long projectId, long rootId) throws IOException {
		// Works on the template store root only: the same listener runs over the history of the
		// root's child list file and then of its release child list file.
		EnumMap<StoreUtil.StoreTypes, Type> storeTypes = StoreUtil.getStoreTypes(StoreManager.TEMPLATE_STORE);
		Type childType = storeTypes.get(StoreUtil.StoreTypes.CHILDS);
		Type releaseChildType = storeTypes.get(StoreUtil.StoreTypes.RELEASE_CHILDS);
		// the first content is the reference; the single id added by the second content is removed from all following ones
		FileContentListener fileContentListener = new FileContentListener() {
			// Listener state is shared across both passes: after the child list pass, firstIDs and
			// toRemove are already set, so the first release list content is treated like any
			// later content.
			String firstIDs;
			long toRemove = -1L;

			public boolean nextFileContent(FileContent fileContent) throws IOException {
				String idString = IoUtil.streamToString(fileContent.getInputStream(), "ASCII", true);
				if (firstIDs == null) {
					firstIDs = idString;
					return true;
				}
				// Example: first content "3,5", second "3,5,9" makes 9 the id to remove; a later
				// "3,9,5,7" is rewritten in place as "3,5,7", and contents without 9 stay
				// untouched.
				List<Long> childIDs = parseAsListOfLongs(idString);
				if (toRemove == -1L) {
					Set<Long> set = new HashSet<>(childIDs);
					set.removeAll(parseAsListOfLongs(firstIDs));
					// With zero or several extra ids the listener marks the case with
					// Long.MIN_VALUE and returns false from then on, also for the release pass.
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
				// Long.valueOf makes remove(Object) remove the id value, not the element at that
				// index.
				if (childIDs.remove(Long.valueOf(toRemove))) {
					repositoryManager.setContent(projectId, fileContent.getFile(), StoreImpl.childrenToString(childIDs));
				}
				return true;
			}

			private List<Long> parseAsListOfLongs(String s) {
				// Ids are comma-separated decimal numbers, as written by childrenToString.
				String[] split = s.split(",");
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

	private int indexOfEndOfTagName(String xmlContent) {
		// Scans from index 1 for the first tab, blank, '/', '>' or other whitespace character;
		// with none found the whole rest counts as the name. "<LINK/>" gives 5, so substring(1, 5)
		// is LINK.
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

	private void createUidFile(String xmlContent, Revision latestRevision, File file, Converter converter) throws IOException {
		// The node is parsed first, then changed in place by the optional converter, before
		// anything is written.
		StoreNode xmlNode = StoreUtil.parse(xmlContent);
		if (converter != null) {
			ConverterContext context = new ConverterContext(_host, _projectId, file);
			converter.convert(xmlNode, context);
		}
		UniqueAttribute uniqueAttribute = AccessImplUtil.UNIQUE_ATTRIBUTES.get(xmlNode.getTag());
		// The node XML and the uid mapping are written only for tags with a unique attribute whose
		// element has a parent file at the latest revision; other nodes are parsed and converted
		// but not written back.
		if (uniqueAttribute != null) {
			File parentFile = _repositoryManager.getNearestFile(_projectId, latestRevision.getId(), _parentType, file.getId());
			if (parentFile != null) {
				String parentString = _repositoryManager.getContentString(_projectId, parentFile.getRevisionId(), _parentType, parentFile.getId());
				if (parentString != null) {
					long parent = Long.parseLong(parentString);
					// only elements which are not deleted (or the root element)
					if (parent != -1L || _rootId.longValue() == xmlNode.getId()) {
						StoreElementDTO dto = new StoreElementDTO(parent, file.getId(), Collections.<Long>emptyList(), xmlNode);
						// XML and uid mapping go into the converted file's own revision, so the
						// history entry is rewritten rather than a new revision created.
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

	private void convertToStoreVersion_4() throws IOException {
		Logging.logInfo("Converting " + _storeType + " of project (ID=" + _projectId + ") to version 4", LOGGER);
		// Only the site store changes: LINK nodes become DOCLINK children embedded in the XML of
		// their DOCGROUP, and the DOCGROUP child list file is emptied.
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
								String quote = xml.substring(index + 4, index + 5);
								int endQuote = xml.indexOf(quote, index + 5);
								String idString = xml.substring(index + 5, endQuote);
								// A non-numeric id makes the link skip silently; it is then never
								// embedded.
								try {
									Long id = new Long(idString);
									StringBuilder newLinkXml = new StringBuilder(xml.length());
									newLinkXml.append('<');
									newLinkXml.append("DOCLINK");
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
					// Links are appended in the order of the DOCGROUP's child list, which gives
					// the DOCLINK children their order.
					StringTokenizer st = new StringTokenizer(childContent, ",");
					if (!st.hasMoreTokens()) {
						continue;
					}
					String docXml = docEntry.getValue();
					StringBuilder newXml = new StringBuilder(docXml.length());
					// A self-closing group such as <DOCGROUP a="1"/> is opened as <DOCGROUP a="1">
					// so links can follow, and the group is then closed with </DOCGROUP>.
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
					// The new DOCGROUP XML replaces the file at the group's own revision, and the
					// child list file at its revision is set to empty since the links now live
					// inside the XML.
					File newDocXmlFile = _repositoryManager.getCreateFile(_projectId, docXmlFile.getRevisionId(), docXmlFile.getType(), docXmlFile.getId());
					_repositoryManager.setContent(_projectId, newDocXmlFile, newXml.toString());
					Logging.logDebug("Converting docgroup ID='" + docXmlFile.getId() + "' new XML-----" + newXml.toString() + "-----", LOGGER);
					_repositoryManager.setContent(_projectId, childFile, "");
				}
			}
		}
	}

	private void convertToStoreVersion_3() throws IOException {
		Logging.logInfo("Converting " + _storeType + " of project (ID=" + _projectId + ") to version 3", LOGGER);
		List<File> templateXmls = new ArrayList<>();
		// Only the template store collects FORMATTEMPLATE XML files; for other stores the list
		// stays empty and the loop below does nothing.
		if (_storeType.equals(StoreManager.TEMPLATE_STORE)) {
			_repositoryManager.iterateAllFiles(_projectId, null, file -> {
				if (file.getType().equals(Types.TEMPLATE_STORE_NODE_XML)) {
					templateXmls.add(file);
				}
				return true;
			});
		}
		List<TemplateSetDTO> sets = _host.getManager(ProjectManager.class).getProject(_projectId).getTemplateSets();
		for (File xmlFile : templateXmls) {
			String xml = _repositoryManager.getContentString(_projectId, xmlFile.getRevisionId(), xmlFile.getType(), xmlFile.getId());
			StoreNode node = StoreUtil.parse(xml);
			if ("FORMATTEMPLATE".equals(node.getTag())) {
				// move channel contents into separate source files
				for (StoreNode child : node.getAllChilds()) {
					// Each channel child whose name equals a template set name has its non-empty
					// content moved into a FORMATTEMPLATE_SOURCE file typed by that set's id and
					// keyed by the node id, at the XML file's revision.
					if ("channel".equals(child.getTag())) {
						String channelName = child.getAttribute("name");
						for (TemplateSetDTO set : sets) {
							if (set.getName().equals(channelName)) {
								String content = child.getContent();
								if (!StringUtil.isEmpty(content)) {
									File contentFile = _repositoryManager.getCreateFile(_projectId, xmlFile.getRevisionId(), Type.createType(Types.FORMATTEMPLATE_SOURCE, set.getId()), node.getId());
									_repositoryManager.setContent(_projectId, contentFile, content);
								}
								// The channel content is cleared even when it was empty, then the
								// whole node is rewritten into the same XML file.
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

	private void convertToStoreVersion_2() throws IOException {
		Logging.logInfo("Converting " + _storeType + " of project (ID=" + _projectId + ") to version 2", LOGGER);
		List<File> oldUiFiles = new ArrayList<>();
		Collection<UniqueAttribute> uniqueAttributes = AccessImplUtil.UNIQUE_ATTRIBUTES.values();
		_repositoryManager.iterateAllFiles(_projectId, null, file -> {
			for (UniqueAttribute ui : uniqueAttributes) {
				// Finds old uid files by comparing only the numeric base type with each unique
				// attribute's storage type.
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
				// Old files hold nothing or "-1" and are keyed by the element id; the new file has
				// id 1 and holds "<elementId>\n<state>". An empty file for element 17 becomes
				// "17\n1", and "-1" becomes "17\n-".
				content = "\n1";
			} else {
				// Content with a newline is already in the new format, so running the step twice
				// does no harm.
				if (content.contains("\n")) {
					// already converted
					continue;
				}
				assert "-1".equals(content) : "Illegal ui file content: '" + content + "', " + oldFile;
				content = "\n-";
			}
			File newFile = _repositoryManager.getCreateFile(_projectId, oldFile.getRevisionId(), oldFile.getType(), 1L);
			_repositoryManager.setContent(_projectId, newFile, oldFile.getId() + content);
			// The old per-element file is deleted once the new file is written.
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
		// Both caches are dropped together; element DTOs reload on the next read and the access
		// stores rebuild on the next getAccessStore call.
		_currentElementCache.clear();
		_accessStores.clear();
	}

	private long getRootElementId(long revisionId) {
		try {
			// The root id is a decimal string in the ROOT_NODE file with id 0, read from the
			// nearest revision at or before the given one.
			Type rootType = StoreUtil.getStoreTypes(_storeType).get(StoreUtil.StoreTypes.ROOT_NODE);
			File rootFile = _repositoryManager.getNearestFile(_projectId, revisionId, rootType, 0);
			if (rootFile != null) {
				String content = _repositoryManager.getContentString(_projectId, rootFile.getRevisionId(), rootFile.getType(), rootFile.getId());
				try {
					return Long.parseLong(content);
				} catch (NumberFormatException e) {
					// An unparsable root id is only logged; the method then goes on as if no root
					// file existed.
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
			_repositoryManager.toggleMetaDataModification(_projectId, false);
			try {
				List<StoreElementDTO> elements = StoreUtil.getEmptyStore(_host, _storeType);
				// getEmptyStore returns the root as its first element; its id is written as the
				// root id.
				long rootId = elements.get(0).getId();
				rootFile = _repositoryManager.getCreateFile(_projectId, revisionId, rootType, 0);
				_repositoryManager.setContent(_projectId, rootFile, Long.toString(rootId));
				// store all folders/files
				PermissionMap permissions = new PermissionMap("");
				ProjectDTO project = _host.getManager(ProjectManager.class).getProject(_projectId);
				// The root's "perm" attribute gets entries for the project's everyone group and
				// administration group before anything is saved.
				permissions.put(project.getEveryoneGroup().getID(), 3);
				permissions.put(project.getAdministrationGroup().getID(), 2047);
				elements.get(0).getNode().setAttribute("perm", permissions.toString());
				// Each element's XML, uid mapping, child list and parent file are written, then
				// all are released with user id 0.
				for (StoreElementDTO elementDTO : elements) {
					saveElement(revisionId, elementDTO);
					saveParent(revisionId, elementDTO);
				}
				// release content after initialization
				for (StoreElementDTO elementDTO : elements) {
					// A failed initial release is logged per element and does not stop the
					// remaining releases.
					try {
						releaseElement(revisionId, elementDTO, 0);
					} catch (ElementNotFoundException e) {
						Logging.logError("initial release of '" + elementDTO.getId() + "' failed - " + e, e, LOGGER);
					}
				}
				// store version
				File file = _repositoryManager.getCreateFile(_projectId, revisionId, StoreUtil.getStoreTypes(_storeType).get(StoreUtil.StoreTypes.VERSION), 0);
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
			// Normally set by the constructor; the lazy branch only runs when _rootId is still
			// null.
			if (_rootId == null) {
				_rootId = getRootElementId(_repositoryManager.getLatestRevision(_projectId).getId());
			}
			return _rootId;
		} catch (IOException e) {
			throw new DataAccessException("couldn't get root element id!", e);
		}
	}

	private StoreElementDTO loadStoreElement(NearestFileProvider repository, Map<Type,Long> revisionInfo, long revisionId, Long id) throws ElementNotFoundException {
		try {
			File xmlFile;
			byte[] xml;
			// Starts at the requested revision and steps back while the nearest XML content is
			// empty, to the revision just before that file, down to revision 1.
			long xmlRevisionId = revisionId;
			do {
				// A missing XML file ends the search with ElementNotFoundException, with a note
				// when the requested revision is archived.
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
			// revisionInfo, when given, records for each file type the revision of the file
			// actually used; a caller passes null when it does not need this.
			if (revisionInfo != null) {
				revisionInfo.put(xmlFile.getType(), xmlFile.getRevisionId());
			}
			// Child and parent files are read at the original requested revision, not at the
			// revision where usable XML was found.
			File childsFile = repository.getNearestFile(_projectId, revisionId, _childsType, id);
			File parentFile = repository.getNearestFile(_projectId, revisionId, _parentType, id);
			long parent;
			if (parentFile != null) {
				String parentString = _repositoryManager.getContentString(_projectId, parentFile.getRevisionId(), _parentType, id);
				// A missing parent file or empty content gives parent -1, which marks a deleted
				// element (or the root).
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
			// The DTO revision is the newest of the XML, child list and parent file revisions, a
			// missing file counting as 1: XML at 10 and parent at 4 with no child file give 10.
			result.setRevisionId(max(xmlFile.getRevisionId(), getRevision(childsFile), getRevision(parentFile)));
			if (childsFile != null) {
				String childsString = _repositoryManager.getContentString(_projectId, childsFile.getRevisionId(), _childsType, id);
				if (childsString != null) {
					if (revisionInfo != null) {
						revisionInfo.put(childsFile.getType(), childsFile.getRevisionId());
					}
					// The child list is a comma-separated id list; an empty string gives no
					// children.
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
		// Both DTOs are loaded through the given file provider, each filling its own
		// type-to-revision map.
		StoreElementDTO current = loadStoreElement(repository, currentRevisionInfo, revisionId, id);
		Map<Type,Long> releaseRevisionInfo = new HashMap<>();
		StoreElementDTO release = null;
		try {
			release = loadReleaseElement(repository, releaseRevisionInfo, revisionId, current);
		} catch (ElementNotFoundException e) {
			// A missing release is only logged; the result then carries null release data.
			Logging.logInfo("StoreImpl.getElementRevisonInfo() - " + e, LOGGER);
		}
		// An element other than the root with parent -1 is reported as deleted in the working
		// copy.
		boolean isCurrentDeleted = ((id != getRootElementId()) && (current.getParent() == -1L));
		if (release != null) {
			return new ElementRevisionInfo(current, currentRevisionInfo, release, releaseRevisionInfo, isCurrentDeleted, isReachableInRelease(revisionId, id));
		}
		return new ElementRevisionInfo(current, currentRevisionInfo, null, null, isCurrentDeleted, isReachableInRelease(revisionId, id));
	}

	private long getRevision(File file) {
		// A missing file counts as revision 1, the lowest revision, so it never raises the maximum
		// in max().
		return file != null ? file.getRevisionId() : 1;
	}

	private long max(long a, long b, long c) {
		return (a > b) ? Math.max(a, c) : Math.max(b, c);
	}

	@Override
	public void setRootElementId(long revisionId, long rootId) {
		try {
			// The cached id changes before the root file is written, so it changes even when
			// writing fails.
			_rootId = rootId;
			File rootFile = _repositoryManager.getCreateFile(_projectId, revisionId, StoreUtil.getStoreTypes(_storeType).get(StoreUtil.StoreTypes.ROOT_NODE), 0);
			_repositoryManager.setContent(_projectId, rootFile, Long.toString(rootId));
		} catch (IOException e) {
			throw new DataAccessException("couldn't set root element of project " + _projectId, e);
		}
	}

	@Override
	public void importElement(long revisionId, StoreElementDTO element) {
		// Writes element XML, uid mapping, parent and child list without calling validators, then
		// queues a current-view insert event with no parent.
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

	StoreElementDTO getRootElement(boolean release) throws ElementNotFoundException {
		// Reads the working copy through _getElement, so the result is a deep copy or null when
		// release is asked and the root is not released.
		return getElement(_rootId, release);
	}

	@Override
	public StoreElementDTO getRootElement(long revisionId, boolean release) throws ElementNotFoundException {
		return getElement(revisionId, _rootId, release);
	}

	private StoreElementDTO findElement(long revisionId, long id, boolean release) throws ElementNotFoundException {
		// A negative revision means the working copy, read through the cache as a deep copy.
		if (revisionId < 0) {
			// working copy
			return _getElement(id, release, true);
		}
		return getElement(revisionId, id, release);
	}

    @Override
    public StoreElementDTO getElement(final long revisionId, final long elementId, final boolean release) throws ElementNotFoundException {
        // Negative revisions use the cached working-copy path instead of a revision read.
        if (revisionId < 0) {
            return getElement(elementId, release);
        }

        StoreElementDTO dto = _currentElementCache.get(elementId);
        // The cached DTO carries the revision of its latest change, so it equals the state at any
        // revision at or after that: cached at 50, a request for 60 uses the cache, one for 40
        // reloads from the repository without caching.
        if (dto == null || revisionId < dto.getRevisionId()) {
            dto = loadStoreElement(_repositoryManager, null, revisionId, elementId);
        } else if (!release) {
            // Current-view reads from the cache return a deep copy, so callers can change the
            // result freely.
            return dto.deepCopy();
        }

        if (release) {
            // The release DTO is built from the current one (cached or freshly loaded) and is null
            // when the element has no visible release.
            return loadReleaseElement(_repositoryManager, null, revisionId, dto);
        } else {
            return dto;
        }
    }

    /**
     * Gets the {@link StoreElementDTO} with the given <code>elementId</code>
     * and checks, if a write lock is set. If true, Long.MIN_VALUE will be returned, else the normal value of
     * {@link StoreElementDTO#getParent()}.
     *
     * @param elementId the {@link StoreElementDTO}'s id
     * @return the element's parent-id or Long.MIN_VALUE, if a write lock is set
     * @throws ElementNotFoundException
     *             if the current element is not present
     */
    long getParentIdIfNoWriteLock(final long elementId) throws ElementNotFoundException {
        // Reads the cached DTO without copying; it is only read here and must not be changed. A
        // writeLock of "1" is set by updateWorkflowData.
        StoreElementDTO dto = _getElement(elementId, false, false);

        if ("1".equals(dto.getNode().getAttribute("writeLock"))) {
            return Long.MIN_VALUE;
        }

        return dto.getParent();
    }

    /**
     * Returns the id of the parent element of the element with the element id "elementId".
     * This should be the same value as the result of the call {@code getParentIdIfNoWriteLock(elementId)} if
     * there is no write lock for this element.
     *
     * @return the parent id for current view
     */
    long getParentId(final long elementId) throws ElementNotFoundException {
        return _getElement(elementId, false, false).getParent();
    }

    /**
     * Gets the most recent revision id of the data of one element
     *
     * @param elementId
     *            the element
     * @return the revision id
     * @throws ElementNotFoundException
     *             if the current element is not present
     */
    long getRevisionId(final long elementId) throws ElementNotFoundException {
        return _getElement(elementId, false, false).getRevisionId();
    }

    /**
     * Gets the most recent revision id of the data of one release element
     *
     * @param elementId
     *            the element
     * @return the revision id
     * @throws ElementNotFoundException
     *             if the current element is not present
     */
    long getReleaseRevisionId(final long elementId) throws ElementNotFoundException {
        return _getElement(elementId, false, false).getReleaseRevisionId();
    }

    StoreElementDTO getElement(final long elementId, final boolean release) throws ElementNotFoundException {
        // always be on the safe side and return a copy
        return _getElement(elementId, release, true);
    }

    /**
     * Gets the StoreElement with the given id.
     * Be careful if you pass <code>false</code> to copy! In this case you receive the original StoreElement which must not
     * be modified!
     *
     * @param elementId
     *            the element id for which the element should be gathered
     * @param release
     *            true if the release version of the element is requested
     * @param copy
     *            if true a copy is returned because any modification on the returned object without a setElement call
     *            causes inconsistencies!
     * @return the requested element
     */
    private StoreElementDTO _getElement(final long elementId, final boolean release, final boolean copy) throws ElementNotFoundException {
        try {
            Revision loadRevision = null;
            // On a cache miss the element is loaded at the latest revision and cached before any
            // release lookup uses it.
            StoreElementDTO dto = _currentElementCache.get(elementId);
            if (dto == null) {
                loadRevision = _repositoryManager.getLatestRevision(_projectId);
                dto = loadStoreElement(_repositoryManager, null, loadRevision.getId(), elementId);
                updateCurrentElementCache(dto);
            }
            // The release DTO is derived from the cached current DTO and the latest revision; null
            // means the element was never released or is unreachable in release.
            if (release) {
                loadRevision = loadRevision == null ? _repositoryManager.getLatestRevision(_projectId) : loadRevision;
                dto = loadReleaseElement(_repositoryManager, null, loadRevision.getId(), dto);
                if (dto == null) {
                    // no release, by design no data
                    return null;
                }
            }

            if (!copy) { // first release, then (possible) copy for performance
                return dto;
            }
            // The deep copy protects the cache from callers changing the DTO; copy false is for
            // read-only internal use.
            return dto.deepCopy();
        } catch (final IOException e) {
            throw new DataAccessException("couldn't get element " + elementId +
                    (release ? " (release)" : " (current)"), e);
        }
    }

    /**
     * @see de.galbevo.firstspirit.access.store.Store#getStoreIterator()
     */
    @Override
    public Iterable<StoreElementDTO> getStoreIterator() {
        return getStoreIterator(_rootId);
    }

    Iterable<StoreElementDTO> getStoreIterator(final long rootId) {
        // Each iterator() call starts a new depth-first walk, so the Iterable can be iterated
        // several times; a missing start element becomes IllegalStateException.
        return () -> {
            try {
                return new RecursiveStoreIterator(rootId, -1L, false);
            } catch (ElementNotFoundException e) {
                throw illegalState(e);
            }
        };
    }

    Iterable<Long> getChildrenIdIterator(final long id, final boolean includeRoot) {
        // The id walk reads uncopied cached DTOs and never builds DTO copies; includeRoot false
        // leaves the start id out.
        return () -> new RecursiveStoreIdIterator(id, includeRoot);
    }

    private boolean updateCurrentElementCache(final StoreElementDTO elementDto) {
        final long id = elementDto.getId();
        // Locking per id keeps check and set atomic for one element while other ids proceed.
        synchronized (_cacheSync.get(id)) {
            final StoreElementDTO cachedDto = _currentElementCache.get(id);
            // Stores a deep copy unless the cache already holds a newer revision: cached 12 and
            // incoming 11 is rejected and returns false, equal revisions replace the entry.
            if (cachedDto == null || elementDto.getRevisionId() >= cachedDto.getRevisionId()) {
                _currentElementCache.set(id, elementDto.deepCopy());
                return true;
            }
            return false;
        }
    }

    private IllegalStateException illegalState(final Exception ex) {
        // The message always speaks of the root element, whatever id the iterator started from.
        final String message = "Store " + _storeType + " in project " + _projectId + " has no root element!";
        Logging.logError(message, LOGGER);
        return new IllegalStateException(message, ex);
    }

    private StoreElementDTO loadReleaseElement(final NearestFileProvider repository, final Map<Type, Long> revisionInfo, final long requestRevisionId, final StoreElementDTO currentDto) throws ElementNotFoundException {
        long releaseRevisionId = currentDto.getReleaseRevisionId();
        // A releaseRevision of -1 means never released; no release DTO exists then.
        if (releaseRevisionId == -1) {
            return null;
        }

        // The XML of the element as of its release revision; null when that revision is not in the
        // project.
        final StoreElementDTO xmlReleaseDto = loadXmReleaseElement(repository, revisionInfo, currentDto);
        if (xmlReleaseDto == null) {
            return null;
        }

        final long id = currentDto.getId();
        try {
            // Release parent encoding: a positive id is the release parent and the element is
            // reachable, -1 means no release or deleted in release, and a value below -1 is the
            // negated parent id of a released but unreachable element.
            final Pair<Long, Long> parentId2revisionId = getReleaseParent(repository, revisionInfo, requestRevisionId, id, currentDto, xmlReleaseDto);
            final long parent = parentId2revisionId.getKey();

            if (parent < -1) { // -1 is fine as no-release-marker
                return null;
            }

            final Pair<List<Long>, Long> childrenIds2RevisionId = getReleaseChildren(repository, revisionInfo, requestRevisionId, id, currentDto, xmlReleaseDto);
            final List<Long> idChildren = childrenIds2RevisionId.getKey();

            // Combines the release XML node (copied), the release parent and the release children;
            // its revision is the newest of the three sources.
            final StoreElementDTO result = new StoreElementDTO(parent, currentDto.getId(), idChildren, xmlReleaseDto.getNode().deepCopy());
            result.setRevisionId(max(
                    xmlReleaseDto.getRevisionId(),
                    childrenIds2RevisionId.getValue(),
                    parentId2revisionId.getValue()
            ));
            return result;
        } catch (final IOException e) {
            throw new DataAccessException("couldn't load release store-element " + id + ", revision " +
                    requestRevisionId, e);
        }
    }

    Pair<List<Long>, Long> getReleaseChildren(final NearestFileProvider repository, final Map<Type, Long> revisionInfo, final long requestRevisionId, final long elementId, StoreElementDTO currentDto, StoreElementDTO xmlReleaseDto) throws IOException, ElementNotFoundException {
        final String childsString;
        File childsFile;
        long loadRevisionId = -1;

        final List<Long> idChildren = new ArrayList<Long>();
        // The release child list file is read under the element's read lock, which saveChildren
        // takes as a write lock, so a reader never sees a half-written list.
        final Lock readLock = _releaseFilesSynchronizer.readLock(elementId);
        try {
            childsFile = repository.getNearestFile(_projectId, requestRevisionId, _releaseChildsType, elementId);
            childsString = childsFile != null ? _repositoryManager.getContentString(_projectId, childsFile.getRevisionId(), _releaseChildsType, elementId) : null;
        } finally {
            readLock.unlock();
        }
        // A missing file or null content is treated alike; an empty string is an empty list with
        // that file's revision.
        if (childsString != null) {
            if (revisionInfo != null) {
                revisionInfo.put(childsFile.getType(), childsFile.getRevisionId());
            }
            final StringTokenizer st = new StringTokenizer(childsString, ",");
            while(st.hasMoreTokens()) {
                idChildren.add(Long.parseLong(st.nextToken()));
            }

            loadRevisionId = getRevision(childsFile);
        } else {
            // Without a release child file the children come from the release XML version's
            // current child list, loading the current DTO and its release XML first when the
            // caller gave none.
            if(xmlReleaseDto == null) {
                if(currentDto == null) {
                    currentDto = getElement(requestRevisionId, elementId, false);
                }
                if (currentDto.getReleaseRevisionId() > -1) {
                    try {
                        xmlReleaseDto = loadXmReleaseElement(repository, revisionInfo, currentDto);
                    } catch (ElementNotFoundException e) {
                        xmlReleaseDto = null;
                    }
                } else {
                    xmlReleaseDto = null;
                }

                // Revision fallback is the release XML's revision, or 1 when there is none; when
                // the caller supplied xmlReleaseDto and no file exists, the revision stays -1.
                loadRevisionId = xmlReleaseDto != null ? xmlReleaseDto.getRevisionId() : 1;
            }
            if(xmlReleaseDto != null) {
                idChildren.addAll(xmlReleaseDto.getIdChildren());
            }
        }

        return Pair.create(idChildren, loadRevisionId);
    }

    Pair<Long, Long> getReleaseParent(final NearestFileProvider repository, final Map<Type, Long> revisionInfo, final long requestRevisionId,
                                              final long elementId, StoreElementDTO currentDto, StoreElementDTO xmlReleaseDto) throws IOException, ElementNotFoundException {
        final String parentString;
        File parentFile;
        long loadRevisionId= 1L;

        // Read under the element's release read lock, matching the write lock saveParent takes
        // when writing release parents.
        final Lock readLock = _releaseFilesSynchronizer.readLock(elementId);
        try {
            parentFile = repository.getNearestFile(_projectId, requestRevisionId, _releaseParentType, elementId);
            parentString = parentFile != null ? _repositoryManager.getContentString(_projectId, parentFile.getRevisionId(), _releaseParentType, elementId) : null;
        } finally {
            readLock.unlock();
        }

        long parent;
        if(parentFile != null) {
            // An existing but empty release parent file means no release, with revision 1.
            if (StringUtil.isEmpty(parentString)) {
                parent = -1;//no release for this element
            } else {
                if (revisionInfo != null) {
                    revisionInfo.put(parentFile.getType(), parentFile.getRevisionId());
                }
                parent = Long.parseLong(parentString);

                loadRevisionId = getRevision(parentFile);
            }
        } else {
            // Without a release parent file, the parent comes from the current parent stored at
            // the release revision, loaded on demand; with no release at all the result is parent
            // -1 and revision -1.
            if(xmlReleaseDto == null) {
                if(currentDto == null) {
                    currentDto = getElement(requestRevisionId, elementId, false);
                }
                if (currentDto.getReleaseRevisionId() > -1) {
                    try {
                        xmlReleaseDto = loadXmReleaseElement(repository, revisionInfo, currentDto);
                    } catch (ElementNotFoundException e) {
                        xmlReleaseDto = null;
                    }
                } else {
                    xmlReleaseDto = null;
                }
            }
            parent = xmlReleaseDto != null ? xmlReleaseDto.getParent() : -1;//no release for this element
            loadRevisionId = xmlReleaseDto != null ? xmlReleaseDto.getRevisionId() : -1L;
        }

        return Pair.create(parent, loadRevisionId);
    }

    private StoreElementDTO loadXmReleaseElement(NearestFileProvider repository, Map<Type, Long> revisionInfo, StoreElementDTO currentDto) throws ElementNotFoundException {
        long releaseRevisionId = currentDto.getReleaseRevisionId();
        // Callers check for -1 first; reaching this with an unreleased element is an illegal
        // state.
        if (releaseRevisionId == -1) {
            throw new IllegalStateException("missing release revision attribute (project="+_projectId+", id="+currentDto.getId());
        }
        // Release and current are the same revision, so the current DTO itself is returned, not a
        // copy.
        if(releaseRevisionId == currentDto.getRevisionId()) {
            return currentDto;
        }

        try {
            // Check if project contains the desired revision, if not return null
            try {
                // getRevision throws IllegalArgumentException for a revision the project does not
                // have, which is turned into null here.
                _repositoryManager.getRevision(_projectId, releaseRevisionId);
            } catch (IllegalArgumentException e) {
                return null;
            }

            StoreElementDTO xmlReleaseDto = loadStoreElement(repository, revisionInfo, releaseRevisionId, currentDto.getId());

            return xmlReleaseDto;
        } catch (IOException e){
            throw new DataAccessException("couldn't get released element "+currentDto.getId(),e);
        }
    }

    @Override
    public StoreElementDTO getElement(final long revisionId, final String uid,
                                      final IDProvider.UidType uidType, final boolean release) throws ElementNotFoundException {
        try {
            // The validator for the uid type is needed only on the working copy path, for its
            // uid-to-id cache.
            final ReferenceNameValidator referenceNameValidator = _type2referenceNameValidator.get(uidType);

            final long loadRevisionId;
            if (revisionId < 0) {
                loadRevisionId = _repositoryManager.getLatestRevision(_projectId).getId();
                {
                    // Use the cache to get the ID of the element
                    final Long id = referenceNameValidator.getIdForUid(uid);
                    // Fast path: the validator's cached id is loaded and used only when that
                    // element still carries the same uid; otherwise the uid mapping files are
                    // searched.
                    if (id != null) {
                        // Making sure are on the right path...
                        final StoreElementDTO dto = getElement(loadRevisionId, id, release);
                        if (dto == null) {
                            throw new ElementNotFoundException(getType() + " " + uidType + ' ' + uid + " (" +
                                    (release ? "release" : "current") + ", rev=" + loadRevisionId + ')');
                        }
                        final UniqueAttribute uniqueAttribute = getUniqueAttribute(dto);
                        assert (uniqueAttribute != null);

                        if (uid.equals(uniqueAttribute.getUid(dto))) {
                            return dto;
                        }
                        // Maybe the wrong element was loaded, do the full search...
                    }
                }
            } else {
                loadRevisionId = revisionId;
            }

            // Looks up the id from the uid mapping file at the chosen revision; an unknown or
            // ignored uid throws ElementNotFoundException.
            final long id = getIdByUniqueIdentifier(loadRevisionId, uid, uidType);
            // Only a working-copy lookup refreshes the validator cache, since an id found in an
            // older revision may belong to another element now.
            if (revisionId < 0) {//only update id cache with most up to date revision - in any other case this 'old' id might be wrong...
                //the cache might need to be updated (e.g. when renaming lots of objects)...
                referenceNameValidator.addUid(uid, id);
            }
            final StoreElementDTO dto = getElement(loadRevisionId, id, release);
            // Null happens when release is requested and the element has no visible release.
            if (dto == null) {
                throw new ElementNotFoundException(getType() + " " + uidType + ' ' + uid + " (" +
                        (release ? "release" : "current") + ", rev=" + loadRevisionId + ')');
            }
            final UniqueAttribute uniqueAttribute = getUniqueAttribute(dto);
            assert(uniqueAttribute != null);

            // Final check that the loaded element really carries the requested uid, so a stale
            // mapping is not returned.
            if (!uid.equals(uniqueAttribute.getUid(dto))) {
                throw new ElementNotFoundException(getType() + " " + uidType + ' ' + uid + " (" +
                        (release ? "release" : "current") + ", rev=" + loadRevisionId + ')');
            }
            return dto;
        } catch (final IOException e) {
            throw new DataAccessException("couldn't get element by uid '" + uid + "' (" + uidType + ", " +
                    (release ? "release" : "current") + ')', e);
        }
    }

    public long getElementId(final String attributeName, final String attributeValue, final boolean release) throws ElementNotFoundException {
        // Revision -1 searches the working copy.
        return getElementId(-1, attributeName, attributeValue, release);
    }

    Pair<long[], long[]> getTemplateIds() {
        if (_templateIdCache != null) {
            return _templateIdCache.dump();
        }

        // Stores without a template id cache report two empty arrays.
        return Pair.create(new long[0], new long[0]);
    }

    public long getElementId(final long revisionId, final String attributeName, final String attributeValue, final boolean release) throws ElementNotFoundException {
        // Only attributes supported by the template id cache are looked up there; a miss falls
        // back to the full search.
        if (_templateIdCache != null && _templateIdCache.isAttributeSupported(attributeName)) {
            final Long nodeId = _templateIdCache.getNodeId(attributeValue);
            if (nodeId != null) {
                return nodeId.longValue();
            }
            // otherwise fallback to search
        }

        return loadElement(revisionId, attributeName, attributeValue, release).getId();
    }

    private StoreElementDTO loadElement(final long revisionId, final String attributeName, final String attributeValue, final boolean _release) throws ElementNotFoundException {
        final StoreElementDTO root = getRootElement(revisionId, _release);
        // Null happens for a release search when the root has no release; the NullPointerException
        // names store, project and revision.
        if (root == null) {
            throw new NullPointerException("cannot load " + _storeType + " root node, project= " + _projectId + ", revision=" + revisionId);
        }
        if (root.getNode().hasAttribute(attributeName) && root.getNode().getAttribute(attributeName).equals(attributeValue)) {
            return root;
        }

        // Depth-first search in the requested revision and view; the first element with the exact
        // attribute value wins, so with duplicates the one met first in child list order is
        // returned.
        for (StoreElementDTO dto : new RecursiveStoreIterator(_rootId, revisionId, _release)) {
            if (dto.getNode().hasAttribute(attributeName) && dto.getNode().getAttribute(attributeName).equals(attributeValue)) {
                return dto;
            }
        }

        // we fail over. Lets collect some info
        final StringBuilder sb = new StringBuilder();

        sb.append("Element with attribute ").append(attributeName).append("='").append(attributeValue).append("'").append(
                " not found for revision ").append(revisionId).append(" (current ").append(_storeType).append(')');

        if (isArchivedRevision(revisionId)) {
            sb.append(", revision ").append(revisionId).append(" is archived!");
        }

        // The exception carries id -1 because no element was identified.
        throw new ElementNotFoundException(getProjectId(), getType(), -1, false, sb.toString());
    }

    @Override
    public StoreElementDTO updateWorkflowData(final long revisionId, final long elementId,
                                              final long task, final boolean workflowLock, final String wfColor) throws ElementNotFoundException {
        useRefreshQueue();
        try {
            final StoreElementDTO element = getElement(elementId, false);
            // Null color removes the attribute, task -1 removes "tasks", and the lock flag sets or
            // removes writeLock "1".
            if (wfColor != null) {
                element.getNode().setAttribute("color", wfColor);
            } else {
                element.getNode().removeAttribute("color");
            }
            if (task == -1) {
                element.getNode().removeAttribute("tasks");
            } else {
                element.getNode().setAttribute("tasks", String.valueOf(task));
            }
            if (workflowLock) {
                element.getNode().setAttribute("writeLock", "1");
            } else {
                element.getNode().removeAttribute("writeLock");
            }
            // An element whose release equals its latest change keeps that state: releaseRevision
            // moves to the new revision together with the revision id, so release reads still take
            // this XML.
            if (element.getReleaseRevisionId() == element.getRevisionId()) {
                element.getNode().setAttribute("releaseRevision", Long.toString(revisionId));
            }
            element.setRevisionId(revisionId);

            // Only the XML is written; parent and child lists are unchanged by workflow data.
            saveStoreElementXml(revisionId, element);
            // A false result means the cache holds a newer revision than this change; the workflow
            // XML is saved anyway and the mismatch is only logged.
            if (!updateCurrentElementCache(element)) {
                Logging.logWarning("Workflow state for out-dated element changed (store=" + _type + ", elementId=" + elementId +
                        ", revisionId=" + revisionId + ", taskId=" + task + ", workflowElementDTO=" + element + ", currentElementDTO=" +
                        _currentElementCache.get(elementId) + ')', LOGGER);
            }

            elementChanged(element);
            return element;
        } catch (final IOException e) {
            throw new DataAccessException("couldn't update workflow state for element " + elementId + ", revision " + revisionId, e);
        } finally {
            unuseRefreshQueue();
        }
    }

    @Override
    public StoreElementDTO setElement(final long revisionId, final StoreElementDTO changedElement, final boolean createModifiyOperation) {
        useRefreshQueue();
        try {
            final StoreElementDTO oldElement = getElement(changedElement.getId(), false);
            try {
                // Validators may reject the change by throwing; every failure after this point
                // calls updateFailed before the exception leaves.
                beforeUpdate(oldElement, changedElement, revisionId);

                // The old uid mapping is invalidated before the new XML and new mapping are
                // written, so a renamed element frees its old uid at this revision.
                invalidateOldUniqueIdentifier(revisionId, oldElement, changedElement);
                changedElement.setRevisionId(revisionId);

                if(createModifiyOperation) {
                    final RevisionOperationImpl<?> operation = _repositoryManager.getRevisionOperation(getProjectId(), revisionId);
                    ModifyOperationImpl modifyOperation = null;
                    // A revision without an operation gets a new modify operation; an existing
                    // modify operation is extended, and any other operation type records nothing.
                    if (operation == null) {
                        modifyOperation = new ModifyOperationImpl();
                        _repositoryManager.setRevisionOperation(getProjectId(), revisionId, modifyOperation, false);
                    } else if (operation.getType() == RevisionOperation.OperationType.MODIFY) {
                        modifyOperation = (ModifyOperationImpl) operation;
                    }

                    if(modifyOperation != null) {
                        final BasicElementInfo root = modifyOperation.getModificationRootElement();

                        final BasicElementInfoImpl elementInfo = new BasicElementInfoImpl(_type,
                                changedElement.getNode().getTag(),
                                changedElement.getId(),
                                StoreUtil.getUid(changedElement),
                                revisionId);
                        // The first element added to a modify operation without a root becomes its
                        // root.
                        modifyOperation.addModifiedElement(elementInfo, root == null);//first call is root if there has been no prior root
                    }
                }

                saveStoreElementXml(revisionId, changedElement);

                // The child list file is rewritten only when the list really changed.
                if (!oldElement.getIdChildren().equals(changedElement.getIdChildren())) {
                    saveChildren(false, revisionId, getContentMetaData(revisionId, changedElement), changedElement.getId(), changedElement.getIdChildren());
                }

                saveUniqueIdentifier(revisionId, changedElement);

                afterUpdate(oldElement, changedElement);

                updateCurrentElementCache(changedElement);
            } catch (final RuntimeException e) {
                updateFailed(oldElement, changedElement, revisionId);
                throw e;
            } catch (final IOException e) {
                updateFailed(oldElement, changedElement, revisionId);
                throw new DataAccessException("couldn't set element " + changedElement.getId() + ", revision " + revisionId, e);
            }

            // Queued only after the update succeeded; the events fire when the outermost operation
            // ends.
            elementChanged(changedElement);
            return changedElement;
        } catch (ElementNotFoundException e) {
            // A missing old element cannot happen for a valid id, so it is turned into
            // IllegalStateException.
            throw new IllegalStateException("could not load old element to validate update",e);
        } finally {
            unuseRefreshQueue();
        }
    }

    private final class RecursiveStoreIdIterator extends DepthFirstIterator<Long> {
        RecursiveStoreIdIterator(final long id, final boolean includeRoot) {
            super(id);
            if (!includeRoot) {
                // Consumes the start id immediately when the root is excluded.
                this.next(); // skip the root element
            }
        }

        @Override
        protected Iterator<Long> getChildIterator(final Long id) {
            try {
                // Reads uncopied cached DTOs; an element that cannot be loaded yields null here.
                return _getElement(id, false, false).getIdChildren().iterator();
            } catch (ElementNotFoundException e) {
                return null;
            }
        }
    }

  String changeUid(final long revisionId, final long id, final String newUid) throws ElementNotFoundException, IOException {
    useRefreshQueue();
    try {
      final StoreElementDTO currentElement = getElement(id, false);
      if (currentElement == null) {
        throw new ElementNotFoundException(getProjectId(), getType(), id, false);
      }

      final UniqueAttribute ua = getUniqueAttribute(currentElement);
      if (ua == null) {
        throw new IllegalStateException("uid not supported for element '" + currentElement + '\'');
      }
      // Works on a deep copy, so the cached current element stays unchanged until the new state is
      // saved.
      final StoreElementDTO newElement = currentElement.deepCopy();
      newElement.getNode().setAttribute(ua.getUidAttributeName(), newUid);

      String unifiedUid = newUid;
      final ReferenceNameValidator referenceNameValidator = _type2referenceNameValidator.get(ua.getUidType());
      try {
        // A duplicate uid does not fail: the validator's suggested name is applied and returned to
        // the caller in place of the requested one.
        referenceNameValidator.beforeUpdate(currentElement, newElement, revisionId);
      } catch (DuplicateReferenceNameException e) {
        unifiedUid = e.getSuggestion();
        newElement.getNode().setAttribute(e.getAttribute(), e.getSuggestion());
      }

      // Old mapping is invalidated before the new one is written, then the validator updates its
      // uid cache.
      invalidateOldUniqueIdentifier(revisionId, currentElement, newElement);

      saveUniqueIdentifier(revisionId, newElement);

      referenceNameValidator.afterUpdate(currentElement, newElement);

      newElement.setRevisionId(revisionId);
      // The cache is updated before the XML is written, both with the new revision.
      updateCurrentElementCache(newElement);
      saveStoreElementXml(revisionId, newElement);

      elementChanged(newElement);
      return unifiedUid;
    } finally {
      unuseRefreshQueue();
    }
  }

  private StoreElementDTO saveElement(final long revisionId, final StoreElementDTO element) throws IOException {
    return saveElement(revisionId, element, true);
  }

  private StoreElementDTO saveElement(final long revisionId, final StoreElementDTO element, final boolean saveChildren) throws IOException {
    // Changes the caller's DTO revision; then writes uid mapping and XML, optionally the child
    // list, and caches a copy.
    element.setRevisionId(revisionId);
    saveUniqueIdentifier(revisionId, element);
    saveStoreElementXml(revisionId, element);
    if (saveChildren) {
      saveChildren(false, revisionId, getContentMetaData(revisionId, element), element.getId(), element.getIdChildren());
    }
    updateCurrentElementCache(element);
    return element;
  }

  /**
   * Releases the element defined by {@code elementId} in revision {@code revisionId}.
   *
   * @param revisionId             Revision id.
   * @param elementId              Id of the element to release.
   * @param userId                 Id of the releasing user.
   * @param createReleaseOperation Whether the element is recorded in the release operation of the revision.
   * @return the current element after the release, or {@code null} if the element seems to be deleted
   * @throws de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException if element is not found
   */
  StoreElementDTO releaseElement(final long revisionId, final long elementId, final long userId, boolean createReleaseOperation) throws ElementNotFoundException {
    final StoreElementDTO toRelease = getElement(elementId, false);
    assert toRelease != null : "release element is null";

    // A non-root element with parent -1 is deleted in the working copy and is not released; null
    // tells the caller this.
    if (toRelease.getParent() == -1 && elementId != _rootId) {
      if (Logging.isInfoEnabled(LOGGER)) {
        Logging.logInfo("project id=" + _projectId + ", " + _storeType + ": element with id=" + elementId
            + " seems to be deleted, do not release!", LOGGER);
      }
      return null;
    }

    // Recording in the release operation is best effort: an IOException is logged and the release
    // continues.
    if (createReleaseOperation) {
      try {
        AbstractReleaseOperationImpl releaseOperation = getReleaseOperation(revisionId);
        if (releaseOperation != null) {
          releaseOperation.addReleasedElement(new BasicElementInfoImpl(_type, toRelease.getNode().getTag(),
              toRelease.getId(), StoreUtil.getUid(toRelease), revisionId));
        }
      } catch (IOException e) {
        Logging.logError("could not create release operation for revision '" + revisionId + "' in project=" + _projectId
            + " - " + e.toString(), e, LOGGER);
      }
    }

    releaseElement(revisionId, toRelease, userId);
    // Returns a fresh copy of the current element, which now carries the new release attributes.
    return getElement(elementId, false);
  }

  private AbstractReleaseOperationImpl getReleaseOperation(long revisionId) throws IOException {
    RevisionOperationImpl<?> operation = _repositoryManager.getRevisionOperation(getProjectId(), revisionId);
    AbstractReleaseOperationImpl releaseOperation = null;
    // A revision without an operation gets a new release operation; release or server release
    // operations are reused, and other types give null so nothing is recorded.
    if (operation == null) {
      releaseOperation = new ReleaseOperationImpl();
      _repositoryManager.setRevisionOperation(getProjectId(), revisionId, releaseOperation, false);
    } else if (operation.getType() == RevisionOperation.OperationType.RELEASE
        || operation.getType() == RevisionOperation.OperationType.SERVER_RELEASE) {
      releaseOperation = (AbstractReleaseOperationImpl) operation;
    }
    return releaseOperation;
  }

  /**
   * Releases the given element in revision {@code revisionId}.
   *
   * @param revisionId Revision id.
   * @param element    The StoreElementDTO to release.
   * @param userId     Id of the releasing user.
   * @throws de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException if the parent of the element is not found
   */
  private void releaseElement(long revisionId, final StoreElementDTO element, long userId)
      throws ElementNotFoundException {
    useRefreshQueue();
    try {
      Logging.logDebug("releasing [project=" + _projectId + ", element=" + element.getId() +
          ", revision=" + revisionId + ']', LOGGER);

      // The release parent before this release; compared with the current parent to decide whether
      // the release tree position changes.
      final long lastReleaseParent = getReleaseParent(_repositoryManager, null, revisionId, element.getId(), element, null).getKey();
      // The released element is reachable in release if it is the root or its current parent is
      // reachable there; otherwise its release parent is stored negated.
      final boolean releasedElementWillBeVisible = element.getId() == getRootElementId() || isReachableInRelease(revisionId, element.getParent());
      final long currentParentId = element.getParent();
      // When the release parent already equals the current parent, as for the root with -1, only
      // the children, uid and attributes are updated.
      if (lastReleaseParent != currentParentId) {
        if (releasedElementWillBeVisible) {
          saveParent(true, revisionId, element.getId(), currentParentId);
        } else {
          saveParent(true, revisionId, element.getId(), -currentParentId);
        }
        boolean elementHasBeenReleasedBefore;
        // -1 means never released (or deleted in release); below -1 means released under the
        // negated parent but unreachable; only -1 counts as never released before.
        if (lastReleaseParent < 0) {
          if (releasedElementWillBeVisible) {
            // was not visible in the release store, now becomes visible
            elementInserted(revisionId, null, element, true);
          }
          elementHasBeenReleasedBefore = -1 != lastReleaseParent;
        } else {
          elementHasBeenReleasedBefore = true;
          // A positive old release parent means the element moves within the release tree.
          elementMovedRelease(revisionId, lastReleaseParent, currentParentId, element);
        }

        if (elementHasBeenReleasedBefore) {
          // remove element from the children list of the old release parent
          final long updateLastReleaseParent = Math.abs(lastReleaseParent);
          if (updateLastReleaseParent != currentParentId) {
            try {
              StoreElementDTO parentToUpdateCurrentDto = getElement(revisionId, updateLastReleaseParent, false);
              Pair<List<Long>, Long> lastReleaseChildren =
                  getReleaseChildren(_repositoryManager, null, revisionId, updateLastReleaseParent, null, null);
              List<Long> idChildren = new ArrayList<Long>(lastReleaseChildren.getKey());
              idChildren.remove(element.getId());
              saveChildren(true, revisionId, getContentMetaData(revisionId, parentToUpdateCurrentDto),
                  updateLastReleaseParent, idChildren);
              elementStructured(revisionId, true, parentToUpdateCurrentDto);
            } catch (ElementNotFoundException e) {
              Logging.logError("illegal state: old release parent " + updateLastReleaseParent + " of element " + element.getId()
                  + " not found in revision " + revisionId + ", store=" + getType() + ", project=" + getProjectId(), e, LOGGER);
            }
          }
        }

        // add the element to the children list of the parent
        StoreElementDTO currentParentDTO = getElement(revisionId, currentParentId, false);
        // Adds the element to the current parent's release child list, if missing; the structure
        // event is queued only when the element is reachable in release.
        List<Long> parentReleaseChildren = getReleaseChildren(_repositoryManager, null, revisionId, currentParentId, null, null).getKey();
        if (!parentReleaseChildren.contains(element.getId())) {
          parentReleaseChildren.add(element.getId());
          saveChildren(true, revisionId, getContentMetaData(revisionId, currentParentDTO), currentParentId, parentReleaseChildren);
          if (releasedElementWillBeVisible) {
            elementStructured(revisionId, true, currentParentDTO);
          }
        }
      }
      // Runs even when the release parent did not change, so child list changes since the last
      // release are applied.
      handleReleaseChildrenList(revisionId, element, releasedElementWillBeVisible);

      // Must run before setReleaseAttributes, while the release XML still shows the previous
      // release and its uid.
      handleUidChangeInRelease(revisionId, element);

      // After this the release revision equals the revision, so later release reads use this
      // element's current XML.
      element.setReleaseAttributes(revisionId, userId);
      element.setRevisionId(revisionId);

      saveStoreElementXml(revisionId, element);
      updateCurrentElementCache(element);
      if (Logging.isDebugEnabled(LOGGER)) {
        Logging.logDebug("releaseElement project='" + getProjectId()
            + "' id=" + element.getId() + ", revision=" + revisionId, LOGGER);
      }
      elementReleased(element);

      // Statistics
      final ProjectManager projectManager = _host.getManager(ProjectManager.class);
      // The project's last release time is set from this revision's commit or creation time and
      // saved on every release.
      final Revision revision = _repositoryManager.getRevision(_projectId, revisionId);
      projectManager.getProjectStatistic(_projectId).setLastReleased(new Date(revision.getCommitOrCreationTime()));
      projectManager.saveProjectStatistics();
    } catch (IOException e) {
      throw new DataAccessException("couldn't release element " + element.getId() + ", revision " + revisionId, e);
    } finally {
      unuseRefreshQueue();
    }
  }

  private void handleReleaseChildrenList(final long revisionId, final StoreElementDTO element,
                                         final boolean parentIsVisibleInRelaseStore) throws IOException, ElementNotFoundException {
    // A set of the previous release children; ids still in the current list are removed from it,
    // and what remains has disappeared.
    final Set<Long> lastReleaseChildren = new HashSet<Long>(getReleaseChildren(_repositoryManager, null, revisionId, element.getId(), element, null).getKey());

    final List<Long> currentIdChildren = element.getIdChildren();

    // With both lists empty nothing is written and no event is queued.
    if (!lastReleaseChildren.isEmpty() || !currentIdChildren.isEmpty()) {
      boolean saveReleaseChildren = false;
      for (Long currentChildId : currentIdChildren) {
        try {
          final boolean existsInOldReleaseChildList = lastReleaseChildren.remove(currentChildId);
          final long childsLastReleaseParentId = getReleaseParent(_repositoryManager, null, revisionId, currentChildId, null, null).getKey();
          // Set once a child's release parent could be read, so the release child list is
          // rewritten whenever the current list has a readable child.
          saveReleaseChildren = true;
          // A child new to the release list gets this element as release parent, positive or
          // negated depending on this element's reachability in release.
          if (!existsInOldReleaseChildList) {
            if (parentIsVisibleInRelaseStore) {
              saveParent(true, revisionId, currentChildId, element.getId());
            } else {
              // save current child id, make it unrechable in release store
              saveParent(true, revisionId, currentChildId, -element.getId());
            }

            final StoreElementDTO currentChildDTO = getElement(revisionId, currentChildId, false);

            // A negative old release parent: -1 means never released, so the child is inserted;
            // below -1 means its subtree was unreachable and is made reachable again by
            // reinsertChildren.
            if (childsLastReleaseParentId < 0) {
              if (childsLastReleaseParentId == -1) {
                // was invisible in the release store, now becomes visible
                elementInserted(revisionId, null, currentChildDTO, true);
              } else if (parentIsVisibleInRelaseStore) {
                // was unreachable in the release store
                reinsertChildren(-element.getId(), revisionId, currentChildId, currentChildDTO);
              } else {
                reinsertChildren(childsLastReleaseParentId, revisionId, currentChildId, currentChildDTO);
              }
            } else {
              try {
                // was released below another parent, move it to this element
                elementMovedRelease(revisionId, childsLastReleaseParentId, element.getId(), currentChildDTO);

                List<Long> releaseChildsOfOldParent = getReleaseChildren(_repositoryManager, null, revisionId, childsLastReleaseParentId, null, null).getKey();
                releaseChildsOfOldParent.remove(currentChildId);
                saveChildren(true, revisionId, null, childsLastReleaseParentId, releaseChildsOfOldParent);
              } catch (ElementNotFoundException e) {
                Logging.logError("illegal state: current child list of "
                    + element.getId() + ", new child " + currentChildId
                    + ", old release parent " + childsLastReleaseParentId + " not found in revision " + revisionId
                    + ", store=" + getType() + ", project=" + getProjectId(), e, LOGGER);
              }
            }
          } else {
            // A child already in the list but still marked unreachable becomes reachable when this
            // element is reachable in release.
            final boolean childBecomesVisible = parentIsVisibleInRelaseStore && childsLastReleaseParentId < 0;
            if (childBecomesVisible) {
              final StoreElementDTO childDTO = getElement(revisionId, currentChildId, false);
              reinsertChildren(childsLastReleaseParentId, revisionId, currentChildId, childDTO);
            } else {
              // child id exists in release child list and childlist was changed
              elementStructured(revisionId, true, element);
            }
          }
        } catch (ElementNotFoundException e) {
          Logging.logError("illegal state: current child list of element " + element.getId()
              + " contains unknown child " + currentChildId + " in revision " + revisionId
              + ", store=" + getType() + ", project=" + getProjectId(), e, LOGGER);
        }
      }
      // release children that are no longer in the current children list
      for (Long removedChildId : lastReleaseChildren) {
        // Each previous release child missing from the current list is removed from the release
        // tree or marked unreachable, recursively.
        disappearedChildren(revisionId, element, removedChildId);
        saveReleaseChildren = true;
      }

      if (saveReleaseChildren) {
        // The saved release child list is exactly the current child list, in current order.
        saveChildren(true, revisionId, getContentMetaData(revisionId, element), element.getId(), currentIdChildren);
      }
    }
  }

  private void disappearedChildren(long revisionId, StoreElementDTO parent, long removedChildId) throws IOException {
    try {
      StoreElementDTO currentChildDTO;
      currentChildDTO = getElement(revisionId, removedChildId, false);
      boolean recursive = false;

      // The removed child is recorded as released in the revision's release operation, if that
      // operation is a release one.
      AbstractReleaseOperationImpl releaseOperation = getReleaseOperation(revisionId);
      if (releaseOperation != null) {
        releaseOperation.addReleasedElement(new BasicElementInfoImpl(_type, currentChildDTO.getNode().getTag(),
            removedChildId, StoreUtil.getUid(currentChildDTO), revisionId));
      }

      // Incoming references are read from the release access store before the release parent
      // changes, and sent with the delete event.
      ReferenceInfos incomingReferences = getIncomingReferences(currentChildDTO, true);

      // A deleted child (parent -1) also leaves the release tree: release parent -1, a release
      // delete event, and its uid mappings freed.
      if (currentChildDTO.getParent() == -1) {
        saveParent(true, revisionId, removedChildId, -1L);
        recursive = true;
        elementDeleted(revisionId, parent, currentChildDTO, true, incomingReferences);

        if (isUniqueIdentifierSupported(currentChildDTO)) {
          // The release DTO can still be read after writing -1, because only values below -1 make
          // loadReleaseElement return null.
          StoreElementDTO releaseDTO = getElement(revisionId, removedChildId, true);
          if (releaseDTO != null) {
            UniqueAttribute uniqueAttribute = getUniqueAttribute(releaseDTO);
            if (uniqueAttribute != null) {
              IDProvider.UidType uidType = uniqueAttribute.getUidType();
              String currentUid = uniqueAttribute.getUid(currentChildDTO);
              if (currentUid != null) {
                // Frees the current uid mapping and, when the released uid differs, that one too,
                // marking each ignored ("\n-") and dropping it from the validator's uid cache.
                writeUiFile(removedChildId, "\n-", uniqueAttribute.getStorageType(), currentUid, revisionId);
                _type2referenceNameValidator.get(uidType).removeUid(currentUid, removedChildId);
              }
              String releaseUid = uniqueAttribute.getUid(releaseDTO);
              if (!releaseUid.equals(currentUid)) {
                writeUiFile(removedChildId, "\n-", uniqueAttribute.getStorageType(), releaseUid, revisionId);
                _type2referenceNameValidator.get(uidType).removeUid(releaseUid, removedChildId);
              }
            }
          }
        }
      } else {
        // A child moved elsewhere that sits under a positive release parent becomes unreachable:
        // its release parent is stored negated, for example 4 becomes -4.
        long releaseParent = getReleaseParent(_repositoryManager, null, revisionId, removedChildId, currentChildDTO, null).getKey();
        if (releaseParent > 0) {
          saveParent(true, revisionId, removedChildId, -releaseParent);
          recursive = true;
          elementDeleted(revisionId, parent, currentChildDTO, true, incomingReferences);
        }
      }

      // Only a child that was removed or made unreachable has its own release children walked the
      // same way.
      if (recursive) {
        for (long childId : getReleaseChildren(_repositoryManager, null, revisionId, removedChildId, currentChildDTO, null).getKey()) {
          disappearedChildren(revisionId, currentChildDTO, childId);
        }
      }
    } catch (ElementNotFoundException e) {
      Logging.logError("illegal state: release child list of " + parent.getId()
          + " contains unknown child " + removedChildId + " in revision " + revisionId
          + ", store=" + getType() + ", project=" + getProjectId(), e, LOGGER);
    }
  }

  private void handleUidChangeInRelease(long revisionId, StoreElementDTO element) throws IOException {
    // Needed only when the element has a uid and an earlier release exists.
    if (isUniqueIdentifierSupported(element)) {
      if (element.getReleaseRevisionId() != -1) {
        try {
          StoreElementDTO releaseElement = loadXmReleaseElement(_repositoryManager, null, element);
          if (releaseElement != null) {
            UniqueAttribute ua = getUniqueAttribute(releaseElement);
            if (ua != null) {
              String releaseUid = ua.getUid(releaseElement);
              String currentUid = ua.getUid(element);
              // When released and current uid differ, the old release uid still pointing to this
              // element is marked ignored, since after this release only the current uid applies.
              if (!Objects.equal(releaseUid, currentUid)) {
                final Long releaseId = getIdForUid(releaseUid, ua.getStorageType());
                final long currentId = element.getId();
                if (Objects.equal(releaseId, currentId)) {
                  writeUiFile(element.getId(), "\n-", ua.getStorageType(), releaseUid, revisionId);
                  _type2referenceNameValidator.get(ua.getUidType()).removeUid(releaseUid, element.getId());
                }
              }
            }
          }
        } catch (ElementNotFoundException e) {
          // element has a release version but it was not found
          Logging.logWarning("release element not found to free uid during release of element=" + element.getId() + ", revision=" + revisionId + ", store=" + getType() + ", project=" + getProjectId(), LOGGER);
        }
      }
    }
  }

  private String readUiFile(Type uiType, String uid, long revisionId) throws IOException {
    // Each uid has its own repository type made from the storage type and the uid, and its mapping
    // lives in file id 1 of that type.
    final Type repType = Type.createType(uiType, uid);
    // A read lock per repository type, the same type writeUiFile locks for writing.
    final Lock uiFileLock = _uiFilesSynchonrizer.readLock(repType);
    try {
      // Reads the nearest content at or before the revision, in the form "<elementId>\n<state>"
      // that writeUiFile writes.
      return _repositoryManager.getNearestContentString(_projectId, revisionId, repType, 1L);
    } finally {
      uiFileLock.unlock();
    }
  }

  private void writeUiFile(long elementId, String state, Type uiType, String uid, long revisionId) throws IOException {
    final Type repType = Type.createType(uiType, uid);
    final Lock uiFileLock = _uiFilesSynchonrizer.writeLock(repType);
    try {
      // Creates or reuses the file at this revision, so the mapping change is recorded in the
      // given revision.
      File file = _repositoryManager.getCreateFile(_projectId, revisionId, repType, 1L);
      _repositoryManager.setContent(_projectId, file, elementId + state);
    } finally {
      uiFileLock.unlock();
    }
  }

  private void reinsertChildren(long lastParent, long revisionId,
                                Long elementId, StoreElementDTO currentNodeDTO)
      throws IOException, ElementNotFoundException {
    // Acts only for a release parent below -1, the negated id of an unreachable parent; -1 and
    // positive values stop the walk.
    if (isInvisibleInRelease(lastParent)) {
      // reset its parent to reachable
      final Lockable lock = lock(elementId);
      try {
        // Stores the positive parent id again, so -12 becomes 12, and queues a release insert
        // event under the element's lock.
        saveParent(true, revisionId, elementId, -lastParent);
        elementInserted(revisionId, null, currentNodeDTO, true);
      } finally {
        lock.release();
      }

      // reinsert its childs
      List<Long> children = getReleaseChildren(_repositoryManager, null, revisionId, elementId, currentNodeDTO, null).getKey();
      // The element's release children are walked using each child's own release parent, so only
      // children still marked unreachable are reinserted.
      for (Long childId : children) {
        try {
          StoreElementDTO childNodeDTO = getElement(revisionId, childId, false);
          Long lastChildParent = getReleaseParent(_repositoryManager, null, revisionId, childId, childNodeDTO, null).getKey();
          reinsertChildren(lastChildParent, revisionId, childId, childNodeDTO);
        } catch (ElementNotFoundException e) {
          Logging.logError("illegal state: release child list of " + elementId
              + " contains unknown " + childId + " in revision " + revisionId
              + ", store=" + getType() + ", project=" + getProjectId(), e, LOGGER);
        }
      }
    }
  }

  private boolean isInvisibleInRelease(final long releaseParentId) {
    // Only values below -1 are negated parent ids; -1 itself means no release.
    return releaseParentId < -1;
  }

  private boolean isReachableInRelease(long revisionId, long elementId) {
    try {
      Set<Long> visitedIds = new HashSet<Long>(8);
      visitedIds.add(elementId);
      long rootElementId = getRootElementId();
      // Walks release parents up to the root: for 30 with release parent 20 and 20 with release
      // parent 10 (the root) the result is true; a release parent of -1 or below anywhere gives
      // false.
      while (elementId != rootElementId) {
        Long releaseParent = getReleaseParent(_repositoryManager, null, revisionId, elementId, null, null).getKey();
        if (releaseParent > 0) {
          if (visitedIds.contains(releaseParent)) {
            // A release parent chain that revisits an id would loop forever, so it fails with the
            // visited ids in the message.
            throw new StackOverflowError(
                "cycle detected in release_parent_file, project ID=" + getProjectId() + ", "
                    + _storeType + ": " + visitedIds);
          } else {
            visitedIds.add(releaseParent);
          }
          elementId = releaseParent;
        } else {
          return false;
        }
      }
    } catch (ElementNotFoundException e) {
      // An element missing on the way counts as unreachable and is only logged.
      Logging.logInfo("StoreImpl.isReachableInRelease(), project ID=" + getProjectId() + ", " + _storeType + ", nodeId=" + e.getElementId() + " - " + e.toString(), LOGGER);
      return false;
    } catch (IOException e) {
      throw new IoError(e);
    }
    return true;
  }

	@Override
	public void deleteElement(final long rev, final long id, final boolean resetParentOnly) throws ElementNotFoundException {
		useRefreshQueue();
		try {
			final StoreElementDTO elementToDelete = getElement(id, false);
			assert elementToDelete != null : "element not found: " + id;

			// Incoming references are read from the current access store before anything changes,
			// for the delete event.
			final ReferenceInfos incomingRefs = getIncomingReferences(elementToDelete, false);
			// The deleted element carries the delete revision so events and validators see it.
			elementToDelete.setRevisionId(rev);
			final StoreElementDTO parent = getElement(elementToDelete.getParent(), false);
			assert parent != null : "parent not found: " + elementToDelete.getParent();

			// The flag tells validators whether the element is also removed from its parent's
			// child list.
			beforeDelete(elementToDelete, !resetParentOnly);

			// Update parent reference
			saveParent(false, rev, elementToDelete.getId(), -1L);

			// Remove child reference
			parent.setRevisionId(rev);
			// With resetParentOnly the parent keeps the id in its child list and only the
			// element's parent becomes -1.
			if (!resetParentOnly) {
				parent.getIdChildren().remove(id);
				saveChildren(false, rev, getContentMetaData(rev, parent), parent.getId(), parent.getIdChildren());
			}

			// Computed after the parent change, since it decides whether the uid mapping is kept
			// for release ("R") or dropped ("-").
			final boolean couldBeReachableInRelease = couldBeMadeReachableInRelese(elementToDelete, rev, id);

			// Freigabe der ElementUid
			deleteUniqueIdentifier(rev, elementToDelete, couldBeReachableInRelease);

			afterDelete(parent, elementToDelete, rev, !resetParentOnly, couldBeReachableInRelease);

			if (!resetParentOnly) {
				updateCurrentElementCache(parent);
			}

			// Evicted because its parent file changed and the cached DTO would still show the old
			// parent.
			_currentElementCache.remove(elementToDelete.getId());

			elementDeleted(rev, parent, elementToDelete, false, incomingRefs);
		} catch (IOException e) {
			throw new DataAccessException("couldn't delete element " + id + ", revision " + rev, e);
		} finally {
			unuseRefreshQueue();
		}
	}

	private boolean couldBeMadeReachableInRelese(final StoreElementDTO deletedElement, final long deleteRevisionId, final long elementId) throws IOException {
		// Reachable now is enough; otherwise the release parent and its release child list are
		// checked.
		if (isReachableInRelease(deleteRevisionId, elementId)) {
			return true;
		}
		// could be release parent set?
		try {
			final Pair<Long, Long> releaseParent = getReleaseParent(_repositoryManager, null, deleteRevisionId, elementId, deletedElement, null);
			final Long releaseParentId = releaseParent.getKey();
			// A release parent of 0 or above counts as reachable.
			if (releaseParentId >= 0) {
				return true;
			}
			// could be contained in releaseChildren and currentParent?
			final Pair<List<Long>, Long> releaseChildren = getReleaseChildren(_repositoryManager, null, deleteRevisionId, -releaseParentId, null, null);
			final boolean existsInParentReleaseChildren = releaseChildren.getKey().contains(elementId);
			if (!existsInParentReleaseChildren) {
				return false;
			}
			final StoreElementDTO currentParentDTo = getElement(deleteRevisionId, -releaseParentId, false);
			if (currentParentDTo.getReleaseRevisionId() == -1L) {
				return false;
			} else {
				// A deleted release parent repeats the check one level up.
				final boolean isParentDeleted = currentParentDTo.getParent() == -1L;
				if (isParentDeleted) {
					if (couldBeMadeReachableInRelese(currentParentDTo, deleteRevisionId, currentParentDTo.getId())) {
						return true;
					} else {
						return false;
					}
				}
			}
			return true;
		} catch (ElementNotFoundException e) {
			return false;
		}
	}

	public StoreElementDTO insertElement(final Revision revision,
			final long parentId,
			final StoreElementDTO element,
			final long insertBeforeThisId,
			final boolean unifyRefNames) throws ElementNotFoundException {
		useRefreshQueue();
		try {
			final StoreElementDTO parent = getElement(parentId, false);
			// A parent changed in a revision newer than this insert's revision means the caller
			// works on stale data.
			if (parent.getRevisionId() > revision.getId()) {
				throw new IllegalStateException("revision mismatch: " + parent.getRevisionId() + " > " + revision.getId());
			}

			try {
				beforeInsert(parent, element, revision.getId());
			} catch (DuplicateReferenceNameException e) {
				element.getNode().setAttribute(e.getAttribute(), e.getSuggestion());
				if (!unifyRefNames) {
					insertFailed(element, revision.getId());
					throw e;
				}
			}

			// A child id already in the parent's list is removed first, so the insert moves it
			// instead of listing it twice.
			if (parent.getIdChildren().remove(element.getId())) {
				Logging.logWarning("insert with child which already exists in child list - project=" + getProjectId() + ", revision=" + revision + ", parent=" + parentId + ", newChild=" + element.getId(), LOGGER);
			}

			RevisionOperationImpl<?> operation = _repositoryManager.getRevisionOperation(
				getProjectId(), revision.getId());
			BasicElementInfoImpl elementInfo = new BasicElementInfoImpl(
				_type, element.getNode().getTag(), element.getId(), StoreUtil.getUid(element), revision.getId());
			// A revision without an operation gets a create operation with this element as root
			// and its parent recorded; an existing create operation gains the element, and other
			// types record nothing.
			if (operation == null) {
				CreateOperationImpl createOperation = new CreateOperationImpl();
				createOperation.setCreatedRootElement(elementInfo);
				createOperation.setParent(new BasicElementInfoImpl(
					_type, parent.getNode().getTag(), parent.getId(), StoreUtil.getUid(parent), revision.getId()));

				operation = createOperation;

				_repositoryManager.setRevisionOperation(getProjectId(), revision.getId(), operation, false);
			} else if (operation instanceof CreateOperationImpl) {
				((CreateOperationImpl) operation).addCreatedElement(elementInfo);
			}


			// Rejects inserting the element below itself or one of its descendants.
			checkCyclicParentPath(parent, element);
			// Update parent reference
			insertChildBefore(parent.getIdChildren(), element.getId(), insertBeforeThisId);
			parent.setRevisionId(revision.getId());
			// New elements always start with an empty child list; clone() adds cloned children by
			// separate inserts.
			element.getIdChildren().clear();

			// Order: parent reference, then element XML, uid mapping and empty child list, then
			// the parent's child list, then the creation info.
			saveParent(false, revision.getId(), element.getId(), parentId);
			saveElement(revision.getId(), element);
			saveChildren(false, revision.getId(), getContentMetaData(revision.getId(), parent), parent.getId(), parent.getIdChildren());

			// Content creation data
			saveNodeCreationInfo(revision, element.getId(), revision.getEditorId());

			afterInsert(parent, element, revision.getId());

			// Only the parent is cached here; saveElement already cached the element.
			updateCurrentElementCache(parent);

			elementInserted(revision.getId(), parent, element, false);

			if (Logging.isDebugEnabled(LOGGER)) {
				Logging.logDebug("insertElement project='" + getProjectId() + "' id=" + element.getId() + ", parent=" + parentId
					+ ", type=" + element.getNode().getTag() + ", revision=" + revision.getId(), LOGGER);
			}
			return element;
		} catch (IOException e) {
			throw new DataAccessException("couldn't insert element " + element.getId() + ", revision " + revision.getId(), e);
		} finally {
			unuseRefreshQueue();
		}
	}

	private void saveNodeCreationInfo(Revision revision, long nodeId, long editorId) throws IOException {
		// Content is "<revision creation time>\n<editor id>", in a file keyed by node id.
		File file = _repositoryManager.createFile(
			_projectId, revision.getId(), Types.NODE_CREATION_INFO, nodeId);
		_repositoryManager.setContent(
			_projectId, file, Long.toString(revision.getCreationTime()) + '\n' + editorId);
	}

	NodeCreationInfo[] getNodeCreationInfo(long... ids) throws IOException {
		NodeCreationInfo[] result = new NodeCreationInfo[ids.length];
		for (int i = 0; i < ids.length; i++) {
			result[i] = getNodeCreationInfo(ids[i]);
		}
		return result;
	}

	NodeCreationInfo getNodeCreationInfo(long id) throws IOException {
		// Long.MAX_VALUE as revision reads the newest creation info; without one the result is
		// null. Content "5000\n42" gives time 5000 and user 42.
		String content = _repositoryManager.getNearestContentString(
			_projectId, Long.MAX_VALUE, Types.NODE_CREATION_INFO, id);
		if (content == null) {
			return null;
		}
		int index = content.indexOf('\n');
		long time = Long.parseLong(content.substring(0, index));
		long userId = Long.parseLong(content.substring(index + 1));
		return new NodeCreationInfo(time, userId);
	}

	private StoreElementContentMetaData getContentMetaData(final long rev, final StoreElementDTO parent) {
		// Describes whichever DTO is passed, at the given revision, for the metadata stored with
		// its files.
		return new StoreElementContentMetaData(new BasicElementInfoImpl(
			_type, parent.getNode().getTag(), parent.getId(), StoreUtil.getUid(parent), rev));
	}

	private void insertChildBefore(final List<Long> children, final long newChildId, final long insertBeforeThisId) {
		// -1 or an id not in the list appends at the end: in [4,7,9] inserting 5 before 7 gives
		// [4,5,7,9], before 8 gives [4,7,9,5].
		if (insertBeforeThisId != -1) {
			int index = children.indexOf(insertBeforeThisId);
			if (index != -1) {
				children.add(index, newChildId);
				return;
			}
		}
		children.add(newChildId);
	}

	@Override
	public void moveElement(final long rev, final long oldParentId, final long newParentId, final long id, final long nextSiblingId, MoveOperationImpl moveOperation) throws ElementNotFoundException, RevisionMismatchException {
		useRefreshQueue();
		try {
			final StoreElementDTO elementBeforeMove = getElement(id, false);
			moveOperation.setMovedElement(new BasicElementInfoImpl(
				_type, elementBeforeMove.getNode().getTag(), id, StoreUtil.getUid(elementBeforeMove), rev));

			final long currentParentId = elementBeforeMove.getParent();
			// The caller's old parent must match the current parent; otherwise the exception
			// carries the element and its parent as of the element's revision.
			if (currentParentId != oldParentId) {
				List<StoreElementDTO> dtos = new ArrayList<StoreElementDTO>();
				dtos.add(elementBeforeMove);
				dtos.add(getElement(
					_repositoryManager.getRevision(_projectId, elementBeforeMove.getRevisionId()).getId(),
					currentParentId, false));
				throw new RevisionMismatchException("wrong parent of element " + id + ", actual parent " + currentParentId,
					_repositoryManager.getRevision(_projectId, elementBeforeMove.getRevisionId()), dtos);
			}

			final StoreElementDTO oldParent = getElement(oldParentId, false);
			// The old parent's child list must contain the element; a mismatch is a revision
			// conflict, not a silent repair.
			if (!oldParent.getIdChildren().contains(id)) {
				List<StoreElementDTO> dtos = new ArrayList<StoreElementDTO>();
				dtos.add(elementBeforeMove);
				dtos.add(getElement(
					_repositoryManager.getRevision(_projectId, elementBeforeMove.getRevisionId()).getId(),
					currentParentId, false));

				throw new RevisionMismatchException("element " + id + " missing in old parent children list",
					_repositoryManager.getRevision(_projectId, elementBeforeMove.getRevisionId()), dtos);
			}

			moveOperation.setSourceParentElement(new BasicElementInfoImpl(
				_type, oldParent.getNode().getTag(), oldParentId, StoreUtil.getUid(oldParent), rev));

			final StoreElementDTO newParent = getElement(newParentId, false);
			// The new parent must not be deleted, unless it is the root whose parent is -1.
			if (newParent.getId() != _rootId
				&& newParent.getParent() == -1L) {
				throw new ElementNotFoundException(getProjectId(), getType(), newParent.getId(), false, "new parent is deleted");
			}

			moveOperation.setTargetParentElement(new BasicElementInfoImpl(
				_type, newParent.getNode().getTag(), newParentId, StoreUtil.getUid(newParent), rev));

			// Moving within the same parent only reorders the child list and is treated as an
			// update of the parent.
			if (oldParentId == newParentId) {
				// Remove then insert, so the element moves before nextSiblingId, or to the end
				// when that id is -1 or missing.
				newParent.getIdChildren().remove(id);
				insertChildBefore(newParent.getIdChildren(), id, nextSiblingId);

				beforeUpdate(oldParent, newParent, rev);
				newParent.setRevisionId(rev);
				saveChildren(false, rev, getContentMetaData(rev, newParent), newParent.getId(), newParent.getIdChildren());

				updateCurrentElementCache(newParent);

				afterUpdate(oldParent, newParent);
				elementChanged(newParent);
			} else {
				// A move below its own subtree is rejected before any file changes.
				checkCyclicParentPath(newParent, elementBeforeMove);

				beforeMove(oldParent, newParent, elementBeforeMove);

				// Update parent reference
				saveParent(false, rev, elementBeforeMove.getId(), newParentId);

				final StoreElementDTO newDto = new StoreElementDTO(newParentId, id, elementBeforeMove.getIdChildren(), elementBeforeMove.getNode());
				newDto.setRevisionId(rev);
				// The moved element's cache entry gets the new parent and revision first.
				updateCurrentElementCache(newDto);

				// Remove child reference
				oldParent.setRevisionId(rev);
				oldParent.getIdChildren().remove(id);
				// The old parent loses the id, then the new parent gains it at the chosen
				// position; both lists are saved in the move revision.
				saveChildren(false, rev, getContentMetaData(rev, oldParent), oldParent.getId(), oldParent.getIdChildren());

				// Add child reference
				insertChildBefore(newParent.getIdChildren(), id, nextSiblingId);
				newParent.setRevisionId(rev);
				saveChildren(false, rev, getContentMetaData(rev, newParent), newParent.getId(), newParent.getIdChildren());

				final StoreElementDTO elementAfterMove = new StoreElementDTO(newParentId, elementBeforeMove.getId(), elementBeforeMove.getIdChildren(), elementBeforeMove.getNode());

				updateCurrentElementCache(oldParent);
				updateCurrentElementCache(newParent);
				updateCurrentElementCache(elementAfterMove);

				afterMove(oldParent, newParent, elementAfterMove, rev);
				elementMoved(oldParent, newParent, elementAfterMove);
			}

			if (Logging.isDebugEnabled(LOGGER)) {
				Logging.logDebug("moveElement project='" + getProjectId() + "' id=" + id + ", oldParent=" + oldParentId + "newParent="
					+ newParentId + ", type=" + elementBeforeMove.getNode().getTag() + ", revision=" + rev, LOGGER);
			}
		} catch (IOException e) {
			throw new DataAccessException("couldn't move element " + id + " from " + oldParentId + " to " + newParentId + ", revision " + rev, e);
		} finally {
			unuseRefreshQueue();
		}
	}

	/**
	 * Walks from the new parent up through current parents: moving 5 below 9 when 9's parent is 5
	 * fails with "Cyclic parent path detected: /5/9/5".
	 */
	private void checkCyclicParentPath(StoreElementDTO newParent, StoreElementDTO element) throws ElementNotFoundException {
		final LinkedList<Long> path = new LinkedList<Long>();
		path.addFirst(element.getId());
		StoreElementDTO parent = newParent;
		while (parent != null) {
			if (path.contains(parent.getId())) {
				final StringBuilder sb = new StringBuilder();
				sb.append('/').append(parent.getId());
				for (final Long id : path) {
					sb.append('/').append(id);
				}
				throw new IllegalArgumentException("Cyclic parent path detected: " + sb);
			}
			// The walk stops at an element with parent -1, the root or a deleted element.
			if (parent.getParent() == -1L) {
				break;
			}
			path.addFirst(parent.getId());
			parent = getElement(parent.getParent(), false);
		}
	}

	@Override
	public List<Revision> getHistory(final long id, final long rev, final long minTime, final int maxCount, final Filter<Revision> filter) {
		try {
			// Newest first, with duplicates merged because the same revision may be found for
			// several file types.
			final TreeSet<Revision> result = new TreeSet<Revision>(Collections.<Revision>reverseOrder());
			final StoreElementDTO element = getElement(id, false);
			assert element != null : "element not found: " + id;
			// Only file types used by this store and tag are scanned.
			final Set<Type> types = Types.getTypes(Types.Use.STORE_ELEMENT, _type, element.getNode().getTag());
			for (final Type type : types) {
				final List<File> files = _repositoryManager.listNearestFiles(_projectId, rev, id, type);
				for (final File file : files) {
					result.addAll(_repositoryManager.getRevisions(_projectId, file, minTime, maxCount, filter));
				}
			}
			// A maxCount of 0 keeps all revisions; otherwise the oldest ones beyond maxCount are
			// dropped.
			if (maxCount != 0 && result.size() > maxCount) {
				while (result.size() > maxCount) {
					result.remove(result.last());
				}
			}
			return new ArrayList<Revision>(result);
		} catch (IOException e) {
			throw new DataAccessException("couldn't get history for element " + id + ", revision " + rev, e);
		} catch (ElementNotFoundException e) {
			throw new DataAccessException("Element " + id + " not found, revision " + rev, e);
		}
	}

	@Override
	public void revert(final Revision newRevision, final long id, final Revision oldRevision, final EnumSet<IDProvider.RevertType> ignoreRevertTypes) throws ElementNotFoundException {
		useRefreshQueue();
		try {
			final StoreElementDTO element = getElement(id, false);
			assert element != null : "element not found: " + id;

			long parentId = -1;
			if (element.getId() != getRootElementId()) {
				final StoreElementDTO parent = getElement(element.getParent(), false);
				assert parent != null : "parent not found: " + element.getParent();
				parentId = parent.getId();
			}

			final boolean saveChildren = !ignoreRevertTypes.contains(IDProvider.RevertType.CHILD_LIST);

			// The release state before the revert; its release attributes are copied onto the
			// reverted element.
			final StoreElementDTO releasedElement = getElement(id, true);

			final StoreElementDTO oldElement = loadStoreElement(_repositoryManager, null, oldRevision.getId(), id);
			final List<Long> oldChildren = oldElement.getIdChildren();
			if (saveChildren) {
				final List<Long> moved = new ArrayList<Long>();
				for (final Long oldId : oldChildren) {
					final StoreElementDTO child = getElement(oldId, false);
					// Children of the old list now below another non-deleted parent block a revert
					// of the child list; deleted ones (parent -1) do not.
					if (child.getParent() > -1L && child.getParent() != element.getId()) {
						moved.add(child.getId());
					}
				}
				if (!moved.isEmpty()) {
					throw new ChildElementMovedException("Child list of element " + id + " cannot be reverted, because elements was moved to another parent", id, moved);
				}
			}

			// Built from the old revision's node and children, but with the current parent, so a
			// revert never moves the element.
			final StoreElementDTO newElement = new StoreElementDTO(parentId, id, oldChildren, oldElement.getNode());
			// Content files of other types are copied from the old revision onto the same id
			// first.
			cloneContent(id, newRevision, id, oldRevision, ignoreRevertTypes);
			mergeAttributes(element, releasedElement, oldElement, newElement, ignoreRevertTypes);

			afterRevert(newElement, newRevision.getId());

			// Save element and parent reference
			saveElement(newRevision.getId(), newElement, saveChildren);
			saveParent(newRevision.getId(), newElement);

			// Save the reverted child list
			if (saveChildren) {
				saveChildren(false, newRevision.getId(), getContentMetaData(newRevision.getId(), newElement), newElement.getId(), newElement.getIdChildren());
			}

			// Evicted so the next read loads the reverted state from the repository.
			_currentElementCache.remove(id);

			elementChanged(newElement);
		} catch (IOException e) {
			throw new DataAccessException("couldn't revert element " + id + ", old revision " + oldRevision.getId() + ", new revision " + newRevision.getId(), e);
		} finally {
			unuseRefreshQueue();
		}
	}

	private void mergeAttributes(StoreElementDTO element, StoreElementDTO releasedElement, StoreElementDTO oldElement, StoreElementDTO newElement, EnumSet<IDProvider.RevertType> ignoreRevertTypes) {
		// Worked example: current id=5 color=red writeLock=1 name=a, old id=5 name=b writeLock=1
		// tasks=3 gives id=5 color=red name=b.
		List<String> keepAttributes = new ArrayList<String>(ATTRIBUTES_TO_KEEP_ON_REVERT);
		if (ignoreRevertTypes.contains(IDProvider.RevertType.META_DATA)) {
			keepAttributes.add("meta");
		}
		if (ignoreRevertTypes.contains(IDProvider.RevertType.PERMISSIONS)) {
			keepAttributes.add("perm");
			keepAttributes.add("workflowPerm");
		}

		// Source nodes are copied before clearAttributes, so their attributes survive even if
		// newElement shares a node with one of them.
		StoreNode currentNode = element.getNode().deepCopy();
		StoreNode oldNode = oldElement.getNode().deepCopy();
		StoreNode newNode = newElement.getNode();

		// remove all attributes
		newNode.clearAttributes();

		// keep some attributes from the current state
		for (Map.Entry<String, String> entry : currentNode.getAttributes().entrySet()) {
			String attributeName = entry.getKey();
			if (keepAttributes.contains(attributeName)) {
				newNode.setAttribute(attributeName, entry.getValue());
			}
		}

		// copy all other attributes from the old revision
		for (Map.Entry<String, String> entry : oldNode.getAttributes().entrySet()) {
			String attributeName = entry.getKey();
			// Attributes of the old revision are copied only when not already set from the current
			// state, not in the remove list and not in the keep list.
			if (!newNode.hasAttribute(attributeName) && !ATTRIBUTES_TO_REMOVE_ON_REVERT.contains(attributeName) && !keepAttributes.contains(attributeName)) {
				newNode.setAttribute(attributeName, entry.getValue());
			}
		}

		// take over the release state of the released element
		if (releasedElement != null) {
			long releasedBy;
			try {
				// A missing or non-numeric releasedby gives -1.
				releasedBy = Long.parseLong(releasedElement.getNode().getAttribute("releasedby"));
			} catch (NumberFormatException e) {
				releasedBy = -1L;
			}
			newElement.setReleaseAttributes(releasedElement.getReleaseRevisionId(), releasedBy);
		}
	}

	public void restore(Revision revision, long parentId, ElementInfo elementInfo) throws ElementNotFoundException {
		final LockManager lockManager = _host.getManager(LockManager.class);

		useRefreshQueue();
		try {
			// Reads the element at the latest revision; a parent other than -1 means it was
			// already restored, and restore does nothing.
			final StoreElementDTO currentElement = getElement(_repositoryManager.getLatestRevision(_projectId).getId(), elementInfo.getNodeId(), false);

			if(currentElement.getParent() != -1L) {
				// already inserted
				return;
			}

			// The revision named in the element info holds the state to bring back.
			final Revision backupRevision = _repositoryManager.getRevision(_projectId, elementInfo.getRevisionId());

			final StoreElementDTO parent = getElement(parentId, false);
			// The id goes to the end of the new parent's child list.
			parent.getIdChildren().add(elementInfo.getNodeId());

			final StoreElementDTO deletedElement = getElement(backupRevision.getId(), elementInfo.getNodeId(), false);
			final StoreElementDTO recreatedElement = new StoreElementDTO(parent.getId(), deletedElement.getId(), deletedElement.getIdChildren(), deletedElement.getNode());
			// keeps the id of the deleted element

			// remove from store trash
			final File deleteFile = _repositoryManager.getFile(_projectId, backupRevision.getId(), Types.DELETED_NODE, 1L);
			final String existingContent = _repositoryManager.getContentString(_projectId, deleteFile.getRevisionId(), deleteFile.getType(), deleteFile.getId());
			final DeletedElementsInfoImpl deletedElementsInfo = DeletedElementsInfoImpl.valueOf(existingContent);
			deletedElementsInfo.getDeletedElements().remove(elementInfo);

			try {
				beforeRestore(parent, recreatedElement, revision.getId());
			} catch(final DuplicateReferenceNameException e) {
				recreatedElement.getNode().setAttribute(e.getAttribute(), e.getSuggestion());
			}

			final List<Long> restoredChildren = new ArrayList<Long>();
			// Restores the deleted children as well, removing from the element's child list those
			// that cannot come back.
			restoreChildren(revision, recreatedElement, restoredChildren, lockManager);

			// Restored descendants are also removed from the deleted-elements record.
			for(final Iterator<ElementInfoImpl> iterator = deletedElementsInfo.getDeletedElements().iterator(); iterator.hasNext(); ) {
				final ElementInfo current = iterator.next();
				if(restoredChildren.contains(current.getNodeId())) {
					iterator.remove();
				}
			}

			for(final Long id : restoredChildren) {
				_currentElementCache.remove(id);
			}

			for(final String name : ATTRIBUTES_TO_REMOVE_ON_RESTORE) {
				recreatedElement.getNode().removeAttribute(name);
			}

			// An element not reachable in release loses its release markers, so it counts as never
			// released.
			if(!isReachableInRelease(revision.getId(), elementInfo.getNodeId())) {
				for(final String name : ATTRIBUTES_TO_REMOVE_ON_RESTORE_IF_NOT_IN_RELEASE_STORE) {
					recreatedElement.getNode().removeAttribute(name);
				}
			}

			saveElement(revision.getId(), recreatedElement);
			saveParent(false, revision.getId(), recreatedElement.getId(), parentId);

			// An empty record deletes the file; otherwise the reduced record is written back.
			if(deletedElementsInfo.getDeletedElements().isEmpty()) {
				_repositoryManager.deleteFile(_projectId, deleteFile);
			} else {
				_repositoryManager.setContent(_projectId, deleteFile, deletedElementsInfo.toString());
			}

			saveChildren(false, revision.getId(), getContentMetaData(revision.getId(), parent), parent.getId(), parent.getIdChildren());

			afterRestore(parent, recreatedElement, revision.getId());
			// The parent's cached DTO is evicted because its child list was saved.
			_currentElementCache.remove(parent.getId());
			elementInserted(revision.getId(), parent, recreatedElement, false);
		} catch (final IOException e) {
			throw new DataAccessException("couldn't restore element " + elementInfo.getNodeId() + ", revision " + revision.getId(), e);
		} finally {
			unuseRefreshQueue();
		}
	}

	private void restoreChildren(final Revision restoreRevision, final StoreElementDTO parent, final List<Long> restoredChildren, final LockManager lockManager) throws IOException {
		// Iterates the restored element's child list and removes ids that cannot be restored, so
		// the final saved list holds only restored children.
		for(final Iterator<Long> it = parent.getIdChildren().iterator(); it.hasNext(); ) {
			final long childId = it.next();
			// Each child is handled under its element lock, released in finally.
			final Lockable lock = lock(childId);
			try {
				// A child locked by anyone is left out of the restore.
				if(lockManager.isLockedByAnyone(_projectId, childId)) {
					// check lock status
					it.remove();
					continue;
				}

				StoreElementDTO currentChild;
				try {
					currentChild = getElement(_repositoryManager.getLatestRevision(_projectId).getId(), childId, false);
				} catch (final ElementNotFoundException e) {
					currentChild = null;
				}
				if(currentChild == null) {
					// unknown child -> ignore
					it.remove();
					Logging.logWarning("restoring " + parent.getId() + ", ignore unknown child " + childId, LOGGER);
					continue;
				}

				// A child with a parent again was moved elsewhere after the delete and stays
				// there.
				if(currentChild.getParent() != -1L) {
					// child was reparented (move)
					it.remove();
					continue;
				}

				try {
					beforeRestore(parent, currentChild, restoreRevision.getId());
				} catch(final DuplicateReferenceNameException e) {
					currentChild.getNode().setAttribute(e.getAttribute(), e.getSuggestion());
				}

				saveElement(restoreRevision.getId(), currentChild);
				saveParent(false, restoreRevision.getId(), currentChild.getId(), parent.getId());

				afterRestore(parent, currentChild, restoreRevision.getId());
				elementInserted(restoreRevision.getId(), parent, currentChild, false);
				restoredChildren.add(childId);

				// Depth-first: the child's own children are restored before the next sibling.
				restoreChildren(restoreRevision, currentChild, restoredChildren, lockManager);
			} finally {
				lock.release();
			}
		}
		// Saves the pruned child list of the parent passed in, at the restore revision.
		saveChildren(false, restoreRevision.getId(), getContentMetaData(restoreRevision.getId(), parent), parent.getId(), parent.getIdChildren());
	}

	@Override
	public StoreElementDTO clone(Revision revision, long elementId, long parentId, Revision oldRevision) throws ElementNotFoundException {
		try {
			final StoreElementDTO parent = getElement(parentId, false);
			assert parent != null : "parent not found: " + parentId;
			// The source element is read at the old revision and gets a fresh id.
			final StoreElementDTO oldElement = loadStoreElement(_repositoryManager, null, oldRevision.getId(), elementId);

			final StoreNode oldNode = oldElement.getNode();
			final long newId = StoreUtil.getNextId(_host);
			final StoreNode newNode = oldNode.deepCopy();
			newNode.setParent(parent.getNode());
			newNode.setAttribute("id", String.valueOf(newId));
			final Lockable lock = lock(parentId);
			StoreElementDTO newElement;
			try {
				// A revision with id -1 is created here under the parent lock; that created
				// revision is used for the rest, including all children.
				if (revision.getId() == -1L) {
					final String editorInfo = AccessImplUtil.getEditorInfo(revision.getEditor(), revision.getEditorId());
					revision = _repositoryManager.createRevision(_projectId, editorInfo, revision.getComment());
				}

				// Revision attributes point to the clone's revision and releaseRevision is removed
				// at every level, so the clone starts unreleased.
				adjustRevision(newNode, String.valueOf(revision.getId()));
				newElement = new StoreElementDTO(parentId, newId, Collections.<Long>emptyList(), newNode);
				// Inserted with unifyRefNames true, so duplicate names take the validator's
				// suggestion.
				insertElement(revision, parentId, newElement, -1, true);
			} finally {
				lock.release();
			}

			// Content files of all non-structure types are copied from the source at the old
			// revision to the new id.
			cloneContent(newId, revision, elementId, oldRevision, EnumSet.<IDProvider.RevertType>noneOf(IDProvider.RevertType.class));

			final List<Long> children = new ArrayList<Long>(oldElement.getIdChildren());
			// Each child is cloned recursively below the new id, in the old child order, each
			// appended at the end.
			for(final Long childId : children) {
				final StoreElementDTO clonedChild = clone(revision, childId, newId, oldRevision);
				clonedChild.getId();
			}

			return newElement;
		} catch(final IOException e) {
			throw new DataAccessException("couldn't clone element " + elementId + ", revision " + revision.getId(), e);
		}
	}

	private void adjustRevision(final StoreNode newNode, final String revisionId) {
		for(final String name : REVISION_ATTRIBUTES) {
			// Only revision attributes already present are changed: pictureRevision="12" becomes
			// the new revision id.
			if(newNode.hasAttribute(name)) {
				newNode.setAttribute(name, revisionId);
			}
		}

		newNode.removeAttribute("releaseRevision");

		for(final StoreNode child : newNode.getChilds()) {
			adjustRevision(child, revisionId);
		}
	}

  private void cloneContent(final long newId, final Revision revision, final long elementId, final Revision oldRevision, final EnumSet<IDProvider.RevertType> ignoreRevertTypes) throws IOException {
    // Nine fixed types are always excluded: node XML, parent, release parent, child and release
    // child lists, and the four reference index types.
    final Set<Type> ignoreTypes = new HashSet<Type>(ignoreRevertTypes.size() + 9);
    ignoreTypes.add(_xmlType);
    ignoreTypes.add(_parentType);
    ignoreTypes.add(_releaseParentType);
    ignoreTypes.add(_childsType);
    ignoreTypes.add(_releaseChildsType);
    ignoreTypes.add(Types.REFS_INCOMING_BY_ID);
    ignoreTypes.add(Types.REFS_OUTGOING_BY_ID);
    ignoreTypes.add(Types.REFS_INCOMING_BY_NAME);
    ignoreTypes.add(Types.REFS_OUTGOING_BY_NAME);

    final de.galbevo.firstspirit.access.store.Store.Type storetype = de.galbevo.firstspirit.access.store.Store.Type.forName(getStoreType());
    // Each ignored revert type adds the storage type it stands for in this store.
    for(final IDProvider.RevertType revertType : ignoreRevertTypes) {
      ignoreTypes.add(revertType.getStorageType(storetype));
    }

    final List<File> files = new ArrayList<File>();
    final List<File> currentFiles = new ArrayList<File>();
    // The state just before the target revision is compared with the old revision to find files
    // that must be emptied.
    final long previousRevisionId = revision.getId() - 1L;

    for(final Type type : Types.getAllTypes()) {
      if (!ignoreTypes.contains(type)) {
        files.addAll(_repositoryManager.listNearestFiles(getProjectId(), oldRevision.getId(), elementId, type));
        currentFiles.addAll(_repositoryManager.listNearestFiles(getProjectId(), previousRevisionId, elementId, type));
      }
    }
    final List<File> nonExistingFiles = new ArrayList<File>();
    for(final File currentFile : currentFiles) {
      // Types are compared by numeric base type, so a type with any sub-part counts as present.
      final int type = currentFile.getType().getType();
      boolean containsType = false;
      for(final File file : files) {
        if(file.getType().getType() == type) {
          containsType = true;
        }
      }
      if(!containsType) {
        nonExistingFiles.add(currentFile);
      }
    }
    for(final File file : files) {
      final byte[] content = _repositoryManager.getContent(getProjectId(), file.getRevisionId(), file.getType(), file.getId());
      // Files with null content are not copied.
      if(content != null) {
        final File newFile = _repositoryManager.getCreateFile(getProjectId(), revision.getId(), file.getType(), newId);
        _repositoryManager.setContent(getProjectId(), newFile, content);
      }
    }
    // Types that exist now but not in the old revision are written empty, so a revert clears
    // content that did not exist back then.
    for(final File file : nonExistingFiles) {
      final File newFile = _repositoryManager.getCreateFile(getProjectId(), revision.getId(), file.getType(), newId);
      _repositoryManager.setContent(getProjectId(), newFile, new byte[0]);
    }
  }

  private void saveParent(final long revisionId, final StoreElementDTO storeElementDTO) throws IOException {
    saveParent(false, revisionId, storeElementDTO.getId(), storeElementDTO.getParent());
  }

  void saveParent(final boolean release, final long revisionId, final Long elementId, final Long parentId) throws IOException {
    if(release) {
      // Release parents are written under the element's release write lock; the value may be
      // negative, see getReleaseParent.
      final Lock writeLock = _releaseFilesSynchronizer.writeLock(elementId);
      try {
        final File file = _repositoryManager.getCreateFile(_projectId, revisionId, _releaseParentType, elementId);
        _repositoryManager.setContent(_projectId, file, parentId.toString());
      } finally {
        writeLock.unlock();
      }
    } else {
      final File file = _repositoryManager.getCreateFile(_projectId, revisionId, _parentType, elementId);
      _repositoryManager.setContent(_projectId, file, parentId.toString());
    }
  }

  void saveChildren(final boolean release, final long revisionId, final ContentMetaData<?> contentMetaData, final Long elementId, final List<Long> idChildren) throws IOException {
    if(release) {
      // Release child lists take the same per-element write lock that getReleaseChildren reads
      // under.
      final Lock writeLock = _releaseFilesSynchronizer.writeLock(elementId);
      try {
        final File file = _repositoryManager.getCreateFile(_projectId, revisionId, _releaseChildsType, elementId);
        _repositoryManager.setContent(_projectId, contentMetaData, file, childrenToString(idChildren));
      } finally {
        writeLock.unlock();
      }
    } else {
      final File file = _repositoryManager.getCreateFile(_projectId, revisionId, _childsType, elementId);
      _repositoryManager.setContent(_projectId, contentMetaData, file, childrenToString(idChildren));
    }
  }

  private static String childrenToString(final List<Long> children) {
    // [] gives "", [4] gives "4", [4,7,9] gives "4,7,9".
    final int size = children.size();

    if (size == 0) {
      return "";
    }

    final String first = children.get(0).toString();

    if (size == 1) {
      return first;
    }

    final StringBuilder buffer = new StringBuilder(size * 10);
    buffer.append(first);

    final Iterator<Long> it = children.iterator();
    // skip the first id, it is already appended
    it.next();
    while (it.hasNext()) {
      buffer.append(',');
      buffer.append(it.next());
    }
    return buffer.toString();
  }

  private void saveStoreElementXml(final long revisionId, final StoreElementDTO storeElementDTO) throws IOException {
    final File file = _repositoryManager.getCreateFile(_projectId, revisionId, _xmlType, storeElementDTO.getId());
    // Stored with metadata naming store type, tag, id, uid and revision.
    final ContentMetaData<?> contentMeta = new StoreElementContentMetaData(
        new BasicElementInfoImpl(de.galbevo.firstspirit.access.store.Store.Type.forName(_storeType), storeElementDTO.getNode().getTag(), storeElementDTO.getId(), StoreUtil.getUid(storeElementDTO), revisionId));
    _repositoryManager.setContent(_projectId, contentMeta, file, storeElementDTO.getNode().toXml());
  }

  private EventManager getEventManager() {
    return _host.getManager(EventManager.class);
  }

  private void beforeInsert(final StoreElementDTO parent, final StoreElementDTO newChild, final long revision) {
    // Validator hooks call every registered validator in the iteration order of a HashSet; an
    // exception from one stops the rest and reaches the caller.
    for (final Validator validator : _validators) {
      validator.beforeInsert(parent, newChild, revision);
    }
  }

  private void beforeRestore(final StoreElementDTO parent, final StoreElementDTO newElement, final long revision) {
    for (final Validator validator : _validators) {
      validator.beforeRestore(parent, newElement, revision);
    }
  }

  private void afterRestore(final StoreElementDTO parent, final StoreElementDTO newElement, final long revision) {
    for (final Validator validator : _validators) {
      validator.afterRestore(parent, newElement, revision);
    }
  }

  private void afterRevert(final StoreElementDTO newElement, final long revision) {
    for (final Validator validator : _validators) {
      validator.afterRevert(newElement, revision);
    }
  }

  private void insertFailed(final StoreElementDTO newChild, final long revision) {
    for (final Validator validator : _validators) {
      validator.insertFailed(newChild, revision);
    }
  }

  private void afterInsert(final StoreElementDTO parent, final StoreElementDTO newChild, final long revision) {
    for (final Validator validator : _validators) {
      validator.afterInsert(parent, newChild, revision);
    }
  }

  private void updateFailed(final StoreElementDTO oldElement, final StoreElementDTO changedElement, final long revision) {
    for (final Validator validator : _validators) {
      validator.updateFailed(oldElement, changedElement, revision);
    }
  }

  private void beforeUpdate(final StoreElementDTO oldElement, final StoreElementDTO changedElement, final long revision) {
    for (final Validator validator : _validators) {
      validator.beforeUpdate(oldElement, changedElement, revision);
    }
  }

  private void afterUpdate(final StoreElementDTO oldElement, final StoreElementDTO changedElement) {
    for (final Validator validator : _validators) {
      validator.afterUpdate(oldElement, changedElement);
    }
  }

  private void beforeMove(final StoreElementDTO oldParent, final StoreElementDTO newParent, final StoreElementDTO moveElement) {
    for (final Validator validator : _validators) {
      validator.beforeMove(oldParent, newParent, moveElement);
    }
  }

  private void afterMove(final StoreElementDTO oldParent, final StoreElementDTO newParent, final StoreElementDTO moveElement, final long revision) {
    for (final Validator validator : _validators) {
      validator.afterMove(oldParent, newParent, moveElement, revision);
    }
  }

  private void beforeDelete(final StoreElementDTO elementToDelete, final boolean deleteRoot) {
    for (final Validator val : _validators) {
      val.beforeDelete(elementToDelete, deleteRoot);
    }
  }

  private void afterDelete(final StoreElementDTO parent, final StoreElementDTO deletedElement, final long deleteRevisionId, final boolean deleteRoot, final boolean couldBeReachableInRelease) {
    for (final Validator val : _validators) {
      val.afterDelete(parent, deletedElement, deleteRevisionId, deleteRoot, couldBeReachableInRelease);
    }
  }

	void addValidator(final ReferenceNameValidator validator) {
		// Registered as a general validator and, by uid type, as the source of uid lookups; a
		// later validator for the same uid type replaces the map entry.
		addValidator((Validator) validator);
		_type2referenceNameValidator.put(validator.getUidType(), validator);
	}

	@Override
	public void addValidator(final Validator validator) {
		// Initialised with this store before it can receive hooks.
		validator.init(this);
		_validators.add(validator);
	}

    @Override
    public DefaultStoreRoot getAccessStore(final boolean release) {
        // Creates the access store on first use.
        return getAccessStore(release, true);
    }

	private DefaultStoreRoot getAccessStore(final boolean release, final boolean createOnDemand) {
		return (DefaultStoreRoot) _accessStores.get(release, createOnDemand);
	}

	private void enqueueEvent(final StoreElementDTO element, final long parentId, final long oldParentId,
			final StoreEvent.Operation eventType, final boolean release) {
		enqueueEvent(element.getRevisionId(), element, parentId, oldParentId, eventType, release, null);
	}

	private void enqueueEvent(final long revisionId, final StoreElementDTO element, final long parentId, final long oldParentId,
	                          final StoreEvent.Operation eventType, final boolean release, final ReferenceInfos incomingReferences) {
		// The uid is added to the event when the element's tag has a unique attribute.
		final UniqueAttribute ua = getUniqueAttribute(element);
		final String uid = ua != null ? ua.getUid(element) : null;
		final StoreEventImpl event = new StoreEventImpl(_projectId, release, getType(), element.getNode().getTag(), revisionId,
		                                                parentId, oldParentId, element.getId(), uid, eventType, incomingReferences);
		// Queued on the calling thread's queue, which must be in use; it fires when the outermost
		// operation ends.
		getEventQueue().offer(event);
	}

	private void elementChanged(final StoreElementDTO dto) {
		// Refreshes the element in the current access store and queues a current-view change
		// event.
		enqueueRefresh(dto, false);
		enqueueEvent(dto, dto.getParent(), -1, StoreEvent.Operation.ELEMENT_CHANGED, false);
	}

	private void elementReleased(final StoreElementDTO element) {
		// Skipped while _rootId is null, which is the case while an empty store is created and
		// released during construction.
		if(_rootId != null) {
			enqueueRefresh(element, false);
			enqueueRefresh(element, true);
			// One release event for the current view and a change event for the release view.
			enqueueEvent(element, element.getParent(), -1, StoreEvent.Operation.ELEMENT_RELEASED, false);
			enqueueEvent(element, element.getParent(), -1, StoreEvent.Operation.ELEMENT_CHANGED, true);
		}
	}

	private void elementDeleted(final long revId, final StoreElementDTO parent, final StoreElementDTO element, final boolean release, final ReferenceInfos incomingReferences) {
		final DefaultStoreRoot root = getAccessStore(release);
		// The deleted subtree leaves the access store cache at once; only the parent's refresh is
		// queued.
		root.removeSubTreeFromCache(element.getId());
		enqueueRefresh(parent, release);
		enqueueEvent(revId, element, parent.getId(), -1, StoreEvent.Operation.ELEMENT_DELETED, release, incomingReferences);
	}

	private void elementMoved(StoreElementDTO oldParent, StoreElementDTO newParent, final StoreElementDTO element) {
		enqueueRefresh(oldParent, false);
		enqueueRefresh(newParent, false);
		enqueueRefresh(element, false);
		// The element and both parents are refreshed in the current view, then a move event is
		// queued.
		enqueueEvent(element, newParent.getId(), oldParent.getId(), StoreEvent.Operation.ELEMENT_MOVED, false);
	}

	private void elementMovedRelease(long revId, long oldParentId, long newParentId, StoreElementDTO element) {
		// Release moves only queue an event; the release access store is not refreshed.
		enqueueEvent(revId, element, newParentId, oldParentId, StoreEvent.Operation.ELEMENT_MOVED, true, null);
	}

    private static final class MultipleLockable implements Lockable {

        private final Lockable[] _lockables;

        private MultipleLockable(Lockable[] lockables) {
            _lockables = lockables;
        }

        @Override
        public void acquire() {
            // Locks are taken in array order; lock(long...) sorts the ids first, so all callers
            // share one order.
            for (Lockable lockable : _lockables) {
                lockable.acquire();
            }
        }

        @Override
        public void release() {
            for (Lockable lockable : _lockables) {
                lockable.release();
            }
        }
    }

    private void elementStructured(long revId, boolean release, StoreElementDTO element) {
        enqueueEvent(revId, element, element.getParent(), -1, StoreEvent.Operation.STRUCTURE_CHANGED, release, null);
    }

    private void elementInserted(long revId, StoreElementDTO parent, StoreElementDTO element,
                                 boolean release) {
        // Refreshes are queued only for the current view; release inserts only queue the event.
        if (!release) {
            if (parent != null) {
                enqueueRefresh(parent, false);
            }
            enqueueRefresh(element, false);
        }
        enqueueEvent(revId, element, parent != null ? parent.getId() : -1L, -1L, StoreEvent.Operation.ELEMENT_INSERTED,
            release, null);
    }

    private void enqueueRefresh(StoreElementDTO element, boolean release) {
        getRefreshQueue().offer(Pair.create(element, release));
    }

    private void _refreshElement(StoreElementDTO element, boolean release) {
        DefaultStoreRoot store = getAccessStore(release);
        // Looked up before undeleting, so a cached access element is refreshed from the DTO after
        // its deleted mark is cleared.
        DefaultStoreElement defaultStoreElement = store.getStoreElementIfCached(element.getId());
        store.undeleteElementFromCache(store.getType(), element);
        if (defaultStoreElement != null) {
            defaultStoreElement.refresh(element, true, true);
        }
    }

    Long getIdForUid(final String uid, Type storageType) {
        try {
            // Resolves the uid at the latest revision.
            long revisionId = _repositoryManager.getLatestRevision(_projectId).getId();
            return getIdForUid(uid, storageType, revisionId);
        } catch (IOException e) {
            throw new DataAccessException(e);
        }
    }

    private Long getIdForUid(String uid, Type storageType, long revisionId) throws IOException {
        String uiFileContent = readUiFile(storageType, uid, revisionId);
        if (uiFileContent != null) {
            // A mapping ending in "\n-" is ignored and gives null.
            if (uiFileContent.endsWith("\n-")) { // mapping is ignored
                return null;
            }

            long nodeId = getIdFromUiFile(uiFileContent);
            // Any content not ending in "\n-1" returns its id: "17\n1" and "17\nR" both give 17.
            if (!uiFileContent.endsWith("\n-1")) {
                return nodeId;
            }

            // mapping has to be checked against current and release
            StoreElementDTO currentDTO = null;
            StoreElementDTO releaseDto = null;
            try {
                currentDTO = loadStoreElement(_repositoryManager, null, revisionId, nodeId);
                if (currentDTO.getReleaseRevisionId() != -1) {
                    releaseDto =
                            loadReleaseElement(_repositoryManager, null, _repositoryManager.getRevision(_projectId, revisionId).getId(), currentDTO);
                }
            } catch (ElementNotFoundException e) {
                // ignore
            }

            // With a release that still has a parent, the mapping is rewritten as kept for release
            // ("R"); with only a current element it becomes ignored ("-"); with neither it is
            // logged and null is returned.
            if (isReleaseSupported() && releaseDto != null
                && releaseDto.getParent() != -1) { // release element not deleted
                // release present: keep mapping for release
                writeUiFile(nodeId, "\nR", storageType, uid, currentDTO.getRevisionId());
                return nodeId;
            } else if (currentDTO != null) {
                // current only: ignore mapping
                writeUiFile(nodeId, "\n-", storageType, uid, currentDTO.getRevisionId());
                return null;
            } else {
                Logging.logWarning("uid '" + uid + "' (" + storageType + ") maps to unknown id " + nodeId, LOGGER);
            }
        }
        return null;
    }

    private long getIdByUniqueIdentifier(long revisionId, String uid,
                                         de.galbevo.firstspirit.access.store.IDProvider.UidType uidType)
        throws ElementNotFoundException {
        try {
            // UidType to storage type
            final Long id = getIdForUid(uid, uidType.getType(), revisionId);
            if (id == null) {
                StringBuilder sb = new StringBuilder();
                sb.append("Element with unique identifier '").
                    append(uid).append("' not found for revision ").append(revisionId).
                    append(" (current ").append(_storeType).append(')');
                if (isArchivedRevision(revisionId)) {
                    sb.append(", revision ").append(revisionId).append(" is archived!");
                }
                final String message = sb.toString();
                throw new ElementNotFoundException(getProjectId(), getType(), -1, false, message);
            }
            return id;
        } catch (IOException e) {
            throw new DataAccessException("couldn't get id by uid '" + uid + "', " + uidType, e);
        }
    }

    private long getIdFromUiFile(String uiFileContent) {
        // The element id is the text before the first newline: "17\nR" gives 17.
        int i = uiFileContent.indexOf('\n');
        assert i != -1 : "Illegal ui file content: '" + uiFileContent + '\'';
        return Long.parseLong(uiFileContent.substring(0, i));
    }

    void saveUniqueIdentifier(long revisionId, StoreElementDTO dto) throws IOException {
        if (isUniqueIdentifierSupported(dto)) {
            UniqueAttribute ua = getUniqueAttribute(dto);
            String uid = ua != null ? ua.getUid(dto) : null;
            if (uid == null) {
                final String msg = "missing unique identifier attribute '" +
                    (ua != null ? ua.getUidAttributeName() : "[no attribute]") + "' for node '" + dto.getNode() + '\'';
                Logging.logError(msg, StoreImpl.class);
                throw new IllegalStateException(msg);
            }
            String oldUiContent = readUiFile(ua.getStorageType(), uid, revisionId);
            // A new mapping is written only when the nearest existing one differs, so unchanged
            // uids add no file to the revision.
            String newUidContent = dto.getId() + "\n1";
            if (!newUidContent.equals(oldUiContent)) {
                writeUiFile(dto.getId(), "\n1", ua.getStorageType(), uid,
                    revisionId
                );
            }
        }
    }

    public static void saveUniqueIdentifier(RepositoryManager repositoryManager, long projectId,
                                            RevisionImpl revision, StoreNode node) throws IOException {
        if (isUniqueIdentifierSupported(node)) {
            UniqueAttribute ua = getUniqueAttribute(node);
            String attribute = ua != null ? ua.getUid(node) : null;
            if (attribute == null) {
                final String msg = "missing unique identifier attribute '" +
                    (ua != null ? ua.getUidAttributeName() : "[no attribute]") + "' for node '" + node + '\'';
                Logging.logError(msg, StoreImpl.class);
                throw new IllegalStateException(msg);
            }

            // Writes an active mapping for the node at the given revision, without comparing with
            // earlier content.
            Type type = Type.createType(ua.getStorageType(), attribute);
            File file = repositoryManager.getCreateFile(projectId, revision, type, 1L);
            repositoryManager.setContent(projectId, file, node.getId() + "\n1");
        }
    }

    private void invalidateOldUniqueIdentifier(long revisionId, StoreElementDTO oldElementDTO,
                                               StoreElementDTO newElementDTO) throws IOException {
        if (isUniqueIdentifierSupported(oldElementDTO)) {
            UniqueAttribute ua = getUniqueAttribute(oldElementDTO);
            if (ua != null) {
                String oldUid = ua.getUid(oldElementDTO.getNode());
                String newUid = ua.getUid(newElementDTO.getNode());
                // Only a changed uid affects the old mapping.
                if (!oldUid.equals(newUid)) {
                    // uid changed: the old mapping has to be invalidated

                    // prüfen: released?
                    if (isReleaseSupported() && oldElementDTO.getReleaseRevisionId() != -1) {
                        // get releases
                        StoreElementDTO releaseElement;
                        try {
                            releaseElement = loadXmReleaseElement(_repositoryManager, null, oldElementDTO);
                        } catch (ElementNotFoundException e) {
                            Logging.logWarning("release element not found to free uid during release of element=" +
                                oldElementDTO.getId() + ", revision=" + revisionId + ", store=" + getType() +
                                ", project=" + getProjectId(), LOGGER);
                            releaseElement = null;
                        }

                        if (releaseElement == null) {
                            // release not found -> forget uid
                            writeUiFile(oldElementDTO.getId(), "\n-", ua.getStorageType(), oldUid, revisionId);
                        } else if (oldUid.equals(ua.getUid(releaseElement))) {
                            // release still has the old uid -> keep mapping for release
                            writeUiFile(oldElementDTO.getId(), "\nR", ua.getStorageType(), oldUid, revisionId);
                        } else {
                            // overwritten
                            // forget uid
                            writeUiFile(oldElementDTO.getId(), "\n-", ua.getStorageType(), oldUid, revisionId);
                        }
                    } else {
                        // not released -> forget uid
                        writeUiFile(oldElementDTO.getId(), "\n-", ua.getStorageType(), oldUid, revisionId);
                    }
                }
            }
        }
    }

    void deleteUniqueIdentifier(long revisionId, StoreElementDTO dto, boolean couldBeReachableInRelease)
        throws IOException {
        UniqueAttribute uniqueAttribute = getUniqueAttribute(dto);
        if (uniqueAttribute != null) {
            String uid = uniqueAttribute.getUid(dto.getNode());
            if (uid != null) {
                de.galbevo.firstspirit.access.store.IDProvider.UidType uidType = uniqueAttribute.getUidType();
                try {
                    // Looks the uid up at the delete revision; a mapping to another element is
                    // left alone.
                    long mappedId = getIdByUniqueIdentifier(revisionId, uid, uidType);
                    if (mappedId != dto.getId()) {
                        // wird anderem nodeId zugeordnet -> nicht das uid löschen!
                        Logging.logWarning("uid mapping " + uid + '/' + uidType + " (rev=" + revisionId + ") to id " + mappedId +
                            " found but has to be id " + dto.getId() + " => do not delete uid mapping!", LOGGER);
                    } else {
                        // mapped to this node -> keep for release or ignore
                        if (isReleaseSupported() && dto.getReleaseRevisionId() != -1 && couldBeReachableInRelease) {
                            // only when element could be reachable in release
                            writeUiFile(dto.getId(), "\nR", uniqueAttribute.getStorageType(), uid,
                                revisionId);
                        } else {
                            writeUiFile(dto.getId(), "\n-", uniqueAttribute.getStorageType(), uid,
                                revisionId);
                        }
                    }
                } catch (ElementNotFoundException e) {
                    // uid isn't used
                    Logging.logWarning("uid mapping " + uid + '/' + uidType + " (rev=" + revisionId + ") not found!", LOGGER);
                }
            }
        }
    }

    de.galbevo.firstspirit.access.store.Store.Type getType() {
        return _type;
    }

    private final ThreadLocal<Pair<Integer, Pair<Queue<Pair<StoreElementDTO, Boolean> >, Queue<Event> > > >
        _refreshQueue = ThreadLocal.withInitial(() -> Pair.create(0, Pair.create(new LinkedList<Pair<StoreElementDTO, Boolean>>(),
        new LinkedList<Event>())));

    private void useRefreshQueue() {
        Pair<Integer, Pair<Queue<Pair<StoreElementDTO, Boolean>>, Queue<Event>>> queueRef = _refreshQueue.get();
        // Each public operation increments on entry and calls unuseRefreshQueue in finally, so
        // nested operations share one queue.
        queueRef.setKey(queueRef.getKey() + 1);
    }

    private Queue<Pair<StoreElementDTO, Boolean>> getRefreshQueue() {
        Pair<Integer, Pair<Queue<Pair<StoreElementDTO, Boolean>>, Queue<Event>>> queueRef = _refreshQueue.get();
        // Queuing outside a use/unuse pair breaks the assertion.
        assert queueRef.getKey() > 0 : "no refresh-queue created!";
        return queueRef.getValue().getKey();
    }

    private Queue<Event> getEventQueue() {
        Pair<Integer, Pair<Queue<Pair<StoreElementDTO, Boolean>>, Queue<Event>>> queueRef = _refreshQueue.get();
        assert queueRef.getKey() > 0 : "no event-queue created!";
        return queueRef.getValue().getValue();
    }

    private void unuseRefreshQueue() {
        Pair<Integer, Pair<Queue<Pair<StoreElementDTO, Boolean>>, Queue<Event>>> queueRef = _refreshQueue.get();
        int counter = queueRef.getKey();
        assert counter > 0 : "refresh-queue already cleared!";
        // Only the outermost operation flushes: access store refreshes first, then events, so
        // listeners see refreshed stores; since unuse runs in finally, items queued before a
        // failure are flushed too.
        if (counter == 1) {
            Queue<Pair<StoreElementDTO, Boolean>> dtos = queueRef.getValue().getKey();
            for (Pair<StoreElementDTO, Boolean> dto : dtos) {
                _refreshElement(dto.getKey(), dto.getValue());
            }
            dtos.clear();

            Queue<Event> events = queueRef.getValue().getValue();
            for (Event event : events) {
                getEventManager().fireEvent(event);
            }
            events.clear();
        }
        queueRef.setKey(counter - 1);
    }

    void checkInternalState() throws IllegalStateException {
        if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("checking caches for " + _storeType + ", project " + _projectId, LOGGER);
        }
        // Every cached id must still load at the latest revision; then each validator checks its
        // own state.
        Iterator<Long> it = _currentElementCache.keys();
        while (it.hasNext()) {
            Long id = it.next();
            try {
                loadStoreElement(_repositoryManager, null,
                    _repositoryManager.getLatestRevision(_projectId).getId(), id);
            } catch (ElementNotFoundException e) {
                throw new IllegalStateException("element " + e.getElementId() + " cached but couldn't be found!", e);
            } catch (IOException e) {
                throw new DataAccessException(e);
            }
        }
        for (Validator validator : _validators) {
            validator.checkInternalState();
        }
    }

    void checkInternalState(long id) throws IllegalStateException {
        try {
            StoreElementDTO current = getElement(id, false);
            if (current == null) {
                throw new IllegalStateException("current element (id=" + id + ") not found!");
            }
            // Each current child must exist and point back to this element; the same holds for the
            // release view when a release exists.
            for (Long childId : current.getIdChildren()) {
                StoreElementDTO child = getElement(childId, false);
                if (child == null) {
                    throw new IllegalStateException(
                        "current element (id=" + id + ") has unknown child (id=" + childId + ')');
                }
                if (child.getParent() != id) {
                    throw new IllegalStateException("current element (id=" + id + ") has child (id=" + childId +
                        ") with wrong parent (id=" + child.getParent() + ')');
                }
            }

            StoreElementDTO released = getElement(id, true);
            if (released != null) {
                for (Long childId : released.getIdChildren()) {
                    StoreElementDTO child = getElement(childId, true);
                    if (child == null) {
                        throw new IllegalStateException(
                            "release element (id=" + id + ") has unknown child (id=" + childId + ')');
                    }
                    if (child.getParent() != id) {
                        throw new IllegalStateException("release element (id=" + id + ") has child (id=" + childId +
                            ") with wrong parent (id=" + child.getParent() + ')');
                    }
                }
            }
        } catch (ElementNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    void removeAllValidators() {
        // Clears both registrations, so uid lookups need validators to be added again.
        _validators.clear();
        _type2referenceNameValidator.clear();
    }

    /**
     * unique identifier lookup support
     *
     * @param dto dto to check
     * @return true if uid lookup is supported, otherwise false
     */
    public static boolean isUniqueIdentifierSupported(StoreElementDTO dto) {
        // Uid support is decided by tag alone, through the table of unique attributes.
        return getUniqueAttribute(dto) != null;
    }

    /**
     * unique identifier lookup support
     *
     * @param node node to check
     * @return true if uid lookup is supported, otherwise false
     */
    private static boolean isUniqueIdentifierSupported(StoreNode node) {
        return getUniqueAttribute(node) != null;
    }

    /**
     * get unique attribute declaration for a store element dto
     *
     * @param dto store element
     * @return unique attribute interface
     */
    public static UniqueAttribute getUniqueAttribute(StoreElementDTO dto) {
        return getUniqueAttribute(dto.getNode().getTag());
    }

    /**
     * get unique attribute declaration for a store node
     *
     * @param node store node
     * @return unique attribute interface
     */
    private static UniqueAttribute getUniqueAttribute(StoreNode node) {
        return getUniqueAttribute(node.getTag());
    }

    /**
     * return unique attribute decl for type
     *
     * @param tag store element tag
     * @return unique attribute interface
     */
    public static UniqueAttribute getUniqueAttribute(String tag) {
        return AccessImplUtil.UNIQUE_ATTRIBUTES.get(tag);
    }

    Lockable lock(long... ids) {
        // Sorts the caller's array in place, so every caller locks ids in ascending order.
        Arrays.sort(ids); // needed to avoid deadlocks
        Lockable[] lockables = new Lockable[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // One wrapper per id is kept in _storeLocks, shared by all callers for that id.
            lockables[i] =
                _storeLocks.setIfAbsent(ids[i], new ReentrantLockWrapper(ids[i], getProjectId(), getStoreType()));
        }
        MultipleLockable result = new MultipleLockable(lockables);
        result.acquire();
        return result;
    }

    Lockable lock(long id) {
        ReentrantLockWrapper lock = _storeLocks.setIfAbsent(id, new ReentrantLockWrapper(id, getProjectId(),
            getStoreType()));
        // Waits up to five minutes, then throws IllegalStateException.
        lock.acquire();
        return lock;
    }

    /**
     * Acquires the release lock of an element and, if requested, the release locks of its dependent elements.
     *
     * @param revisionId revision
     * @param id         element id
     * @param dependent  whether the locks of dependent elements are acquired too
     * @return acquired or not
     */
    public boolean releaseLock(final long revisionId, final long id, final boolean dependent) {
        try {
            final ReentrantLock lock = _releaseLocks.get(id);
            // Waits 5000 ms for the element's own lock; the lock is reentrant, so the same thread
            // may lock again.
            if (lock.tryLock(5000, TimeUnit.MILLISECONDS)) { // prevent deadlock
                // Dependent locks are computed only once per id; while an entry exists in
                // _releaseDependencies, a repeated call locks only the element.
                if (dependent && !_releaseDependencies.containsKey(id)) { // don't add sub-locks of dependent locks!
                    // build transitive sub-lock list
                    final Collection<Long> dependentIds = new TreeSet<Long>();
                    _releaseDependencies.put(id, dependentIds);
                    try {
                        // NOT getElement(long) because of possible
                        // invisible elements
                        StoreElementDTO element = getElement(revisionId, id, false);
                        long lastReleaseParent =
                                getReleaseParent(_repositoryManager, null, revisionId, id, element, null).getKey();
                        long currentParentId;
                        // Parents are locked when the release parent changes: the old release
                        // parent if positive or if it is the negated id of an unreachable parent,
                        // and the current parent.
                        if (lastReleaseParent != (currentParentId = element.getParent())) {
                            long updateLastReleaseParent = -1;
                            if (lastReleaseParent < 0) {
                                // negative release parent: add original parent only if invisible in release
                                if (isInvisibleInRelease(lastReleaseParent)) {
                                    updateLastReleaseParent = -lastReleaseParent;
                                }
                            } else {
                                // otherwise always update
                                updateLastReleaseParent = lastReleaseParent;
                            }
                            if (updateLastReleaseParent > 0) {
                                dependentIds.add(updateLastReleaseParent);
                            }
                            dependentIds.add(currentParentId);
                        }
                        List<Long> lastReleaseChildren =
                                getReleaseChildren(_repositoryManager, null, revisionId, id, element, null).getKey();
                        List<Long> currentIdChildren = element.getIdChildren();
                        if (lastReleaseChildren.isEmpty() && currentIdChildren.isEmpty()) {
                            // childlist stays empty -> nothing to lock!
                        } else {
                            // The map serves as a set of previous release children; ids left after
                            // the loop were removed from the current list.
                            Map<Long, Integer> id2Pos = new HashMap<Long, Integer>();
                            for (int i = 0; i < lastReleaseChildren.size(); i++) {
                                id2Pos.put(lastReleaseChildren.get(i), i);
                            }
                            for (Long childId : currentIdChildren) {
                                Integer oldPos = id2Pos.remove(childId);
                                try {
                                    long childsLastReleaseParent =
                                            getReleaseParent(_repositoryManager, null, revisionId, childId, null, null).getKey();
                                    // A new child locks itself and its previous release parent, or
                                    // its subtree when it was unreachable (below -1).
                                    if (oldPos == null) {
                                        // new child
                                        dependentIds.add(childId); // structure-lock
                                        StoreElementDTO currentChildDTO = getElement(revisionId, childId, false);
                                        if (childsLastReleaseParent < 0) {
                                            if (childsLastReleaseParent != -1) {
                                                reinsertReleaseLock(dependentIds, childsLastReleaseParent, revisionId,
                                                    childId, currentChildDTO);
                                            }
                                        } else {
                                            dependentIds.add(childsLastReleaseParent); // release-parent: structure-lock
                                        }
                                    } else {
                                        // child already in last release
                                        if (childsLastReleaseParent < 0) {
                                            StoreElementDTO childDTO = getElement(revisionId, childId, false);
                                            reinsertReleaseLock(dependentIds, childsLastReleaseParent, revisionId,
                                                childId, childDTO);
                                        }
                                    }
                                } catch (ElementNotFoundException e) {
                                    // this would not happen -> log error!
                                    Logging.logError("illegal state: current child list of " + id +
                                        " contains unknown " + childId + " in revision " +
                                        revisionId + ", store=" + getType() + ", project=" + getProjectId(), e, LOGGER);
                                }
                            }

                            // Removed children and their release subtrees are locked the same way
                            // disappearedChildren will change them.
                            for (Long removedChild : id2Pos.keySet()) {
                                disappearedReleaseLock(id, dependentIds, revisionId, removedChild);
                            }
                        }
                    } catch (IOException e) {
                        // On a read failure the dependency entry and the element lock are given up
                        // before throwing.
                        _releaseDependencies.remove(id);
                        lock.unlock();
                        throw new DataAccessException("couldn't get release lock for " + id + ", revision " +
                            revisionId + ", store=" + getType() + ", project=" + getProjectId(), e);
                    } catch (ElementNotFoundException e) {
                        // A missing element is only logged; locking goes on with the ids collected
                        // so far.
                        Logging.logError("couldn't get release lock for " + id + ", revision " +
                            revisionId + ", store=" + getType() + ", project=" + getProjectId(), e, LOGGER);
                    }
                    List<Long> successful = new LinkedList<Long>();
                    // Sub-locks are taken in ascending id order, since the ids live in a TreeSet;
                    // one timeout releases all sub-locks taken so far and the element lock, and
                    // returns false.
                    for (Long subId : dependentIds) {
                        ReentrantLock subLock = _releaseLocks.get(subId);
                        if (subLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                            successful.add(subId);
                        } else {
                            // release already acquired sub-locks
                            for (Long subUnlockId : successful) {
                                ReentrantLock subUnlock = _releaseLocks.get(subUnlockId);
                                assert subUnlock.isLocked() : "*** sub " + subUnlockId + " (" + id +
                                    ") failed to unlock";
                                subUnlock.unlock();
                            }
                            // release element lock
                            _releaseDependencies.remove(id);
                            lock.unlock();
                            Logging.logInfo("couldn't get release lock within 5000ms for dependent element " +
                                subId + " of element " + id + ", store " + getType() + ", project " +
                                getProjectId(), LOGGER);
                            return false;
                        }
                    }
                }
            } else {
                Logging.logInfo("couldn't get release lock within 5000ms for element " + id + ", store " + getType() +
                    ", project " + getProjectId(), LOGGER);
                return false;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and reports failure.
            Thread.currentThread().interrupt();
            return false;
        }
        return true;
    }

	private void disappearedReleaseLock(final long elementId, final Collection<Long> list, final long revisionId, final long removedChildId)
			throws IOException {
		try {
			final StoreElementDTO currentChildDTO = getElement(revisionId, removedChildId, false);
			boolean descend = false;
			assert currentChildDTO != null : "element " + removedChildId + " must not be null";
			// A deleted child, or one under a positive release parent, is added with its release
			// subtree, matching what disappearedChildren will change.
			if (currentChildDTO.getParent() == -1) {
				list.add(removedChildId);
				descend = true;
			}
			else {
				final long releaseParent = getReleaseParent(_repositoryManager, null, revisionId, removedChildId, currentChildDTO, null).getKey();
				if (releaseParent > 0) {
					list.add(removedChildId);
					descend = true;
				}
			}
			if (descend) {
				for (final long childId : getReleaseChildren(_repositoryManager, null, revisionId, removedChildId, currentChildDTO, null).getKey()) {
					disappearedReleaseLock(removedChildId, list, revisionId, childId);
				}
			}
		}
		catch (final ElementNotFoundException e) {
			Logging.logError("illegal state: release child list of " + elementId + " contains unknown " + removedChildId + " in revision " + revisionId + ", store="
					+ getType() + ", project=" + getProjectId(), e, LOGGER);
		}
	}

	private void reinsertReleaseLock(final Collection<Long> list, final long lastParent, final long revisionId, final Long elementId,
	                                 final StoreElementDTO currentNodeDTO) throws IOException, ElementNotFoundException {
		// Adds the element and walks its release children, as reinsertChildren will.
		if (isInvisibleInRelease(lastParent)) {
			list.add(elementId);
			final List<Long> children = getReleaseChildren(_repositoryManager, null, revisionId, elementId, currentNodeDTO, null)
					.getKey();
			for (final Long childId : children) {
				try {
					final StoreElementDTO childNodeDTO = getElement(revisionId, childId, false);
					final Long lastChildParent = getReleaseParent(_repositoryManager, null, revisionId, childId, childNodeDTO, null).getKey();
					reinsertReleaseLock(list, lastChildParent, revisionId, childId, childNodeDTO);
				}
				catch (final ElementNotFoundException e) {
					Logging.logError("illegal state: release child list of " + elementId + " contains unknown " + childId + " in revision " + revisionId + ", store="
							+ getType() + ", project=" + getProjectId(), e, LOGGER);
				}
			}
		}
	}

	boolean isReleaseLocked(final long id) {
		final ReentrantLock lock = _releaseLocks.get(id);
		// Reports whether any thread holds the element's release lock.
		return lock.isLocked();
	}

	public void releaseUnlock(final long id, final boolean dependent) {
		final ReentrantLock lock = _releaseLocks.get(id);
		if (dependent) {
			// With dependent set, all sub-locks recorded by releaseLock are unlocked and the
			// record removed; then the element lock itself.
			final Collection<Long> subIds = _releaseDependencies.remove(id);
			if (subIds != null) {
				for (final Long subId : subIds) {
					final ReentrantLock subLock = _releaseLocks.get(subId);
					unlock(subId, subLock);
				}
			}
		}
		unlock(id, lock);
	}

	private static void unlock(final long id, final ReentrantLock lock) {
		// Locks held by another thread are left alone and logged; unlocked ones are only traced.
		if (lock != null && lock.isLocked()) {
			if (!lock.isHeldByCurrentThread()) {
				Logging.logDebug("Element " + id + " is not locked by current thread", LOGGER);
			}
			else {
				lock.unlock();
			}
		}
		else {
			Logging.logTrace("Element " + id + " is not locked", LOGGER);
		}
	}

	private ReferenceInfos getIncomingReferences(final StoreElementDTO element, final boolean release) {
		try {
			final ReferenceInfos result = new ReferenceInfos();
			// Computed on the access store of the chosen view.
			final DefaultStoreRoot root = getAccessStore(release);
			final DefaultStoreElement storeElement = root.getStoreElement(element.getId());
			if (storeElement != null) {
				for (final ReferenceEntry ref : storeElement.getIncomingReferences(release)) {
					result.add(ref);
				}
			}
			return result;
		}
		catch (final RuntimeException e) {
			// Runtime failures give null, which the event then carries as its references.
			Logging.logError("Unable to calculate incoming references for project id=" + _projectId + ", " + element, e, LOGGER);
		}
		return null;
	}

	private boolean isArchivedRevision(final long revisionId) {
		final long minArchivedRevision = _host.getManager(ArchiveManager.class).getMinArchivedRevision(_projectId);
		// -1 means nothing is archived; otherwise revisions below the lowest archived revision are
		// archived.
		return minArchivedRevision != -1 && revisionId < minArchivedRevision;
	}

	private boolean isReleaseSupported() {
		return _type.isReleaseSupported();
	}

	/**
	 * Simple {@link ReentrantLock lock} wrapper. Converts exceptions
	 * and throws a runtime exception instead.
	 */
	private static final class ReentrantLockWrapper implements Lockable {
		/**
		 * 5 * 60 * 1000 ms is five minutes.
		 */
		private static final int TIMEOUT_TIME_IN_MILLIS = 5 * 60 * 1000;
		private static final String TIMEOUT_STRING = StringUtil.getDurationString(TIMEOUT_TIME_IN_MILLIS);
		private final ReentrantLock _lock;
		private final long _id;
		private final long _projectId;
		private final String _storeType;

		ReentrantLockWrapper(final long id, final long projectId, final String storeType) {
			_id = id;
			_projectId = projectId;
			_storeType = storeType;
			_lock = new ReentrantLock();
		}

		@Override
		public void acquire() {
			try {
				// Gives up after five minutes with IllegalStateException naming project, store and
				// id.
				if (!_lock.tryLock(TIMEOUT_TIME_IN_MILLIS, TimeUnit.MILLISECONDS)) {
					throw new IllegalStateException("cannot acquire lock within " + TIMEOUT_STRING + " [project=" + _projectId + ", store=" + _storeType + ", id=" + _id + ']');
				}
			}
			catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
				// The interrupt flag is restored before the RuntimeException is thrown.
				throw new RuntimeException("thread interrupted");
			}
		}

		@Override
		public void release() {
			_lock.unlock();
		}
	}

	/**
	 * Holder of access store objects, current and releases.
	 */
	private final class AccessStoreHolder {
		private final AtomicReference<de.galbevo.firstspirit.access.store.Store> _release
				= new AtomicReference<de.galbevo.firstspirit.access.store.Store>();

		private final AtomicReference<de.galbevo.firstspirit.access.store.Store> _current
				= new AtomicReference<de.galbevo.firstspirit.access.store.Store>();

		AccessStoreHolder() {}

		private de.galbevo.firstspirit.access.store.Store get(final boolean release, final boolean create) {
			// Projects without release get the current store for release requests as well.
			if (release && !_host.getManager(ProjectManager.class).getProject(_projectId).useRelease()) {
				return get(false, create);
			}

			final AtomicReference<de.galbevo.firstspirit.access.store.Store> reference = release ? _release : _current;
			de.galbevo.firstspirit.access.store.Store result = reference.get();

			// Loaded lazily; when two threads race, the loser discards its own store and returns
			// the winner's.
			if (result == null && create) {
				do {
					result = load(release);
					if (reference.compareAndSet(null, result)) {
						return result;
					}

					// already initialized ?
					result = reference.get();
				}
				while (result == null);
			}

			return result;
		}

		void clear() {
			_release.set(null);
			_current.set(null);
		}

		private de.galbevo.firstspirit.access.store.Store load(final boolean release) {
			try {
				final StoreManagerImpl storeManager = (StoreManagerImpl) _host.getManager(StoreManager.class);
				final ReadOnlyUserService userService = storeManager.getReadOnlyUserService(_projectId);
				// Built from the project's read-only user service, its element cache for the view,
				// and the root DTO of that view.
				return AccessStoreBuilder.getStore(
						new AccessStoreContext(userService, userService.getStoreElementCache(release), getType(), release), getRootElement(release));
			}
			catch (final ElementNotFoundException e) {
				throw new IllegalStateException((release ? "release " : "current ") + getStoreType() + " for project " + getProjectId() + " not found", e);
			}
		}
	}

	/**
	 * Helper class for revision specific recursive iterator.
	 */
	private final class StoreElementDTOIterator implements Iterator<StoreElementDTO> {
		private final Iterator<Long> _iterator;
		private StoreElementDTO _current;
		private final long _revisionId;
		private final boolean _release;

		/**
		 * Prefetches the first readable child at once, so hasNext just checks whether one is
		 * waiting.
		 */
		StoreElementDTOIterator(final StoreElementDTO element, final long revisionId, final boolean release) {
			_revisionId = revisionId;
			_release = release;
			_iterator = element.getIdChildren().iterator();
			_current = fetchNext();
		}

		private StoreElementDTO fetchNext() {
			while (_iterator.hasNext()) {
				final Long elementId = _iterator.next();
				try {
					// A negative revision reads the current state. Reads that return null are
					// skipped.
					final StoreElementDTO dto;
					if (_revisionId >= 0L) {
						dto = getElement(_revisionId, elementId, _release);
					}
					else {
						dto = getElement(elementId, _release);
					}
					if (dto != null) {
						return dto;
					}
				}
				catch (final ElementNotFoundException e) {
					// ignore, continue with next element
				}
			}
			return null;
		}
		
		@Override
		public boolean hasNext() {
			return _current != null;
		}

		@Override
		public StoreElementDTO next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			final StoreElementDTO next = _current;
			// Moves one readable child ahead before returning the current one.
			_current = fetchNext();
			return next;
		}

		@Override
		public void remove() {
			_iterator.remove();
		}
	}

	static final class StoreVersion7Converter implements Converter {

		@Override
		public void convert(final StoreNode formatTemplateNode, final ConverterContext context) {
			// Only FORMATTEMPLATE nodes with children change; the first "style" node among all
			// descendants supplies the name.
			if ("FORMATTEMPLATE".equals(formatTemplateNode.getTag())) {
				if (formatTemplateNode.getChildCount() > 0) {
					final StoreNode styleNode = getStyleNode(formatTemplateNode);
					if (styleNode != null) {
						// The tag is read before the attributes are removed: a style with tag="h1"
						// gives the template name="h1".
						final String tag = styleNode.getAttribute("tag");
						styleNode.removeAttribute("name"); // remove duplicated info from styles/style.tag
						// Only the first attribute child named "name" is removed.
						for (int i = 0; i < styleNode.getChildCount(); i++) {
							final StoreNode attrNode = styleNode.getChild(i);
							if ("name".equals(attrNode.getAttribute("name"))) {
								styleNode.removeChild(attrNode);
								break;
							}
						}
						if (tag != null) {
							// move style/style.tag to formattemplate/name:
							formatTemplateNode.setAttribute("name", tag);
						}
						else {
							// Without a style tag the node id becomes the name, with a warning.
							final String id = formatTemplateNode.getAttribute("id");
							Logging.logWarning("found format template without uid (id=" + id + ") - setting random uid", LOGGER);
							formatTemplateNode.setAttribute("name", id);
						}
					}
				}
			}
		}

		private StoreNode getStyleNode(final StoreNode formatTemplateNode) {
			for (final StoreNode node : formatTemplateNode.getAllChilds()) {
				if ("style".equals(node.getTag())) {
					return node;
				}
			}
			return null;
		}
	}

	static class StoreVersion9Converter implements Converter {
		private static final String DESCRIPTION = "description";

		/**
		 * The master language abbreviation, looked up once per converter instance and reused for
		 * every node.
		 */
		private String _masterAbbr;

		/**
		 * Moves the script description into the display name of the master language node
		 * and stores the script content as view source.
		 */
		@Override
		public void convert(final StoreNode node, final ConverterContext context) {
			if ("SCRIPT".equals(node.getTag())) {
				if (node.hasAttribute(DESCRIPTION)) {

					// The description becomes the displayname of the LANG child for the master
					// language, which is created when missing.
					final String masterLang = getMasterLanguageAbbreviation(context);
					StoreNode langNode = null;
					for (final StoreNode child : node.getChilds()) {
						if ("LANG".equals(child.getTag()) && masterLang.equals(child.getAttribute("language"))) {
							langNode = child;
							break;
						}
					}

					if (langNode == null) {
						langNode = StoreUtil.parse("<LANG language=\"" + masterLang + "\"/>");
						node.addChild(langNode);
					}

					langNode.setAttribute("displayname", node.getAttribute(DESCRIPTION));
					node.removeAttribute(DESCRIPTION);

					final String viewSourceContent = node.getContent();
					if (!StringUtil.isEmpty(viewSourceContent)) {
						try {
							final ServerRepositoryManager repoManager = context.getManagerProvider().getManager(ServerRepositoryManager.class);
							// get or create the view source file with the script node id
							final File viewSourceFile = repoManager.getCreateFile(
									context.getProjectId(), context.getFile().getRevisionId(),
									Type.createType(Types.SCRIPT_VIEW_SOURCE), node.getId());
							repoManager.setContent(context.getProjectId(), viewSourceFile, viewSourceContent);
						}
						catch (final IOException e) {
							Logging.logError("StoreImpl$StoreVersion9Converter.convert() - " + e, e, LOGGER);
						}
						node.setContent(null);
					}
				}
			}
		}

		private String getMasterLanguageAbbreviation(final ConverterContext context) {
			if (_masterAbbr == null) {
				// The last language flagged as master wins if several are.
				for (final LanguageDTO lang : context.getManagerProvider().getManager(ProjectManager.class)
						.getProject(context.getProjectId()).getLanguages()) {
					if (lang.isMasterLanguage()) {
						_masterAbbr = lang.getAbbreviation();
					}
				}
			}
			return _masterAbbr;
		}
	}

	static final class StoreVersion9and10Converter extends StoreVersion9Converter {
		private final boolean _convertVersion9;

		StoreVersion9and10Converter(final boolean convertVersion9) {
			_convertVersion9 = convertVersion9;
		}

		@Override
		public void convert(final StoreNode node, final ConverterContext context) {
			// The version 9 conversion runs first, if enabled; then duplicate LANG children of
			// SCRIPT nodes are cleaned up.
			if (_convertVersion9) {
				super.convert(node, context);
			}
			if (!"SCRIPT".equals(node.getTag())) {
				return;
			}
			final Map<String, StoreNode> lang2StoreNode = new HashMap<String, StoreNode>();
			final List<StoreNode> languageNodesToRemove = new ArrayList<StoreNode>();
			for (final StoreNode child : node.getChilds()) {
				if ("LANG".equals(child.getTag())) {
					final String langAbbr = child.getAttribute("language");
					// LANG nodes without a language are removed.
					if (StringUtil.isEmpty(langAbbr)) {
						// remove lang node without abbreviation
						languageNodesToRemove.add(child);
					}
					else {
						final StoreNode existingLangNode = lang2StoreNode.get(langAbbr);
						// For duplicate languages, the first one with a non-empty displayname is
						// kept: LANG de without displayname followed by LANG de displayname="X"
						// keeps the second; with two displaynames the first is kept.
						if (existingLangNode == null) {
							// first node for this abbreviation: store it and do nothing further
							lang2StoreNode.put(langAbbr, child);
						}
						else {
							// store has more than one lang node with same abbreviation: remove one of them,
							// but keep the one with a displayname attribute
							final String actualDisplayNameAttr = child.getAttribute("displayname");
							final String existingDisplayName = existingLangNode.getAttribute("displayname");
							if (actualDisplayNameAttr != null && !actualDisplayNameAttr.isEmpty()) {
								if (existingDisplayName != null && !existingDisplayName.isEmpty()) {
									// both nodes have a displayname attribute: we can't decide, using the first one
									languageNodesToRemove.add(child);
								}
								else {
									lang2StoreNode.put(langAbbr, child);
									languageNodesToRemove.add(existingLangNode);
								}
							}
							else {
								languageNodesToRemove.add(child);
							}
						}
					}
				}
			}
			// Removal happens after the scan, so the child list is not changed while it is
			// iterated.
			for (final StoreNode storeNode : languageNodesToRemove) {
				node.removeChild(storeNode);
			}
		}
	}

	private static class LockCache {
		/**
		 * Locks currently held are also referenced here until fully unlocked, besides the cache of
		 * 128 entries.
		 */
		final private ConcurrentMap<LockWrapper, LockWrapper> _hardReferences = new ConcurrentHashMap<LockWrapper, LockWrapper>();
		final private Cache<Long, ReentrantLock> _cache = Cache.Factory.create(128, false);

		private ReentrantLock get(final long id) {
			// Returns the lock the cache holds for the id, creating one if absent.
			return _cache.setIfAbsent(id, new LockWrapper());
		}

		private class LockWrapper extends ReentrantLock {
			private static final long serialVersionUID = 0;
			private int _lockCount;

			private LockWrapper() {
				// Fair lock: waiting threads get it in arrival order.
				super(true);
			}

			@Override
			public boolean tryLock() {
				if (super.tryLock()) {
					add();
					return true;
				}
				else {
					return false;
				}
			}

			@Override
			public boolean tryLock(final long timeout, final TimeUnit unit) throws InterruptedException {
				if (super.tryLock(timeout, unit)) {
					add();
					return true;
				}
				else {
					return false;
				}
			}

			@Override
			public void lock() {
				super.lock();
				add();
			}

			@Override
			public void lockInterruptibly() throws InterruptedException {
				super.lockInterruptibly();
				add();
			}

			@Override
			public void unlock() {
				remove();
				super.unlock();
			}

			private void add() {
				// Only the owning thread changes the count, after acquiring or before releasing,
				// so no further synchronization is needed; the first hold adds the wrapper to
				// _hardReferences.
				if (_lockCount == 0) {
					_hardReferences.put(this, this);
				}
				_lockCount++;
			}

			private void remove() {
				// The wrapper leaves _hardReferences when the hold count returns to 0, before the
				// lock is released.
				_lockCount--;
				if (_lockCount == 0) {
					_hardReferences.remove(this);
				}
			}
		}
	}

}
