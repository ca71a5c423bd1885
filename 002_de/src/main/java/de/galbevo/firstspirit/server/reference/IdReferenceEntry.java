/*
 * Reference entry that finds an IDProvider by a numeric id. The id sits in an IdRefDTO together
 * with its id type and store type. Every constructor ends in the package constructor at 46, which
 * stores the remote flag and the DTO. The element-taking constructor also puts the element into
 * the inherited _objectRef soft reference. getReferencedObject, getReferencedObjectIfCached and
 * bulkLoad branch the same way on the DTO: store element ids go to the store of the DTO's store
 * type, and template ids go only to the template store. Any other combination resolves to null.
 * Each non-null lookup result is stored back into _objectRef.
 */
package de.galbevo.firstspirit.server.reference;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;

import java.lang.ref.SoftReference;

/**
 * Class to represent References by the element ID.
 * 
 */
public class IdReferenceEntry extends AbstractEntry<IDProvider> {
	/**
	 * UID.
	 */
	private static final long serialVersionUID = 0L;

	/**
	 * Set once in the constructor from the connection's remote flag, or false when there is no
	 * user service.
	 */
	private final boolean _remote;
	private final IdRefDTO _dto;

	public IdReferenceEntry(final UserService userService, final IDProvider element) {
		// The release flag comes from the element's own store, so the check at 31 passes and the
		// element is cached at once.
		this(userService, element, element.getStore().isRelease());
	}

	public IdReferenceEntry(final UserService userService, final IDProvider element, final boolean release) {
		// Element-based entries always use STORE_ELEMENT_ID, with the element's store type and id.
		this(userService, release, new IdRefDTO(element.getStore().getType(), element.getId(), IdRefDTO.IdType.STORE_ELEMENT_ID));
		// The element is only cached when it belongs to the requested store variant. A non-release
		// element wrapped with release=true is left to be looked up lazily in the release store.
		if (element.getStore().isRelease() == release) {
			_objectRef = new SoftReference<>(element);
		}
	}

	public IdReferenceEntry(final UserService userService, final long id, final IdRefDTO.IdType idType,
	                        final Store.Type storeType, final boolean release) {
		this(userService, release, new IdRefDTO(storeType, id, idType));
	}

	/*package*/ IdReferenceEntry(final UserService userService, final boolean release, final IdRefDTO dto) {
		// A null user service gives remote=false without touching any connection.
		this(userService, userService != null && userService.getConnection().isRemote(), release, dto);
	}

	/*package*/ IdReferenceEntry(final UserService userService, final boolean remote,
										final boolean release, final IdRefDTO dto) {
		super(userService, release);
		_remote = remote;
		_dto = dto;
	}

	public String getReferenceString() {
		final IDProvider element = getReferencedObject();
		// Returns the element's UID, not its id. The result is null when the element can't be
		// resolved or has no UID. Resolving may query the store.
		return element != null && element.hasUid() ? element.getUid() : null;
	}

	public IDProvider getReferencedObject() {
		IDProvider element = super.getReferencedObject();


		// The store is only asked after the base-class lookup misses. Without a user service the
		// result stays null.
		if (element == null && _userService != null) {

			if (_dto.getIdType() == IdRefDTO.IdType.STORE_ELEMENT_ID) {
				element = _userService.getStore(getStoreType(), getRelease()).getStoreElement(_dto.getId());
			} else if (_dto.getIdType() == IdRefDTO.IdType.TEMPLATE_ID
					&& getStoreType() == Store.Type.TEMPLATESTORE) {
				element = ((TemplateStoreRoot) _userService.getStore(Store.Type.TEMPLATESTORE, getRelease())).getTemplateById(_dto.getId());
			}

			// Only hits are cached, so a failed lookup is tried again on the next call.
			if (element != null) {
				_objectRef = new SoftReference<>(element);
			}

		}

		return element;
	}

	/**
	 * Resolves the object if the element is still cached. Returns the object if it is resolved, else null.
	 *
	 * @return Resolved object or null
	 */
	@Override
	public IDProvider getReferencedObjectIfCached() {
		IDProvider element = super.getReferencedObjectIfCached();

		// The field is read once, so the null check and the lookups below use the same instance.
		final UserService userService = _userService;
		if (element == null && userService != null) {
			if (_dto.getIdType() == IdRefDTO.IdType.STORE_ELEMENT_ID) {
				// The store root must be a DefaultStoreRoot for this cast to succeed.
				element = ((DefaultStoreRoot) userService.getStore(getStoreType(), getRelease())).getStoreElementIfCached(_dto.getId());
			} else if (_dto.getIdType() == IdRefDTO.IdType.TEMPLATE_ID
					&& getStoreType() == Store.Type.TEMPLATESTORE) {
				element = ((TemplateStoreRoot) userService.getStore(Store.Type.TEMPLATESTORE, getRelease())).getTemplateById(_dto.getId());
			}

			if (element != null) {
				_objectRef = new SoftReference<>(element);
			}
		}

		return element;
	}

	@Override
	/*package*/ void bulkLoad(final BulkLoader bulkLoader) {
		// Only registers the id with the loader and resolves nothing here. Template ids are added
		// without the release flag.
		final UserService userService = _userService;
		if (userService != null) {

			if (_dto.getIdType() == IdRefDTO.IdType.STORE_ELEMENT_ID) {
				bulkLoader.addStoreElement(userService, getStoreType(), _dto.getId(), getRelease());
			} else if (_dto.getIdType() == IdRefDTO.IdType.TEMPLATE_ID
					&& getStoreType() == Store.Type.TEMPLATESTORE) {
				bulkLoader.addTemplate(userService, _dto.getId());
			}

		}
	}

	public void unmarkUnavailable() {
		// clears the mark directly at the store root instead of resolving the element
		final UserService userService = _userService;
		final Store.Type storeType = getStoreType();
		// With no store type or no user service, nothing is unmarked.
		if (storeType != null && userService != null) {
			((DefaultStoreRoot) userService.getStore(storeType, getRelease())).unmarkUnavailable(_dto.getId());
		}
	}
	
	public long getId() {
		return _dto.getId();
	}
	
	public long getProjectId() {
		// -1 stands for "no project" when the entry has no user service.
		return _userService != null ? _userService.getProject().getId() : -1L;
	}
	
	public boolean isBroken() {
		// Resolves through getReferencedObject, so this check can trigger a store lookup.
		return isBroken(getReferencedObject());
	}
	
	public boolean isRemote() {
		return _remote;
	}
	
	public Store.Type getStoreType() {
		// Taken from the DTO, not from the resolved element.
		return _dto.getStoreType();
	}

	@Override
	public IdRefDTO getDTO() {
		return _dto;
	}
	
}
