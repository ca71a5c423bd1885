package de.galbevo.firstspirit.store.access;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import org.junit.Test;

public class ExternalAttributeMapTest {

  @Test
  public void iteratorRemoveDropsTheReturnedEntry() {
    final ExternalAttributeMap map = new ExternalAttributeMap();
    map.put("a", "1");
    map.put("b", "2");

    final Iterator<ExternalAttributeMap.ExternalAttribute> it = map.iterator();
    final ExternalAttributeMap.ExternalAttribute first = it.next();
    // remove must drop exactly the entry that next returned, whichever of the two comes first.
    it.remove();

    assertFalse(map.containsKey(first.getKey()));
    // The other key is worked out from the first, since the test doesn't fix the iteration order.
    assertTrue(map.containsKey("a".equals(first.getKey()) ? "b" : "a"));
  }
}
