/*
 * Refers to a store element by uid and uid type, and looks the element up through a StoreAgent
 * only when it is first needed. A remote configuration name turns it into a related-project link,
 * and getReferenceEntry then describes the target by name instead of by the resolved element.
 * Replacing the target goes through the change listeners of the base class, so one must be
 * registered first.
 */
package de.galbevo.firstspirit.access.editor.reference;

import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.ReferenceType;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.server.reference.NameReferenceEntry;
import de.galbevo.firstspirit.server.reference.RemoteReferenceEntry;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;

import java.util.concurrent.atomic.AtomicReference;

public class ModelElementReference extends AbstractReference {
    private final StoreAgent _storeAgent;
    private String _uid;
    private IDProvider.UidType _uidType;
    private String _referenceType;
    private String _remoteName;
    /**
     * Null means not yet resolved. Once set, it holds the lookup result, which may itself be null,
     * so the store is queried at most once unless setElement replaces it.
     */
    private AtomicReference<IDProvider> _referencedElement;

    public ModelElementReference(final String uid,
                                 final IDProvider.UidType uidType,
                                 final String referenceType,
                                 final StoreAgent storeAgent) {
        // Model references carry no language, so getLanguage returns null.
        super(null);

        _uid = uid;
        _uidType = uidType;
        _referenceType = referenceType;

        _storeAgent = storeAgent;
    }

    public void setElement(final IDProvider element) {
        _referencedElement = new AtomicReference<IDProvider>(element);

        // A null element, or one without a uid, keeps the previous uid and uid type.
        if (element != null && element.hasUid()) {
            _uid = element.getUid();
            _uidType = element.getUidType();
        }
    }

    public IDProvider getElement() {
        if (_referencedElement == null) {
            // The store is chosen by the store type of the uid type, then the element is fetched
            // from it by uid.
            final Store store = _storeAgent.getStore(_uidType.getStoreType());
            final IDProvider element = store.getStoreElement(_uid, _uidType);
            _referencedElement = new AtomicReference<IDProvider>(element);
        }
        return _referencedElement.get();
    }

    public void setRemoteConfigurationName(final String remoteName) {
        _remoteName = StringUtil.isEmpty(remoteName) ? null : remoteName;
        // An empty name makes the link internal, anything else makes it a related-project link.
        // An empty string is stored as null, so isRemote stays false.
        _referenceType = StringUtil.isEmpty(_remoteName) ? INTERNAL_LINK : RELATED_PROJECT_LINK;
    }

    @Override
    public Object getReferencedObject() {
        return getElement();
    }

    @Override
    public String getTypeName() {
        return _referenceType;
    }

    public String getUid() {
        return _uid;
    }

    @Override
    public void setReferencedObject(final Object value) {
        _remoteName = null;
        // The remote name is cleared before the listeners run. This method leaves the cached
        // element and uid unchanged, and changeReference throws IllegalStateException if no
        // listener was added.
        changeReference(value);
    }

    @Override
    public String getRemoteName() {
        return _remoteName;
    }

    @Override
    public String getReferenceString() {
        if (_uid == null)
            return null;

        // A prefix known to ReferenceType wins. Otherwise only media leaves and templates get a
        // fixed prefix, and other uid types yield null.
        final ReferenceType referenceType = ReferenceType.typeOf(_uidType);
        if (referenceType != null)
            return referenceType.prefix() + _uid;

        switch (_uidType) {
            case MEDIASTORE_LEAF:
                return "media:" + _uid;
            case TEMPLATESTORE:
                return "template:" + _uid;
            default:
                return null;
        }
    }

    @Override
    public Store.Type getReferencedStoreType() {
        return _uidType.getStoreType();
    }


    @Override
    public boolean isRemote() {
        return _remoteName != null;
    }

    /**
     * @param userService the userService
     * @param release     the release
     * @return the reference entry
     */
    @Override
    public ReferenceEntry getReferenceEntry(UserService userService, final boolean release) {
        if (_remoteName != null) {
            return new RemoteReferenceEntry(userService, _remoteName, release, _uid, _uidType);
        } else {
            final IDProvider element = getElement();
            if (element == null) {
                return new NameReferenceEntry(userService, _uid, release, _uidType);
            } else {
                // A resolved AbstractStoreElement supplies its own user service in place of the
                // argument.
                if (element instanceof AbstractStoreElement)
                    userService = ((AbstractStoreElement) element).getUserService();

                return new NameReferenceEntry(userService, element, release);
            }
        }
    }

    @Override
    public String toString() {
        return super.toString() + '{' + _uid + ", " + _uidType + ", " + _remoteName + ", " + _referenceType + '}';
    }
}
