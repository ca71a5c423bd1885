/*
 * Adapts any Collection into a BlockingQueue, with one fair ReentrantLock guarding its operations.
 * Elements leave in the order the wrapped collection's iterator yields them, so a list gives FIFO
 * order and a sorted set gives smallest first. Consumers wait on _notEmpty and producers on
 * _notFull; offer signals _notEmpty after adding, and _poll signals _notFull after removing, so
 * both helpers must run with the lock held. Capacity is checked only in offer, and put loops on
 * offer while already holding the lock, which works because the lock is reentrant.
 */
package de.galbevo.common.util;

import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class CollectionBlockingQueue<T> extends AbstractQueue<T>
    implements BlockingQueue<T> {
  /**
   * The caller's collection is mutated in place, not copied, so outside changes bypass the lock
   * and the signals.
   */
  private final Collection<T> _elements;
  /**
   * Passing true makes the lock fair: waiting threads acquire it roughly in arrival order.
   */
  private final ReentrantLock _lock;
  private final Condition _notEmpty;
  private final Condition _notFull;
  /**
   * The one-argument constructor passes Integer.MAX_VALUE, which makes the size check in offer
   * practically never fail.
   */
  private final int _capacity;
  
  public CollectionBlockingQueue(final Collection<T> elements) {
    this(elements, Integer.MAX_VALUE);
  }
  
  public CollectionBlockingQueue(final Collection<T> elements, final int capacity) {
    _elements = elements;
    _capacity = capacity;
    _lock = new ReentrantLock(true);
    _notEmpty = _lock.newCondition();
    _notFull = _lock.newCondition();
  }

  /**
   * The caller must hold _lock; a null result means empty, which is why offer rejects null
   * elements.
   */
  private T _peek() {
    Iterator<T> i = _elements.iterator();
    return i.hasNext() ? i.next() : null;
  }

  /**
   * Removal goes through the iterator so it works for any collection type; freeing one slot wakes
   * one waiting producer.
   */
  private T _poll() {
    Iterator<T> i = _elements.iterator();
    if(i.hasNext()) {
      T result = i.next();
      i.remove();
      _notFull.signal();
      
      return result;
    }
    
    return null;
  }
  
  @Override public boolean contains(final Object o) {
    _lock.lock();
    try {
      return _elements.contains(o);
    } finally {
      _lock.unlock();
    }
  }
  
  @Override public Iterator<T> iterator() {
    _lock.lock();
    try {
      // The lock is released on return, so between next() calls other threads may change the
      // collection; Itr locks only around next and remove.
      return new Itr<T>(_elements.iterator(), _lock);
    } finally {
      _lock.unlock();
    }
  }
  
  @Override public boolean remove(final Object o) {
    _lock.lock();
    try {
      _notFull.signal();
      return _elements.remove(o);
    } finally {
      _lock.unlock();
    }
  }
  
  @Override public int size() {
    _lock.lock();
    try {
      return _elements.size();
    } finally {
      _lock.unlock();
    }
  }
  
  @Override public String toString() {
    _lock.lock();
    try {
      return _elements.toString();
    } finally {
      _lock.unlock();
    }
  }

  /**
   * With capacity 2 and two elements held, the check in the body returns false at once.
   */
  @Override public boolean offer(final T o) {
    if(o == null) {
      throw new NullPointerException();
    }
    
    _lock.lock();
    try {
      // Never waits for space. Timed offer ends up here, so it does not block when the queue is
      // full.
      if(_elements.size() >= _capacity) {
        return false;
      }
      
      _elements.add(o);
      _notEmpty.signal();
      return true;
    } finally {
      _lock.unlock();
    }
  }
  
  @Override public T poll() {
    _lock.lock();
    try {
      return _poll();
    } finally {
      _lock.unlock();
    }
  }
  
  @Override public T peek() {
    _lock.lock();
    try {
      return _peek();
    } finally {
      _lock.unlock();
    }
  }

  @Override
  public void clear() {
    _lock.lock();
    try {
      _elements.clear();
      // Clearing can free many slots, so every waiting producer is woken, not just one.
      _notFull.signalAll();
    } finally {
      _lock.unlock();
    }
  }

  @Override
  public <E> E[] toArray(final E[] a) {
    _lock.lock();
    try {
      return _elements.toArray(a);
    } finally {
      _lock.unlock();
    }
  }
  
  /* implement BlockingQueue */
  @Override public boolean offer(final T o, final long timeout,
      final TimeUnit unit) throws InterruptedException {
    return offer(o);
  }

  @Override public T poll(final long timeout, final TimeUnit unit)
      throws InterruptedException {
    // awaitNanos returns the time left; with a 1 s timeout and a wakeup after 300 ms that finds
    // nothing, the loop waits again for about 700 ms.
    long nanos = unit.toNanos(timeout);
    
    _lock.lockInterruptibly();
    try {
      while(true) {
        T x = _poll();
        if(x != null) {
          return x;
        }
        
        // A zero or negative timeout makes exactly one attempt and returns null if the queue is
        // empty.
        if(nanos <= 0) {
          return null;
        }
        
        try {
          nanos = _notEmpty.awaitNanos(nanos);
        } catch(InterruptedException e) {
          Thread.currentThread().interrupt();
          // A signal that this interrupted thread may have consumed is passed on, so another
          // waiting consumer is not left asleep.
          _notEmpty.signal();
          throw e;
        }
      }
    } finally {
      _lock.unlock();
    }
  }

  @Override
  public T take() throws InterruptedException {
    _lock.lockInterruptibly();
    try {
      try {
        // Re-checking after each wakeup covers spurious wakeups and another consumer taking the
        // element first.
        while(_elements.isEmpty()) {
          _notEmpty.await();
        }
      } catch(InterruptedException e) {
        _notEmpty.signal(); // propagate
        throw e;
      }
      return _poll();
    } finally {
      _lock.unlock();
    }
  }
  
  /* implement BlockingQueue */
  @Override public void put(final T o) throws InterruptedException {
    _lock.lockInterruptibly();
    try {
      try {
        // offer re-enters the lock this thread already holds and returns false while full; each
        // wait ends when _poll, remove or clear signals _notFull.
        while(!offer(o)) {
          _notFull.await();
        }
      } catch(InterruptedException e) {
        _notFull.signal(); // propagate
        throw e;
      }
    } finally {
      _lock.unlock();
    }
  }
  
  @Override public int remainingCapacity() {
    return Integer.MAX_VALUE;
  }
  
  @Override public int drainTo(final Collection<? super T> c) {
    return drainTo(c, Integer.MAX_VALUE);
  }
  
  @Override public int drainTo(final Collection<? super T> c,
      final int maxElements) {
    if(c == null) {
      throw new NullPointerException();
    }
    // Draining into itself would add back every element it removes.
    if(c == this) {
      throw new IllegalArgumentException();
    }
    if(maxElements <= 0) {
      return 0;
    }

    try {
      int n = 0;
      _lock.lock();
      // Each _poll also signals a producer; with five elements and maxElements 3, three are moved
      // and 3 is returned.
      for(T e; n < maxElements && (e = _poll()) != null; n++) {
        c.add(e);
      }
      return n;
    } finally {
      _lock.unlock();
    }
  }
  
  private static class Itr<E> implements Iterator<E> {
    private final Iterator<E> _iter;
    private final ReentrantLock _lock;

    public Itr(final Iterator<E> i, final ReentrantLock lock) {
      _iter = i;
      _lock = lock;
    }

    @Override public boolean hasNext() {
      return _iter.hasNext();
    }

    @Override public E next() {
      _lock.lock();
      try {
        return _iter.next();
      } finally {
        _lock.unlock();
      }
    }

    @Override
    public void remove() {
      _lock.lock();
      try {
        _iter.remove();
      } finally {
        _lock.unlock();
      }
    }
  }
}
