package de.galbevo.firstspirit.storage;

import static org.junit.Assert.assertEquals;

import de.galbevo.common.util.Dict;
import de.galbevo.or.EntityInfo;
import de.galbevo.or.impl.schema.EntityInfoImpl;

import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class ContentOperationImplTest {

  @Test
  public void importMapsAnEntityInTwoSetsOnce() {
    final ContentOperationImpl operation = new ContentOperationImpl();
    final EntityInfoImpl entity = new EntityInfoImpl(5L, "schema", "Products", 1L, 0L, 0L, 0L);
    // The same entity object sits in both sets. Its id 5 must be mapped once to 50, because a
    // second lookup of 50 finds no entry.
    operation.setChangedEntites(new HashSet<EntityInfo>(Collections.singleton(entity)));
    operation.setReleasedEntites(new HashSet<EntityInfo>(Collections.singleton(entity)));
    operation.importOperation(new Dict<Long, Long>() {
      public boolean isSet(final Long key) {
        // key == 5L unboxes the Long, so any Long holding 5 matches.
        return key == 5L;
      }

      public Long get(final Long key) {
        return key == 5L ? 50L : null;
      }
    });
    assertEquals(50L, entity.getSchemaId());
  }
}
