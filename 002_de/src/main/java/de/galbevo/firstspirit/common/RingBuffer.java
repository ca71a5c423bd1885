package de.galbevo.firstspirit.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Ringpuffer.
 * </p>Usage example:
 * <p/>
 * <code><pre>
 * RingBuffer&lt;Integer> r = new RingBuffer&lt;Integer>(5);
 * for(int i=0; i&lt;20; i++) r.safeEnqueue(i);
 *
 * System.out.println("capacity: " + r.getCapacity());
 * System.out.println("isEmpty: " + r.isEmpty());
 * System.out.println("size: " + r.size());
 *
 * System.out.format("current elements in the buffer: ");
 * for(Integer integer : r) System.out.format("%s ", integer);
 * System.out.println();
 * System.out.format("remove the first 2 elements from the ring buffer: ");
 * for(int i=0; i&lt;2; i++) System.out.format("%s ", r.dequeue());
 * System.out.println();
 * System.out.format("remaining elements in the buffer: ");
 * for(Integer integer : r) System.out.format("%s ", integer);
 * System.out.println();
 * System.out.println("current size " + r.size());
 * r.clear();
 * System.out.println("ringbuffer cleared. current buffer size: " + r.size());
 * System.out.format("elements in buffer as list: ");
 * for(Object o : r.asList()) System.out.format("%s ", o);
 * System.out.println();
 *
 * // output:
 * // capacity: 5
 * // isEmpty: false
 * // size: 5
 * // current elements in the buffer: 15 16 17 18 19
 * // remove the first 2 elements from the ring buffer: 15 16
 * // remaining elements in the buffer: 17 18 19
 * // current size 3
 * // ringbuffer cleared. current buffer size: 0
 * // elements in buffer as list:
 *
 * </pre></code>
 */
public class RingBuffer<T> implements Iterable<T> {

  /**
   * This array is replaced by clear(int); all access that reads and then writes goes through
   * synchronized methods.
   */
  private AtomicReferenceArray<T> _queue;
  private final AtomicInteger _elementCount = new AtomicInteger();
  private final AtomicInteger _first = new AtomicInteger();
  private final AtomicInteger _last = new AtomicInteger();
  private final AtomicInteger _capacity = new AtomicInteger();

  @SuppressWarnings("unchecked")
  public RingBuffer(final int capacity) {
    super();
    _capacity.set(capacity);
    _queue = new AtomicReferenceArray<T>(capacity);
  }

  public boolean isEmpty() {
    return _elementCount.get() == 0;
  }

  public int size() {
    return _elementCount.get();
  }

  public synchronized void enqueue(final T item) {
    // The check uses the array length, which equals the capacity. A full buffer throws here, while
    // safeEnqueue makes room instead.
    if (_elementCount.get() == _queue.length()) {
      throw new RuntimeException("Ring buffer overflow - " + "element count (" + _elementCount + ") == queue size (" + _queue.length() + ")");
    }

    _queue.set(_last.get(), item);
    // incrementAndGet already stores last+1; the modulo then wraps it. With capacity 5, index 4
    // goes to 5 and is stored as 0.
    _last.set(_last.incrementAndGet() % _queue.length());
    _elementCount.getAndIncrement();
  }

  // dequeues the first element if the capacity is exceeded.
  public synchronized void safeEnqueue(final T item) {
    // When the buffer is full the oldest element is dropped. With capacity 5 and 20 items, only
    // items 15 to 19 remain.
    if (_elementCount.get() == _capacity.get()) dequeue();
    enqueue(item);
  }

  public synchronized T dequeue() {
    if (isEmpty()) {
      throw new RuntimeException("Ring buffer underflow - " + "buffer empty.");
    }

    final T item = _queue.get(_first.get());
    // The slot is nulled so that the buffer does not keep a reference to the removed item.
    _queue.set(_first.get(), null);
    _elementCount.getAndDecrement();
    _first.set(_first.incrementAndGet() % _queue.length());

    return item;
  }


  /**
   * The iterator takes no lock and reads live indices, so concurrent enqueues or dequeues can
   * shift what it returns.
   */
  private class RingBufferIterator implements Iterator<T> {
    private final AtomicInteger _i = new AtomicInteger();

    public boolean hasNext() {
      // The iterator stops after elementCount items, counted from the oldest element.
      return _i.get() < _elementCount.get();
    }

    public void remove() {
      throw new java.lang.UnsupportedOperationException();
    }

    public T next() {
      if (!hasNext()) throw new NoSuchElementException();
      // positions are relative to the oldest element
      return _queue.get((_first.get() + _i.getAndIncrement()) % _queue.length());
    }

    public String toString() {
      return "RingBufferIterator{" +
              "_i=" + _i +
              '}';
    }
  }


  public Iterator<T> iterator() {
    return new RingBufferIterator();
  }


  public synchronized List<T> asList() {
    final List<T> result = new ArrayList<T>(size());
    for (T t : this) {
      // Null items are left out, so the list can be shorter than size().
      if (t != null) result.add(t);
    }

    return result;
  }

  public boolean addAll(final RingBuffer<? extends T> buffer) {
    for (T t : buffer) safeEnqueue(t);
    // The result is true for any non-empty source, even though older elements may have been
    // dropped to fit.
    return buffer.size() != 0;
  }

  public boolean addAll(final Collection<? extends T> c) {
    // The collection is copied first so that safeEnqueue runs over a fixed snapshot.
    final Object[] a = c.toArray();
    final int numNew = a.length;
    for (Object o : a) {
      @SuppressWarnings("unchecked")
      final T t = (T) o;
      safeEnqueue(t);
    }
    return numNew != 0;
  }

  @SuppressWarnings("unchecked")
  public synchronized void clear() {
    clear(_capacity.get());
  }

  @SuppressWarnings("unchecked")
  public synchronized void clear(final int capacity) {
    // The old contents are discarded and a new array of the given capacity replaces them.
    _capacity.set(capacity);
    _queue = new AtomicReferenceArray<T>(capacity);
    _elementCount.set(0);
    _first.set(0);
    _last.set(0);
  }

  public int getCapacity() {
    return _capacity.get();
  }


  public synchronized boolean contains(final T element) {
    for(final Iterator<T> iterator = iterator(); iterator.hasNext();) {
      final T next = iterator.next();
      // Null entries never match, so contains(null) is always false.
      if(next != null && next.equals(element)) return true;
    }

    return false;
  }


  @Override
  public String toString() {
    return "RingBuffer{" +
            "_queue=" + _queue +
            ", _elementCount=" + _elementCount +
            ", _first=" + _first +
            ", _last=" + _last +
            ", _capacity=" + _capacity +
            '}';
  }
}
