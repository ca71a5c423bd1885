/*
 * Holds the editable in-memory view of one project. It is backed by a ProjectDTO from the project
 * manager, and the DTO's languages, resolutions, metadata descriptions, groups, template sets and
 * preview viewports are wrapped in implementation objects bound to it. Setters take the write
 * lock; on the first edit after a load this clones the DTO and rebinds all wrappers to the clone,
 * and the setter then edits the clone and sets the changed flag. save sends the clone to the
 * project manager while this session holds the project lock from lock(), and installs the DTO that
 * comes back. Refreshes install a newer DTO by revision and rebuild the wrappers, reusing
 * instances whose keys still match. Revisions, tags, custom properties, references, statistics and
 * the logo go straight to the repository, reference, archive and project managers, bypassing the
 * DTO.
 */
package de.galbevo.firstspirit.server.projectmanagement;

import de.galbevo.common.base.Logging;
import de.galbevo.common.function.Generator;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.LazyReference;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.AccessRuntimeException;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.ConcurrentChangeException;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.DataAccessException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.project.InlinePreviewConstraints;
import de.galbevo.firstspirit.access.project.MediaConstraints;
import de.galbevo.firstspirit.access.project.MetadataDescription;
import de.galbevo.firstspirit.access.project.PreviewViewport;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.pagestore.PageFolder;
import de.galbevo.firstspirit.access.store.pagestore.PageStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.UserServiceImpl;
import de.galbevo.firstspirit.client.io.PublicAccess;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.manager.ArchiveManager;
import de.galbevo.firstspirit.manager.DerbyManager;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.IdManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.ReferenceManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.manager.SearchManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.module.WebEnvironment;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.server.LockedException;
import de.galbevo.firstspirit.server.ManagerNotFoundException;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.io.AbstractServerConnection;
import de.galbevo.firstspirit.server.module.ModuleUtil;
import de.galbevo.firstspirit.server.reference.RefDTO;
import de.galbevo.firstspirit.server.reference.ReferenceUtil;
import de.galbevo.firstspirit.server.templatemanagement.TemplateSetDTO;
import de.galbevo.firstspirit.server.templatemanagement.TemplateSetImpl;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;
import de.galbevo.firstspirit.server.usermanagement.UserImpl;
import de.galbevo.firstspirit.storage.HistoryProvider;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.RevisionImpl;
import de.galbevo.firstspirit.storage.Tag;
import de.galbevo.firstspirit.storage.TagImpl;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.DefaultSecurityManager;
import de.galbevo.firstspirit.store.access.ReadOnlySecurityManager;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Project implementation. Not a real public api class.
 * 
 */
public class ProjectImpl extends PublicAccess implements Project, WebAppConfigContainer, ApplicationConfigContainer {

	/**
	 * Current project state. It is replaced as a whole by _refresh and by the first cloning
	 * writeLock, so a reader that skips the lock still sees a complete DTO reference.
	 */
	private volatile ProjectDTO _dto;
	/**
	 * Becomes true once writeLock(true) has cloned _dto. _refresh resets it, so the next edit
	 * clones the freshly installed DTO instead of editing it in place.
	 */
	private boolean _isCloned;

  /**
   * Language wrappers in DTO order, with the master language moved to index 0. updateLanguages
   * assigns a new list rather than editing this one, reusing wrappers whose abbreviation still
   * exists.
   */
  private List<LanguageImpl> _languages;           // current languages
	private List<LanguageImpl> _editorialLanguages;  // languages for the editorial (here editorial means "website") language selection

	private List<ResolutionImpl> _resolutions;
	private List<MetadataDescriptionImpl> _metadataDescriptions;
	/**
	 * A CopyOnWriteArrayList, so getGroups views and the loop in updateGroups iterate a snapshot
	 * while entries are added or removed. The field is final and mutated in place, unlike the
	 * other wrapper lists.
	 */
	private final List<AbstractGroupImpl> _groups;
	/**
	 * Users for the DTO's user IDs. They are loaded from the user storage on the first get and
	 * discarded by updateInstances; addUser and removeUser patch the list only if it is already
	 * loaded.
	 */
	private final LazyReference<List<User>> _users;

	private List<TemplateSet> _templateSets;
  private List<PreviewViewport> _previewViewports;

	private MediaConstraintsImpl _mediaConstraints;
	/**
	 * Set by setters that actually edit the DTO and cleared when _refresh installs a DTO. save
	 * sends nothing while it is false.
	 */
	private volatile boolean _changed;
	/**
	 * Changes only in lock and unlock of this instance. save, createGroup and createExternalGroup
	 * require it to be true via checkLock.
	 */
	private volatile boolean _locked;
	/**
	 * Guards _dto and the wrapper lists. Both locks are reentrant, and a thread holding the write
	 * lock may also take the read lock. Setters rely on this when they call getters that lock
	 * again.
	 */
	private final ReentrantReadWriteLock _lock;
  /**
   * Read-only user services per revision, created on first use by getUserServiceCache. Keys are
   * weak through the WeakHashMap and values through WeakReference, so a service whose reference
   * was cleared is built again on the next request.
   */
  private Map<Revision, Reference<UserServiceImpl>> _userServiceCache;
  private InlinePreviewConstraintsImpl _inlinePreviewConstraints;

  /**
   * One-entry cache pairing the last user passed to getGroups(User) with the result. It is filled
   * only when _isOnClient is true and cleared by updateInstances.
   */
  private final AtomicReference<Pair<User,List<Group>>> _lastUserGroups;
  /**
   * True unless the connection is an AbstractServerConnection that reports it runs on the server.
   */
  private final boolean _isOnClient;


  /**
   * Wraps the given DTO without cloning it; the first setter that takes writeLock() makes the
   * private copy. Each list is created empty before its update call, because the update methods
   * read the previous instances to decide which ones to reuse.
   */
  public ProjectImpl(final ProjectDTO projectDto, final Connection connection) {
		super();
		assert projectDto != null;
		_dto = projectDto;
		setConnection(connection);
		// A connection of any other type counts as client, as does a server connection whose
		// isOnServer() is false.
		_isOnClient = !(connection instanceof AbstractServerConnection) || !((AbstractServerConnection) connection).isOnServer();
		_lock = new ReentrantReadWriteLock();
		_groups = new CopyOnWriteArrayList<AbstractGroupImpl>();
		updateGroups();
		// The generator runs on the first _users.get(). It reads the ID set under the read lock so
		// a concurrent writer cannot change the set between size() and toArray, then fetches all
		// users in one call.
		_users = LazyReference.create(new Generator<List<User>>() {
			public List<User> invoke() {
				final Lock lock = readLock();
				try {
					final Long[] userIds = _dto.getUserIds().toArray(new Long[_dto.getUserIds().size()]);
					return getConnection().getService(AdminService.class).getUserStorage().getUsersByID(userIds);
				} finally {
					lock.unlock();
				}
			}
		});
    _languages = createEmptyList();
		updateLanguages();
		_editorialLanguages = createEmptyList();
		updateEditorialLanguages();
		_resolutions = createEmptyList();
		updateResolutions();
		_metadataDescriptions = createEmptyList();
		updateMetadataDescriptions();
		updateTemplateSets();
    updatePreviewViewports();
    _lastUserGroups = new AtomicReference<Pair<User,List<Group>>>();
	}

  private static <T> List<T> createEmptyList() {
    return new ArrayList<T>();
  }

  /**
   * When TsFeatures.TS_201926 is enabled, a project-bound DefaultSecurityManager is created only
   * if the connection itself uses a DefaultSecurityManager; any other manager type from the
   * connection is returned unchanged. When the flag is off, a project-bound DefaultSecurityManager
   * is always created.
   */
  @Override
  protected final de.galbevo.firstspirit.access.SecurityManager initSecurityManager() {
    if (TsFeatures.TS_201926.isEnabled()) {
      final de.galbevo.firstspirit.access.SecurityManager connectionSecurityManager = getConnection().getSecurityManager();
      if (connectionSecurityManager instanceof DefaultSecurityManager) {
        return new DefaultSecurityManager(this);
      }
      return connectionSecurityManager;
    } else {
      return new DefaultSecurityManager(this);
    }
  }

