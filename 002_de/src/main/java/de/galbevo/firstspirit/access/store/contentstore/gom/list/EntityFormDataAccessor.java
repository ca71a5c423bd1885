/*
 * Exposes the package-private entity, dataset and mock-replacement methods of EntityFormData to
 * code outside its package; each static method just delegates to the given form data.
 */
package de.galbevo.firstspirit.access.store.contentstore.gom.list;

import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.or.schema.Entity;

/**
 * Helper to access some internal methods of $EntityFormData.
 */
public class EntityFormDataAccessor
{
  public static Entity getEntity(EntityFormData entityFormData)
  {
    return entityFormData.getEntity();
  }

  public static Dataset getDataset(EntityFormData entityFormData)
  {
    return entityFormData.getDataset();
  }

  public static void ensureReal(EntityFormData entityFormData)
  {
    entityFormData.ensureReal();
  }
}
