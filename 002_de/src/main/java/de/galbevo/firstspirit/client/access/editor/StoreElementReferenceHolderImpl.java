/*
 * Holds a store element reference as a uid, a uid type and an optional remote project name, and
 * resolves the element again through the broker on every lookup. The lookup uses the store that
 * the uid type maps to, in release or current state as fixed at construction. toReference builds a
 * reference that carries the current element and registers change support. When that reference is
 * pointed at another element, the change support overwrites the held uid and type, so later
 * lookups follow the new target.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.editor.reference.StoreElementReference;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.BrokerAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.store.access.StoreElements;

class StoreElementReferenceHolderImpl implements IDProviderReferenceHolder {
    private final SpecialistsBroker _broker;
    private final boolean _release;
    private final Language _language;
    /**
     * Not final, because the change support in toReference overwrites uid, uid type and remote
     * name.
     */
    private String _uid;
    private IDProvider.UidType _uidType;
    private String _remote;

    StoreElementReferenceHolderImpl(final String uid, final IDProvider.UidType uidType,
                                           final String remote, final SpecialistsBroker broker,
                                           final Language language, final boolean release) {
        _uid = uid;
        _uidType = uidType;
        _remote = remote;
        _broker = broker;
        _release = release;
        _language = language;
    }

    @Override
    public IDProvider getElement() throws IllegalStateException {
        SpecialistsBroker broker = _broker;
        // A remote name switches the lookup to that remote project's broker, and a null broker
        // means no such project is configured.
        if (_remote != null) {
            broker = broker.requireSpecialist(BrokerAgent.TYPE).getBroker(_remote);
            if (broker == null) {
                throw new IllegalStateException("No such remote project named '" + _remote + "' defined!");
            }
        }
        // The store is picked from the uid type and the release flag, then searched by uid;
        // exists() treats a null result here as a missing element.
        final Store store = broker.requireSpecialist(StoreAgent.TYPE).getStore(_uidType.getStoreType(), _release);
        return store.getStoreElement(_uid, _uidType);
    }

    public String getUid() {
        return _uid;
    }

    public IDProvider.UidType getUidType() {
        return _uidType;
    }

    @Override
    public String getRemote() {
        return _remote;
    }

    @Override
    public boolean exists() {
        // This can also throw IllegalStateException from getElement when the named remote project
        // is unknown.
        return getElement() != null;
    }

    @Override
    public Reference toReference(final ChangeCallback changeCallback) {
        final StoreElementReference reference = new StoreElementReference(_uid, _uidType, _language);
        reference.setStoreElement(getElement());
        reference.addChangeSupport(new ReferenceChangeSupport() {
            @Override
            public void changeReference(final Reference reference, final IDProvider idProvider) {
                // Only local elements are accepted, and clearing _remote below makes every later
                // lookup resolve in the local project.
                if (StoreElements.isRemote(idProvider)) {
                    throw new UnsupportedOperationException("Change does not support remote elements!");
                }
                _uid = idProvider.getUid();
                _uidType = idProvider.getUidType();
                _remote = null;
                // The callback is optional and runs only after the new target has been stored.
                if (changeCallback != null) {
                    changeCallback.onChange();
                }
            }
        });
        return reference;
    }
}
