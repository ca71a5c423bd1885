package de.galbevo.common.util;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Spliterator;

/**
 * The Class OrderDecoratingMap.
 */
public class OrderDecoratingMap<K,V> implements OrderedMap<K,V> {
   protected final LinkedList<K> _ordering;
	protected Map<K,V> _map;
	
	/**
	 * This object is also the monitor that every mutation locks on. ensureClean re-enters it
	 * through reset.
	 */
	private final State _state = new State();
	
	private Comparator<K> _comparator;
	/**
	 * used for fail-fast on concurrent modification during iteration.
	 */
	protected volatile int _modifiedCount;

	/**
	 * Instantiates a new order decorating map.
	 * @param map the map to be decorated
	 */
	public OrderDecoratingMap(Map<K,V> map) {
		// Without a given map, re-sorting stays off until setComparator enables it. A given map
		// starts enabled. Then the next indexed access after a change rebuilds the order from the
		// map's key iteration order, sorted by the comparator if one is set.
		if (map == null) {
			map = new HashMap<K,V>();
			_state.setEnabled(false);
		}
		
		_map = map;
		_ordering = new LinkedList<K>(map.keySet());
		_modifiedCount = 0;
	}

	/**
	 * Instantiates a new order decorating map.
	 */
	public OrderDecoratingMap() {
		this(null);
	}

	public OrderDecoratingMap(int initialCapacity) {
		this(new HashMap<K, V>(initialCapacity));
		// Enabled again by the delegated constructor, so it is switched off here afterwards.
		_state.setEnabled(false);
	}

	/**
	 * Gets an OrderDecoratingMap based on the given map.
	 * @param map the map
	 * @return an OrderDecoratingMap based on the given map.
	 */
	public static <T,U> OrderDecoratingMap<T,U> on(Map<T,U> map) {
		return new OrderDecoratingMap<T,U>(map);
	}

	/**
	 * Sets the comparator used to perform ordering.
	 * Once the comparator is set all new, removed and assigned elements will preserve this order.<br>
	 * Elements whose keys are part of the map but not part of the order (i.e. added directly to the map),
	 * each reset operation (automatically after canges on the OrderDecoratingMap or by explicitly calling
	 * {@link #reset()}) will also sort those elements into the order.
	 * The order default is insertion order.
	 * @param comparator the new comparator
	 */
	public void setComparator(final KeyValueComparator<K,V> comparator) {
		// Values are read from _map at compare time. The order therefore depends on the values as
		// they are when reset runs.
		_comparator = new Comparator<K>() {
			public int compare(K k1, K k2) {
				V v1 = _map.get(k1);
				V v2 = _map.get(k2);
				return comparator.compare(k1, v1, k2, v2);
			}
		};
		// setEnabled also marks the state dirty, so the next indexed access sorts.
		_state.setEnabled(true);
	}

	public void clear() {
		synchronized (_state) {
			_map.clear();
			_ordering.clear();
			_state.beClean();
			_modifiedCount++;
		}
	}

	/**
	 * This method explicitly forces a re-sort of the underlying order.
	 * However this method is implicitly called on access after any operation which changes the order, while iterating will throw a concurrent modification exception in this case.
	 * This method and each operation which changes the order will also incorporate keys that are in the map but not in the order, i.e. directly added to the map. 
	 */
	public void reset() {
		// Rebuilding from _map also picks up keys added directly to the map and drops keys removed
		// directly from it.
		synchronized (_state) {
			_ordering.clear();
			_ordering.addAll(_map.keySet());
			
			if(_comparator != null) {
				Collections.sort(_ordering, _comparator);
			}

			_state.beClean();
			_modifiedCount++;
		}
	}

	public boolean containsKey(Object key) {
		return _map.containsKey(key);
	}

	public boolean containsValue(Object value) {
		return _map.containsValue(value);
	}

	public V get(Object key) {
		return _map.get(key);
	}

	public Entry<K,V> get(int index) throws IndexOutOfBoundsException {
		_state.ensureClean();
		return new DelegatingEntry(_ordering.get(index));
	}

	/**
	 * @see OrderedMap#getFirst()
	 */
	public Entry<K,V> getFirst() throws NoSuchElementException {
		try {
			return get(0);
		} catch (IndexOutOfBoundsException e) {
			throw new NoSuchElementException(e.getMessage());
		}
	}

	/**
	 * @see OrderedMap#getLast()
	 */
	public Entry<K,V> getLast() throws NoSuchElementException {
		try {
			return get(_map.size() - 1);
		} catch (IndexOutOfBoundsException e) {
			throw new NoSuchElementException(e.getMessage());
		}
	}

	/**
	 * @see OrderedMap#getKey(int)
	 */
	public K getKey(int index) throws IndexOutOfBoundsException {
		return get(index).getKey();
	}

	/**
	 * @see OrderedMap#getValue(int)
	 */
	public V getValue(int index) throws IndexOutOfBoundsException {
		return get(index).getValue();
	}

