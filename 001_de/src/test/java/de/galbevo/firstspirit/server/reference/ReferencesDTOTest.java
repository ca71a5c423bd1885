package de.galbevo.firstspirit.server.reference;

import static org.junit.Assert.assertArrayEquals;

import de.galbevo.firstspirit.access.store.Store;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class ReferencesDTOTest {

  /** A null entry is not written, so the delta loads back with the following refs intact. */
  @Test
  public void deltaWithNullEntryLoadsBack() throws Exception {
    final RefDTO ref = new IdRefDTO(Store.Type.PAGESTORE, 4711L, IdRefDTO.IdType.STORE_ELEMENT_ID);
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The deleted refs hold a null after ref; the added refs are written after them.
    new ReferencesDTO(new RefDTO[] {ref, null}, new RefDTO[] {ref}).save(new DataOutputStream(bytes));

    final ReferencesDTO loaded = ReferencesDTO.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

    // The null is dropped rather than read as a ref, and the added ref that follows still loads.
    assertArrayEquals(new RefDTO[] {ref}, loaded.getDeletedRefs());
    assertArrayEquals(new RefDTO[] {ref}, loaded.getAddedRefs());
  }
}
