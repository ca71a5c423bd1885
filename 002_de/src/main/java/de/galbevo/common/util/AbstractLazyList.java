package de.galbevo.common.util;

import de.galbevo.common.Null;
import de.galbevo.common.base.Logging;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Abstraktes verzögertes Listen-Modell, bei dem nur die Ids initial geladen sind.
 *
 * @param <I>
 *          ID-Typ des Datenobjektes
 * @param <E>
 *          Datenobjekt-Typ
 *
 */
public abstract class AbstractLazyList<I, E> extends AbstractList<E> {
  private static final int DEFAULT_BLOCK_SIZE = 10;
  /**
   * Marks cached null elements, so that a stored null is told apart from "not loaded".
   */
  private static final Object NULL = Null.INSTANCE;

  private final int _blockSize;
  private final ArrayList<I> _ids;

  private final Cache<I, Object> _elements;

  private final Class<E> _type;

  /**
   * Konstruktor
   *
   * @param ids
   *          Id's
   */
  protected AbstractLazyList(final I[] ids) {
    this(ids, DEFAULT_BLOCK_SIZE);
  }

  /**
   * Konstruktor
   *
   * @param ids
   *          Id's
   * @param blockSize
   *          Blockgröße
   */
  protected AbstractLazyList(final I[] ids, final int blockSize) {
    this(Arrays.asList(ids), blockSize);
  }

  /**
   * Konstruktor
   *
   * @param ids
   *          Id's
   */
  protected AbstractLazyList(final Collection<I> ids) {
    this(ids, DEFAULT_BLOCK_SIZE);
  }

  /**
   * Konstruktor
   *
   * @param ids
   *          Id's
   * @param blockSize
   *          Blockgröße
   */
  protected AbstractLazyList(final Collection<I> ids, final int blockSize) {
    this(ids, blockSize, null);
  }

  /**
   * Konstruktor
   *
   * @param ids
   *          Id's
   * @param type
   *          Datenobjekt-Typ, {@code null} ermittelt ihn aus der Unterklasse
   */
  protected AbstractLazyList(final Collection<I> ids, final Class<E> type) {
    this(ids, DEFAULT_BLOCK_SIZE, type);
  }

  /**
   * Konstruktor
   *
   * @param ids
   *          Id's
   * @param blockSize
   *          Blockgröße
   * @param type
   *          Datenobjekt-Typ, {@code null} ermittelt ihn aus der Unterklasse
   */
  protected AbstractLazyList(final Collection<I> ids, final int blockSize, final Class<E> type) {
    // Anything below 1 would stop loadIndex from ever filling a block.
    if (blockSize < 1) { throw new IllegalArgumentException("block size must be at least 1: " + blockSize); }

    _type = type != null ? type : determineType();

    _blockSize = blockSize;
    // The ids are copied, so later changes to the caller's collection do not reach this list.
    _ids = new ArrayList<I>(ids);

    // Soft entries may be dropped under memory pressure, so an element may be fetched again.
    _elements = Cache.Factory.create(CacheType.SOFT);
  }

    @SuppressWarnings({"SuspiciousMethodCalls", "unchecked"})
    private Class<E> determineType() {
    Class<?> clasz = getClass();
    do {
      // resolve generic parameter
      Type t = clasz.getGenericSuperclass();

      if (t instanceof ParameterizedType) {
        final ParameterizedType type = (ParameterizedType) t;

        if (type.getRawType() == AbstractLazyList.class) {
          final Type[] actualTypes = type.getActualTypeArguments();
          // Index 1 is E in AbstractLazyList<I, E>. A type variable gives null, which makes
          // indexOf fall back to scanning elements.
          final Type argumentType = actualTypes[1];

          if (argumentType instanceof Class) {
            return (Class<E>) argumentType;
          }
          else if (argumentType instanceof ParameterizedType) {
            return (Class<E>) ((ParameterizedType) argumentType).getRawType();
          }
          else {
            return null;
          }
        }
      }

      clasz = clasz.getSuperclass();
    }
    while (clasz != Object.class);

    return null;
  }

  @Override
  public void clear() {
    _ids.clear();
    _elements.clear();
  }

