package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.common.DepthFirstIterator;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Cache;
import de.galbevo.common.util.Lockable;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.manager.ArchiveManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.event.ReferenceInfos;
import de.galbevo.firstspirit.server.projectmanagement.LanguageDTO;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.server.storemanagement.tree.StoreNode;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.AccessStoreBuilder;
import de.galbevo.firstspirit.store.access.AccessStoreContext;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;
import de.galbevo.firstspirit.store.access.StoreElementDTO;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

public final class StoreImpl implements Store, Validator.ValidatorHost {
	private static final Class<?> LOGGER = StoreImpl.class;

	private final ManagerHost _host;
	private final long _projectId;
	private final de.galbevo.firstspirit.access.store.Store.Type _type;
	private final ServerRepositoryManager _repositoryManager;

	private final ConcurrentMap<Long, Collection<Long>> _releaseDependencies;

	/**
	 * Cache of release locks per element id.
	 */
	private final LockCache _releaseLocks;

	private void disappearedReleaseLock(final long elementId, final Collection<Long> list, final long revisionId, final long removedChildId)
			throws IOException {
		try {
			final StoreElementDTO currentChildDTO = getElement(revisionId, removedChildId, false);
			boolean descend = false;
			assert currentChildDTO != null : "element " + removedChildId + " must not be null";
			// A parent of -1 marks an element without a parent. It is always collected, otherwise
			// only when its release parent id is positive. Its release children are visited only
			// if it was collected.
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
			// elementId is used only in this message. An unknown child is skipped and its siblings
			// are still visited.
			Logging.logError("illegal state: release child list of " + elementId + " contains unknown " + removedChildId + " in revision " + revisionId + ", store="
					+ getType() + ", project=" + getProjectId(), e, LOGGER);
		}
	}

	private void reinsertReleaseLock(final Collection<Long> list, final long lastParent, final long revisionId, final Long elementId,
	                                 final StoreElementDTO currentNodeDTO) throws IOException, ElementNotFoundException {
		// Descends only while the given release parent is invisible in release. Each child is
		// checked against its own release parent.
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
		return lock.isLocked();
	}

	public void releaseUnlock(final long id, final boolean dependent) {
		final ReentrantLock lock = _releaseLocks.get(id);
		if (dependent) {
			// Dependencies are removed, not just read, so each dependent set is unlocked once.
			// Sub-locks are released before the element's own lock.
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
		// Only the current holder releases, and only one hold. A lock owned by another thread, or
		// not held at all, is logged and left as is.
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
			final DefaultStoreRoot root = getAccessStore(release);
			final DefaultStoreElement storeElement = root.getStoreElement(element.getId());
			if (storeElement != null) {
				// An element missing from the access store gives an empty result. Only a runtime
				// failure gives null.
				for (final ReferenceEntry ref : storeElement.getIncomingReferences(release)) {
					result.add(ref);
				}
			}
			return result;
		}
		catch (final RuntimeException e) {
			Logging.logError("Unable to calculate incoming references for project id=" + _projectId + ", " + element, e, LOGGER);
		}
		return null;
	}

