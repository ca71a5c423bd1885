package de.galbevo.firstspirit.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.galbevo.common.util.Dict;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Collections;

import org.junit.Test;

public class CreateOperationImplTest {

  @Test
  public void importWithoutParentMapsTheCreatedElement() {
    final CreateOperationImpl operation = new CreateOperationImpl();
    final BasicElementInfoImpl created = new BasicElementInfoImpl(Store.Type.SITESTORE, "PAGEREF", 5L, "page", 1L);
    // Only the created element is set and the parent stays null. Import must still map its node id
    // from 5 to 50.
    operation.setCreatedRootElement(created);
    operation.importOperation(new Dict<Long, Long>() {
      public boolean isSet(final Long key) {
        // key == 5L compares values through unboxing, not references.
        return key == 5L;
      }

      public Long get(final Long key) {
        return key == 5L ? 50L : null;
      }
    });
    assertEquals(50L, created.getNodeId());
  }

  @Test
  public void saveWithoutParentKeepsTheCreatedElement() throws Exception {
    final CreateOperationImpl operation = new CreateOperationImpl();
    final BasicElementInfoImpl created = new BasicElementInfoImpl(Store.Type.SITESTORE, "PAGEREF", 5L, "page", 1L);
    operation.setCreatedRootElement(created);
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    operation.save(new DataOutputStream(bytes));

    // The map resolves saved ids to elements. Only id 5 is listed, because no parent was written.
    final CreateOperationImpl loaded = (CreateOperationImpl) CreateOperationImpl.PERSISTENCE_UTIL.load(
      new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), Collections.singletonMap(5L, created));
    assertEquals(created, loaded.getCreatedElement());
    // A missing parent is saved as such and must load back as null.
    assertNull(loaded.getParent());
  }
}
