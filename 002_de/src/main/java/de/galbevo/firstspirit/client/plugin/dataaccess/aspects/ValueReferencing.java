package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.Schema;

import java.util.UUID;

/**
 * (Optional) Allows to specify references to non-primitive types (e.g. Remote Items).
 * <p/>
 * The method {@link #appendValueReferences} will be called on an attribute change internally to calculation
 * dependencies based on database element (aka non-primitive) references.
 * <p/>
 * For each reference, the property is added via the {@link ValueReferencesCollector}.
 *
 * @see ValueReference
 *
 */
@SuppressWarnings("DeprecatedIsStillUsed")
@Deprecated
public interface ValueReferencing {

  /**
   * The aspect type of this aspect.
   */
  SessionAspectType<ValueReferencing> TYPE = SessionAspectType.create(ValueReferencing.class);

  /**
   * Sub-interface to be used in {@link de.galbevo.firstspirit.client.plugin.dataaccess.aspects.ValueReferencing}
   */
  interface ValueReferencesCollector {

    /**
     * Adds a journal entry to an {@link ValueReference#getElementUid() element uid}.
     * @param reference reference
     */
    void addReferenceToElement(final IDProvider reference);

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
    void addBrokenReferenceToDataset(Schema schema, String key, UUID entryUid)
      throws IllegalArgumentException;
  }


  /**
   * Appends all reference information to the {@link ValueReferencesCollector}.
   * @param collector object to append the references to
   * @param name property name
   * @param language language
   */
  void appendValueReferences(ValueReferencesCollector collector, String name, Language language);
}
