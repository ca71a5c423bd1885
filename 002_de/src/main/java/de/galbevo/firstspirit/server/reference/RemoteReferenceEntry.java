package de.galbevo.firstspirit.server.reference;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

/**
 * An object id of an object of a foreign project.
 *
 */
public class RemoteReferenceEntry extends AbstractEntry<IDProvider> {

	/**
	 * Sentinel reference marking references to remote elements in remote projects not available anymore.
	 */
	private static final Reference<IDProvider> SENTINEL = new SoftReference<IDProvider>(null);

	/**
	 * @serial
	 */
	private static final long serialVersionUID = 0L;

	/**
	 * @serial
	 */
	private RemoteRefDTO _dto;

	/**
	 * Creates a new remote reference.
	 *
	 * @param userService the user service of the current project/connection.
	 * @param remoteName The name of the remote project.
	 * @param element The target element.
	 * @param release Whether the reference should reference a release.
	 */
	public RemoteReferenceEntry(final UserService userService, final String remoteName, final IDProvider element, final boolean release) {
		// The DTO is built before the name check, so an empty name still allocates a DTO before
		// the exception; a null element throws here first.
		this(userService, release, new RemoteRefDTO(remoteName, new NameRefDTO(element.getUidType(), element.getUid())));
		if (StringUtil.isEmpty(remoteName)) {
			throw new IllegalArgumentException("empty remote name");
		}

		// warmup
		if (element.getStore().isRelease() == release) {
			_objectRef = new SoftReference<IDProvider>(element);
		}
	}

	/**
	 * Creates a new remote reference.
	 *
	 * @param userService the user service of the current project/connection.
	 * @param remoteName The name of the remote project.
	 * @param release Whether the reference points to a release or not.
	 * @param uid the uid of the target object inside the remote project.
	 * @param uidType the type of the uid.
	 */
	public RemoteReferenceEntry(final UserService userService, final String remoteName, final boolean release, final String uid, final IDProvider.UidType uidType) {
		this(userService, release, new RemoteRefDTO(remoteName, new NameRefDTO(uidType, cleanup(uid))));
	}

	/**
	 * Shared by both public constructors; the package-private form also lets callers supply a
	 * ready DTO, and it performs no validation.
	 */
	RemoteReferenceEntry(final UserService userService, final boolean release, final RemoteRefDTO dto) {
		super(userService, release);
		_dto = dto;
	}

	@Override
	public boolean isRemote() {
		return true;
	}

	@Override
	public Store.Type getStoreType() {
		return _dto.getLocalRef().getUidType().getStoreType();
	}

	@Override
	public RefDTO getDTO() {
		return _dto;
	}

	/**
	 * Returns null when no user service is set or when the remote project cannot be resolved;
	 * callers treat null as "remote project unavailable".
	 */
	private UserService getRemoteUserService() {
		try {
			if (_userService == null) {
				return null;
			}
			// A connection that is itself remote already belongs to the remote project, so its own
			// user service is used instead of looking one up by name.
			return _userService.getConnection().isRemote()
			             ? _userService
			             : _userService.getRemoteUserService(_dto.getRemoteName());
		} catch (IllegalArgumentException e) {
			Logging.logDebug(e.toString(), e, RemoteReferenceEntry.class);
			return null;
		} catch (SecurityException e) {
			Logging.logDebug(e.toString(), e, RemoteReferenceEntry.class);
			return null;
		} catch (IllegalStateException e) {
			Logging.logDebug(e.toString(), e, RemoteReferenceEntry.class);
			return null;
		}
	}

	@Override
	public long getId() {
		return _dto.getLocalRef().getId();
	}

	@Override
	public long getProjectId() {
		final UserService remoteUS = getRemoteUserService();
		// Returns -1 when the remote project cannot be reached.
		return remoteUS != null ? remoteUS.getProject().getId() : -1;
	}

	@Override
	public String getReferenceString() {
		return _dto.getLocalRef().getUid();
	}

	@Override
	public IDProvider getReferencedObject() {
		// SENTINEL is compared by identity; once set, every later call returns null without asking
		// the remote project again.
		if (_objectRef == SENTINEL) {
			return null;
		}

		IDProvider refObject = super.getReferencedObject();
		if (refObject == null) {
			final UserService remoteUS = getRemoteUserService();

			if (remoteUS != null) {
				final NameRefDTO localRef = _dto.getLocalRef();
				final Store remoteStore = remoteUS.getStore(localRef.getUidType().getStoreType(), getRelease());
				refObject = remoteStore.getStoreElement(localRef.getUid(), localRef.getUidType());
				// The result is cached even when it is null, so a missing element is looked up
				// again on the next call while a present one is kept until memory pressure clears
				// it.
				_objectRef = new SoftReference<IDProvider>(refObject);
			} else {
				// An unreachable remote project is remembered permanently for this entry through
				// the shared sentinel.
				_objectRef = SENTINEL;
			}
		}
		return refObject;
	}

	@Override
	public IDProvider getReferencedObjectIfCached() {
		IDProvider refObject = super.getReferencedObjectIfCached();
		if (refObject == null) {
			final UserService remoteUS = getRemoteUserService();

			if (remoteUS != null) {
				final NameRefDTO localRef = _dto.getLocalRef();
				// The cast assumes the remote store is a DefaultStoreRoot and throws
				// ClassCastException otherwise.
				final DefaultStoreRoot remoteStore = (DefaultStoreRoot) remoteUS.getStore(localRef.getUidType().getStoreType(), getRelease());
				refObject = remoteStore.getStoreElementIfCached(localRef.getUid(), localRef.getUidType());
				_objectRef = new SoftReference<IDProvider>(refObject);
			}
		}
		return refObject;
	}

	@Override
	public void unmarkUnavailable() {
		// Does nothing when the remote project cannot be reached.
		final UserService remoteUS = getRemoteUserService();
		if (remoteUS != null) {
			final NameRefDTO localRef = _dto.getLocalRef();
			final DefaultStoreRoot remoteStore = (DefaultStoreRoot) remoteUS.getStore(localRef.getUidType().getStoreType(), getRelease());
			remoteStore.unmarkUnavailable(localRef.getUid(), localRef.getUidType());
		}
	}

	@Override
	public String getRemote() {
		return _dto.getRemoteName();
	}

	@Override
	public boolean isBroken() {
		// Resolving the object may set the sentinel, after which the entry is judged broken from
		// then on.
		return isBroken(getReferencedObject());
	}

}