	private boolean isArchivedRevision(final long revisionId) {
		final long minArchivedRevision = ((ArchiveManager)_host.getManager(ArchiveManager.class)).getMinArchivedRevision(_projectId);
		// -1 means nothing is archived. Otherwise only revisions strictly below the minimum count
		// as archived, e.g. minimum 40 makes 39 archived and 40 not.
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
				// Five minutes (300000 ms) at most, then an IllegalStateException that names
				// project, store and id.
				if (!_lock.tryLock(TIMEOUT_TIME_IN_MILLIS, TimeUnit.MILLISECONDS)) {
					throw new IllegalStateException("cannot acquire lock within " + TIMEOUT_STRING + " [project=" + _projectId + ", store=" + _storeType + ", id=" + _id + ']');
				}
			}
			catch (final InterruptedException e) {
				// Restores the interrupt flag before turning the interruption into an unchecked
				// exception.
				Thread.currentThread().interrupt();
				throw new RuntimeException("thread interrupted");
			}
		}

		@Override
		public void release() {
			// Throws IllegalMonitorStateException if the current thread does not hold the lock.
			_lock.unlock();
		}
	}

	private static final class MultipleLockable implements Lockable {
		private final Lockable[] _lockables;

		private MultipleLockable(final Lockable[] lockables) {
			_lockables = lockables;
		}

		@Override
		public void acquire() {
			// Acquires in array order and releases in the same order, not in reverse.
			for (final Lockable lockable : _lockables) {
				lockable.acquire();
			}
		}

		@Override
		public void release() {
			for (final Lockable lockable : _lockables) {
				lockable.release();
			}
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
			// Projects without release state have no separate release store, so release requests
			// share the current store.
			if (release && !((ProjectManager) _host.getManager(ProjectManager.class)).getProject(_projectId).useRelease()) {
				return get(false, create);
			}

			final AtomicReference<de.galbevo.firstspirit.access.store.Store> reference = release ? _release : _current;
			de.galbevo.firstspirit.access.store.Store result = reference.get();

			// With create false, a store that was never loaded, or was cleared, comes back as
			// null.
			if (result == null && create) {
				do {
					result = load(release);
					// Two threads may both load. The one that loses the compare-and-set drops its
					// own store and uses the winner's. The loop repeats only if clear() reset the
					// reference between the failed swap and the re-read.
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

		/**
		 * Both stores are rebuilt lazily by the next get(..., true).
		 */
		void clear() {
			_release.set(null);
			_current.set(null);
		}

		private de.galbevo.firstspirit.access.store.Store load(final boolean release) {
			try {
				final StoreManagerImpl storeManager = (StoreManagerImpl) _host.getManager(StoreManager.class);
				final ReadOnlyUserService userService = storeManager.getReadOnlyUserService(_projectId);
				return AccessStoreBuilder.getStore(
						new AccessStoreContext(userService, userService.getStoreElementCache(release), getType(), release), getRootElement(release));
			}
			catch (final ElementNotFoundException e) {
				throw new IllegalStateException((release ? "release " : "current ") + getStoreType() + " for project " + getProjectId() + " not found", e);
			}
		}
	}

	private final class RecursiveStoreIterator extends DepthFirstIterator<StoreElementDTO> implements Iterable<StoreElementDTO> {
		private final long _revisionId;
		private final boolean _release;

		RecursiveStoreIterator(final long id, final long revisionId, final boolean release) throws ElementNotFoundException {
			// Fails at once if the start element cannot be found in that revision.
			super(findElement(revisionId, id, release));
			_revisionId = revisionId;
			_release = release;
		}

		@Override
		public Iterator<StoreElementDTO> iterator() {
			// Returns itself, so it can be walked only once.
			return this;
		}

		@Override
		protected Iterator<StoreElementDTO> getChildIterator(final StoreElementDTO element) {
			return new StoreElementDTOIterator(element, _revisionId, _release);
		}
	}

	/**
	 * Helper class for ID iteration.
	 */
	private final class RecursiveStoreIdIterator extends DepthFirstIterator<Long> {
		RecursiveStoreIdIterator(final long id, final boolean includeRoot) {
			super(id);
			if (!includeRoot) {
				// Consumes the root so iteration starts with its first child.
				next(); // step over root if not wanted
			}
		}

		@Override
		protected Iterator<Long> getChildIterator(final Long id) {
			try {
				return _getElement(id, false, false).getIdChildren().iterator();
			}
			catch (final ElementNotFoundException e) {
				// An unknown id yields null instead of throwing, so a missing element ends that
				// branch.
				return null;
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

		StoreElementDTOIterator(final StoreElementDTO element, final long revisionId, final boolean release) {
			_revisionId = revisionId;
			_release = release;
			_iterator = element.getIdChildren().iterator();
			// Prefetches one element so hasNext() can skip children that are missing or null.
			_current = fetchNext();
		}

		private StoreElementDTO fetchNext() {
			while (_iterator.hasNext()) {
				final Long elementId = _iterator.next();
				try {
					// A negative revision reads the current state. Only revision reads may return
					// null, and those are skipped.
					if (_revisionId >= 0L) {
						final StoreElementDTO dto = getElement(_revisionId, elementId, _release);
						if (dto == null) {
							continue;
						}
						return dto;
					}
					else {
						return getElement(elementId, _release);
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
			_current = fetchNext();
			return next;
		}

		@Override
		public void remove() {
			_iterator.remove();
		}
	}

	static class ConverterContext {
		private final ManagerProvider _managerProvider;
		private final long _projectId;
		private final File _file;

		ConverterContext(final ManagerProvider manager, final long projectId, final File file) {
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

	static final class StoreVersion7Converter implements Converter {

		@Override
		public void convert(final StoreNode formatTemplateNode, final ConverterContext context) {
			if ("FORMATTEMPLATE".equals(formatTemplateNode.getTag())) {
				if (formatTemplateNode.getChildCount() > 0) {
					final StoreNode styleNode = getStyleNode(formatTemplateNode);
					if (styleNode != null) {
						final String tag = styleNode.getAttribute("tag");
						// Both the style's name attribute and its first child attribute entry
						// named "name" are dropped. The loop stops after one removal because the
						// child list has just changed.
						styleNode.removeAttribute("name"); // remove duplicated info from styles/style.tag
						for (int i = 0; i < styleNode.getChildCount(); i++) {
							final StoreNode attrNode = styleNode.getChild(i);
							if ("name".equals(attrNode.getAttribute("name"))) {
								styleNode.removeChild(attrNode);
								break;
							}
						}
						// Without a style tag the element's own id attribute is used as its name.
						if (tag != null) {
							// move style/style.tag to formattemplate/name:
							formatTemplateNode.setAttribute("name", tag);
						}
						else {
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

	static final class StoreVersion8Converter implements Converter {

		private static final String UNIQUEDESCRIPTION = "uniquedescription";

		@Override
		public void convert(final StoreNode node, final ConverterContext context) {
			if ("GCA_PAGE".equals(node.getTag())) {
				if (node.hasAttribute(UNIQUEDESCRIPTION)) {
					// uniquedescription has been merged to name attribute
					node.setAttribute("name", node.getAttribute(UNIQUEDESCRIPTION));
					node.removeAttribute(UNIQUEDESCRIPTION);
				}
			}
		}
	}

	static class StoreVersion9Converter implements Converter {
		private static final String DESCRIPTION = "description";

		private String _masterAbbr;

		/**
		 * Moves the script description into the display name of the master language node
		 * and stores the script content as view source.
		 */
		@Override
		public void convert(final StoreNode node, final ConverterContext context) {
			if ("SCRIPT".equals(node.getTag())) {
				if (node.hasAttribute(DESCRIPTION)) {

					// Looked up once per converter instance. If several languages are marked
					// master, the last one wins.
					final String masterLang = getMasterLanguageAbbreviation(context);
					StoreNode langNode = null;
					for (final StoreNode child : node.getChilds()) {
						if ("LANG".equals(child.getTag()) && masterLang.equals(child.getAttribute("language"))) {
							langNode = child;
							break;
						}
					}

					if (langNode == null) {
						// Creates the master language node when the script has none yet.
						langNode = StoreUtil.parse("<LANG language=\"" + masterLang + "\"/>");
						node.addChild(langNode);
					}

					langNode.setAttribute("displayname", node.getAttribute(DESCRIPTION));
					node.removeAttribute(DESCRIPTION);

					final String viewSourceContent = node.getContent();
					if (!StringUtil.isEmpty(viewSourceContent)) {
						try {
							final ServerRepositoryManager repoManager = (ServerRepositoryManager) context.getManagerProvider().getManager(ServerRepositoryManager.class);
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
				for (final LanguageDTO lang : ((ProjectManager) context.getManagerProvider().getManager(ProjectManager.class))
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
			if (_convertVersion9) {
				// Runs first, so a description already sits in the master LANG node's displayname
				// before duplicates are weeded out.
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
					if (StringUtil.isEmpty(langAbbr)) {
						// remove lang node without abbreviation
						languageNodesToRemove.add(child);
					}
					else {
						final StoreNode existingLangNode = lang2StoreNode.get(langAbbr);
						if (existingLangNode == null) {
							// first node for this abbreviation: store it and do nothing further
							lang2StoreNode.put(langAbbr, child);
						}
						else {
							// store has more than one lang node with same abbreviation: remove one of them,
							// but keep the one with a displayname attribute
							final String actualDisplayNameAttr = child.getAttribute("displayname");
							final String existingDisplayName = existingLangNode.getAttribute("displayname");
							// Of two nodes for one abbreviation, the one with a non-empty
							// displayname wins; with both or neither set the earlier node stays.
							// Example: de (no name), de ("A"), de ("B") keeps only the second
							// node.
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
			// Removal waits until after the loop so the child list is not changed while it is
			// being iterated.
			for (final StoreNode storeNode : languageNodesToRemove) {
				node.removeChild(storeNode);
			}
		}
	}

	private static class LockCache {
		/**
		 * Each wrapper sits in this map while any thread holds it, so the lock stays strongly
		 * referenced outside the cache until its last hold is released.
		 */
		final private ConcurrentMap<LockWrapper, LockWrapper> _hardReferences = new ConcurrentHashMap<LockWrapper, LockWrapper>();
		final private Cache<Long, ReentrantLock> _cache = Cache.Factory.create(128, false);

		private ReentrantLock get(final long id) {
			// A new fair wrapper is built on every call, even when one is already cached for the
			// id; callers get whichever instance the cache holds.
			return _cache.setIfAbsent(id, new LockWrapper());
		}

		private class LockWrapper extends ReentrantLock {
			private static final long serialVersionUID = 0;
			/**
			 * Counts holds the way ReentrantLock counts reentrant acquisitions. It is changed only
			 * while this lock is held (after acquiring, before releasing), so the lock itself
			 * guards it.
			 */
			private int _lockCount;

			private LockWrapper() {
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
				// The count is lowered before the real unlock, while the lock is still held, so
				// the field stays guarded.
				remove();
				super.unlock();
			}

			private void add() {
				// Only the first hold registers the wrapper. Nested holds only raise the count, so
				// one map entry covers all reentrant holds.
				if (_lockCount == 0) {
					_hardReferences.put(this, this);
				}
				_lockCount++;
			}

			private void remove() {
				_lockCount--;
				if (_lockCount == 0) {
					_hardReferences.remove(this);
				}
			}
		}
	}
}
