package de.galbevo.firstspirit.store.access.feature;

import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Information about a feature entry.
 * The local element information is retrieved from the underlying
 * FeatureEntry on object creation.
 */
public class FeatureEntryInfo
    implements Serializable {

    private static final long serialVersionUID = 1;

    private final ElementReference _entryReference;
    private final Class<? extends StoreElement> _rootClass;
    private final List<Long> _idPath;
    private final Store.Type _storeType;
    private final BasicElementInfo _localElement;
    private final int _entityCount;
    private final boolean _hierarchic;

    /**
     * This is a snapshot taken at construction. Folder path ids, entity count and local element
     * info do not follow later changes to the FeatureEntry, so it should be built after init().
     */
    FeatureEntryInfo(final FeatureEntry featureEntry) {
        super();
        _rootClass = featureEntry.getRootReference().getElementClass();
        // Holds only folder path ids, ordered top-down, without the root or the entry itself. This
        // differs from FeatureEntry.getIdPath(), which includes the entry's own id.
        _idPath = new ArrayList<Long>();
        for (FeatureEntry pathEntry : featureEntry.getFolderPath()) {
            _idPath.add(pathEntry.getId());
        }
        _storeType = featureEntry.getStoreType();
        _entryReference = featureEntry.getEntryReference();
        _entityCount = featureEntry.getEntities().size();
        _hierarchic = featureEntry.isHierarchic();
        final IDProvider localElement = featureEntry.getLocalElement();
        // A null local element stays null here, which means no matching element was found.
        if (localElement != null) {
            _localElement = new BasicElementInfoImpl(localElement);
        } else {
            _localElement = null;
        }
    }

    /**
     * Returns a reference to the feature entry.
     *
     * @return the feature entry reference
     */
    public ElementReference getEntryReference() {
        return _entryReference;
    }

    /**
     * Returns the ids of the folder path entries leading to this feature entry.
     *
     * @return the folder path ids
     */
    public List<Long> getIdPath() {
        // The mutable internal list is returned as is, so changes made by callers alter this info
        // object.
        return _idPath;
    }

    /**
     * Returns the feature entry id.
     *
     * @return the feature entry id
     */
    public long getId() {
        return _entryReference.getId();
    }

    /**
     * Returns the feature entry user id.
     *
     * @return the user id or <code>null</code> if not available
     */
    public String getUid() {
        return _entryReference.getUid();
    }

    /**
     * Returns the type of the store, this feature entry corresponds to.
     *
     * @return the store type
     */
    public Store.Type getStoreType() {
        return _storeType;
    }

    /**
     * Returns the class of the root element containing this feature entry.
     *
     * @return the class of the root element
     */
    public Class<? extends StoreElement> getRootClass() {
        return _rootClass;
    }

    /**
     * Returns the class of the feature entry.
     *
     * @return the class of the feature entry
     */
    public Class<? extends StoreElement> getElementClass() {
        return _entryReference.getElementClass();
    }

    /**
     * Returns the number of entities in case of an entity feature entry.
     *
     * @return number of entities
     */
    public int getEntityCount() {
        return _entityCount;
    }

    /**
     * Returns a BasicElementInfo representing the local element of the FeatureEntry.
     *
     * @return the local element information
     */
    public BasicElementInfo getLocalElement() {
        return _localElement;
    }

    /**
     * Returns {@code true} if this feature entry is hierarchic.
     *
     * @return {@code true} if this FeatureEntry is hierarchic
     */
    public boolean isHierarchic() {
        return _hierarchic;
    }

    @Override
    public int hashCode() {
        // Uses the same folding of the 64-bit id as Long.hashCode. For example, id 1 gives 1.
        return (int) (getId() ^ (getId() >>> 32));
    }

    @Override
    public boolean equals(final Object obj) {
        // Equality uses only the numeric id, ignoring UID, store type and class. Infos from
        // different stores that share an id are therefore equal.
        return obj instanceof FeatureEntryInfo && getId() == ((FeatureEntryInfo) obj).getId();
    }
}
