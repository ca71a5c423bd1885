package de.galbevo.common.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class FilteredIteratorTest {

  @Test
  public void removeAfterHasNextLeavesTheNextElement() {
    final List<String> list = new ArrayList<String>(Arrays.asList("a", "b"));
    final Iterator<String> it = new FilteredIterator<String>(list.iterator()) {
      @Override
      public boolean isValid(final String o) {
        return true;
      }
    };
    it.next();
    // hasNext moves the wrapped iterator on to find the next valid element.
    it.hasNext();
    // Throwing and doing nothing are both accepted; either way the list must stay unchanged.
    try {
      it.remove();
    } catch (IllegalStateException expected) {
      // the wrapped iterator has moved on, "a" can no longer be removed
    }
    assertEquals(Arrays.asList("a", "b"), list);
  }
}
