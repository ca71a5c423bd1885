package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.reference.ContentReference;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.KeyValue;

import java.util.List;

/**
 * <tt>ContentStoreElementReferenceHolder</tt> is a reference holder for IDProviders from the
 * ContentStore.
 *
 */
public class ContentStoreElementReferenceHolder implements IDProviderReferenceHolder {
    /**
     * Holds only identifiers, the content source uid and the encoded key, never the dataset
     * itself; getElement resolves them again on every call.
     */
    private final SpecialistsBroker _broker;
    private final Language _language;
    private final boolean _release;
    private String _contentUid;
    private String _encodedKey;
    private String _remote;

    /**
     * Constructor for creating this class out of its individual components.
     *
     * @param contentUid   the UID of the content source containing the data set
     * @param encodedKey   the key of the data set, encoded by a {@link de.galbevo.firstspirit.store.access.contentstore.ContentUtil#encodeKey(Object...) FirstSpirit-standard-encoding}
     * @param remote       may specify the remote server on which the referenced data set resides or <tt>null</tt>
     * @param broker       the broker
     * @param language     the language for which the referenced data set should be returned
     * @param release      <tt>true</tt> for obtaining a read-only (RELEASE) view <tt>false</tt> for a writable (WORKING) copy
     */
    public ContentStoreElementReferenceHolder(String contentUid, String encodedKey, String remote, SpecialistsBroker broker, Language language, boolean release) {
        _contentUid = contentUid;
        _encodedKey = encodedKey;
        _remote = remote;
        _broker = broker;
        _language = language;
        _release = release;
    }

    /**
     * Creates a ContentStoreElementReferenceHolder for a content source dataset.
     *
     * @param dataset  the dataset supposed to be referenced
     * @param remote   may specify the remote server on which the referenced data set resides or <tt>null</tt>
     * @param broker   the broker
     * @param language the language for which the referenced data set should be returned
     * @param release  <tt>true</tt> for obtaining a read-only (RELEASE) view <tt>false</tt> for a writable (WORKING) copy
     * @return a reference holder pointing to the specified dataset
     */
    public static ContentStoreElementReferenceHolder on(Dataset dataset, String remote, SpecialistsBroker broker, Language language, boolean release) {
        // identify parent content
        Content2 content2 = dataset.getParent();
        // Each check fails with IllegalArgumentException, so a holder is never built from a
        // dataset lacking a parent, an entity or a key.
        if (content2 == null) {
            throw new IllegalArgumentException("Dataset must originate from a content source!");
        }
        String contentUid = content2.getUid();
        // identify the entity's key
        Entity entity = dataset.getEntity();
        if (entity == null) {
            throw new IllegalArgumentException("Dataset has no content!");
        }
        KeyValue keyValue = entity.getKeyValue();
        if (keyValue == null) {
            throw new IllegalArgumentException("Dataset has no keys!");
        }
        List<Object> values = keyValue.getValues();
        // Key values are encoded in the order the key value returns them; determineKeyValue
        // decodes them against the entity type's key.
        String encodedKey = ContentUtil.encodeKey(values.toArray(new Object[values.size()]));

        return new ContentStoreElementReferenceHolder(contentUid, encodedKey, remote, broker, language, release);
    }

    // implementing IDProviderReferenceHolder
    /**
     * {@inheritDoc}
     */
    @Override
    public Dataset getElement() throws IllegalStateException {
        // Returns null when the content source or the dataset no longer exists, rather than
        // throwing.
        Content2 content2 = getContentSource();
        if (content2 == null) {
            return null;
        }
        EntityType entityType = content2.getEntityType();
        Object[] keyValue = determineKeyValue(entityType);
        // The same release flag selects both the store and the session, so lookups stay on one
        // side, release or working.
        Entity entity = content2.getSchema().getSession(_release).find(entityType.getName(), keyValue);
        if (entity == null) {
            return null;
        }
        return content2.getDataset(entity);
    }

    private Object[] determineKeyValue(EntityType entityType) {
        return ContentUtil.decodeKey(_encodedKey, entityType.getKey());
    }


    private Content2 getContentSource() {
        Store contentStore = _broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.CONTENTSTORE, _release);
        IDProvider element = contentStore.getStoreElement(_contentUid, Content2.UID_TYPE);
        // Only a missing element yields null; an element of another type means the uid points to
        // something other than a content source.
        if (element instanceof Content2) {
            return (Content2) element;
        } else if (element == null) {
            return null;
        } else {
            throw new IllegalStateException(
                    "Content reference contains illegal reference to '" + element.getUid() + " (" + element.getUidType() + ")'! " +
                            "Content source expected.");
        }
    }

    /**
     * Returns the unique identifier of the content source containing the data set
     *
     * @return unique identifier of the content source containing the data set
     */
    public String getContentUid() {
        return _contentUid;
    }

    /**
     * Returns the key of the data set encoded by a {@link de.galbevo.firstspirit.store.access.contentstore.ContentUtil#encodeKey(Object...) FirstSpirit-standard-encoding}
     *
     * @return key of the data set encoded by a FirstSpirit-standard-encoding
     */
    public String getEncodedKey() {
        return _encodedKey;
    }

    public IDProvider.UidType getUidType() {
        return IDProvider.UidType.CONTENTSTORE_DATA;
    }

    // implementing IDProviderReferenceHolder
    @Override
    public String getRemote() {
        // May be null when no remote server is given.
        return _remote;
    }

    // implementation ReferenceHolder

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists() {
        final Dataset dataset = getElement();
        return dataset != null && dataset.getEntity().getState() != Entity.PersistentState.NOT_EXISTS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Reference toReference(final ChangeCallback callback) {
        final Content2 contentSource = getContentSource();
        final EntityType entityType = contentSource.getEntityType();
        return new ContentReference(contentSource.getSchema(), entityType.getName(), determineKeyValue(entityType), _language);
    }
}
