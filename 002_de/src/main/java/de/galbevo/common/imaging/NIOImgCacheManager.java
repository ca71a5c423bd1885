package de.galbevo.common.imaging;

import de.galbevo.common.util.ConcurrentHashSet;

import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

@findbugs.SuppressWarnings("SE_BAD_FIELD")
enum NIOImgCacheManager {
   INSTANCE;

   private final ExecutorService _executorService; //single daemon thread taken from the factory below
   private final transient Collection<Entry> _entries = new ConcurrentHashSet<>();
   /**
    * Set by disposal and by findAvailableEntry; while false, _requestBuffer skips the search for
    * reusable entries. It is never reset to false.
    */
   private boolean _hasDisposedEntries = false;

   NIOImgCacheManager() {
      _executorService = Executors.newSingleThreadExecutor(new NIOBufferDisposerThreadFactory());
   }

   /**
    * Dispose the resources of the given object
    *
    * @param owner owner
    */
   public static synchronized void dispose(final Object owner) {
      INSTANCE._dispose(owner);
   }

   /**
    * Returns a buffer with the requested size.
    * If the buffer of a disposed entry with a fitting capacity is available it will be reused,
    * otherwise a new buffer will be allocated.
    *
    * @param requestor requestor
    * @param size size
    * @return allocated buffer
    */
   public static ByteBuffer requestBuffer(final Object requestor, final int size) {
      return INSTANCE._requestBuffer(requestor, size);
   }

   /**
    * Adds an entry to the local list
    *
    * @param entry entry
    */
   private void addEntry(final Entry entry) {
      _entries.add(entry);
   }

   /**
    * Dispose the resources of the given object
    *
    * @param owner object
    */
   public void _dispose(final Object owner) {
      // Disposal runs on the single disposer thread, so callers return at once and disposals run
      // one after another in submission order.
      _executorService.execute(new Runnable() {
         @Override
         public void run() {
            final Entry entry = entryFor(owner);
            if (entry != null) {
               // The buffer is not freed here; compact() clears it and removes the entry if no
               // other owner has taken it over meanwhile.
               entry._owner = null; // drop the owner reference, so the entry counts as unused and may be reused in the requestBuffer method
               _hasDisposedEntries = true;
            }
            compact();
         }
      });
   }

   /**
    * Compacts the buffers, This will remove all file positions not used anymore.
    */
   @findbugs.SuppressWarnings("ResultOfMethodCallIgnored")
   private synchronized void compact() {
      // Removing while iterating relies on the concurrent set's iterator tolerating changes;
      // entries whose owner is still reachable are kept.
      for (final Entry entry : _entries) {
         if (entry.isInUse()) {
            continue; // buffer is still in use, skip here...
         }
         final MappedByteBuffer buffer = entry.getPos().getBuffer();
         if (buffer != null) {
            clearByteBuffer(buffer);
         }

         // remove the dead entry and dispose
         _entries.remove(entry);
         entry.dispose();
      }
   }

   /**
    * Searches for a given object and returns the entry containing it
    *
    * @param req object to be searched for
    * @return entry of the given object. Null if not found
    */
   private Entry entryFor(final Object req) {
      // Works on a snapshot, so entries added or removed by other threads during the scan are not
      // seen.
      final Entry[] entries = _entries.toArray(new Entry[_entries.size()]);
      //iterate over all entries (from the back to front) and check if the entry is bound to the given object
      for (int i = entries.length - 1; i >= 0; i--) {
         // Identity comparison: an owner that is equal but not the same object is not found.
         // Scanning from the back returns the last match the array yields.
         if (entries[i].getOwner() == req) {
            return entries[i];
         }
      }
      return null;
   }

   /**
    * Returns an array (the method makes a copy of the local list) with all entries of the local list
    *
    * @return array with all entries of the local list
    */
   private Entry[] getEntries() {
      return _entries.toArray(new Entry[_entries.size()]);
   }

   /**
    * Clear the given byte buffer, after this it will be reused
    *
    * @param buf byte buffer
    */
   @findbugs.SuppressWarnings({"BC_UNCONFIRMED_CAST", "DE_MIGHT_IGNORE"})
   private static void clearByteBuffer(final ByteBuffer buf) {
      // clear() resets position and limit to the capacity, so callers set a smaller limit after
      // this call.
      buf.clear();
      // force() exists only on MappedByteBuffer; the cast fails for a direct buffer that is not
      // mapped, and that exception, like any other, is swallowed. In that case rewind() is skipped
      // too.
      try {
         ((MappedByteBuffer) buf).force();
         buf.rewind();
      } catch (final Exception e) {
         // ignored
      }
   }

   /**
    * Next free offset for a new entry; it grows by each new size and never shrinks, and reused
    * entries keep their own start.
    */
   private long _pos = 0;

