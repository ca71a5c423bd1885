package de.galbevo.common.util;

import static org.junit.Assert.assertEquals;

import java.util.Iterator;

import org.junit.Test;

public class ReboundableBlockingQueueTest {

  @Test
  public void offerAfterRemovingTheLastElementKeepsTheNewOne() {
    final ReboundableBlockingQueue<String> queue = new ReboundableBlockingQueue<String>(10);
    queue.offer("a");
    queue.offer("b");
    final Iterator<String> it = queue.iterator();
    it.next();
    it.next();
    // The iterator removes the last element it returned; an offer afterwards must still append
    // behind "a", not vanish or overwrite it.
    it.remove();
    queue.offer("c");
    assertEquals("a", queue.poll());
    assertEquals("c", queue.poll());
  }
}