	/**
	 * @see OrderedMap#indexOf(java.lang.Object)
	 */
	public int indexOf(K key) {
		_state.ensureClean();
		return _ordering.indexOf(key);
	}

	public boolean isEmpty() {
		return _map.isEmpty();
	}

	public V put(K key, V value) {
		// An existing key is passed its own index and keeps its position. A new key gets -1 and is
		// appended.
		return put(_ordering.indexOf(key), key, value);
	}
	
	/**
	 * This operation does not only put the value in the underlying map but also sets the position according to the given index.
	 * 
	 * @see OrderedMap#put(int, Object, Object)
	 */
	@SuppressWarnings("unchecked")
	public V put(int index, K key, V value) throws IndexOutOfBoundsException {
		V oldValue;
		
		synchronized (_state) {			
			int oldIndex = _ordering.indexOf(key);
			oldValue = _map.get(key);
			
			if(index == -1 || index >= _ordering.size()) { /* -1 happens because put(Key,Value) passes -1 for keys not yet in the order */				
				_ordering.add(key);
			} else {
				// The key previously at this index is displaced and its mapping removed. For
				// example, [a,b,c] with put(1,x,v) gives [a,x,c] and drops b.
				K oldKey = _ordering.set(index, key);
				
				if(!key.equals(oldKey)) {
					//remove the oldKey zombie value, but dont return it value.
					_map.remove(oldKey);
				}
			}
			
			// The moved key still sits at its old slot as well. For example, [a,b,c] with
			// put(0,c,v) first gives [c,b,c] with a removed, then [c,b].
			if(oldIndex >=0 && oldIndex != index) {
				_ordering.remove(oldIndex);
			}
			
			putAndMark(key, value);
		}
		
		return oldValue;
	}

	/**
	 * This operation does not only put the value in the underlying map but also adds the key to the order according to the given index.
	 * 
	 * @see de.galbevo.common.util.OrderedMap#add(int, Object, Object)
	 */
	@SuppressWarnings("unchecked")
	public int add(int index, K key, V value) throws IndexOutOfBoundsException {
		if(index < 0) {
			throw new IndexOutOfBoundsException();
		}
		
		synchronized (_state) {			
			int oldIndex = _ordering.indexOf(key);
			
			// Inserting shifts later entries. For example, [a,b,c] with add(0,c) gives [c,a,b,c];
			// the old slot becomes 3 and is removed, giving [c,a,b].
			if(oldIndex != index) {
				_ordering.add(index, key);
				
				if(oldIndex > index) {
					oldIndex++;
				}
				
				if(oldIndex >= 0) {
					_ordering.remove(oldIndex);
				}
			}
			
			putAndMark(key, value);
			// A key that was not present yields -1.
			return oldIndex < 0 ? -1 : oldIndex;
		}
	}
	
   private V putAndMark(K key, V value) {
      final V oldValue = _map.put(key, value);
      // Every put fails running iterators and marks the order for re-sorting.
      _modifiedCount++;
      _state.beDirty();
      return oldValue;
   }

   public int addFirst(K key, V value) {
		return add(0,key,value);
	}

	public int addLast(K key, V value) {
		return add(_ordering.size(),key,value);
	}
	
	public void putAll(Map<? extends K, ? extends V> t) {
		for (Entry<? extends K,? extends V> entry : t.entrySet()) {
			put(entry.getKey(),entry.getValue());
		}
	}

	public V remove(Object key) {
		synchronized (_state) {			
			_state.ensureClean();
			return remove(_ordering.indexOf(key));
		}
	}

	public V remove(int index) {
		// An out-of-range index, including the -1 that remove(Object) passes for an absent key,
		// returns null and changes nothing.
		_state.ensureClean();
		if ((index < 0) || (index >= size()))
			return null;
		
		synchronized (_state) {
			_modifiedCount++;
			return _map.remove(_ordering.remove(index));
		}
	}

	public int size() {
		return _map.size();
	}

	public Set<Entry<K,V>> entrySet() {
		return new EntryView();
	}

	public Set<K> keySet() {
		return new KeyView();
	}

	public List<K> keys() {
	   return new KeyView();
	}

   public List<V> values() {
	   return new ValueView();
	}
	
	/**
	 * While disabled, beDirty, beClean and ensureClean do nothing, so the order is never rebuilt
	 * implicitly.
	 */
	private class State {
		private boolean dirty = false;
		private boolean enabled = true;
		
		void beDirty() {
			synchronized (this) {
				if(enabled) {					
					dirty = true;
				}
			}
		}
		
		void beClean() {
			synchronized (this) {
				if(enabled) {					
					dirty = false;
				}
			}
		}
		
		void ensureClean() {
			synchronized (this) {
				if(enabled) {					
					if (dirty) {
						reset();
					}
				}
			}
		}

		void setEnabled(final boolean enabled) {
			synchronized (this) {
				this.enabled = enabled;
				// When disabling, this call is a no-op because enabled is already false.
				beDirty();
			}
		}
	}
	
   private class EntryView extends AbstractSet<Entry<K,V>> {
      public Iterator<Entry<K,V>> iterator() {
         return new EntryIterator();
      }

