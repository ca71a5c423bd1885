package de.galbevo.or.schema;

import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class KeyValueTest {

   @Test
   public void equalKeysOfIntegerAndLongAreFoundInAHashSet() {
      final Set<KeyValue> keys = new HashSet<KeyValue>();
      keys.add(new KeyValue("Product", Long.valueOf(-1L)));
      // Long -1 and Integer -1 must make equal keys with equal hash codes, or the set lookup
      // fails.
      assertTrue(keys.contains(new KeyValue("Product", Integer.valueOf(-1))));
   }
}
