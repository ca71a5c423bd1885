package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.or.schema.KeyValue;

import java.util.UUID;

/**
 * Journal for value references.
 * It enlarges the reference functionality by adding journal entries to the {@link ValueReferenceList} of the references.<br>
 * Though it is possible to override the manually created value reference list, it is highly recommended to add all
 * references and journal entries directly to the ValueReferenceList.<br>
 * Therefore, ValueReferencing basically provides several {@link ValueReferenceBuilder ValueReferenceBuilders}
 * that create corresponding journal methods for all entries and allows the builder to add such journal entries.
 *
 * @see ValueReferenceBuilder
 * @see ValueReferenceList
 * @see ValueReferenceList.Entry
 * @see ValueReference
 */
public interface ValueReferencesJournal {

    /**
     * Adds a journal entry to an {@link ValueReference#getElementUid() element uid}.
     * @param reference reference
     */
    void addReferenceToElement(final IDProvider reference);

    /**
     * Adds a journal entry to an {@link ValueReference.Type#EXTERNAL} reference.
     * @param title title
     * @param info additional information, e.g. the resolved reference for this field
     */
    void addReferenceToExternal(final String title, final String info);

    /**
     * Adds a journal entry to a broken {@link ValueReference#getElementUid() element uid}.
     * @param refName referenced id
     * @param refType {@link de.galbevo.firstspirit.access.store.IDProvider.UidType type} of the reference
     * @param name name string (e.g. name of the referenced object)
     */
    void addBrokenReferenceToElement(String refName, IDProvider.UidType refType, String name);

    /**
     * Adds a journal entry to an {@link ValueReference.Type#DATASET} reference.
     * @param schema dataset definition
     * @param key key field of the dataset definition
     * @param entryUid uid of the entry
     */
    void addBrokenReferenceToDataset(Schema schema, String key, UUID entryUid);

    /**
     * Adds a journal entry to an {@link ValueReference.Type#DATASET} reference, the dataset given by its global id.
     * @param schema dataset definition
     * @param entityTypeName entity type of the dataset
     * @param datasetGid global id of the dataset
     */
    void addReferenceToDataset(Schema schema, String entityTypeName, UUID datasetGid);

    /**
     * Adds a journal entry to an {@link ValueReference.Type#DATASET} reference, the dataset given by its key.
     * @param schema dataset definition
     * @param entityTypeName entity type of the dataset
     * @param key key of the dataset
     */
    void addReferenceToDataset(Schema schema, String entityTypeName, KeyValue key);
}