   /**
    * Returns a buffer with the requested size.
    * If the buffer of a disposed entry with a fitting capacity is available it will be reused,
    * otherwise a new buffer will be allocated.
    *
    * @param requestor requestor
    * @param size size
    * @return allocated buffer
    */
   private synchronized ByteBuffer _requestBuffer(final Object requestor, final int size) {

      // A null requestor would make the entry look unused at once, since its weak reference could
      // never hold anything.
      if (requestor == null) {
         throw new NullPointerException("Requesting object is null");
      }

      if (size <= 0) {
         throw new IllegalArgumentException("Illegal buffer size " + size);
      }

      //try to find an buffer associated with an object that is not requesting anymore
      final Entry entry = _hasDisposedEntries ? findAvailableEntry(size) : null;

      //reuse previous buffer or create a new one.
      ByteBuffer buf = null;
      FilePosition pos = null;
      if (entry != null) {
         pos = entry._pos;
         buf = pos.getBuffer();
         if (buf != null) {
            clearByteBuffer(buf);
            buf.limit(size);
         }
      }

      // Reused entries keep their original start; new ones get the current end offset. Example:
      // with _pos at 100 and size 50, the new entry starts at 100 and _pos becomes 150.
      final long start = pos == null ? _pos : pos.getStart();

      // Also reached when a reusable entry was found but its weakly held buffer has been
      // collected; a fresh buffer is then attached to the old position.
      if (buf == null) {
         buf = ByteBuffer.allocateDirect(size);
         buf.order(ByteOrder.nativeOrder());
         if (pos != null) {
            //buffer will be reused later
            buf.limit(size);
            clearByteBuffer(buf);
         }
      }

      // create a new position with weakref to buffer and link it to the new Entry
      if (pos == null) {
         pos = new FilePosition(start, size, buf);
         final Entry newEntry = new Entry(requestor, pos);
         addEntry(newEntry);
         // Only new entries advance the offset; reusing an entry leaves _pos unchanged.
         _pos += size;
      } else {
         //reuse old entry
         entry.reuse(size, requestor, buf);
      }
      return buf;
   }

   /**
    * Look for an buffer associated with an object that is not in use anymore (weak ref)
    *
    * @param size buffer size to look for
    * @return buffer
    */
   @findbugs.SuppressWarnings("NS_NON_SHORT_CIRCUIT")
   private Entry findAvailableEntry(final int size) {

      // sort entries by size, so the smallest fitting entry is found first
      final Entry[] entries = getEntries();
      // Ascending by current size (not capacity), so smaller entries are tried first.
      Arrays.sort(entries, new EntryComparator());
      // Reuse is limited to capacities in [size, 2*size]. Example: for size 100, capacities 100 to
      // 200 qualify, 250 does not. Sizes above Integer.MAX_VALUE / 2 overflow here and nothing
      // matches.
      final int destSize = size * 2;
      for (final Entry e : entries) {
         final int capacity = e._pos.getCapacity();
         final boolean isInUse = e.isInUse();
         // Seeing any unused entry keeps the reuse search active for later requests.
         _hasDisposedEntries |= !isInUse;
         if (!e.isInUse() & (capacity >= size && capacity <= destSize)) {
            return e;  // not in use, reuse an entry with a capacity between size and twice the size
         }
      }
      return null;
   }

   @findbugs.SuppressWarnings("EQ_COMPARETO_USE_OBJECT_EQUALS")
   private static final class Entry implements Comparable<Entry> {
      private FilePosition _pos = null;
      /**
       * Weak, so the entry becomes reusable once the owner is garbage collected, even without an
       * explicit dispose.
       */
      private WeakReference<Object> _owner; // weak ref!!!

      /**
       * Entry constructor
       *
       * @param owner owner
       * @param pos   file pos
       */
      Entry(final Object owner, final FilePosition pos) {
         _owner = new WeakReference<Object>(owner);
         assert pos != null;
         _pos = pos;
      }

      /**
       * Returns the owner. May returns null after weak ref got cleared. This Method doesnt throw
       * and exception if the WeakRef is empty!!
       *
       * @return owner
       */
      Object getOwner() {
         return _owner != null ? _owner.get() : null;
      }

      /**
       * Returns state of weakref. If it points to an object its true oder otherwise false
       *
       * @return true if in use
       */
      boolean isInUse() {
         return getOwner() != null;
      }

      /**
       * Dispose an entry.
       */
      void dispose() {
         //dispose entry
         assert _pos != null;
         _owner = null;
      }

      /**
       * Returns the file position
       *
       * @return file position
       */
      public FilePosition getPos() {
         return _pos;
      }

      /**
       * Reuse the entry with the given params (this sets a new weak ref. to the owner for the old found entry)
       *
       * @param size   size
       * @param owner  owner
       * @param buffer buffer
       */
      void reuse(final int size, final Object owner, final ByteBuffer buffer) {
         _pos.setBuffer(buffer);
         _owner = new WeakReference<Object>(owner);
         _pos.setSize(size);
      }

