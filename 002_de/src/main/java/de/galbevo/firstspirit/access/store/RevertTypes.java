package de.galbevo.firstspirit.access.store;

import de.galbevo.firstspirit.access.store.templatestore.Schema;

import java.util.EnumSet;

/**
 * Utility class for actually used revert types of {@link IDProvider.RevertType}.
 * {@link #getDefaultIgnoreTypes(StoreElement)} provides default revert types if the user does not spawns extra behavior.
 *
 */
public class RevertTypes {

  /**
   * Get all revert types which are ignored for the provided storeElement.
   * Excluded/ignored revert types: {@link IDProvider.RevertType#CHILD_LIST}, {@link IDProvider.RevertType#PERMISSIONS}, {@link IDProvider.RevertType#META_DATA}.
   *
   * @param storeElement get ignored revert types for the provided {@link StoreElement}
   * @return all default ignored revert types
   */
  @SuppressWarnings("WeakerAccess")
  public static EnumSet<IDProvider.RevertType> getDefaultIgnoreTypes(StoreElement storeElement) {
    // A new set is built on every call, so callers may add or remove types without affecting later
    // calls.
    final EnumSet<IDProvider.RevertType> types = EnumSet.noneOf(IDProvider.RevertType.class);

    // Child lists of folders and schemas are ignored by default.
    if (storeElement instanceof StoreElementFolder || storeElement.isFolder() || storeElement instanceof Schema) {
      types.add(IDProvider.RevertType.CHILD_LIST);
    }

    // Permissions and meta data are always ignored.
    types.add(IDProvider.RevertType.PERMISSIONS);
    types.add(IDProvider.RevertType.META_DATA);
    return types;
  }
}
