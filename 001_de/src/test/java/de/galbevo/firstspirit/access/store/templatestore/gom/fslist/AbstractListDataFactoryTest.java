package de.galbevo.firstspirit.access.store.templatestore.gom.fslist;

import static org.junit.Assert.assertEquals;

import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.store.pagestore.gom.list.PageDataFactory;

import java.util.Collections;

import org.junit.Test;

/** An empty list entry keeps the id it was first given. */
public class AbstractListDataFactoryTest {

  @Test
  public void emptyEntryKeepsItsId() throws Exception {
    final IdProvidingFormData empty = new PageDataFactory(null, Collections.<String, String>emptyMap())
        .createEmpty(null, null, false);

    // Two calls on the same empty entry must give equal ids; handing out a fresh id per call fails
    // this.
    assertEquals(empty.getId(), empty.getId());
  }
}
