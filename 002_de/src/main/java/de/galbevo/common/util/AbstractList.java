package de.galbevo.common.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.RandomAccess;

/**
 * Als Ableitung von {@link java.util.AbstractList} implementiert diese Klasse die wichtigsten
 * Methoden, um ein RandomAccess-fähigen Wrapper auf eine Liste zu legen.
 *
 * @param <E> Typ der den Wrapper einschränkt
 *
 */
public abstract class AbstractList<E>
  extends java.util.AbstractList<E>
  implements RandomAccess
{

  /**
   * Protected Konstruktor für Unterklassen
   */
  protected AbstractList()
  {
    super();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    // Identity-based, unlike java.util.List, so two lists with the same content are not equal.
    return System.identityHashCode(this);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object o)
  {
    return (o == this);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder();
    sb.append(getClass().getName());
    sb.append('@').append(Integer.toHexString(System.identityHashCode(this)));
    sb.append("{");
    sb.append("size").append("=").append(size());
    sb.append('}');
    return sb.toString();
  }

  /**
   * {@inheritDoc}
   *
   * Die Sublist lässt zu, dass Indexe außerhalb der aktuellen Listengröße angegeben werden.
   *
   * @see java.util.AbstractList#subList(int, int)
   */
  @Override
  public List<E> subList(int fromIndex, int toIndex)
  {
    // No bounds check. SubList clips an end beyond size lazily in getEnd.
    return new SubList<E>(this, fromIndex, toIndex);
  }

  /**
   * SubList für {@link AbstractList}
   *
   * @param <E>
   *          Ziel
   */
  protected static class SubList<E>
    extends AbstractList<E>
    implements Serializable, RandomAccess
  {
    private static final long serialVersionUID = 0L;
    private final AbstractList<E> _list;
    private final int _start;
    private int _end;
    private int _expectedModCount;

    /**
     * Erstellt eine SubList auf Basis dem Original-Listen-Objekt {@code list}
     *
     * @param list
     *          Basis der Sublist
     * @param start
     *          Index, bei dem die Liste beginnt
     * @param end
     *          Index, bei dem die Liste endet
     */
    protected SubList(AbstractList<E> list, int start, int end)
    {
      _list = list;
      _start = start;
      _end = end;
      // Only changes to the parent after creation are detected, not ones this SubList makes.
      _expectedModCount = list.modCount;
    }

    /**
     * Liefert den maximal erlaubten Index.
     *
     * @return index
     */
    private int getEnd()
    {
      int max = _list.size();
      if ((_end > max) && (_end > _start))
      {
        // The end shrinks for good once the parent is shorter, and never grows back.
        _end = max;
      }
      return _end;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int size()
    {
      return getEnd() - _start;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty()
    {
      return getEnd() <= _start;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public E get(int index)
    {
      checkForComodification();
      if (index < 0)
      {
        throw new IndexOutOfBoundsException("index=" + index);
      }
      if (index >= size())
      {
        throw new IndexOutOfBoundsException("index=" + index + ", size=" + size());
      }
      return _list.get(index + _start);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public E set(int index, E element)
    {
      checkForComodification();
      // Increments only this sublist's counter; the parent's count, which checkForComodification
      // reads, is changed only by the parent's own set.
      modCount++;
      return _list.set(index + _start, element);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void add(int index, E element)
    {
      checkForComodification();
      if ((index > size()) || (index < 0))
      {
        throw new IndexOutOfBoundsException(Integer.toString(index));
      }
      _list.add(index + _start, element);
      _expectedModCount = _list.modCount;
      modCount++;
      // Keeps the window covering the inserted element. The expected count follows the parent's
      // modCount after this change.
      _end++;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public E remove(int index)
    {
      checkForComodification();
      if ((index >= size()) || (index < 0))
      {
        throw new IndexOutOfBoundsException(Integer.toString(index));
      }
      E result = _list.remove(index + _start);
      _expectedModCount = _list.modCount;
      _end--;
      modCount++;
      return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<E> subList(int fromIndex, int toIndex)
    {
      if ((fromIndex > size()) || (fromIndex < 0))
      {
        throw new IndexOutOfBoundsException(Integer.toString(fromIndex));
      }
      // toIndex is exclusive, so a sublist reaching the end is allowed.
      if ((toIndex > size()) || (toIndex < 0))
      {
        throw new IndexOutOfBoundsException(Integer.toString(toIndex));
      }
      if (fromIndex > toIndex)
      {
        throw new IllegalArgumentException("fromIndex(" + fromIndex + ") > " +
          "toIndex(" + toIndex + ")");
      }
      // The result is based on the parent, not on this sublist.
      return _list.subList(fromIndex + _start, toIndex + _start);
    }

    /**
     * Error-Handling für nicht-synchronisierte Zugriffe.
     */
    private void checkForComodification()
    {
      if (_list.modCount != _expectedModCount)
      {
        throw new ConcurrentModificationException();
      }
    }

    /**
     * Liefert das Ersatzobjekt für die Serialisierung.
     *
     * @return Ersatzobjekt
     * @throws ObjectStreamException
     *           Fehler beim serialisieren des Objektstromes
     */
    private Object writeReplace() throws ObjectStreamException
    {
      // Serialization writes a snapshot of the elements in place of the parent reference.
      return new SerialFormSublist<E>(this);
    }
  }

  /**
   * Speichert die notwendigen Informationen einer Sublist-Instanz. Nur diese Klassen-Instanz
   * wird serialisiert.
   *
   * @param <E>
   *          Elementtyp
   */
  private static class SerialFormSublist<E> implements Serializable
  {
    private static final long serialVersionUID = 0L;
    /**
     * Transient because writeObject stores the elements by hand after defaultWriteObject.
     */
    private transient List<E> _list;

    /**
     * Erzeugt eine Serial-Instanz für eine Sublist-Instanz.
     *
     * @param list
     *          Serial Form Sublist
     */
    public SerialFormSublist(final SubList<E> list)
    {
      _list = list;
    }

    /**
     * Serialisiert eine Sublist-Instanz.
     *
     * @param out
     *          Stream
     * @throws IOException
     *           Fehler beim Schreiben
     */
    private void writeObject(final ObjectOutputStream out) throws IOException
    {
      out.defaultWriteObject();

      int size = _list.size();
      out.writeInt(size);
      SubList subList = (SubList) _list;
      List list = subList._list;
      // Reads the _end field directly, without the clipping in getEnd, so a stale end beyond the
      // parent throws here.
      int end = subList._end;
      for (int i = subList._start; i < end; i++)
      {
        out.writeObject(list.get(i));
      }
    }

    /**
     * Rekonstruiert eine Sublist-Instanz aus einem Stream.
     *
     * @param in
     *          Stream
     * @throws IOException
     *           Fehler beim Entpacken
     * @throws ClassNotFoundException
     *           Fehler beim Finden einer Java-Klasse
     */
    private void readObject(final ObjectInputStream in)
      throws IOException, ClassNotFoundException
    {
      int size = in.readInt();
      _list = new ArrayList<E>(size);
      for (int i = 0; i < size; i++)
      {
        @SuppressWarnings("unchecked")
        final E value = (E) in.readObject();
        _list.add(value);
      }
    }

    /**
     * Ersetzt die Serial-Instanz durch die deserialisierte Liste.
     *
     * @return Liste
     */
    private Object readResolve()
    {
      // Deserialization yields a plain ArrayList, not a SubList.
      return _list;
    }

    /**
     * Gleichheit zwischen zwei SerialForm-Sublist-Instanzen.
     *
     * @param o
     *          Objekt
     * @return true / false
     */
    @Override
    public boolean equals(final Object o)
    {
      return ((o instanceof SerialFormSublist) &&
        _list.equals(((SerialFormSublist) o)._list));
    }

    /**
     * HashCode der SerialForm-Sublist-Instanz.
     *
     * @return hashcode
     */
    @Override
    public int hashCode()
    {
      return _list.hashCode() + 1790723;
    }
  }
}
