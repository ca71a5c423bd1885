package de.galbevo.common.util;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Thread-safe linked list; iteration never fails on concurrent changes.
 */
public class ConcurrentLinkedList<E> extends ConcurrentLinkedDeque<E> {

  /**
   * This is only a named ConcurrentLinkedDeque; it does not implement List and has no index
   * access.
   */
  private static final long serialVersionUID = 1L;

  public ConcurrentLinkedList() {
  }

  public ConcurrentLinkedList(final Collection<? extends E> elements) {
    super(elements);
  }
}