	/**
	 * Requires a successful lock() on this instance, otherwise checkLock throws
	 * IllegalStateException. writeLock(false) avoids cloning a DTO that is about to be replaced
	 * anyway.
	 */
	public void save() {
		checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.SAVE_PROJECT_CHANGES);
		final Lock writeLock = writeLock(false);
		try {
			checkLock();
			if (_changed) {
				final ProjectDTO newDto = getProjectManager().saveProjectChanges(_dto);
				// Forcing is needed because the saved DTO may not carry a higher revision. Since
				// _changed is true here, the forced path installs it, clears _changed and rebuilds
				// the wrappers.
				_refresh(newDto, true);
			}
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Passes the local revision and changed flag so the server can detect a stale copy. On success
	 * only the local _locked flag is set. Project DTO content is not reloaded unless the server
	 * reports a revision mismatch.
	 */
	public void lock() throws ConcurrentChangeException, LockException {
		checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.SAVE_PROJECT_CHANGES);
		final Lock lock = writeLock(false);
		try {
			getProjectManager().lockProject(getId(), getSessionId(), getRevisionId(), isChanged());
			_locked = true;
		} catch (final LockedException e) {
			// LockedException carries only a user ID; the user is looked up so the thrown
			// LockException can name who holds the lock.
			final User user = getConnection().getService(AdminService.class).getUserStorage().getUserByID(e.getUserId());
			final LockException lockError = new LockException(
					"Project '" + getName() + "' ID(" + getId() + ") is already locked in a different session",
					user,
					getId());
			lockError.setErrorCode("fs.exception.ProjectLockException");
			throw lockError;
		} catch (final ProjectRevisionMismatchException e) {
			// A revision mismatch installs the server's project via a forced refresh, which
			// discards unsaved local edits if there are any. The project then counts as locked.
			_refresh(e.getActualProject(), true);
			_locked = true;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Has no access check. If the manager call throws, _locked stays true because the assignment
	 * below is never reached.
	 */
	public void unlock() {
		final Lock lock = writeLock(false);
		try {
			getProjectManager().unlockProject(getId(), getSessionId());
			_locked = false;
		} finally {
			lock.unlock();
		}
	}

	public boolean isLocked() {
		return _locked;
	}

	public boolean isChanged() {
		return _changed;
	}

	/**
	 * Syncs pending events and forces the update, so unsaved local edits are replaced by the
	 * server copy even when its revision is not higher.
	 */
	public void refresh() {
		_refresh(true, true);
	}

	/**
	 * Not forced: local edits survive unless the server copy has a higher revision. With sync
	 * false the project is fetched without first syncing events.
	 */
	public void refresh(final boolean sync) {
		_refresh(sync, false);
	}

	/**
	 * Installs the given DTO only if its revision is higher than the current one. A null DTO is
	 * logged and ignored.
	 */
	public void refresh(final ProjectDTO dto) {
		_refresh(dto, false);
	}

	/**
	 * Fetches the current project by ID from the project manager after optionally syncing the
	 * event manager, then applies the usual revision check.
	 */
	private void _refresh(final boolean sync, final boolean force) {
		if (sync) {
			getManagerProvider().getManager(EventManager.class).sync();
		}
		_refresh(getProjectManager().getProject(getId()), force);
	}

	private void _refresh(final ProjectDTO dto, final boolean force) {
		if (dto == null) {
			Logging.logWarning("project '" + getName() + "' (id=" + getId() + ") not found on server", ProjectImpl.class);
			return;
		}

		// Checked once without the lock so readers are not blocked when nothing changes, then
		// again under the write lock. Example: local revision 5, incoming 7 gives an update.
		// Incoming 5 with force and local edits gives an update that drops the edits. Incoming 5
		// without force is ignored.
		if ((force && isChanged()) || dto.getRevisionId() > getRevisionId()) {
			// writeLock(false) because the incoming DTO is installed directly; cloning the
			// outgoing one first would be pointless.
			final Lock lock = writeLock(false);
			try {
				// check again in case meanwhile someone else beat us to it:
				if ((force && isChanged()) || dto.getRevisionId() > getRevisionId()) {
					if (Logging.isTraceEnabled(ProjectImpl.class)) {
						if (force && isChanged()) {
							Logging.logTrace("forced update of ProjectImpl@" + Integer.toHexString(System.identityHashCode(this)) + '{' + getId() + "}, r" + _dto.getRevisionId() + " -> " + dto.getRevisionId(), ProjectImpl.class);
						} else {
							Logging.logTrace("updating ProjectImpl@" + Integer.toHexString(System.identityHashCode(this)) + '{' + getId() + "}, r" + _dto.getRevisionId() + " -> " + dto.getRevisionId(), ProjectImpl.class);
						}
					}

					_dto = dto;
					_changed = false;
					// With _isCloned false, the next setter clones this newly installed DTO
					// instead of editing it. updateInstances then rebinds or recreates every
					// wrapper for it.
					_isCloned = false;

					updateInstances();
				}
			} finally {
				lock.unlock();
			}
		}
	}

	private ProjectManager getProjectManager() {
		return getManagerProvider().getManager(ProjectManager.class);
	}

	private RepositoryManager getRepositoryManager() {
		return getManagerProvider().getManager(RepositoryManager.class);
	}

  public long getRevisionId() {
		return _dto.getRevisionId();
	}

	/**
	 * Marks the project dirty without editing the DTO. save sends the DTO only while this flag is
	 * set.
	 */
	public void setChanged() {
		_changed = true;
	}
	
	/**
	 * Never returns null; an unset name reads as "".
	 */
	public String getName() {
		final String name = _dto.getName();
		return name == null ? "" : name;
	}

	/**
	 * writeLock() clones the DTO on the first edit before this setter touches it. Objects.equal
	 * keeps an unchanged name from marking the project changed.
	 */
	public void setName(final String value) {
		checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
		final Lock lock = writeLock();
		try {
			if (!Objects.equal(_dto.getName(), value)) {
				_dto.setName(value);
				setChanged();
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Guards operations that need this session's project lock. It uses only the local flag and
	 * does not ask the server.
	 */
	private void checkLock() {
		if (!_locked) {
			throw new IllegalStateException("project '" + getName() + " ID(" + getId() + ")' not locked");
		}
	}

	public String getDescription() {
		return _dto.getDescription();
	}

	/**
	 * null is normalized to "" before the comparison, so clearing an already empty description
	 * does not mark the project changed.
	 */
	public void setDescription(String description) {
		checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
		if (description == null) {
			description = "";
		}
		final Lock lock = writeLock();
		try {
			if (!Objects.equal(description, _dto.getDescription())) {
				_dto.setDescription(description);
				setChanged();
			}
		} finally {
			lock.unlock();
		}
	}

	public boolean isActive() {
		return _dto.isActive();
	}

	/**
	 * Rebuilds _languages from the DTO's language list, reusing current wrappers.
	 */
	private void updateLanguages() {
    _languages = updateLanguages(_dto.getLanguages(), _languages);
	}


  /**
   * Rebuilds a language list from DTOs. Existing wrappers are matched by abbreviation and rebound
   * to the new DTO, unknown abbreviations get new wrappers, and wrappers whose abbreviation
   * vanished are dropped. Example: DTOs [de, en(master), fr] with old wrappers for de and en give
   * [en, de, fr], where en and de are reused and fr is new.
   */
  private List<LanguageImpl> updateLanguages(final List<LanguageDTO> dtos,
                                             final List<LanguageImpl> oldInstances) {
    // If two DTOs share an abbreviation, the later one wins in this map and is the one bound to a
    // reused wrapper.
    final Map<String, LanguageDTO> dtoMap = new HashMap<String, LanguageDTO>(dtos.size());
    for (final LanguageDTO dto : dtos) {
      dtoMap.put(dto.getAbbreviation(), dto);
    }

    final Map<String, LanguageImpl> instanceMap = new HashMap<String, LanguageImpl>(oldInstances.size());
    { // update old languages
      for (final LanguageImpl language : oldInstances) {
        final LanguageDTO dto = dtoMap.get(language.getAbbreviation());
        if (dto != null) {
          instanceMap.put(language.getAbbreviation(), language);
          language.setDto(dto);
        }
      }
    }

    final List<LanguageImpl> languages = new ArrayList<LanguageImpl>();
    { // order languages like languageDTOs (master language first)
			for (final LanguageDTO dto : dtos) {
				LanguageImpl language = instanceMap.get(dto.getAbbreviation());
				if (language == null) {
					language = new LanguageImpl(dto, getConnection(), this);
        }
        // Each DTO flagged as master is inserted at index 0, so if several are flagged, the last
        // of them ends up first.
        if (dto.isMasterLanguage()) {
          languages.add(0, language);
        } else {
          languages.add(language);
        }
      }
    }

    return languages;
  }


  /**
   * An unmodifiable view of the current list. Because rebuilds assign a new list, a view obtained
   * earlier keeps showing the older wrappers.
   */
  public List<Language> getLanguages() {
    return Collections.unmodifiableList(_languages);
	}

	/**
	 * Every element must be a LanguageImpl, otherwise the cast throws ClassCastException. The DTOs
	 * are taken from the wrappers before the lock is acquired.
	 */
	public void setLanguages(final List<Language> languages) {
		checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
		final List<LanguageDTO> languageDTOs = new ArrayList<LanguageDTO>();
		for (final Language lang : languages) {
			languageDTOs.add(((LanguageImpl)lang).getDTO());
		}

		final Lock lock = writeLock();
		try {
			// The language list is replaced first. The loop below then maps each old editorial
			// language to the new DTO with the same abbreviation.
			_dto.setLanguages(languageDTOs);
			/**
			 * EditorialLanguageDTOs get an update AFTER the main languages so now we have to check which still exist in the new languages
			 */
			final List<LanguageDTO> oldEditLanguageDTOs = _dto.getEditorialLanguages();/* oldEditorialLanguages */
			final List<LanguageDTO> newEditLanguageDTOs = new ArrayList<LanguageDTO>(_dto.getEditorialLanguages().size());
			// Example: new languages [en', de'] and editorial [de, fr, en] give [de', fr, en']
			// here. fr has no match and keeps its old DTO.
			for (final LanguageDTO editLangDto : oldEditLanguageDTOs) {
				boolean found = false;
				for (final LanguageDTO langDTO : languageDTOs) {
					if (editLangDto.getAbbreviation().equals(langDTO.getAbbreviation())) {
						newEditLanguageDTOs.add(langDTO);
						found = true;
						break;
					}
				}
				if (!found) { /* That means that the language has been removed in languageDTOs but still is an editorial language of this project so we have to treat it */
					newEditLanguageDTOs.add(editLangDto);
				}
			}
			/**
			 * This comparator compares the indexes of the languageDTOs array. It does so by comparing the indexes of the elements in languageDTOS
			 * - So the ordering on the newEditLanguageDTOS will correspond with the ordering of the languageDTOs
			 */
			Collections.sort(newEditLanguageDTOs, new Comparator<LanguageDTO>() {

				@Override
				public int compare(final LanguageDTO l1, final LanguageDTO l2) {
					// indexOf depends on LanguageDTO equality. Matched entries are the very
					// objects from languageDTOs, so they are found. Collections.sort is stable, so
					// unmatched entries keep their order after the matched ones. The example
					// becomes [en', de', fr].
					final int index1 = languageDTOs.indexOf(l1);
					final int index2 = languageDTOs.indexOf(l2);
					if (index1 != -1 && index2 != -1) { /* then both have to exist in languageDTOs and return the difference so it acts in the same manner as languageDTOs */
						return index1 - index2;
					} else if (index1 != -1) { /* then index2 == -1 and l1 shall be before l2 */
						return -1;
					} else if (index2 != -1) { /* then index1 == -1 and l2 shall be before l1 */
						return 1;
					} else { /* then both index1 and index2 are == -1 */
						return 0;
					}
				}
			}); /* newEditLanguageDTOs is now sorted the way we want */

			// Both wrapper lists are rebuilt from the edited DTO. The editorial list reuses its
			// wrappers by abbreviation and also puts a master-flagged language first.
			_dto.setEditorialLanguages(newEditLanguageDTOs);
			setChanged();
			updateLanguages();
      updateEditorialLanguages();
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Only the main language list is rebuilt; the editorial languages are left as they are.
	 */
	public void addLanguage(final Language languageToAdd) {
		checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
		if (!(languageToAdd instanceof LanguageImpl)) {
			throw new IllegalArgumentException("invalid language class: " + languageToAdd);
		}
		
		final Lock lock = writeLock();
		try {
			_dto.addLanguage(((LanguageImpl)languageToAdd).getDTO());
			setChanged();
			updateLanguages();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * The project is marked changed and the list rebuilt only when the DTO reports that it removed
	 * the language. Editorial languages are not touched.
	 */
	public void removeLanguage(final Language languageToRemove) {
		checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
		if (!(languageToRemove instanceof LanguageImpl)) {
			throw new IllegalArgumentException("invalid language class: " + languageToRemove);
		}
		
		final LanguageDTO dto = ((LanguageImpl)languageToRemove).getDTO();

		final Lock lock = writeLock();
		try {
			if (_dto.removeLanguage(dto)) {
				setChanged();
				updateLanguages();
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns the first language flagged as master. If none is flagged, the first language is
	 * promoted by setting the flag in its DTO; an empty list yields null.
	 */
	public Language getMasterLanguage() {
		final Lock lock = readLock();
		try {
      for (final Language lang : _languages) {
				if (lang.isMasterLanguage())
					return lang;
			}
			
			// master language not set correctly, default to first language

			if (!_languages.isEmpty()) {
        // This writes into the DTO while holding only the read lock, and does not call setChanged.
        _languages.get(0).getDTO().setMasterLanguage(true);
        return _languages.get(0);
			}

			return null;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * null throws NullPointerException and other Language types throw IllegalArgumentException,
	 * both before the lock is taken.
	 */
	public void setMasterLanguage(final Language language) {
		checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
		if (language == null) {
			throw new NullPointerException();
		}
		if (!(language instanceof LanguageImpl)) {
			throw new IllegalArgumentException("invalid language class: " + language.getClass());
		}

		final Lock lock = writeLock();
		try {
			// getMasterLanguage takes the read lock while this thread holds the write lock, which
			// ReentrantReadWriteLock allows. The following updateLanguages moves the new master to
			// index 0.
			if (!language.equals(getMasterLanguage())) {
				_dto.setMasterLanguage(((LanguageImpl)language).getDTO());
				setChanged();
				updateLanguages();
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Exact, case-sensitive match on the abbreviation. A null argument throws NullPointerException
	 * as soon as the list is not empty.
	 */
	public Language getLanguage(final String abbreviation) {
		final Lock lock = readLock();
		try {
      for (final Language language : _languages) {
        if (abbreviation.equals(language.getAbbreviation())) {
					return language;
				}
			}
			return null;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Same reuse scheme as the languages, keyed by name: a DTO's name is matched against a
	 * wrapper's UID. The order follows the DTOs, and there is no reordering.
	 */
	private void updateResolutions() {
		final List<ResolutionDTO> dtos = _dto.getResolutions();

		final Map<String, ResolutionDTO> dtoMap = new HashMap<String, ResolutionDTO>(dtos.size());
		for (final ResolutionDTO dto : dtos) {
			// null entries in the DTO list are skipped here and in the ordering loop below.
			if (dto != null) {
				dtoMap.put(dto.getName(), dto);
			}
		}

		final Map<String, ResolutionImpl> instanceMap = new HashMap<String, ResolutionImpl>(_resolutions.size());
		{ // update old resolutions
			for (final ResolutionImpl resolution : _resolutions) {
				final ResolutionDTO dto = dtoMap.get(resolution.getUid());
				if (dto != null) {
					instanceMap.put(resolution.getUid(), resolution);
					resolution.setDto(dto);
				}
			}
		}

		final List<ResolutionImpl> resolutions = new ArrayList<ResolutionImpl>();
		{ // order resolutions like the resolution DTOs
			for (final ResolutionDTO dto : dtos) {
				if (dto != null) {
					ResolutionImpl resolution = instanceMap.get(dto.getName());
					if (resolution == null) {
						resolution = new ResolutionImpl(dto, getConnection(), this);
					}
					resolutions.add(resolution);
				}
			}
		}

		_resolutions = resolutions;
	}

	public List<Resolution> getResolutions() {
		return Collections.unmodifiableList(_resolutions);
	}

	/**
	 * @deprecated use {@link #getResolutions()}
	 */
	@Deprecated
	public Resolution[] getResolutionsArray() {
		// The field is read once, so the array size and the contents come from the same list even
		// if a rebuild swaps the field meanwhile.
		final List<ResolutionImpl> resolutions = _resolutions;
		return resolutions.toArray(new Resolution[resolutions.size()]);
	}

	/**
	 * The first resolution flagged as original wins. An IllegalStateException reports a project
	 * without one.
	 */
	public Resolution getOriginalResolution() {
		final Lock lock = readLock();
		try {
      for (final Resolution res : _resolutions) {
        if (res.isOriginal())
					return res;
			}
			throw new IllegalStateException("original resolution missing in project '" + getName() + "(ID:" + getId() + ')');
		} finally {
			lock.unlock();
		}
	}

	/**
	 * For internal use only.
	 */
	public void setResolutions(final List<Resolution> resolutions) {
		// Each element is cast to ResolutionImpl before the lock, and the whole list is replaced.
		// The rebuild keeps wrappers whose name survives.
		checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
		final List<ResolutionDTO> resList = new ArrayList<ResolutionDTO>();
		for (final Resolution res : resolutions)
			resList.add(((ResolutionImpl)res).getDTO());

		final Lock lock = writeLock();
		try {
			_dto.setResolutions(resList);
			setChanged();
			updateResolutions();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * @deprecated use {@link #setResolutions(List)}
	 */
	@Deprecated
	public void setResolutions(final Resolution[] resolutions) {
		// The access check runs here and again in the List overload.
		checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
		setResolutions(Arrays.asList(resolutions));
	}

	/**
	 * Exact match against each resolution's UID; null when none matches.
	 */
	public Resolution getResolutionByName(final String name) {
		final Lock lock = readLock();
		try {
      for (final Resolution res : _resolutions) {
        if (res.getUid().equals(name))
					return  res;
			}
			return null;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * ORIGINAL and PREVIEW are rejected in any letter case, for example "preview".
	 */
	public Resolution createResolution(final String name, final String description) {
		checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
		if ("ORIGINAL".equalsIgnoreCase(name) || "PREVIEW".equalsIgnoreCase(name)) {
			throw new IllegalArgumentException("Reserved resolution name: " + name);
		}
				
		// The lock is taken before _dto is touched. On the first edit writeLock() clones the DTO
		// and rebuilds _resolutions, and both edits below must land on those new objects.
		final Lock lock = writeLock();
		try {
			final ResolutionDTO resolutionDTO = _dto.createResolution(name, description);
			final ResolutionImpl resolution = new ResolutionImpl(resolutionDTO, getConnection(), this);
			_resolutions.add(resolution);
			setChanged();
			return resolution;
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * The wrapper is removed from _resolutions only if the DTO reports a removal.
	 */
	public void removeResolution(final Resolution resolution) {
		checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
		if (resolution == null) {
			throw new NullPointerException();
		}
		if (!(resolution instanceof ResolutionImpl)) {
			throw new IllegalArgumentException("invalid resolution class: " + resolution);
		}
		final ResolutionDTO dto = ((ResolutionImpl)resolution).getDTO();
		
		final Lock lock = writeLock();
		try {
			// removeResolution is called on the possibly cloned project DTO with the DTO object
			// taken from the wrapper before the lock.
			if (_dto.removeResolution(dto)) {
				setChanged();
				_resolutions.remove(resolution);
			}
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Keyed by MetadataType in an EnumMap, so there is at most one description per type. A later
	 * duplicate DTO wins in the map, and reused wrappers are rebound to their type's DTO.
	 */
	private void updateMetadataDescriptions() {
		final List<MetadataDescriptionDTO> dtos = _dto.getMetadataDescriptions();

		final Map<MetadataDescription.MetadataType, MetadataDescriptionDTO> dtoMap = new EnumMap<MetadataDescription.MetadataType, MetadataDescriptionDTO>(MetadataDescription.MetadataType.class);
		for (final MetadataDescriptionDTO dto : dtos) {
			dtoMap.put(dto.getAssociatedType(), dto);
		}

		final Map<MetadataDescription.MetadataType, MetadataDescriptionImpl> instanceMap = new EnumMap<MetadataDescription.MetadataType, MetadataDescriptionImpl>(MetadataDescription.MetadataType.class);
		{ // update old descriptions
			for (final MetadataDescriptionImpl metadataDescription : _metadataDescriptions) {
				final MetadataDescriptionDTO dto = dtoMap.get(metadataDescription.getAssociatedType());
				if (dto != null) {
					instanceMap.put(metadataDescription.getAssociatedType(), metadataDescription);
					metadataDescription.setDto(dto);
				}
			}
		}

		final List<MetadataDescriptionImpl> metadataDescriptions = new ArrayList<MetadataDescriptionImpl>();
		{ // order descriptions like the description DTOs
			for (final MetadataDescriptionDTO dto : dtos) {
				MetadataDescriptionImpl metadataDescription = instanceMap.get(dto.getAssociatedType());
				if (metadataDescription == null) {
					metadataDescription = new MetadataDescriptionImpl(dto, this);
				}
				metadataDescriptions.add(metadataDescription);
			}
		}

		_metadataDescriptions = metadataDescriptions;
	}
	
	public List<MetadataDescription> getMetadataDescriptions() {
		return Collections.unmodifiableList(_metadataDescriptions);
	}

	public MetadataDescription getMetadataDescription(final MetadataDescription.MetadataType type)
	{
		final Lock lock = readLock();
		try {
      for (final MetadataDescription description : _metadataDescriptions) {
				if (description.getAssociatedType() == type) {
					return description;
        }
      }
			return null;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Idempotent per type: an existing description is returned unchanged and the project is not
	 * marked changed.
	 */
	public MetadataDescription createMetadataDescription(final MetadataDescription.MetadataType type) {
		checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
		
		final Lock lock = writeLock();
		try {
			final MetadataDescription found = getMetadataDescription(type);
			if (found != null) {
				return found; // return existing entity
			}

			final MetadataDescriptionDTO dto = _dto.createMetadataDescription(type);
			final MetadataDescriptionImpl description = new MetadataDescriptionImpl(dto, this);
			_metadataDescriptions.add(description);
			setChanged();
			return description;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * A null argument also fails the instanceof test and throws IllegalArgumentException.
	 */
	public void removeMetadataDescription(final MetadataDescription description) {
		checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
		if (!(description instanceof MetadataDescriptionImpl)) {
			throw new IllegalArgumentException("invalid MetadataDescription class: " + description);
		}
		final MetadataDescriptionDTO dto = ((MetadataDescriptionImpl)description).getDTO();
		
		final Lock lock = writeLock();
		try {
			if (_dto.removeMetadataDescription(dto)) {
				setChanged();
				_metadataDescriptions.remove(description);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * A live unmodifiable view. Because _groups is mutated in place, the view reflects later adds
	 * and removes.
	 */
	public List<Group> getGroups() {
		return Collections.unmodifiableList(_groups);
	}

	/**
	 * When the same user (by Objects.equal) asked last, the cached list is returned without
	 * locking. Otherwise the result holds the groups flagged everyone plus the groups the user
	 * belongs to, in _groups order.
	 */
	public List<Group> getGroups(final User user) {
    final Pair<User, List<Group>> user2Groups = _lastUserGroups.get();
    if (user2Groups != null && Objects.equal(user2Groups.getKey(), user)) {
      return user2Groups.getValue();
    }

		final Lock lock = readLock();
		try {
			final List<Group> result = new ArrayList<Group>();
      for (final Group group : _groups) {
				if (group.isEveryone()) {
					result.add(group);
        } else {
          if (group.isMember(user)) {
            result.add(group);
					}
				}
			}

      // cache result only on client
      if (_isOnClient) {
        // Server-side calls skip the cache and recompute on every call.
        _lastUserGroups.set(Pair.create(user, result));
      }

			return result;
		} finally {
			lock.unlock();
		}
  }

	/**
	 * The read lock is taken twice here, once by this method and once in getGroups, which the
	 * reentrant read lock permits.
	 */
	@Deprecated
	public Group[] getGroupsArray(final User user) {
		final Lock lock = readLock();
		try {
			final List<Group> userGroups = getGroups(user);
			return userGroups.toArray(new Group[userGroups.size()]);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Internal everyone and admin groups are protected. External groups may be removed even when
	 * flagged that way.
	 */
	public void removeGroup(final Group group) {
		checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
		if (!(group instanceof AbstractGroupImpl)) {
			throw new IllegalArgumentException("wrong group class: " + group);
		}
		// Example: an internal admin group is refused, while an external admin group passes this
		// check.
		if (!group.isExternal() && (group.isEveryone() || group.isAdmin())) {
			throw new IllegalArgumentException("group '" + group.getName() + "' (" + group.getId() + ") can't be deleted!");
		}

		final AbstractGroupDTO dto = ((AbstractGroupImpl)group).getDTO();

		final Lock lock = writeLock();
		try {
			_dto.removeGroup(dto);
			_groups.remove(group);
			setChanged();

		} finally {
			lock.unlock();
		}
	}

	/**
	 * Exact name match over internal and external groups alike. Callers hold the write lock.
	 */
	private Group getGroup(final String name) {
    for (final Group group : _groups) {
      if (group.getName().equals(name))
        return group;
		}
		return null;
	}

	/**
	 * Requires this session's project lock; checkLock runs before the write lock is taken. The new
	 * ID comes from IdManager.
	 */
	public Group createGroup(final String name) {
		checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
		checkLock();

		final Lock lock = writeLock();
		try {
			// Uniqueness is checked by name across both group kinds, so an external group also
			// blocks an internal group of the same name.
			if (getGroup(name) != null) {
				throw new IllegalArgumentException("group '" + name + "' already exists!");
			}

			final GroupDTO groupDTO = _dto.createGroup(name, getNextId(), -1);
			final GroupImpl newGroup = new GroupImpl(groupDTO, getConnection());
			_groups.add(newGroup);
			setChanged();
			return newGroup;
		} finally {
			lock.unlock();
		}
	}

	public Group createExternalGroup(final String name, final String externalName) {
		checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
		checkLock();

		final Lock lock = writeLock();
		try {
			if (getGroup(name) != null) {
				throw new IllegalArgumentException("group '" + name + "' already exists!");
			}
			final ExternalGroupDTO dto = _dto.createExternalGroup(getNextId(), name, externalName);
			// External wrappers are bound to this project, while internal ones receive the
			// connection.
			final ExternalGroupImpl newGroup = new ExternalGroupImpl(dto, this);
			_groups.add(newGroup);
			setChanged();
			return newGroup;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Server admins short-circuit without taking the lock. Otherwise the check reads the group
	 * DTOs, not the _groups wrappers. A non-UserImpl user throws ClassCastException.
	 */
	public boolean isAdmin(final User user) {
		if (user.isAdmin()) {
			return true;
		}

		final Lock lock = readLock();
		try {
			final UserDTO userDTO = ((UserImpl)user).getDTO();
      // Internal admin groups match members by user ID.
      for (final GroupDTO groupDTO : _dto.getGroups()) {
        if (groupDTO.isAdmin() && groupDTO.isMember(userDTO.getId())) {
          return true;
        }
      }
      // External admin groups test membership with the whole user DTO.
      for (final ExternalGroupDTO groupDTO : _dto.getExternalGroups()) {
        if (groupDTO.isAdmin() && groupDTO.isMember(userDTO)) {
          return true;
        }
      }
      return false;

		} finally {
			lock.unlock();
		}
	}

  public boolean isMember(final User user) {
    return isMember(user, false);
  }


  /**
   * The server-admin flag reaches the DTO only when it is requested and the user is a server
   * admin. The one-argument overload passes false.
   */
  public boolean isMember(final User user, final boolean isServerAdminMember) {
		final Lock lock = readLock();
		try {
			return _dto.isMember(((UserImpl)user).getDTO(), isServerAdminMember && user.isAdmin());
    } finally {
      lock.unlock();
    }
  }


  /**
   * The first call triggers the lazy load of all users by ID.
   */
  public List<User> getUsers() {
		return Collections.unmodifiableList(_users.get());
	}
	
	/**
	 * The user must be a UserImpl. Nothing changes unless the DTO reports a new member.
	 */
	public void addUser(final User user) {
		if (!(user instanceof UserImpl)) {
			throw new IllegalArgumentException("invalid user: " + user);
		}

		final Lock lock = writeLock();
		try {
			if (_dto.addUser(((UserImpl)user).getDTO())) {
				// getIfSet returns the list only if it was already loaded. Otherwise the next get
				// loads it from the updated ID set, so no patching is needed.
				final List<User> users = _users.getIfSet();
				if (users != null) {
					users.add(user);
				}
				setChanged();
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Mirrors addUser: the DTO decides whether anything was removed, and the user list is patched
	 * only if it was already loaded.
	 */
	public void removeUser(final User user) {
		if (!(user instanceof UserImpl)) {
			throw new IllegalArgumentException("invalid user: " + user);
		}

		final Lock lock = writeLock();
		try {
			if (_dto.removeUser(((UserImpl)user).getDTO())) {
				final List<User> users = _users.getIfSet();
				if (users != null) {
					users.remove(user);
				}
				setChanged();
			}
		} finally {
			lock.unlock();
		}
	}

  /**
   * Delegates to the DTO together with the user's server-admin flag. A non-UserImpl user throws
   * ClassCastException.
   */
  public boolean accessAllowed(final User user) {
		final Lock lock = readLock();
		try {
			return _dto.accessAllowed(((UserImpl) user).getDTO(), user.isAdmin());
		} finally {
			lock.unlock();
    }
  }


	// Template sets
  public final void updateTemplateSets() {
		// Unlike languages, new TemplateSetImpl wrappers are created on every rebuild. A null DTO
		// list becomes an immutable empty list.
		final List<TemplateSetDTO> templateSetDTOs = _dto.getTemplateSets();
		if (templateSetDTOs == null) {
			_templateSets = Collections.emptyList();
		}
		else {
			final List<TemplateSet> result = new ArrayList<TemplateSet>(templateSetDTOs.size());
      for (final TemplateSetDTO set : templateSetDTOs) {
        result.add(new TemplateSetImpl(set, this));
			}
			_templateSets = Collections.unmodifiableList(result);
		}
	}

	/**
	 * null clears both the wrapper list and the DTO list. Otherwise the given wrappers become the
	 * list through a copy, and their DTOs are stored in the same order.
	 */
	public void setTemplateSets(final List<TemplateSet> value) {
		checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
		final Lock lock = writeLock();
		try {
			if (value == null) {
				_templateSets = Collections.emptyList();
				_dto.setTemplateSets(null);
			}
			else {
				final List<TemplateSetDTO> dtos = new ArrayList<TemplateSetDTO>();
				for (final TemplateSet set : value) {
					dtos.add(((TemplateSetImpl)set).getDTO());
				}
				_templateSets = Collections.unmodifiableList(new ArrayList<TemplateSet>(value));
				_dto.setTemplateSets(dtos);
			}
			setChanged();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Already unmodifiable, so it is returned directly.
	 */
	public List<TemplateSet> getTemplateSets() {
		return _templateSets;
	}

	/**
	 * Has no access check. Because the rebuild creates new wrappers, the object passed in is not
	 * the instance that later appears in getTemplateSets.
	 */
	public void addTemplateSet(final TemplateSet templateSet) {
		if (!(templateSet instanceof TemplateSetImpl)) {
			throw new IllegalArgumentException("invalid templateSet class: " + templateSet);
		}
		final Lock lock = writeLock();
		try {
			_dto.addTemplateSet(((TemplateSetImpl)templateSet).getDTO());
			setChanged();
			// The rebuild replaces every template set wrapper.
			updateTemplateSets();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * The list is rebuilt only if the DTO reports a removal.
	 */
	public void removeTemplateSet(final TemplateSet templateSet) {
		if (!(templateSet instanceof TemplateSetImpl)) {
			throw new IllegalArgumentException("invalid templateSet class: " + templateSet);
		}
		final TemplateSetDTO dto = ((TemplateSetImpl)templateSet).getDTO();

		final Lock lock = writeLock();
		try {
			if (_dto.removeTemplateSet(dto)) {
				setChanged();
				updateTemplateSets();
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * create empty TemplateSet, add it to the list and return the instance
	 * @return newly created TemplateSetImpl instance
	 */
	public TemplateSet createTemplateSet() {
		// The new set gets a fresh ID from IdManager. The list is copied before appending, so
		// lists returned earlier stay unchanged, and the returned wrapper is the one stored.
		checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
		final Lock lock = writeLock();
		try {
			final TemplateSetDTO tsDTO = new TemplateSetDTO(getNextId());
			_dto.addTemplateSet(tsDTO);
			// _templateSets is read after writeLock(), so if a clone happened it reflects the
			// rebuilt wrappers.
			final List<TemplateSet> templateSets = new ArrayList<TemplateSet>(_templateSets);
			final TemplateSet newTemplateSet = new TemplateSetImpl(tsDTO, this);
			templateSets.add(newTemplateSet);
			setChanged();
			_templateSets = Collections.unmodifiableList(templateSets);
			return newTemplateSet;
		} finally {
			lock.unlock();
		}
	}

  // preview viewports
  private void updatePreviewViewports() {
    // Like template sets, preview viewport wrappers are recreated on every rebuild, and a null DTO
    // list becomes an immutable empty list.
    final List<PreviewViewportDTO> previewViewports = _dto.getPreviewViewports();

    if (previewViewports == null) {
      _previewViewports = Collections.emptyList();
    }
    else {
      final List<PreviewViewport> result = new ArrayList<PreviewViewport>(previewViewports.size());
      for (final PreviewViewportDTO set : previewViewports) {
        result.add(new PreviewViewportImpl(set, this));
      }
      _previewViewports = Collections.unmodifiableList(result);
    }
  }

  public List<PreviewViewport> getPreviewViewports() {
    return _previewViewports;
  }

  /**
	 * adds a new viewport to the list of viewports
	 * @param viewport the viewport which will be added
	 */
	public void addPreviewViewport(final PreviewViewport viewport) {
		// Only PreviewViewportImpl is accepted. The rebuild creates a new wrapper, so the object
		// passed in is not the instance kept in the list.
		checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
		if (!(viewport instanceof PreviewViewportImpl)) {
			throw new IllegalArgumentException("invalid PreviewViewport class: " + viewport);
		}

		final Lock lock = writeLock();
		try {
			_dto.addPreviewViewport(((PreviewViewportImpl)viewport).getDTO());
			setChanged();
			updatePreviewViewports();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * removes the given viewport from the list of project viewports if it is contained in that list
   *
	 * @param viewport the viewport which should be removed
	 */
  public void removePreviewViewport(final PreviewViewport viewport) {
    // writeLock(false) is taken first, so the position below is searched in the current DTO before
    // any clone is made.
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    if (!(viewport instanceof PreviewViewportImpl)) {
      throw new IllegalArgumentException("invalid PreviewViewport class: " + viewport);
    }

    final PreviewViewportDTO dto = ((PreviewViewportImpl)viewport).getDTO();

    final Lock lock = writeLock(false);
    try {
      // The viewport DTOs have no equals, so the position is found before writeLock() makes the
      // copy-on-write clone; it locates the viewport's copy in the cloned DTO.
      final int index = _dto.getPreviewViewports().indexOf(dto);
      // Taking writeLock() while already holding the write lock is reentrant: it only triggers the
      // clone if one is still due. This unlock releases that extra hold, while the outer hold
      // stays until finally.
      writeLock().unlock();
      if (index >= 0 && _dto.removePreviewViewport(_dto.getPreviewViewports().get(index))) {
        setChanged();
        updatePreviewViewports();
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * Returns a detached viewport with no lock or access check. It becomes part of the project only
   * through addPreviewViewport.
   */
  public PreviewViewport createPreviewViewport() {
    return new PreviewViewportImpl(new PreviewViewportDTO(), this);
  }

	// Master Template
	public long getPreviewParameterTemplate() {
		// Holds a template ID; -1 is what the Template overload stores for null.
		final Lock lock = readLock();
		try {
			return _dto.getPreviewParameterTemplate();
		} finally {
			lock.unlock();
		}
	}

	public void setPreviewParameterTemplate(final long templateId) {
		checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
		final Lock lock = writeLock();
		try {
			// Objects.equal compares the boxed longs by value.
			if (!Objects.equal(getPreviewParameterTemplate(), templateId)) {
				_dto.setPreviewParameterTemplate(templateId);
				setChanged();
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * null clears the setting by storing -1. A non-null template must be a MasterTemplate,
	 * otherwise the cast throws ClassCastException.
	 */
	public void setPreviewParameterTemplate(final Template template) {
		checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
		if (template == null) {
			setPreviewParameterTemplate(-1);
		} else {
			setPreviewParameterTemplate(((MasterTemplate)template).getTemplateId());
		}
		
	}


  /**
   * Compares against the current flag so an unchanged value does not mark the project changed. The
   * two setters below follow the same pattern.
   */
  public void setMediaSizeLimitEnabled(final boolean enable) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (!Objects.equal(isMediaSizeLimitEnabled(), enable)) {
        _dto.setMediaSizeLimitEnabled(enable);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  public void setMediaExtensionCheckEnabled(final boolean enable) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (!Objects.equal(isMediaExtensionCheckEnabled(), enable)) {
        _dto.setMediaExtensionCheckEnabled(enable);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  public void setMediaStrictMimeCheckEnabled(final boolean enable) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (!Objects.equal(isMediaStrictMimeCheckEnabled(), enable)) {
        _dto.setMediaStrictMimeCheckEnabled(enable);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  public boolean isMediaSizeLimitEnabled() {
    return _dto.isMediaSizeLimitEnabled();
  }

  public boolean isMediaExtensionCheckEnabled() {
    return _dto.isMediaExtensionCheckEnabled();
  }

  public boolean isMediaStrictMimeCheckEnabled() {
    return _dto.isMediaStrictMimeCheckEnabled();
  }

  /**
   * The wrapper is created on first use around a clone of the DTO's constraints. It stays cached
   * until setMediaConstraints clears it, and updateInstances rebinds it to a newly installed DTO.
   */
  public MediaConstraints getMediaConstraints() {
		final Lock lock = readLock();
		try {
			if (_mediaConstraints == null) {
				// This assignment happens under the read lock, so two concurrent first callers may
				// each build a wrapper.
				_mediaConstraints = new MediaConstraintsImpl(this, _dto.getMediaConstraintsDTO().clone());
			}
			return _mediaConstraints;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * A clone is stored so that later edits on the passed wrapper do not reach the DTO. The cached
	 * wrapper is dropped so the next get wraps the new value.
	 */
	public void setMediaConstraints(final MediaConstraints mediaConstraints) {
		checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
		final Lock lock = writeLock();
		try {
			_dto.setMediaConstraintsDTO(((MediaConstraintsImpl)mediaConstraints).getDTO().clone());
			_mediaConstraints = null;
			setChanged();
		} finally {
			lock.unlock();
		}
	}

  /**
   * Negative stored values are normalized to -1. Example: -5 reads as -1, while 0 reads as 0.
   */
  public int getMaximumApplicationWidth() {
    int result = _dto.getMaximumApplicationWidth();
    return result > -1 ? result : -1;
  }

  /**
   * Compares with the raw stored value, so storing -5 over -1 still counts as a change even though
   * both read back as -1.
   */
  public void setMaximumApplicationWidth(final int width) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      final int oldValue = _dto.getMaximumApplicationWidth();
      if (oldValue != width) {
        _dto.setMaximumApplicationWidth(width);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * Unlike getMediaConstraints, this wraps the DTO's own constraints object without cloning it.
   */
  public InlinePreviewConstraints getInlinePreviewConstraints() {
    final Lock lock = readLock();
    try {
      if (_inlinePreviewConstraints == null) {
        _inlinePreviewConstraints = new InlinePreviewConstraintsImpl(this, _dto.getInlinePreviewConstraintsDTO());
      }
      return _inlinePreviewConstraints;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Stores a clone and drops the cached wrapper, as setMediaConstraints does.
   */
  public void setInlinePreviewConstraints(final InlinePreviewConstraints inlinePreviewConstraints) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      _dto.setInlinePreviewConstraintsDTO(((InlinePreviewConstraintsImpl)inlinePreviewConstraints).getDTO().clone());
      _inlinePreviewConstraints = null;
      setChanged();
    } finally {
      lock.unlock();
    }
  }

  /**
   * Saves a project logo.
   * @param data          image data source
   * @throws java.io.IOException        communication error
   */
  public void setProjectLogo(final InputStream data) throws IOException
  {
    // The logo goes directly to the project manager; it is not part of the DTO, the lock or save.
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    getProjectManager().setProjectLogo(getId(), data, "bin");
  }

  /**
   * Loads a project logo.
   * @return project logo <code>InputStream</code>
   * @throws IOException        communication error
   */
  public InputStream getProjectLogo() throws IOException
  {
    // Read straight from the project manager, independent of the local DTO state.
    return getProjectManager().getProjectLogo(getId());
  }

  /**
   * Checks if the project has a logo.
   * @return  true, if the project has a logo.
   */
  public boolean hasProjectLogo() {
    return getProjectManager().hasProjectLogo(getId());
  }

  /**
   * Removes the project logo.
   */
  public void removeProjectLogo() {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    getProjectManager().removeProjectLogo(getId());
  }

  public String getSecureMediaFolder(){
    return _dto.getSecureMediaFolder();
  }

  public String getPermissionVariable(){
    return _dto.getPermissionVariable();
  }

	/**
	 * The string is compared with Objects.equal, so null and null count as unchanged.
	 */
	public void setSecureMediaFolder(final String variable) {
		checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
		final Lock lock = writeLock();
		try {
			if (!Objects.equal(getSecureMediaFolder(), variable)) {
				_dto.setSecureMediaFolder(variable);
				setChanged();
			}
		} finally {
			lock.unlock();
		}
	}

  public void setPermissionVariable(final String variable) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (!Objects.equal(getPermissionVariable(), variable)) {
        _dto.setPermissionVariable(variable);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  public String getSecureAccessURL() {
    return _dto.getSecureAccessURL();
  }

  public void setSecureAccessURL(final String secureAccessURL) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();

    try {
      if (!Objects.equal(getSecureAccessURL(), secureAccessURL)) {
        _dto.setSecureAccessURL(secureAccessURL);

        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  public boolean getSecureDefaultAllow(){
    return _dto.getSecureDefaultAllow();
  }

  public void setSecureDefaultAllow(final boolean value){
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (_dto.getSecureDefaultAllow() != value) {
        _dto.setSecureDefaultAllow(value);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  public boolean useWebEdit(){
    return _dto.useWebEdit();
  }

  /**
   * The DTO's web-edit set is matched by ID against the current wrappers. The result is null when
   * none is set or no wrapper matches.
   */
  public TemplateSet getWebEditTemplateSet(){
    final Lock lock = readLock();
    try {
      final TemplateSetDTO webEditTemplateSetDTO = _dto.getWebEditTemplateSet();
      if (webEditTemplateSetDTO == null) {
        return null;
      }
      for (final TemplateSet set : _templateSets) {
        // Matching by ID rather than by object finds the wrapper even after a rebuild created new
        // TemplateSetImpl instances.
        if (set.getId() == webEditTemplateSetDTO.getId()) {
          return set;
        }
      }
      return null;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Returns the index of this template set in the list of all available template sets for this project.
   *
   * @return index ({@literal ==} position in list)
   */
  public int getWebEditTemplateSetIndex() {
    // Read from the DTO; the matching set is resolved separately by getWebEditTemplateSet.
    final Lock lock = readLock();
    try {
      return _dto.getWebEditTemplateSetIndex();
    } finally {
      lock.unlock();
    }
  }

  public void setWebEditTemplateSet(final TemplateSet webEditTemplateSet) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
		final Lock lock = writeLock();
		try {
      // Compared with equals against the wrapper currently resolved by ID. null clears the
      // setting; a non-null value must be a TemplateSetImpl.
      if (!Objects.equal(getWebEditTemplateSet(), webEditTemplateSet)) {
          if (webEditTemplateSet == null) {
            _dto.setWebEditTemplateSet(null);
          } else {
            _dto.setWebEditTemplateSet(((TemplateSetImpl)webEditTemplateSet).getDTO());
          }
          setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  public void setUseWebEdit(final boolean value){
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (_dto.useWebEdit() != value) {
        _dto.setUseWebEdit(value);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * Objects.equal on the boxed booleans compares values.
   */
  public void setAllowEveryone(final boolean allowEveryone) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (!Objects.equal(getAllowEveryone(), allowEveryone)) {
        _dto.setAllowEveryone(allowEveryone);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  public boolean getAllowEveryone() {
    return _dto.getAllowEveryone();
  }

  public boolean checkPermissions() {
    return _dto.checkPermissions();
  }

  public boolean barAdmin() {
    return _dto.barAdmin();
  }

  public void setBarAdmin(final boolean value) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (_dto.barAdmin() != value) {
        _dto.setBarAdmin(value);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  public void setPermissionCheck(final boolean value){
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (_dto.checkPermissions() != value) {
        _dto.setPermissionCheck(value);
        setChanged();
      }
    } finally {
      lock.unlock();
    }

  }

  public long getId() {
		return _dto.getID();
  }

  public boolean useRelease() {
		return _dto.useRelease();
  }

  public void setUseRelease(final boolean useRelease){
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (_dto.useRelease() != useRelease) {
        _dto.setUseRelease(useRelease);
        setChanged();
      }
    } finally {
      lock.unlock();
    }

  }

  public List<String> getLayers() {
    final Lock lock = readLock();
    try {
      // A copy, so callers may modify it without touching the DTO.
      return new ArrayList<String>(_dto.getLayers());
    } finally {
      lock.unlock();
    }
  }

  public void setLayers(final List<String> layers){
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      // Lists are compared by equals, so the same names in the same order count as no change. A
      // copy is stored so the caller's list stays detached.
      if (!Objects.equal(getLayers(), layers)) {
        _dto.setLayers(new ArrayList<String>(layers));
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }
  
  public List<String> getReadOnlyLayers() {
    final Lock lock = readLock();
    try {
      return new ArrayList<String>(_dto.getReadOnlyLayers());
    } finally {
      lock.unlock();
    }
  }

  public void setReadOnlyLayers(final List<String> layers){
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (!Objects.equal(getReadOnlyLayers(), layers)) {
        _dto.setReadOnlyLayers(new ArrayList<String>(layers));
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  public long getMetadataTemplate() {
    final Lock lock = readLock();
    try {
      return _dto.getMetadataTemplate();
    } finally {
      lock.unlock();
    }
  }

  public void setMetadataTemplate(final long templateID){
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (!Objects.equal(getMetadataTemplate(), templateID)) {
        _dto.setMetadataTemplate(templateID);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

	/**
	 * null clears with -1. A non-null template must be a MasterTemplate, and its template ID is
	 * stored.
	 */
	public void setMetadataTemplate(final Template metadataTemplate) {
		checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
		if (metadataTemplate == null) {
			setMetadataTemplate(-1);
		} else {
			setMetadataTemplate(((MasterTemplate) metadataTemplate).getTemplateId());
		}
	}

  public String getWebeditWorkflowGroupProvider() {
    final Lock lock = readLock();
    try {
      return _dto.getWebeditWorkflowGroupProvider();
    } finally {
      lock.unlock();
    }
  }

  public void setWebeditWorkflowGroupProvider(final String className){
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (!Objects.equal(_dto.getWebeditWorkflowGroupProvider(), className)) {
        _dto.setWebeditWorkflowGroupProvider(className);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  public String getWebeditStoreMapping() {
    final Lock lock = readLock();
    try {
      return _dto.getWebeditStoreMapping();
    } finally {
      lock.unlock();
    }
  }

  public void setWebeditStoreMapping(final String className){
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (!Objects.equal(_dto.getWebeditStoreMapping(), className)) {
        _dto.setWebeditStoreMapping(className);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  public String getHistoryTimelineProvider() {
    final Lock lock = readLock();
    try {
      return _dto.getHistoryTimelineProvider();
    } finally {
      lock.unlock();
    }
  }

  public void setHistoryTimelineProvider(final String historyTimelineProvider) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (!Objects.equal(_dto.getHistoryTimelineProvider(), historyTimelineProvider)) {
        _dto.setHistoryTimelineProvider(historyTimelineProvider);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  public String getFutureTimelineProvider() {
    final Lock lock = readLock();
    try {
      return _dto.getFutureTimelineProvider();
    } finally {
      lock.unlock();
    }
  }

  public void setFutureTimelineProvider(final String futureTimelineProvider) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (!Objects.equal(_dto.getFutureTimelineProvider(), futureTimelineProvider)) {
        _dto.setFutureTimelineProvider(futureTimelineProvider);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * -1 means no template is set. The stored ID is an element ID looked up in the template store,
   * and the result is cast to PageTemplate.
   */
  public PageTemplate getWebeditDefaultTemplate(){
    final Lock lock = readLock();
    try {
      final long id = _dto.getWebeditDefaultTemplate();
      // The store is fetched before the -1 check, so the user service is contacted even when no
      // template is set.
      final Store templatestore = getUserService().getStore(Store.Type.TEMPLATESTORE, false);
      if (id == -1) {
        return null;
      }
      return (PageTemplate) templatestore.getStoreElement(id);
    } finally {
      lock.unlock();
    }
  }

  /**
   * null clears the setting with -1. The element ID from getId is stored, matching the
   * getStoreElement lookup in the getter.
   */
  public void setWebeditDefaultTemplate(final PageTemplate template){
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final long newId = template != null ? template.getId() : -1;

    final Lock lock = writeLock();
    try {
      final long currentId = _dto.getWebeditDefaultTemplate();
      if (currentId != newId) {
        _dto.setWebeditDefaultTemplate(newId);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * The stored value is a workflow ID resolved through the template store root; -1 yields null.
   */
  public Workflow getWebeditDefaultWorkflow(){
    final Lock lock = readLock();
    try {
      final long workflowId = _dto.getWebeditDefaultWorkflow();
      final TemplateStoreRoot templatestore = (TemplateStoreRoot) getUserService().getStore(Store.Type.TEMPLATESTORE, false);
      if (workflowId != -1) {
        return templatestore.getWorkflowById(workflowId);
      }
      return null;
    } finally {
      lock.unlock();
    }
  }

  public void setWebeditDefaultWorkflow(final Workflow workflow){
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final long newId = workflow != null ? workflow.getWorkflowId() : -1;

    final Lock lock = writeLock();
    try {
      final long currentId = _dto.getWebeditDefaultWorkflow();

      if (currentId != newId) {
        _dto.setWebeditDefaultWorkflow(newId);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * Falls back to the page store root when the setting is -1, or when the stored folder is missing
   * or deleted. Only those two latter cases log a warning.
   */
  public PageFolder getWebeditSystemFolder() {
    final PageStoreRoot pagestore = (PageStoreRoot)getUserService().getStore(Store.Type.PAGESTORE, false);
    final Lock lock = readLock();
    try {
      final long id = _dto.getWebeditSystemFolder();
      if (id == -1) {
        return pagestore;
      }
      final PageFolder folder = (PageFolder) pagestore.getStoreElement(id);

      // Example: a stored ID whose folder was deleted returns the page store root and logs the ID.
      if (folder == null || folder.isDeleted()) {
        Logging.logWarning("Webedit system folder (ID: "
            + id + ") could not be found", ProjectImpl.class);
        return pagestore;
      }
      return folder;
    } finally {
      lock.unlock();
    }
  }

  public void setWebeditSystemFolder(final PageFolder folder) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final long newId = folder != null ? folder.getId() : -1;

    final Lock lock = writeLock();
    try {
      final long currentId = _dto.getWebeditSystemFolder();

      if (currentId != newId) {
        _dto.setWebeditSystemFolder(newId);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  private long getRedirectTemplateId(){
    return _dto.getRedirectTemplate();
  }

  /**
   * The stored value is a template ID resolved with getTemplateById, without the project lock; -1
   * yields null.
   */
  public PageTemplate getRedirectTemplate(){
    final long id = getRedirectTemplateId();
    if (id == -1) {
      return null;
    }
    final TemplateStoreRoot templatestore = (TemplateStoreRoot)getUserService().getStore(Store.Type.TEMPLATESTORE, false);
    return (PageTemplate) templatestore.getTemplateById(id);
  }

  public boolean hasRedirectTemplateSet() {
    final long id = getRedirectTemplateId();
    return id != -1;
  }

  public void setRedirectTemplate(final PageTemplate template){
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    // Stores getTemplateId, not the element ID, to match the getTemplateById lookup above.
    final long newId = template == null ? -1 : template.getTemplateId();

    final Lock lock = writeLock();
    try {
      final long oldId = getRedirectTemplateId();
      if (oldId != newId) {
        _dto.setRedirectTemplate(newId);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  public List<String> getNoSchemaSyncLayers() {
    final Lock lock = readLock();
    try {
      return new ArrayList<String>(_dto.getNoSchemaSyncLayers());
    } finally {
      lock.unlock();
    }
  }

  public void setNoSchemaSyncLayers(final List<String> layers){
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (!Objects.equal(getNoSchemaSyncLayers(), layers)) {
        _dto.setNoSchemaSyncLayers(new ArrayList<String>(layers));
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  public ReferenceEntry[] getBrokenReferences() {
    return getBrokenReferences(false);  // by default we work on store
  }

  /**
   * The current user service's revision bounds the query. Without one, Long.MAX_VALUE asks for the
   * latest state. release selects release rather than current store data.
   */
  public ReferenceEntry[] getBrokenReferences(final boolean release) {
    final Lock lock = readLock();
    try {
      final ReferenceManager refMgr = getConnection().getManager(ReferenceManager.class);
      final Revision rev = getUserService(this).getRevision();
      final Set<RefDTO> refDTOs = refMgr.getBrokenReferences(getId(), rev != null ? rev.getId() : Long.MAX_VALUE, release);

      final List<ReferenceEntry> refs = new ArrayList<ReferenceEntry>(refDTOs.size());
      for (final RefDTO dto : refDTOs) {
        final ReferenceEntry ref = ReferenceUtil.createReferenceEntry(getUserService(), release, dto);
        // After conversion, only entries whose isBroken() is true are kept.
        if (ref.isBroken()) {
          refs.add(ref);
        }
      }
      return refs.toArray(new ReferenceEntry[refs.size()]);
    } finally {
      lock.unlock();
    }
  }

  public ReferenceEntry[] getExternalReferences() {
    return getExternalReferences(false);
  }

  public ReferenceEntry[] getExternalReferences(final boolean release) {
    return getExternalReferences(null, release);
  }

  /**
   * A null type asks for all external references; otherwise the manager filters by type. Unlike
   * the broken variant, every entry is kept.
   */
  public ReferenceEntry[] getExternalReferences(final String type, final boolean release) {
    final Lock lock = readLock();
    try {
      final ReferenceManager refMgr = getConnection().getManager(ReferenceManager.class);
      final Revision rev = getUserService(this).getRevision();
      final long revId = rev != null ? rev.getId() : Long.MAX_VALUE;
      final Set<RefDTO> refDTOs = type != null
        ? refMgr.getExternalReferences(getId(), revId, type, release)
        : refMgr.getExternalReferences(getId(), revId, release);

      final List<ReferenceEntry> refs = new ArrayList<ReferenceEntry>(refDTOs.size());
      for (final RefDTO dto : refDTOs) {
          refs.add(ReferenceUtil.createReferenceEntry(getUserService(), release, dto));
      }
      return refs.toArray(new ReferenceEntry[refs.size()]);
    } finally {
      lock.unlock();
    }
  }

	public RemoteProjectConfiguration getRemoteProjectConfiguration(final String symbolicName) {
		final Lock lock = readLock();
		final RemoteProjectConfiguration result;
		try {
			result = _dto.getRemoteProjectConfiguration(symbolicName);
		} finally {
			lock.unlock();
		}
		// The clone happens after the lock is released. A null result means no configuration has
		// that symbolic name.
		return result != null ? result.clone() : null;
	}

	public List<RemoteProjectConfiguration> getRemoteProjectConfigurations() {
		final Lock lock = readLock();
		try {
			return _copy(_dto.getRemoteProjectConfigurations());
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Clones each entry, so changes on the returned list never reach the DTO's configurations.
	 */
	private ArrayList<RemoteProjectConfiguration> _copy(final List<RemoteProjectConfiguration> list) {
		final ArrayList<RemoteProjectConfiguration> result = new ArrayList<RemoteProjectConfiguration>(list.size());
    for (final RemoteProjectConfiguration entry : list) {
			result.add(entry.clone());
			}
		return result;
	}

	/**
	 * A null filter returns all configurations. Filtering removes entries from the fresh copy, so
	 * the DTO is untouched.
	 */
	public List<RemoteProjectConfiguration> getRemoteProjectConfigurations(final Filter<RemoteProjectConfiguration> filter) {
		final List<RemoteProjectConfiguration> result = getRemoteProjectConfigurations();
		if (filter != null) {
			for (final Iterator<RemoteProjectConfiguration> iterator = result.iterator(); iterator.hasNext();) {
				final RemoteProjectConfiguration configuration = iterator.next();
				if (!filter.accept(configuration)) {
					iterator.remove();
	}
			}
		}

		return result;
	}

	/**
	 * Duplicates are rejected before the lock is taken or anything is copied, so a failing call
	 * leaves the project unchanged.
	 */
	public void setRemoteProjectConfigurations(final List<RemoteProjectConfiguration> remoteProjectConfigurations) {
		checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);

		final HashSet<String> names = new HashSet<String>(remoteProjectConfigurations.size());
		for (final RemoteProjectConfiguration remoteProjectConfiguration : remoteProjectConfigurations) {
			final String name = remoteProjectConfiguration.getSymbolicName();
			// Example: two configurations with a null symbolic name also collide, because the
			// HashSet holds null once.
			if (names.contains(name)) {
				throw new IllegalArgumentException("duplicate remote config '" + name + '\'');
			}
			names.add(name);
		}

		final ArrayList<RemoteProjectConfiguration> copy = _copy(remoteProjectConfigurations);

		final Lock lock = writeLock();
		try {
			_dto.setRemoteProjectConfigurations(copy);
			setChanged();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Exposes the major server version.
	 *
	 * @return the major version
	 */
  public String getMajorVersion() {
    return _dto.getMajorVersion();
  }

	/**
	 * Exposes the minor server version.
	 *
	 * @return the minor version
	 */
	public String getMinorVersion() {
		return _dto.getMinorVersion();
	}

	/**
	 * Exposes the server build number.
	 *
	 * @return the build number
	 */
	public long getServerBuild() {
		return _dto.getServerBuild();
	}

  public String getEMail() {
    final Lock lock = readLock();
    try {
      return _dto.getEMail();
    } finally {
      lock.unlock();
    }
  }

  public void setEMail(final String email){
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (!Objects.equal(getEMail(), email)) {
        _dto.setEMail(email);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }


	/**
	 * Marks the project changed even when the value is the same as before.
	 */
	public void setSearchIndexPathLengthToFollow(final Integer pathLengthToFollow) {
		checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
		final Lock lock = writeLock();
		try {
			_dto.setSearchIndexPathLengthToFollow(pathLengthToFollow);
			setChanged();
		} finally {
			lock.unlock();
		}
	}

	public Integer getSearchIndexPathLengthToFollow() {
		return _dto.getSearchIndexPathLengthToFollow();
	}

  public void setWebeditPreviewUrl(final String url) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    // The comparison runs before the lock, against the DTO current at that moment. The lock, and
    // with it any clone, is taken only when the URL differs.
    if (!java.util.Objects.equals(_dto.getWebeditPreviewUrl(), url)) {
      final Lock lock = writeLock();
      try {
        _dto.setWebeditPreviewUrl(url);
        setChanged();
      } finally {
        lock.unlock();
      }
    }
  }

  public String getWebeditPreviewUrl() {
    return _dto.getWebeditPreviewUrl();
  }

  public List<String> getAllowedApplications() {
    final Lock lock = readLock();
    try {
      final List<String> applications = _dto.getAllowedApplications();
      // null is passed through, which isAllowedApplication treats as no restriction; any other
      // list is returned as a copy.
      if (applications == null) {
        return null;
      }
      return new ArrayList<String>(applications);
    } finally {
      lock.unlock();
    }
  }

  public void setAllowedApplications(List<String> allowedApplications) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (!Objects.equal(_dto.getAllowedApplications(), allowedApplications)) {
        if (allowedApplications != null) {
          // The stored list is a copy, so later changes to the caller's list do not reach the DTO.
          allowedApplications = new ArrayList<String>(allowedApplications);
        }
        _dto.setAllowedApplications(allowedApplications);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  public boolean checkAllowedApplications() {
    final Lock lock = readLock();
    try {
      return _dto.checkAllowedApplications();
    } finally {
      lock.unlock();
    }
  }

  public void setCheckAllowedApplications(boolean checkAllowedApplications) {
    final Lock lock = writeLock();
    try {
      if (_dto.checkAllowedApplications() != checkAllowedApplications) {
        _dto.setCheckAllowedApplications(checkAllowedApplications);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * Allows everything in three cases: TsFeatures.TS_206299 is disabled, the check is switched off,
   * or the list is null. Example: with the check on and the list ["a"], "a" is allowed and "b" is
   * refused.
   */
  public boolean isAllowedApplication(final String componentIdentifier) {
    if (TsFeatures.TS_206299.isDisabled()) {
      return true;
    }
    final Lock lock = readLock();
    try {
      if (!_dto.checkAllowedApplications()) {
        return true;
      }
      final List<String> allowed = _dto.getAllowedApplications();
      return allowed == null || allowed.contains(componentIdentifier);
    } finally {
      lock.unlock();
    }
  }

  /**
   * Builds the component identifier with ModuleUtil, then applies the same rules.
   */
  public boolean isAllowedApplication(final String moduleName, final String componentName) {
    return isAllowedApplication(ModuleUtil.getComponentIdentifier(moduleName, componentName));
  }

  public boolean getShouldGenerateComment() {
    return _dto.getShouldGenerateComment();
  }

  public void setShouldGenerateComment(final boolean value) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (_dto.getShouldGenerateComment() != value) {
        _dto.setShouldGenerateComment(value);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  public boolean generateAbsoluteLinks() {
    return _dto.generateAbsoluteLinks();
  }

  public void setGenerateAbsoluteLinks(final boolean absolute) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (absolute != generateAbsoluteLinks()) {
        _dto.setGenerateAbsoluteLinks(absolute);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  public boolean getRenderExternalLinks() {
    return _dto.getRenderExternalLinks();
  }

  /**
   * Uses the same reuse-by-abbreviation rebuild as the main languages, including moving a
   * master-flagged language first.
   */
  private void updateEditorialLanguages() {
    _editorialLanguages = updateLanguages(_dto.getEditorialLanguages(), _editorialLanguages);
  }

  public void addEditorialLanguage(final Language language) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    if (!(language instanceof LanguageImpl)) {
      throw new IllegalArgumentException("invalid language class: " + language.getClass());
    }
    final Lock lock = writeLock();
    try {
      final LanguageDTO langDTO = ((LanguageImpl) language).getDTO();
      // contains uses LanguageDTO equality, so adding an existing editorial language neither edits
      // the DTO nor marks the project changed.
      if (!_dto.getEditorialLanguages().contains(langDTO)) {
        _dto.addEditorialLanguage(langDTO);
        setChanged();
        updateEditorialLanguages();
      }
    } finally {
      lock.unlock();
    }
  }

  public List<Language> getEditorialLanguages() {
    return Collections.unmodifiableList(_editorialLanguages);
  }

  /**
   * The list is rebuilt only if the DTO reports a removal; otherwise nothing changes.
   */
  public void removeEditorialLanguage(final Language languageToRemove) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
		if (!(languageToRemove instanceof LanguageImpl)) {
			throw new IllegalArgumentException("invalid language class: " + languageToRemove.getClass());
		}

		final LanguageDTO dto = ((LanguageImpl) languageToRemove).getDTO();

		final Lock lock = writeLock();
		try {
			if (_dto.removeEditorialLanguage(dto)) {
				setChanged();
				updateEditorialLanguages();
			}
		} finally {
			lock.unlock();
		}
	}

  public boolean showReferenceNames() {
    final Lock lock = readLock();
    try {
      return _dto.showReferenceNames();
    } finally {
      lock.unlock();
    }
  }

  public void setShowReferenceNames(final boolean value) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (_dto.showReferenceNames() != value) {
        _dto.setShowReferenceNames(value);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  public void setRenderExternalLinks(final boolean renderExternalLinks) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (!Objects.equal(getRenderExternalLinks(), renderExternalLinks)) {
        _dto.setRenderExternalLinks(renderExternalLinks);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  public String getBrokenLinkPage() {
    return _dto.getBrokenLinkPage();
  }

  public void setBrokenLinkPage(final String pageRef) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (!Objects.equal(getBrokenLinkPage(), pageRef)) {
        _dto.setBrokenLinkPage(pageRef);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  public String getBrokenLinkMedia() {
    return _dto.getBrokenLinkMedia();
  }

  public void setBrokenLinkMedia(final String mediaRef) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (!Objects.equal(getBrokenLinkMedia(), mediaRef)) {
        _dto.setBrokenLinkMedia(mediaRef);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  public String getNotTranslatedAlternativePage() {
    return _dto.getNotTranslatedAlternativePage();
  }

  public void setNotTranslatedAlternativePage(final String pageRef) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (!Objects.equal(getNotTranslatedAlternativePage(), pageRef)) {
        _dto.setNotTranslatedAlternativePage(pageRef);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  public int getNotTranslatedPageStrategy() {
    return _dto.getNotTranslatedPageStrategy();
  }

  /**
   * Objects.equal compares the boxed ints by value. The setters below for deployment error
   * handling and warning count work the same way.
   */
  public void setNotTranslatedPageStrategy(final int strategy) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (!Objects.equal(getNotTranslatedPageStrategy(), strategy)) {
        _dto.setNotTranslatedPageStrategy(strategy);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  public void setDeploymentErrorHandling(final int value) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (!Objects.equal(getDeploymentErrorHandling(), value)) {
        _dto.setDeploymentErrorHandling(value);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  public int getDeploymentErrorHandling() {
    return _dto.getDeploymentErrorHandling();
  }

  public void setMaximumWarningCount(final int value) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (!Objects.equal(getMaximumWarningCount(), value)) {
        _dto.setMaximumWarningCount(value);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  public int getMaximumWarningCount() {
    return _dto.getMaximumWarningCount();
  }

  public void setQuotaHDD(final long value) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (_dto.getQuotaHDD() != value) {
        _dto.setQuotaHDD(value);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  public long getQuotaHDD() {
    return _dto.getQuotaHDD();
  }

  public void setQuotaPages(final long quota) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (_dto.getQuotaPages() != quota) {
        _dto.setQuotaPages(quota);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  public long getQuotaPages() {
    return _dto.getQuotaPages();
  }

  public void setQuotaMail(final String mail) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (!Objects.equal(getQuotaMail(), mail)) {
        _dto.setQuotaMail(mail);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  public String getQuotaMail() {
    return _dto.getQuotaMail();
  }

  /**
   * Creates a new database layer for this project through the manager looked up by the name
   * "DerbyManager" and returns its name. The write lock is held across that remote call.
   */
  public String addDefaultLayer() {
    final Lock lock = writeLock();
    try {
      final DerbyManager derbyManager = (DerbyManager) getConnection().getManager("DerbyManager");
      final String layerName = derbyManager.createDatabase(getId());

      final List<String> layers = getLayers();
      layers.add(layerName);
      // setLayers re-enters the write lock held by this thread, compares, stores a copy and marks
      // the project changed.
      setLayers(layers);
      return layerName;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Fixed values: applet editing reports false and getAppletEditors an empty list, while the
   * matching setters ignore their input.
   */
  public boolean useWebeditApplet() {
    return false;
  }

  public void setUseWebeditApplet(final boolean value) {
    // not implemented
  }

  public List<String> getAppletEditors() {
    return Collections.emptyList();
  }

  public void setAppletEditors(final List<String> editors) {
    // not implemented
  }

  public double getCacheWeight() {
    return _dto.getCacheWeight();
  }

  public void setCacheWeight(final double weight) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      // Differences up to 0.00001 count as no change. Example: 1.0 to 1.000005 leaves the project
      // unchanged, while 1.0 to 1.1 marks it changed.
      if (Math.abs(getCacheWeight() - weight) > 0.00001) {
        _dto.setCacheWeight(weight);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * The connection decides which user service belongs to this project.
   */
  public UserService getUserService(){
    return getConnection().determineUserService(this);
  }

	/**
	 * Resolves the revision valid at the given time and returns the cached read-only service for
	 * it. IOException is wrapped in AccessRuntimeException.
	 */
	public UserService getUserService(final Date time){
    try	{	
			return createReadOnlyUserService(getRepositoryManager().getRevision(getId(), time));
		}	catch (final IOException e)	{
			throw new AccessRuntimeException("IOError", e);
		}
  }

	public UserService getUserService(final Revision revision){
		return createReadOnlyUserService(revision);
  }

	/**
	 * Like the Date overload, but resolves the revision by ID.
	 */
	public UserService getUserService(final long revisionId){
    try {
      return createReadOnlyUserService(getRepositoryManager().getRevision(getId(), revisionId));
		} catch (final IOException e) {
			throw new AccessRuntimeException("IOError", e);
		}
  }

  /**
   * IOException is rethrown as IOError, which keeps the signature free of checked exceptions.
   */
  public Revision getRevision(final long revisionId) {
    try {
      return getRepositoryManager().getRevision(getId(), revisionId);
    } catch (final IOException e) {
      throw new IOError(e);
    }
  }

  public Revision getRevision(final Date revisionDate) {
    try {
      // EVER_SINCE is mapped to revision 1 instead of a time lookup.
      if (HistoryProvider.EVER_SINCE.equals(revisionDate)) {
        return getRepositoryManager().getRevision(getId(), 1);
      }
      return getRepositoryManager().getRevision(getId(), revisionDate);
    } catch (final IOException e) {
      throw new IOError(e);
    }
  }

  public List<Revision> getRevisions(final Revision from, final Revision to, final int maxCount, final de.galbevo.common.util.Filter<Revision> filter) {
    try {
      // The nearest revision file at the upper revision anchors the query. maxCount and the filter
      // are passed on to the repository manager.
      final File revisionFile = getRepositoryManager().getNearestFile(getId(), to.getId(), de.galbevo.firstspirit.store.access.Types.REVISION, 1);
      // The lower bound is the creation time of from, and the result is copied into a new
      // ArrayList.
      return new ArrayList<Revision>(getRepositoryManager().getRevisions(getId(), revisionFile, from.getCreationTime(), maxCount, filter));
    } catch (final IOException e) {
      throw new IOError(e);
    }
  }

  /**
   * Returns the cached service for the revision when it is still reachable. Otherwise a service is
   * built with ReadOnlySecurityManager for that revision and cached through a WeakReference.
   */
  private UserServiceImpl createReadOnlyUserService(final Revision revision){
    final Reference<UserServiceImpl> reference = getUserServiceCache().get(revision);

    UserServiceImpl historicalUserService = null;
    if(reference != null) {
      historicalUserService = reference.get();
    }
    if(historicalUserService == null) {


      // reuse cache type of exisiting service /connection. Use server cache type if there is none.
      final Connection connection = this.getUserService().getConnection();
      // The store element cache type of the current connection is reused when it is a server
      // connection; otherwise SERVER is used.
      UserServiceImpl.CacheType cacheType = UserServiceImpl.CacheType.SERVER;
      if (connection instanceof AbstractServerConnection) {
        cacheType = ((AbstractServerConnection) connection).getCacheType();
      }

      historicalUserService = UserServiceImpl
        .builder(this, ReadOnlySecurityManager.INSTANCE)
        .storeElementCacheType(cacheType)
          .revision(revision)
					.connection(connection).create();

      // put replaces any entry whose WeakReference had been cleared.
      getUserServiceCache().put(revision, new WeakReference<UserServiceImpl>(historicalUserService));
    }
    return historicalUserService;
  }

  /**
   * Created lazily without locking; the first call installs the WeakHashMap.
   */
  private Map<Revision, Reference<UserServiceImpl>> getUserServiceCache() {
    if(_userServiceCache == null) {
      _userServiceCache = new WeakHashMap<Revision, Reference<UserServiceImpl>>();
    }
    return _userServiceCache;
  }

  public Map<String, String> getCustomProperties(final String name) {
    try {
      final Revision revision = getUserService().getRevision();
      final String content;
      // Bound to the user service's revision when there is one, otherwise the latest content is
      // read.
      if (revision != null) {
        content = getRepositoryManager().getNearestContentString(
            getId(),
            revision.getId(),
            Type.createType(Types.PROJECT_CUSTOM_PROPERTIES, name),
            1);
      }
      else {
        content = getRepositoryManager().getLatestContentString(
            getId(),
            Type.createType(Types.PROJECT_CUSTOM_PROPERTIES, name),
            1);
      }
      // Missing or empty content returns null. Deleted sets look exactly like this, because
      // deleteCustomProperties writes empty content.
      if (content == null || content.isEmpty()) {
        return null;
      }
      final Map<String, String> result = new HashMap<String, String>();
      final BufferedReader reader = new BufferedReader(new StringReader(content));
      String line;
      while ((line = reader.readLine()) != null) {
        // Splits at the first '=', so "a=b=c" gives key "a" and value "b=c". Lines without '=' are
        // skipped, and a repeated key keeps its last value.
        final int i = line.indexOf('=');
        if (i != -1) {
          final String key = line.substring(0, i);
          final String value = line.substring(i + 1);
          result.put(key, value);
        }
      }
      return result;
    } catch (final IOException e) {
      throw new IOError("Error reading project custom properties - " + e, e);
    }
  }

  /**
   * Resolves a revision ID first, using the latest revision when the user service has none, lists
   * the stored sets at it, and reads each one by name.
   */
  public Map<String, Map<String, String>> getAllCustomProperties() {
    try {
      final Revision revision = getUserService().getRevision();
      long revisionId = 0;
      if (revision!=null) {
        revisionId = revision.getId();
      } else {
        revisionId = getRepositoryManager().getLatestRevision(getId()).getId();
      }
      final Map<String, Map<String, String>> customProperties = new HashMap<String, Map<String, String>>();
      // Each property set is a separate file whose type extension carries the set name.
      final List<File> files = getRepositoryManager().listNearestFiles(getId(), revisionId, 1, Type.createType(Types.PROJECT_CUSTOM_PROPERTIES));
      for (final File file : files) {
        if (file.getType() != null && file.getType().getStringExtension() != null) {
          // getCustomProperties resolves the revision again on its own, and deleted sets arrive
          // here as null values.
          final Map<String, String> content = getCustomProperties(file.getType().getStringExtension());
          customProperties.put(file.getType().getStringExtension(), content);
        }
      }
      return customProperties;
    } catch (final IOException e) {
      throw new IOError("Error reading all project custom properties - " + e, e);
    }
  }



  /**
   * Creates a revision, writes into it and commits it. If the write throws, the commit is skipped
   * and the IOException becomes IOError.
   */
  public void setCustomProperties(final String name, final Map<String, String> properties) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    try {
      final RepositoryManager repositoryManager = getRepositoryManager();
      final Revision revision = repositoryManager.createRevision(
          getId(),
          AccessImplUtil.getEditorInfoForRevision(getUser()),
          "Set custom project properties");
      // Writes the set through the overload that takes a revision, then commits the revision
      // created above.
      setCustomProperties(name, properties, revision);
      repositoryManager.commitRevision(getId(), revision.getId());
    } catch (final IOException e) {
      throw new IOError("Error setting project custom properties - " + e, e);
    }
  }

  /**
   * Writes the whole set as key=value lines through getCreateFile, replacing any earlier content
   * of that set. null keys or values throw NullPointerException.
   */
  public void setCustomProperties(final String name, final Map<String, String> properties, final Revision revision) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    try {
      final RepositoryManager repositoryManager = getRepositoryManager();
      final File file = repositoryManager.getCreateFile(
          getId(),
          revision.getId(),
          Type.createType(Types.PROJECT_CUSTOM_PROPERTIES, name),
          1);

      final StringBuilder content = new StringBuilder();
      for (final Map.Entry<String, String> entry : properties.entrySet()) {
        String key = entry.getKey();
        // CR and LF become spaces in both keys and values, so each entry stays on one line.
        key = key.replace('\r', ' ');
        key = key.replace('\n', ' ');
        // '=' in keys becomes '_', so the reader's split at the first '=' recovers the key.
        // Example: key "a=b" with value "x=y" is written as "a_b=x=y" and reads back as key "a_b",
        // value "x=y".
        key = key.replace('=', '_');
        String value = entry.getValue();
        value = value.replace('\r', ' ');
        value = value.replace('\n', ' ');
        content.append(key).append('=').append(value).append('\n');
      }

      repositoryManager.setContent(getId(), file, content.toString());

    } catch (final IOException e) {
      throw new IOError("Error setting project custom properties - " + e, e);
    }
  }

  /**
   * Wraps the deletion in its own revision and commits it, as setCustomProperties does.
   */
  public void deleteCustomProperties(final String name) {
    try {
      final RepositoryManager repositoryManager = getRepositoryManager();
      final Revision revision = repositoryManager
          .createRevision(getId(), AccessImplUtil.getEditorInfoForRevision(getUser()),
              "Delete custom project properties");
      deleteCustomProperties(name, revision);
      repositoryManager.commitRevision(getId(), revision.getId());
    } catch (final IOException e) {
      throw new IOError("Error deleting project custom properties - " + e, e);
    }
  }

  public void deleteCustomProperties(final String name, final Revision revision) {
    try {
      final RepositoryManager repositoryManager = getRepositoryManager();
      final File file = repositoryManager.getCreateFile(
          getId(),
          revision.getId(),
          Type.createType(Types.PROJECT_CUSTOM_PROPERTIES, name),
          1);

      // The set is emptied rather than removed, which getCustomProperties reports as null.
      repositoryManager.setContent(getId(), file, new byte[0]);
    } catch (final IOException e) {
      throw new IOError("Error deleting project custom properties - " + e, e);
    }
  }

  public Object getProperty(final String name) {
    return getProjectManager().getProperty(getId(), name);
  }

	public ProjectStatistic getStatistic() {
		return new NewProjectStatisticImpl(getProjectManager().getProjectStatistic(getId()), getRepositoryManager());
	}

	/**
	 * The access check runs only when TsFeatures.TS_201926 is enabled. The user ID -1 is sent when
	 * there is no user.
	 */
	public void removeProperty(final String name) {
		if (TsFeatures.TS_201926.isEnabled()) {
			checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
		}
		// Goes directly to the project manager; it is not part of the DTO, the lock or save.
		getProjectManager().removeProperty(getId(), getUser() != null ? getUser().getId() : -1, name);
	}

  public void setProperty(final String name, final Object value) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
		getProjectManager().setProperty(getId(), getUser() != null ? getUser().getId() : -1, name, value);
  }

  ////////////////////////////////////////////////////////
  // ApplicationConfigContainer and WebAppConfigContainer
  ////////////////////////////////////////////////////////

  public void setActiveWebServer(final String webScope, final String associatedWebServer){
    // the LIVE scope cannot be modified
    if(WebEnvironment.WebScope.LIVE.toString().equals(webScope)) {
      return;
    }

    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      // A LIVE scope has already returned above, silently and before the access check.
      if (!Objects.equal(_dto.getActiveWebServer(webScope), associatedWebServer)) {
        _dto.setActiveWebServer(webScope, associatedWebServer);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }


  public String getActiveWebServer(final String webScope) {
    return _dto.getActiveWebServer(webScope);
	}

  public void setSelectedWebServer(final String webScope, final String associatedWebServer) {
    // intentionally empty, the selected web server is the active one
  }


  /**
   * Returns the active web server, consistent with setSelectedWebServer storing nothing.
   */
  public String getSelectedWebServer(final String webScope){
    return _dto.getActiveWebServer(webScope);
	}

  public boolean hasWebAppsConfigChanged(final String webScope){
		return _dto.hasWebAppsConfigChanged(webScope);
	}

  public void setWebAppsConfigChanged(final String webScope, final boolean changed){
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (_dto.hasWebAppsConfigChanged(webScope) != changed) {
        _dto.setWebAppsConfigChanged(webScope, changed);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * Counts as calculated when the state is CALCULATED or UPDATE_CALCULATING.
   */
  public boolean getReferencesCalculated() {
    try {
      final ReferenceManager.State state = getManagerProvider().getManager(ReferenceManager.class).getState(getId());
      return state == ReferenceManager.State.CALCULATED || state == ReferenceManager.State.UPDATE_CALCULATING;
    } catch (final ManagerNotFoundException e) {
      // A missing reference manager reads as calculated here, whereas the two state queries below
      // report false in that case.
      return true;
    }
  }

  /**
   * True only while the search state is INITIAL_INDEXING or UPDATE_INDEXING.
   */
  public boolean isReindexingSearch() {
    try {
      final SearchManager.IndexingState state = getConnection().getManager(SearchManager.class).getState(getId());
      return state == SearchManager.IndexingState.INITIAL_INDEXING || state == SearchManager.IndexingState.UPDATE_INDEXING;
    } catch (final ManagerNotFoundException e) {
      return false;
    }
  }

  public boolean isCalculatingReferences() {
    try {
      final ReferenceManager.State state = getConnection().getManager(ReferenceManager.class).getState(getId());
      return state == ReferenceManager.State.INITIAL_CALCULATING || state == ReferenceManager.State.UPDATE_CALCULATING;
    } catch (final ManagerNotFoundException e)  {
      return false;
    }
  }

  public Project.CommentMode getRevisionCommentMode(final Store.Type type) {
    return _dto.getRevisionCommentMode(type);
  }

  public void setRevisionCommentMode(final Store.Type type, final Project.CommentMode mode) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (_dto.getRevisionCommentMode(type) != mode) {
  	    _dto.setRevisionCommentMode(type, mode);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * The workflow is stored by UID and resolved in the template store; null means none is set.
   */
  public Workflow getDeleteWorkflow() {
    final String deleteWorkflow = _dto.getDeleteWorkflow();
    if (deleteWorkflow == null) {
      return null;
    }
    // The cast assumes the UID names a workflow.
    return (Workflow) getUserService().getTemplateStore().getStoreElement(deleteWorkflow, IDProvider.UidType.TEMPLATESTORE);
  }

  public boolean hasDeleteWorkflowSet() {
    return _dto.getDeleteWorkflow() != null;
  }

  /**
   * null clears the setting by storing a null UID.
   */
  public void setDeleteWorkflow(final Workflow workflow) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final String uid = workflow != null ? workflow.getUid() : null;

    final Lock lock = writeLock();
    try {
      if (!Objects.equal(_dto.getDeleteWorkflow(), uid)) {
        _dto.setDeleteWorkflow(uid);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  public boolean getAllowUidChanges() {
    return _dto.getAllowUidChanges();
  }

  public void setAllowUidChanges(final boolean allow) {
    _dto.setAllowUidChanges(allow);
  }

  public boolean getAllowLanguageHiding() {
    return _dto.getAllowLanguageHiding();
  }

  public void setAllowLanguageHiding(final boolean allowLanguageHiding) {
    _dto.setAllowLanguageHiding(allowLanguageHiding);
  }

  public String getStagingUrl() {
    final ManagerProvider managerProvider = getManagerProvider();
    return AccessImplUtil.getStagingUrl(
        managerProvider.getManager(WebServerManager.class),
        managerProvider.getManager(ServerManager.class),
        this,
        true);
  }

  public boolean getUseServerLockForDataset() {
    return _dto.getUseServerLockForDataset();
  }

  public void setUseServerLockForDataset(final boolean value) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (_dto.getUseServerLockForDataset() != value) {
        _dto.setUseServerLockForDataset(value);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  public boolean getForbidPolyglotDataHierarchy() {
    return _dto.getForbidPolyglotDataHierarchy();
  }

  public void setForbidPolyglotDataHierarchy(final boolean forbid) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (getForbidPolyglotDataHierarchy() != forbid) {
        // Usage is tracked only when the value actually changes, and before the DTO is edited.
        TrackingUtil.track(getBroker(), UsageTrackingPoint.TRACK_FORBID_POLYGLOT_DATA_HIERARCHY, HitCategory.API, Boolean.toString(forbid));
        _dto.setForbidPolyglotDataHierarchy(forbid);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }

  public ActionConfigurationDTO getActionConfigurationDTO() {
    final Lock lock = readLock();
    try {
      // Clones on the way out, and the setter clones on the way in, so callers never share the
      // DTO's configuration object.
      return _dto.getActionConfigurationDTO().clone();
    } finally {
      lock.unlock();
    }
  }

  public void setActionConfigurationDTO(final ActionConfigurationDTO actionConfiguration) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      _dto.setActionConfigurationDTO(actionConfiguration.clone());
      setChanged();
    } finally {
      lock.unlock();
    }
  }

  private SpecialistsBroker getBroker() {
    return UserServiceDelegatingSpecialistsBroker.from(this.getUserService());
  }

	/**
	 * Returns a clone, so callers cannot edit the live DTO.
	 */
	public ProjectDTO getDTO() {
		return _dto.clone();
	}

	@Override
	public String toString() {
		return getName();
	}

  public int compareTo(final Project p) {
		// Lower-casing with Locale.ENGLISH keeps the order independent of the default locale, for
		// example Turkish dotless i. Example: "Alpha" sorts before "beta".
		final String thisName = this.getName().toLowerCase(Locale.ENGLISH);
		final String thatName = p.getName().toLowerCase(Locale.ENGLISH);
		return thisName.compareTo(thatName);
	}

	private long getNextId() {
		return getManagerProvider().getManager(IdManager.class).getNextId();
	}

  public int hashCode() {
		final long value = getId();
    // Folds the high and low 32 bits of the ID, as Long.hashCode does, which keeps it consistent
    // with equals by ID.
    return (int) (value ^ (value >>> 32));
	}

  /**
   * Any two ProjectImpl instances with the same ID are equal, whatever their revision or unsaved
   * edits.
   */
  public boolean equals(final Object o) {
    return o == this || (o instanceof ProjectImpl && getId() == ((ProjectImpl) o).getId());
	}

	/**
	 * Called from _refresh and from the cloning path of writeLock(true). writeLock(false)
	 * re-enters the held write lock without cloning.
	 */
	private void updateInstances() {
		final Lock lock = writeLock(false);
		try {
			// Dropping the loaded users makes the next getUsers load them from the new DTO's ID
			// set.
			_users.reset();
			updateLanguages();
      updateEditorialLanguages();
      updateResolutions();
			updateMetadataDescriptions();
			updateTemplateSets();
			updatePreviewViewports();
			updateGroups();
			// The cached group result may be stale for the new DTO, so it is cleared.
			_lastUserGroups.set(null);

			// An existing media-constraints wrapper is rebound to the new DTO's object; an unset
			// one stays unset.
			if (_mediaConstraints != null) {
				_mediaConstraints.setDto(_dto.getMediaConstraintsDTO());
			}

		} finally {
			lock.unlock();
		}
	}

	/**
	 * Internal groups are matched by ID and external groups by name. Matched wrappers are rebound,
	 * unmatched wrappers are removed, and DTOs left over get new wrappers appended.
	 */
	private void updateGroups() {
		final Map<Long, GroupDTO> internalGroups = new HashMap<Long, GroupDTO>(_dto.getGroups().size());
    for (final GroupDTO group : _dto.getGroups()) {
      internalGroups.put(group.getID(), group);
		}

		final Map<String, ExternalGroupDTO> externalGroups = new HashMap<String, ExternalGroupDTO>(_dto.getExternalGroups().size());
    for (final ExternalGroupDTO group : _dto.getExternalGroups()) {
      externalGroups.put(group.getName(), group);
    }

    // The CopyOnWriteArrayList iterator walks a snapshot, so removing from _groups inside this
    // loop is allowed.
    for (final AbstractGroupImpl group : _groups) {
      if (group instanceof ExternalGroupImpl) {
        final ExternalGroupDTO dto = externalGroups.remove(group.getName());
        if (dto != null) {
					((ExternalGroupImpl)group).setDto(dto);
				}
				else {
					// Example: DTO externals {A, C} and wrappers {A, B} rebind A, remove B and
					// append a new wrapper for C.
					_groups.remove(group);
        }
      }
      else if (group instanceof GroupImpl) {
        final GroupDTO dto = internalGroups.remove(group.getId());
        if (dto != null) {
          ((GroupImpl)group).setDto(dto);
				}
				else {
					_groups.remove(group);
        }
      }
    }

    // Leftovers are DTOs that no existing wrapper claimed.
    for (final GroupDTO groupDTO : internalGroups.values()) {
			_groups.add(new GroupImpl(groupDTO, getConnection()));
    }

    for (final ExternalGroupDTO dto : externalGroups.values()) {
      _groups.add(new ExternalGroupImpl(dto, this));
    }
	}

	/**
	 * The caller must unlock the returned lock, normally in finally.
	 */
	private Lock readLock() {
		final Lock lock = _lock.readLock();
		lock.lock();
		return lock;
	}

	/**
	 * The cloning variant used by setters before they edit _dto.
	 */
	final Lock writeLock() {
		return writeLock(true);
	}

	/**
	 * On the first edit since a load, it clones the DTO and rebuilds every wrapper against the
	 * clone. Lock holders therefore never edit the DTO that was received.
	 */
	private Lock writeLock(final boolean clone) {
		// A thread holding the read lock cannot acquire the write lock of a
		// ReentrantReadWriteLock; it would wait forever, so this fails fast instead.
		if (_lock.getReadHoldCount() > 0) {
			throw new IllegalStateException("internal error #108998");
  	}
		final Lock lock = _lock.writeLock();
		lock.lock();
		// _isCloned is set before updateInstances re-enters through writeLock(false).
		if (clone && !_isCloned) {
			_dto = _dto.clone();
			_isCloned = true;
			updateInstances();
		}
		return lock;
	}

  public Revision getFirstCompleteRevision() {
    // get requested revision ID from archive manager
    final long firstCompleteRevision = getManagerProvider()
					.getManager(ArchiveManager.class)
          .getMinArchivedRevision(getId());

    // The archive manager reports the lowest archived revision ID. Values of -1 or below mean
    // nothing is archived.
    if (firstCompleteRevision > -1) {
      try {
        // convert the revision id to a revision
        return getRepositoryManager().getMatchingRevision(getId(), firstCompleteRevision);
      } catch (final IOException e) {
        throw new IOError(e);
      }
    } else {
      // In this case there is no archived revision, so give back the "everSince" revision.
      // This indicates that NO complete revision is available.
      return getRevision(HistoryProvider.EVER_SINCE);
    }
  }

  /**
   * Creates a project tag.
   *
   * @param revision   Revision from where the tag should be created
   * @param tag        Name of the tag
   * @param comment    Tag comment
   * @param properties Custom properties of the tag
   * @return Tag
   */
  public Tag createTag(final Revision revision, final String tag, final String comment, final Map<String, String> properties) {
    // A name that is blank after trimming, such as "  ", is rejected.
    final String trimmedTag = tag.trim();
    if (trimmedTag.isEmpty()) {
      throw new IllegalArgumentException("empty tag not allowed");
    }

    final RepositoryManager repositoryManager = getConnection().getManager(RepositoryManager.class);
    final String userInfo = AccessImplUtil.getEditorInfoForRevision(getUser());
    try {
      // Tags the given existing revision and wraps the stored tag. IOException becomes
      // DataAccessException.
      return new TagImpl(this.getId(),
          repositoryManager,
          repositoryManager.createTag(this.getId(), revision.getId(), tag, userInfo, comment, properties));
    } catch (final IOException e) {
      throw new DataAccessException(e);
    }
  }

  /**
   * Creates a project tag for a new revision.
   *
   * @param tag        Name of the tag
   * @param comment    Tag comment
   * @param properties Custom properties of the tag
   * @return Tag
   */
  public Tag createTag(final String tag, final String comment, final Map<String, String> properties) {
    // Same name check as the other overload.
    final String trimmedTag = tag.trim();
    if (trimmedTag.isEmpty()) {
      throw new IllegalArgumentException("empty tag not allowed");
    }

    final RepositoryManager repositoryManager = getConnection().getManager(RepositoryManager.class);
    final String userInfo = AccessImplUtil.getEditorInfoForRevision(getUser());
    try {
      // Creates and commits a new revision with the tag comment, then tags that revision.
      final RevisionImpl revision = repositoryManager.createRevision(this.getId(), userInfo, comment);
      repositoryManager.commitRevision(getId(), revision.getId());
      final de.galbevo.storage.Tag t =
          repositoryManager.createTag(this.getId(), revision.getId(), tag, userInfo, comment, properties);
      return new TagImpl(this.getId(), repositoryManager, t);
    } catch (final IOException e) {
      throw new DataAccessException(e);
    }
  }

  /**
   * Returns all project tags created after the given revision.
   *
   * @param revision         Start revision, tags created after this revision will be returned
   * @param maxRevisionCount Maximum result count
   * @return List of tags
   */
  public List<Tag> getTags(final Revision revision, final int maxRevisionCount) {
    try {
      final RepositoryManager repositoryManager = getConnection().getManager(RepositoryManager.class);
      final List<Tag> tags = new ArrayList<Tag>();
      // A null revision starts at 0, so tags are listed from the beginning, up to
      // maxRevisionCount.
      for (final de.galbevo.storage.Tag t :
          repositoryManager.getTagsForRevisions(this.getId(), revision != null ? revision.getId() : 0, maxRevisionCount)) {
        tags.add(new TagImpl(this.getId(), repositoryManager, t));
      }
      return tags;
    } catch (final IOException e) {
      throw new DataAccessException(e);
    }
  }

  /**
   * Returns all project tags created after the given tag.
   *
   * @param tag Start tag, tags created after this tag will be returned
   * @param maxTagCount Maximum result count
   * @return List of tags
   */
  public List<Tag> getTags(final Tag tag, final int maxTagCount) {
    try {
      final RepositoryManager repositoryManager = getConnection().getManager(RepositoryManager.class);
      final List<Tag> tags = new ArrayList<Tag>();
      // A null tag starts at 0; the result is capped at maxTagCount.
      for (final de.galbevo.storage.Tag t :
          repositoryManager.getTags(this.getId(), tag != null ? tag.getId() : 0, maxTagCount)) {
        tags.add(new TagImpl(this.getId(), repositoryManager, t));
      }
      return tags;
    } catch (final IOException e) {
      throw new DataAccessException(e);
    }
  }

  /**
   * Checks the action against this project, using the security manager from initSecurityManager.
   */
  public final void checkAccess(final de.galbevo.firstspirit.access.SecurityManager.Action action) {
    checkAccess(action, this);
  }

  public WebAppConfigContainer.PluggabilitySetting getPluggabilitySetting(final WebEnvironment.WebScope webScope) {
    return _dto.getPluggabilitySetting(webScope);
  }

  /**
   * Settings are compared by identity, which for enum constants is the same as equality.
   */
  public void setPluggabilitySetting(final WebEnvironment.WebScope webScope,
                                     final WebAppConfigContainer.PluggabilitySetting pluggabilitySetting) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT);
    final Lock lock = writeLock();
    try {
      if (_dto.getPluggabilitySetting(webScope) != pluggabilitySetting) {
        _dto.setPluggabilitySetting(webScope, pluggabilitySetting);
        setChanged();
      }
    } finally {
      lock.unlock();
    }
  }
}