    @Override
    public boolean contains(Object o) {
        return indexOf(o) >= 0;
    }

    @Override
    public int indexOf(Object o) {
    if (o == null) {
      // Null elements are stored as null ids, so a lookup of null searches for a null id.
      return _ids.indexOf(null);
    }

    if (_type == null) {
      // Without a known E, the inherited scan calls get, which may load every element.
      return super.indexOf(o);
    }

    if (_type.isAssignableFrom(o.getClass())) {
      // Matches by id, so any element with the same id counts as present even if the objects are
      // not equal.
      return indexOfId(getId(_type.cast(o)));
    }

    return -1;
  }

  @Override
  public int lastIndexOf(Object o) {
    if (o == null) {
      return _ids.lastIndexOf(null);
    }

    if (_type == null) {
      return super.lastIndexOf(o);
    }

    if (_type.isAssignableFrom(o.getClass())) {
      return lastIndexOfId(getId(_type.cast(o)));
    }

    return -1;
  }

  public int indexOfId(final I id) {
    return _ids.indexOf(id);
  }

  public int lastIndexOfId(final I id) {
    return _ids.lastIndexOf(id);
  }

  /**
   * Liefert die Id des Eintrags an einem bestimmten Index
   *
   * @param index
   *          Index
   * @return Id
   */
  public I getId(final int index) {
    return _ids.get(index);
  }

  @Override
  public E get(final int index) {
    Object result = getIfFetched(index);

    if (result == null) {
      result = loadIndex(index);
    }

    return unmaskNull(result);
  }

    private Object loadIndex(final int index) {
    // laden
    // ---

    // sammle ids welche noch nicht geladen sind
    // ... zunächst ab der Startposition nach hinten, danach ggf. fehlende vor der Startposition ergänzen

    final ArrayList<I> idsToFetch = new ArrayList<I>(Math.min(_ids.size(), _blockSize));

    // The window is centred. With a block size of 10 and index 23, collection starts at 18.
    final int startIndex = Math.max(0, index - (_blockSize / 2));

    // zunächst noch fehlende Ids ab der Startposition sammeln (auch die vor index!)
    for (int i = startIndex; i < _ids.size(); i++) {
      // The requested index is always included, even if it already counts as fetched.
      if ((i == index) || (getIfFetched(i) == null)) {
        idsToFetch.add(_ids.get(i));

        if (idsToFetch.size() == _blockSize) {
          break;
        }
      }
    }

    // Near the end of the list, the block is filled from ids before the window, going backwards.
    if (idsToFetch.size() < _blockSize) {
      // ... wir müssen weitere Ids (vor der startposition sammeln)
      for (int i = startIndex - 1; i >= 0; i--) {
        if (getIfFetched(i) == null) {
          idsToFetch.add(_ids.get(i));

          if (idsToFetch.size() == _blockSize) {
            break;
          }
        }
      }
    }

    final E[] block = fetch(idsToFetch);

    // Throws unless fetch returns exactly one element per id, in the same order.
    checkLoadingContract(idsToFetch, block);

    // store elements
    for (int i = 0; i < block.length; i++) {
      final I id = idsToFetch.get(i);
      final E e = block[i];

      _elements.set(id, maskNull(e));
    }


    final I idAtIndex = _ids.get(index);
    // The result can be null if the soft cache drops the entry straight away; get then passes null
    // through unmaskNull.
    return _elements.get(idAtIndex);
  }

    /**
     * Unmask null.
     *
     * @param instance
     *          Instanz
     * @return Instanz
     */
    @SuppressWarnings("unchecked")
    private E unmaskNull(final Object instance) {
      if (NULL.equals(instance)) {
        return null;
      }
      return (E) instance;
    }

  /**
   * Mask null, um fehlende Werte darzustellen
   * ... wir cachen null dann in unseren Caches
   *
   * @param instance
   *          Instanz
   * @return Instanz
   */
  private Object maskNull(final Object instance) {
    if (instance == null) {
      return NULL;
    }
    return instance;
  }