		@SuppressWarnings("unchecked")
		public boolean contains(Object o) {
			if (!(o instanceof Map.Entry)) return false;
			Entry<?, ?> e = (Entry)o;
			if (!_map.containsKey(e.getKey())) return false;
			Entry<?, ?> candidate = new DelegatingEntry((K) e.getKey());
			return candidate.equals(e);
		}

		public boolean remove(Object o) {
			return (o instanceof Entry) && (OrderDecoratingMap.this.remove(((Entry<?, ?>) o).getKey()) != null);
		}

		public int size() {
			return OrderDecoratingMap.this.size();
		}

		public void clear() {
			OrderDecoratingMap.this.clear();
		}
		
	}
	
   private class KeyView extends java.util.AbstractList<K> implements Set<K> {
      public Iterator<K> iterator() {
         return new KeyIterator();
      }

		public int size() {
			return OrderDecoratingMap.this.size();
		}

		public boolean contains(Object o) {
			return OrderDecoratingMap.this.containsKey(o);
		}

		public boolean remove(Object o) {
			return OrderDecoratingMap.this.remove(o) != null;
		}
		
		public void clear() {
			OrderDecoratingMap.this.clear();
		}

		@Override
		public K get(final int i) {
			return OrderDecoratingMap.this.getKey(i);
		}

		@Override
		public Spliterator<K> spliterator() {
			// Set and List both supply a default spliterator, so one must be chosen. Throwing here
			// means stream() on this view fails with UnsupportedOperationException.
			throw new UnsupportedOperationException();
		}
	}

	private class ValueView extends java.util.AbstractList<V> {
		public Iterator<V> iterator() {
			return new ValueIterator();
		}

		public int size() {
			return OrderDecoratingMap.this.size();
		}

		public boolean contains(Object o) {
			return OrderDecoratingMap.this.containsValue(o);
		}

		public void clear() {
			OrderDecoratingMap.this.clear();
		}

		@Override
		public V get(final int i) {
			return OrderDecoratingMap.this.getValue(i);
		}
	}

	/**
	 * Reads and writes go through to _map by key. setValue neither counts as a modification nor
	 * marks the order for re-sorting.
	 */
	protected class DelegatingEntry implements Entry<K,V> {
		private final K _key;

		public DelegatingEntry(K key) {
			_key = key;
		}

		public K getKey() {
			return _key;
		}

		public V getValue() {
			return _map.get(_key);
		}

		public V setValue(V value) {
			return _map.put(_key, value);
		}

		/**
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object obj) {
			if (!(obj instanceof Map.Entry)) return false;
	            Entry<?,?> other = (Entry<?,?>) obj;
			Object myKey = getKey();
			Object otherKey = other.getKey();
			if (myKey == otherKey || (myKey != null && myKey.equals(otherKey))) {
				Object myValue = getValue();
				Object otherValue = other.getValue();
				return myValue == otherValue || (myValue != null && myValue.equals(otherValue));
			}
			return false;
		}

		/**
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode() {
			V value = getValue();
			return (_key == null ? 0 : _key.hashCode()) ^ (value == null ? 0 : value.hashCode());
		}
		
	}
	
   protected abstract class OrderedMapIterator<N> implements Iterator<N> {
		private int _expectedModifiedCount;
		private int _index;

		OrderedMapIterator() {
			// The iterator sorts first and then records the count. Any later change made through
			// the map fails next() and remove(), but not hasNext().
			_state.ensureClean();
			_expectedModifiedCount = _modifiedCount;
			_index = 0;
		}

      @Override
		public boolean hasNext() {
			return _index < _ordering.size();
		}
		
		Entry<K,V> nextEntry() {
			if (_modifiedCount != _expectedModifiedCount) throw new ConcurrentModificationException();

			try {
				return new DelegatingEntry(_ordering.get(_index++));
			} catch(IndexOutOfBoundsException e) {
				// The case of iterating after removal of the current element at the end of the list
				throw new NoSuchElementException("");
			}
		}

      @Override
		public void remove() {
			if (_modifiedCount != _expectedModifiedCount) throw new ConcurrentModificationException();

			// This steps back to the last returned key. Before the first next(), get(-1) throws,
			// and the finally block replaces that with IllegalStateException.
			Object key = null;
			try {
				_index--;
				key = _ordering.get(_index);
			} finally {
				if (key == null) {
					throw new IllegalStateException();
				}
			}

			OrderDecoratingMap.this.remove(key);
			// This resynchronizes with the removal just made. _index already points at the
			// following key.
			_expectedModifiedCount = _modifiedCount;
		}
	}

   protected class EntryIterator extends OrderedMapIterator<Entry<K, V>> {
      @Override
      public Entry<K, V> next() {
         return nextEntry();
      }
   }

   protected class KeyIterator extends OrderedMapIterator<K> {
      @Override
      public K next() {
         return nextEntry().getKey();
      }
   }

   protected class ValueIterator extends OrderedMapIterator<V> {
      @Override
      public V next() {
         return nextEntry().getValue();
      }
   }
}
