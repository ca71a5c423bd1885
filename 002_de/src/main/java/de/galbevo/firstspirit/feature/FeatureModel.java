package de.galbevo.firstspirit.feature;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.client.gui.navigation.ppool.IDProviderProvider;
import de.galbevo.firstspirit.transport.PropertiesTransportOptions;
import de.galbevo.or.schema.EntityType;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;

/**
 * Feature model is a snapshot of the elements a feature contains.
 */
public interface FeatureModel {

    /**
     * Adds an element to this model.
     *
     * @param elementToAdd an element
     * @return true if the element was successfully added
     */
    boolean add(IDProvider elementToAdd);

    /**
     * Adds elements to this model.
     *
     * @param elementsToAdd a collection of elements
     * @return true if the elements were successfully added
     */
    boolean add(Collection<IDProvider> elementsToAdd);

    /**
     * Removes an element from this model.
     *
     * @param toRemove the element to remove
     * @return true if the element was successfully removed
     */
    boolean remove(IDProvider toRemove);


    /**
     * Get the storenodes assigned to this model, grouped by store type.
     *
     * @return a map of found store entries or empty if none
     */
    Map<Store.Type, Collection<IDProvider>> getStoreNodes();

    /**
     * Returns the Dataset records of this model as map, grouped by schema
     * and entity type.
     *
     * @return a map containing all the datarecords found
     */
    Map<Schema, Map<EntityType, Collection<Dataset>>> getDataRecords();

    /**
     * Get a snapshot of the missing references of this model.
     *
     * @return a pair of references
     */
    Pair<Collection<FeatureReference<?>>, Collection<FeatureReference<?>>> getMissingReferences();

    /**
     * Creates configuration object that allows to set properties "included" transport option.
     *
     * @return the configuration object
     * @throws SecurityException if the script calling this method is not in scope or project is released
     */
    PropertiesTransportOptions configurePropertiesTransport() throws SecurityException;

    /**
     * Types of references as part of a feature.
     */
    enum FeatureReferencesType {
        /**
         * Essential reference.
         */
        ESSENTIAL,

        /**
         * Optional reference.
         */
        OPTIONAL,
    }

    /**
     * A reference of a feature to a store element or a dataset.
     */
    interface FeatureReference<T extends IDProvider> extends IDProviderProvider {
        @HideJavaDoc
        Comparator<FeatureReference<?>> REFTYPE_COMPARATOR = new Comparator<FeatureReference<?>>() {
            @Override
            public int compare(final FeatureReference<?> o1, final FeatureReference<?> o2) {
                // Orders by enum declaration order, so ESSENTIAL sorts before OPTIONAL.
                return o1.getType().compareTo(o2.getType());
            }
        };

        @HideJavaDoc
        Comparator<FeatureReference<?>> COMPARATOR = new Comparator<FeatureReference<?>>() {

            @Override
            public int compare(final FeatureReference<?> o1, final FeatureReference<?> o2) {
                // First compare order or types.
                final int res = REFTYPE_COMPARATOR.compare(o1, o2);
                // Reference type is the primary key; only references of equal type are compared
                // further.
                if (res != 0) return res;

                // Check for type in order to compare its content.
                if (o1.getClass() != o2.getClass()) {
                    // Dataset references sort before element references within one reference type.
                    return (o1 instanceof FeatureElementReference) ? 1 : -1;
                }

                // Now we have same types.
                if (o1 instanceof FeatureElementReference) {
                    // Within element references only the store type is compared, so different
                    // elements in the same store compare as 0; sorting keeps them in their prior
                    // order if the sort is stable.
                    return FeatureElementReference.ELEMENTREF_COMPARATOR.compare((FeatureElementReference) o1, (FeatureElementReference) o2);
                } else {
                    // Falls through here for anything that is not an element reference, so a third
                    // reference kind would fail the cast.
                    return FeatureDatasetReference.ENTITYREF_COMPARATOR.compare((FeatureDatasetReference) o1, (FeatureDatasetReference) o2);
                }
            }
        };


        /**
         * Get the reference type.
         *
         * @return Kind of reference.
         */
        FeatureReferencesType getType();

        /**
         * Get the element referenced.
         *
         * @return ID provider or null if not resolved
         */
        T getElement();

        /**
         * Checks if an element is transportable or not.
         *
         * @return true if it can be transported to a target system or not.
         */
        boolean isTransportable();
    }

    /**
     * A reference to a store node.
     */
    interface FeatureElementReference extends FeatureReference<IDProvider> {
        @HideJavaDoc
        Comparator<FeatureElementReference> ELEMENTREF_COMPARATOR = new Comparator<FeatureElementReference>() {
            @Override
            public int compare(final FeatureElementReference o1, final FeatureElementReference o2) {
                // Ordered by Store.Type declaration order.
                return o1.getStoreType().compareTo(o2.getStoreType());
            }
        };

        /**
         * The element reference must point to a store of that type.
         *
         * @return the type of the store.
         */
        Store.Type getStoreType();
    }

    /**
     * A reference to a dataset.
     */
    interface FeatureDatasetReference extends FeatureReference<Dataset> {
        @HideJavaDoc
        Comparator<FeatureDatasetReference> ENTITYREF_COMPARATOR = new Comparator<FeatureDatasetReference>() {
            @Override
            public int compare(final FeatureDatasetReference o1, final FeatureDatasetReference o2) {
                // Plain case-sensitive string order; a null entity type name throws
                // NullPointerException.
                return o1.getEntityTypeName().compareTo(o2.getEntityTypeName());
            }
        };

        /**
         * Referenced dataset entity type name.
         *
         * @return Entity name
         */
        String getEntityTypeName();

        /**
         * Referenced schema uid.
         *
         * @return Schema UID
         */
        String getSchemaUid();
    }
}
