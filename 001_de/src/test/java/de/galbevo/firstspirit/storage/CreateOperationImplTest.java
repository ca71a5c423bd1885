package de.galbevo.firstspirit.storage;

import static org.junit.Assert.assertEquals;

import de.galbevo.common.util.Dict;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;

import org.junit.Test;

public class CreateOperationImplTest {

  @Test
  public void importWithoutParentMapsTheCreatedElement() {
    final CreateOperationImpl operation = new CreateOperationImpl();
    final BasicElementInfoImpl created = new BasicElementInfoImpl(Store.Type.SITESTORE, "PAGEREF", 5L, "page", 1L);
    operation.setCreatedRootElement(created);
    operation.importOperation(new Dict<Long, Long>() {
      public boolean isSet(final Long key) {
        return key == 5L;
      }

      public Long get(final Long key) {
        return key == 5L ? 50L : null;
      }
    });
    assertEquals(50L, created.getNodeId());
  }
}
