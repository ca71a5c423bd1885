/*
 * Defines the contract for a model that computes references going out from an IDProvider, sorts
 * them into own-package and dependent-package groups, and reports each reference's state. The
 * query methods take the referencing IDProvider and return either single values or a Pair of two
 * reference collections. The two comparators give a shared sort order: first by reference type,
 * then by store type.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool.packages;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.gui.navigation.ppool.IDProviderProvider;

import java.util.Collection;
import java.util.Comparator;

/**
 * Describes the model for a feature UI.
 *
 */
public interface PackagePoolReferencesModel {

  /**
   * The different types of references the state can occur in.
   */
  enum PackagePoolReferencesType {
    /**
     * Declaration order matters: REFTYPE_COMPARATOR uses enum compareTo, so OWN_PACKAGE sorts
     * before DEPENDENT_PACKAGE.
     */
    OWN_PACKAGE, DEPENDENT_PACKAGE,
  }

  interface PackagePoolReference extends IDProviderProvider {

    /**
     * Orders references only by getType(), so OWN_PACKAGE references come first; a null type on
     * the first argument throws a NullPointerException.
     */
    Comparator<PackagePoolReference> REFTYPE_COMPARATOR = new Comparator<PackagePoolReference>() {

      @Override
      public int compare(final PackagePoolReference o1, final PackagePoolReference o2) {
        return o1.getType().compareTo(o2.getType());
      }
    };

    /**
     * Two-level order: the reference type decides first, and Store.Type's own compareTo breaks
     * ties. For example, two OWN_PACKAGE references are then ordered by their store types.
     */
    Comparator<PackagePoolReference> COMPARATOR = new Comparator<PackagePoolReference>() {

      @Override
      public int compare(final PackagePoolReference o1, final PackagePoolReference o2) {
        int res = REFTYPE_COMPARATOR.compare(o1, o2);
        if (res != 0) {
          return res;
        } else {
          return o1.getStoreType().compareTo(o2.getStoreType());
        }
      }
    };

    PackagePoolReferencesType getType();

    Store.Type getStoreType();

    PackagePoolReferenceState getState();

    /**
     * The state says where the referenced object was found, or MISSING when it is in neither an
     * own nor a dependent package.
     */
    enum PackagePoolReferenceState {IN_OWN_PACKAGE, IN_DEPENDANT_PACKAGE, MISSING}
  }

  /**
   * The missingOnly and sorted flags filter and order the result; the Pair holds two separate
   * reference collections.
   */
  Pair<Collection<PackagePoolReference>, Collection<PackagePoolReference>> getOutgoingReferences(IDProvider essentialReferencesProvider, boolean missingOnly, boolean sorted);

  Pair<PackagePoolReferencesType, PackagePoolReference.PackagePoolReferenceState> getStateAndType(IDProvider essentialReferencesProvider);

  PackagePoolReference.PackagePoolReferenceState getState(IDProvider essentialReferencesProvider);

  boolean isMissing(IDProvider essentialReferencesProvider);

  Pair<Collection<PackagePoolReference>, Collection<PackagePoolReference>> getMissingReferences();

  /**
   * @param essReferencesProvider referencing provider
   * @return the type of the package the missing references of the specified object belong to.
   */
  PackagePoolReferencesType hasMissingReferences(final IDProvider essReferencesProvider, boolean onlyOwnPck);

}
