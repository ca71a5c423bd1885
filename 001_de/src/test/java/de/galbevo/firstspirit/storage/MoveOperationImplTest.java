package de.galbevo.firstspirit.storage;

import static org.junit.Assert.assertEquals;

import de.galbevo.common.util.Dict;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;

import org.junit.Test;

public class MoveOperationImplTest {

  @Test
  public void importWithoutSourceParentMapsTheMovedElement() {
    final MoveOperationImpl operation = new MoveOperationImpl();
    final BasicElementInfoImpl moved = new BasicElementInfoImpl(Store.Type.SITESTORE, "PAGEREF", 5L, "page", 1L);
    // No source parent is set, yet the moved element's node id 5 must still become 50.
    operation.setMovedElement(moved);
    operation.importOperation(new Dict<Long, Long>() {
      public boolean isSet(final Long key) {
        return key == 5L;
      }

      public Long get(final Long key) {
        return key == 5L ? 50L : null;
      }
    });
    assertEquals(50L, moved.getNodeId());
  }
}