      @Override
      public int compareTo(final Entry o) {
         // Orders by start offset; the long difference is cast to int and can change sign once
         // offsets are more than Integer.MAX_VALUE apart.
         return o._pos != null && // compare both not null
                 _pos != null ?
                 (int) (_pos._start - o._pos._start) :
                 o._pos == null && // one is null
                         _pos != null ?
                         Integer.MAX_VALUE :
                         o._pos != null && _pos == null ?
                                 Integer.MIN_VALUE : 0;
      }

      @Override
      public String toString() {
         final Object owner = getOwner();
         return "Entry for " + (owner == null ? "NONE" : owner.toString()) +
                 " start=" + _pos.getStart() +
                 " size=" + _pos.getSize() +
                 " capacity=" + _pos.getCapacity() + "owner=" + _owner.get();
      }

   }

   private static final class FilePosition {
      private final long _start; //start position
      private int _size; //size of the buffer
      private final int _capacity; //original size of the buffer
      /**
       * Weak reference: the manager never keeps a buffer alive by itself, so getBuffer() may
       * return null once the caller drops it.
       */
      public Reference<?> _bufferRef;

      /**
       * FilePosition constructor
       *
       * @param start start
       * @param size  size
       * @param buf   buf
       */
      FilePosition(final long start, final int size, final ByteBuffer buf) {
         _start = start;
         _size = size;
         _capacity = size;
         _bufferRef = new WeakReference<Object>(buf);
      }

      /**
       * Returns the associated buffer. This method is an accessor for the weak ref.
       *
       * @return maybe a byte buffer
       */
      MappedByteBuffer getBuffer() {
         // Throws ClassCastException if the referenced buffer is not a MappedByteBuffer.
         return _bufferRef == null ? null : (MappedByteBuffer) _bufferRef.get();
      }

      /**
       * Sets the buffer weak ref. The new buffer ref. overrides the old one.
       * This method is an accessor for the weak ref.
       *
       * @param buf buf
       */
      void setBuffer(final ByteBuffer buf) {
         final MappedByteBuffer old = getBuffer();
         // A position may only be re-pointed at the same buffer or after its old buffer was
         // collected.
         assert old == null || (old == buf);
         _bufferRef = new WeakReference<Object>(buf);
      }

      /**
       * Returns the start position
       *
       * @return start position
       */
      long getStart() {
         return _start;
      }

      /**
       * Returns the currently allocated bytes for this buffer
       *
       * @return size in bytes
       */
      int getSize() {
         return _size;
      }

      /**
       * Returns the original size (capacity) of this buffer
       *
       * @return capacity
       */
      int getCapacity() {
         return _capacity;
      }

      /**
       * Modifies the allocated size of this buffer
       *
       * @param size new size
       */
      void setSize(final int size) {
         _size = size;
      }

      @Override
      public String toString() {
         return "FilePosition{" +
                 "_start=" + _start +
                 ", _size=" + _size +
                 ", _capacity=" + _capacity +
                 ", _bufferRef=" + _bufferRef +
                 '}';
      }
   }

   private static class NIOBufferDisposerThreadFactory implements ThreadFactory {
      private static final String NAME_SUFFIX = "NIOBufferDisposer.Executor";
      private final AtomicInteger _poolNumber = new AtomicInteger(1);

      @Override
      public Thread newThread(final Runnable runnable) {
         final String namePrefix = "pool-" + _poolNumber + "-niobuffer-disposer-thread-";
         // Each thread gets its own new ThreadGroup. The counter only appears in the name and is
         // never incremented.
         final Thread thread = new Thread(new ThreadGroup("NIOBufferDisposer"), runnable, namePrefix + NAME_SUFFIX);
         // Daemon, so a pending disposal never stops the JVM from exiting.
         thread.setDaemon(true);
         return thread;
      }

      @Override
      public String toString() {
         return "NIOBufferDisposerThreadFactory{" +
                 "NAME_SUFFIX=" + NAME_SUFFIX +
                 "_poolNumber=" + _poolNumber +
                 '}';
      }
   }


   private static final class EntryComparator implements Comparator<Entry>, Serializable {

      private static final long serialVersionUID = -1L;

      @Override
      @findbugs.SuppressWarnings({"ConstantConditions", "NP_LOAD_OF_KNOWN_NULL_VALUE"})
      public int compare(final Entry o1, final Entry o2) {
         final FilePosition pos1 = o1.getPos();
         final FilePosition pos2 = o2.getPos();

         // Orders by _size; the int difference assumes sizes are non-negative, which
         // _requestBuffer enforces.
         return pos1 != null && pos2 != null ?
                 pos1._size - pos2._size :
                 pos1 != null && pos2 == null ?
                         pos1._size :
                         pos1 == null && pos2 != null ?
                                 -pos2._size : 0;
      }
   }

}
