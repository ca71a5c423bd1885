/*
 * Bounded blocking FIFO queue whose capacity can be changed at any time, stored as a singly linked
 * list guarded by one ReentrantLock. _head is an empty sentinel whose next is the oldest element,
 * and _tail is the newest node, or the sentinel when the queue is empty. Size and capacity are
 * atomics, so size and remainingCapacity read them without locking. Putters wait on _hasCapacity
 * and takers on _hasItem. Every public put, offer, take and poll variant funnels into the private
 * offer(E,long) or poll(long), passing a nanosecond timeout or a STALL/SKIP sentinel.
 */
package de.galbevo.common.util;

import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ReboundableBlockingQueue<E> extends AbstractQueue<E> implements BlockingQueue<E> {
  /**
   * Capacity can be lowered below the current size; offers then wait until enough elements are
   * removed, and nothing already queued is dropped.
   */
  private final AtomicInteger _capacity;
  private final AtomicInteger _size;

  private final ReentrantLock _lock = new ReentrantLock();

  private final Condition _hasItem = _lock.newCondition();
  private final Condition _hasCapacity = _lock.newCondition();

  private Node<E> _head;
  private Node<E> _tail;

  /**
   * Sentinel timeouts for the private offer/poll: STALL waits without limit, and SKIP gives up at
   * once because it is not positive.
   */
  private static final long STALL = -1;
  private static final long SKIP = -2;

  public ReboundableBlockingQueue(final int capacity) {
    _capacity = new AtomicInteger(capacity);
    _size = new AtomicInteger(0);
    _head = new Node<>(null);
    _tail = _head;
  }

  public ReboundableBlockingQueue() {
    this(Integer.MAX_VALUE);
  }

  public void setCapacity(final int value) {
    _capacity.set(value);
  }

  public int getCapacity() {
    return _capacity.get();
  }

  @Override
  public int size() {
    return _size.get();
  }

  @Override
  public int remainingCapacity() {
    final int capacity = _capacity.get();
    if (capacity == Integer.MAX_VALUE) {
      return Integer.MAX_VALUE;
    } else {
      // A capacity lowered below the size would give a negative value, so it is clamped; capacity
      // 5 with 7 queued yields 0.
      final int i = capacity - size();
      return i < 0 ? 0 : i;
    }
  }

  @Override
  public void put(final E e) throws InterruptedException {
    offer(e, STALL);
  }

  @Override
  public boolean offer(final E e, final long timeout, final TimeUnit unit) throws InterruptedException {
    return offer(e, unit.toNanos(timeout));
  }

  @Override
  public boolean offer(final E e) {
    try {
      return offer(e, SKIP);
    } catch (InterruptedException ie) {
      // an interrupted caller still gets the element appended, see offer(E, long)
      Thread.currentThread().interrupt();
      return true;
    }
  }

  @Override
  public E take() throws InterruptedException {
    return poll(STALL);
  }

  @Override
  public E poll(final long timeout, final TimeUnit unit) throws InterruptedException {
    return poll(unit.toNanos(timeout));
  }

  @Override
  public E poll() {
    try {
      return poll(SKIP);
    } catch (InterruptedException ie) {
      // this wraps private InterruptedException if any was thrown - should never happen
      Thread.currentThread().interrupt();
      return null;
    }
  }


  @Override
  public E peek() {
    if (_size.get() == 0) return null;

    _lock.lock();

    try {
      final Node<E> first = _head.next;
      return first == null ? null : first.item;
    } finally {
      _lock.unlock();
    }
  }

  @Override
  public void clear() {
    _lock.lock();

    try {
      // x (head) <- y <- * <- null (tail) -- clear all
      _head.next = null;
      _tail = _head;

      // getAndSet returns the old size, so putters are woken only when the queue had been at or
      // above capacity.
      if (_size.getAndSet(0) >= _capacity.get()) {
        _hasCapacity.signalAll();
      }
    } finally {
      _lock.unlock();
    }
  }

  @Override
  public int drainTo(final Collection<? super E> c) {
    return drainTo(c, -1);
  }

  @Override
  public int drainTo(final Collection<? super E> c, int maxElements) {
    if (c == null) {
      throw new NullPointerException("Must provide a valid collection instance!");
    }

    if (c == this) {
      throw new IllegalArgumentException("Must not drain into the queue itself!");
    }

    // Any negative maxElements, such as the -1 passed by drainTo(c), means no limit.
    if (maxElements == 0) return 0;

    final boolean unbounded = maxElements < 0;

    _lock.lock();

    try {
      int n = 0;

      Node<E> next = _head.next;

      // Each drained node has its item and link nulled, and afterwards the sentinel is spliced
      // directly onto the first node that was not drained.
      while (next != null && (unbounded || n < maxElements)) {
        final Node<E> p = next;
        next = next.next;
        c.add(p.item);
        p.item = null;
        p.next = null;
        n++;
      }

      _head.next = next;

      if (_head.next == null) {
        // there are no items remaining - reset tail
        _tail = _head;
      }

      // Compares the size before subtracting n: with capacity 10 and 10 queued, draining 4 leaves
      // 6 and wakes every waiting putter.
      if (_size.getAndAdd(-n) == _capacity.get()) {
        // signal all put()ing threads, because queue has capacity again
        _hasCapacity.signalAll();
      }

      return n;
    } finally {
      _lock.unlock();
    }
  }


  @Override
  public Iterator<E> iterator() {
    return new NodeIterator();
  }

  /**
   * Caller must hold the lock. Links a node after _tail and returns the new size; while room
   * remains it wakes one more putter, so waiting putters wake each other in turn.
   */
  private int append(final E item, final boolean signal) {
    _tail.next = new Node<>(item);
    _tail = _tail.next;

    final int size = _size.incrementAndGet();
    if (signal && size < _capacity.get()) {
      // there seems to be capacity left -- notify a waiting putter
      _hasCapacity.signal();
    }

    return size;
  }

  /**
   * Caller must hold the lock, and the list must be non-empty. The first real node becomes the new
   * sentinel once its item is taken and cleared; if elements remain, one more taker is woken.
   */
  private E behead(final boolean signal) {
    final Node<E> oldHead = _head;

    _head = oldHead.next;

    final E el = _head.item;
    _head.item = null;

    oldHead.next = null;

    final int size = _size.decrementAndGet();
    if (signal && size > 0) {
      // there seem to be elements left -- notify a waiting taker
      _hasItem.signal();
    }

    return el;
  }

  /**
   * STALL awaits without limit, a positive count awaits at most that long, and zero or SKIP
   * returns false when full. awaitNanos returns the time left, so a spurious wakeup shortens the
   * wait rather than restarting it.
   */
  private boolean offer(final E e, final long nanos) throws InterruptedException {
    if (e == null) {
      throw new NullPointerException("Queue cannot take 'null' as item!");
    }

    final boolean stall = nanos == STALL;

    try {
      _lock.lockInterruptibly();

      long timeLeft = nanos;

      while (_size.get() >= _capacity.get()) {
        if (stall) {
          _hasCapacity.await();
        } else {
          if (timeLeft <= 0) {
            return false;
          }
          timeLeft = _hasCapacity.awaitNanos(timeLeft);
        }
      }

      append(e, true);

      // there is at least one element to be polled -- signal one waiting taker
      _hasItem.signal();

      return true;
    } catch (InterruptedException ie) {
      // if there is at least one element to be polled, signal any waiting taker
      // and rethrow the ie
      if (!_lock.isHeldByCurrentThread()) {
        _lock.lock(); // make sure, we have the lock
      }
      append(e, true);
      _hasItem.signal();
      Thread.currentThread().interrupt();
      throw ie;
    } finally {
      _lock.unlock();
    }
  }

  private E poll(final long nanos) throws InterruptedException {
    final boolean stall = nanos == STALL;
    E e = null;

    _lock.lockInterruptibly();

    try {
      long timeLeft = nanos;

      while (_size.get() <= 0) {
        try {
          if (stall) {
            _hasItem.await();
          } else {
            if (timeLeft <= 0) {
              return null;
            }
            timeLeft = _hasItem.awaitNanos(timeLeft);
          }
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
          // This thread may have consumed a signal before the interrupt; passing it on keeps
          // another waiting taker from missing an element.
          _hasItem.signal(); // propagate ie to some waiting take()r

          throw ie; // rethrow ie
        }
      }

      // there is at least one element in list -- remove it & signal a waiting putter
      e = behead(true);

      _hasCapacity.signal();

      return e;
    } finally {
      _lock.unlock();
    }
  }

  private static class Node<I> {
    Node<I> next;
    volatile I item;

    public Node(final I item) {
      this.item = item;
    }
  }

  /**
   * Each next() takes the lock, returns the item cached at the previous step and caches the
   * following one, so an element removed in between may still be returned once.
   */
  private class NodeIterator implements Iterator<E> {
    private Node<E> _previous;
    private Node<E> _current;

    private E _currentItem;

    public NodeIterator() {
      _current = _head.next;

      if (_current != null) {
        _currentItem = _current.item;
      }
    }

    @Override
    public boolean hasNext() {
      return _current != null;
    }

    @Override
    public E next() {
      if (_current == null) {
        throw new NoSuchElementException();
      }

      _lock.lock();

      try {
        final E item = _currentItem;

        _previous = _current;
        _current = _current.next;

        if (_current != null) {
          _currentItem = _current.item;
        }

        return item;
      } finally {
        _lock.unlock();
      }
    }

    @Override
    public void remove() {
      if (_previous == null) {
        throw new IllegalStateException();
      }

      _lock.lock();

      try {
        final Node<E> previous = _previous;
        _previous = null;

        // Searches from the sentinel for the node before the last returned one; if a poll or drain
        // already unlinked it, the loop ends without changing anything.
        Node<E> pred = _head;
        while (pred != null) {
          if (pred.next == previous) {
            previous.item = null; // prevent memory leak

            pred.next = previous.next; // remove previous from next
            if (_tail == previous) {
              _tail = pred;
            }
            if (_size.getAndDecrement() == _capacity.get()) {
              // queue may have been full -- signal any waiting putter about the new capacity
              _hasCapacity.signalAll();
            }
            return;
          }

          pred = pred.next;
        }
      } finally {
        _lock.unlock();
      }
    }
  }
}