  private void checkLoadingContract(final ArrayList<I> idsToFetch, final E[] block) {
    if (idsToFetch.size() != block.length) {
      if (Logging.isWarnEnabled(AbstractLazyList.class)) {
        if (block.length == 0) {
          Logging.logWarning("failed to load ids " + idsToFetch + ", loaded {}", AbstractLazyList.class);
        }
        else {
          final ArrayList<I> loadedIDs = new ArrayList<I>(block.length);

          for (E e : block) {
            if (e != null) {
              loadedIDs.add(getId(e));
            }
          }

          Logging.logWarning("failed to load ids " + idsToFetch + ", loaded " + loadedIDs, AbstractLazyList.class);
        }
      }

      // A count mismatch is reported as a concurrent change, even after the ids were logged.
      throw new ConcurrentModificationException("Element count mismatch! (ids=" + idsToFetch.size() + ", elements=" + block.length + ") [get(int) failed]");
    }
  }

  private Object getIfFetched(final int index) {
    final I id = _ids.get(index);

    // A null id always means a null element, without any fetch.
    if (id == null) {
      return NULL;
    }

    // emulate contract of value cache
    // ---
    // 1st: from fetched elements..
    Object result = _elements.get(id);

    if (result != null) {
      return result;
    }

    // 2nd: from cache
    result = getIfCached(id);

    // A hit from the external cache is copied into the local cache for later gets.
    if (result != null) {
      _elements.set(id, result);
    }

    return result;
  }

  @Override
  public E set(final int index, final E element) {
    // Loading the old value first means set can trigger a fetch.
    modCount++;
    final E old = get(index);

    if (element == null) {
      final I oldId = _ids.get(index);

      _ids.set(index, null);

      if (oldId != null) {
        _elements.remove(oldId);
      }
    }
    else {
      final I id = getId(element);

      _ids.set(index, id);
      // The id is taken from the element, so setting can change which id sits at the index.
      _elements.set(id, element);
    }

    return old;
  }

  /**
   * Fügt die Entität an einem bestimmten Index ein
   *
   * @param index
   *          Index
   * @param element
   *          Element
   */
  @Override
  public void add(final int index, final E element) {
    modCount++;

    if (element == null) {
      _ids.add(index, null);
    }
    else {
      final I id = getId(element);

      _ids.add(index, id);
      _elements.set(id, element);
    }
  }

  /**
   * Fügt ein bestimmte Id an einem bestimmten Index ein
   *
   * @param index
   *          Index
   * @param id
   *          ID
   */
  public void addId(final int index, final I id) {
    modCount++;

    // Only the id is stored; the element is fetched on first access.
    _ids.add(index, id);
  }

  public void addIds(final Collection<I> ids) {
    modCount++;

    _ids.addAll(ids);
  }

  @Override
  public E remove(final int index) {
    // The element is loaded before removal so it can be returned.
    final E old = get(index);

    removeOnly(index);

    return old;
  }

  @Override
  public boolean remove(final Object o) {
    final int i = indexOf(o);

    if (i == -1) {
      return false;
    }

    removeOnly(i);

    return true;
  }

  @Override
  public int size() {
    return _ids.size();
  }

  public int getBlockSize() {
    return _blockSize;
  }

  protected void removeOnly(final int index) {
    modCount++;

    final I id = _ids.remove(index);

    if (id != null) {
      // Removing the cached entry affects any other index that holds the same id.
      _elements.remove(id);
    }
  }

  /**
   * Muss von jeder Implementierung überschrieben werden und lädt die Elemente für
   * die beigefügten Ids
   *
   * @param ids
   *          Ids
   * @return Elemente
   */
  protected abstract E[] fetch(final List<I> ids);

  /**
   * Liefert Objekt ID anhand des Objektes selbst
   *
   * @param element
   *          Element
   * @return ID
   */
  protected abstract I getId(final E element);

  /**
   * Liefert ein bereits anderweitig gecachtes Element, damit es nicht geladen werden muss.
   *
   * @param id
   *          Id
   * @return Das Element oder {@code null}, falls es nicht gecached ist
   */
  protected E getIfCached(@SuppressWarnings("unused") final I id) {
    return null;
  }
}
