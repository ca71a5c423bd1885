/*
 * Names one allowed folder by a store name and a folder name, as an entry in store-based folder
 * restrictions. The folder name also serves as the UID, and the store name is looked up as a
 * Store.Type to choose a folder UID type. verify requires both names, while validate checks
 * nothing.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;

/**
 * Folder element for store-based folder restrictions.
 */
@GomDoc(description = "Folder element for store-based folder restrictions.", since = "4.2")
public class GomStoreFolder extends AbstractGomElement implements GomCheckable, GomUidTypeProviding, GomUidProviding {

    private static final long serialVersionUID = 1L;

    /**
     * Folder name that denotes the root folder of a store.
     */
    public static final String STORE_ROOT_IDENTIFIER = "root";

    public static final String TAG = "FOLDER";

    private String _store;
    private String _name;

    public GomStoreFolder() {
    }

    public GomStoreFolder(final String store, final String name) {
        _store = store;
        _name = name;
    }

    @GomDoc(description = "The store name.", since = "4.2")
    @Mandatory
    public String getStore() {
        return _store;
    }

    @Override
    public String getUid() {
        return getName();
    }

    @Override
    public IDProvider.UidType getUidType() {
        try {
            // An IllegalArgumentException from the lookup is caught, so an unknown store name
            // yields null instead of failing the caller.
            final Store.Type type = getStoreType(getStore());
            if (type == Store.Type.MEDIASTORE) {
                return IDProvider.UidType.MEDIASTORE_FOLDER;
            } else if (type == Store.Type.SITESTORE) {
                return IDProvider.UidType.SITESTORE_FOLDER;
            }
        } catch (IllegalArgumentException e) {
            // invalid store name
        }
        // Null is returned for every store type other than media store and site store; e.g. a page
        // store folder has no UID type here.
        return null;
    }

    public void setStore(String storeName) {
        this._store = storeName;
    }

    @GomDoc(description = "The allowed upload folder to set for the definied store name.", since = "4.2")
    @Mandatory
    public String getName() {
        return _name;
    }

    public void setName(final String name) {
        this._name = name;
    }

    @Override
    protected String getDefaultTag() {
        return TAG;
    }

    @Override
    public void verify() throws IllegalStateException {
        // The name is checked before the store, so when both are missing the error reports the
        // missing folder name.
        if (getName() == null) {
            throw new IllegalStateException("Must provide a folder/name!");
        }
        if (getStore() == null) {
            throw new IllegalStateException("Must provide a store!");
        }

    }

    @Override
    public void validate(Context context) throws GomValidationError {
    }

    /**
     * This is a plain lookup that passes on whatever the lookup throws; getUidType catches the
     * IllegalArgumentException itself.
     */
    public static Store.Type getStoreType(String store) {
        return Store.Type.forName(store);
    }

    public boolean isValidStoreType() {
        try {
            // The result is discarded; the call only tests whether the lookup throws, so a null or
            // unknown store name gives false.
            Store.Type.forName(_store);
            return true;
        } catch (IllegalArgumentException ignore) {
            return false;
        }
    }
}
