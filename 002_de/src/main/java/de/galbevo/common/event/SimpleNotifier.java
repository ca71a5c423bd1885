package de.galbevo.common.event;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.Visitor;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.EventListener;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Notifies listeners that are held via {@link WeakReference WeakReferences}.
 */
public class SimpleNotifier<L extends EventListener, E> {
  /**
   * Listeners are held only weakly, so one reachable from nowhere else is collected and silently
   * dropped. Callers must keep a strong reference.
   */
  private final Object _source;
  final Notifyable<L, E> _notifyable;

  /**
   * Created lazily by getReferences, so null means no listener was ever added. The concurrent
   * queue allows removal during iteration without ConcurrentModificationException.
   */
  private ConcurrentLinkedQueue<Weak<L>> _listeners;

  //============= Constructors =============
  /**
   * @param source any object
   * @param notifyable specify any implementation of {@link Notifyable}, or use {@link #on(Object, Notifyable)}
   */
  public SimpleNotifier(final Object source, Notifyable<L, E> notifyable) {
    _source = source;
    _notifyable = notifyable;
  }

  /**
   * Shortcut for creating new SimpleNotifiers.
   */
  public static <T extends EventListener, U> SimpleNotifier<T, U> on(final Object source, Notifyable<T, U> notifyable) {
    return new SimpleNotifier<T, U>(source, notifyable);
  }

  //============= Getters and Setters =============
  /**
   * @return the object that was passed to the constructor
   */
  public Object getSource() {
    return _source;
  }

  public boolean hasReferences() {
    return _listeners != null && !_listeners.isEmpty();
  }

  /**
   * Returns a list of {@link WeakReference WeakReferences} to the registered listeners.
   * Rarely useful to client code.
   */
  public Collection<Weak<L>> getReferences() {
    if (_listeners == null) {
      _listeners = new ConcurrentLinkedQueue<Weak<L>>();
    }
    return _listeners;
  }

  //============= Public Methods =============
  public void visitAll(Visitor<L, ?> visitor) {
    if (!hasReferences()) return;
    // A Weak with a null referent marks the end of this pass. Listeners added during the visit sit
    // behind it and are not visited, and iteration stops once this call removes its own marker.
    Weak<L> pill = new Weak<L>(null);
    getReferences().add(pill);  // to guarantee termination

    Iterator<Weak<L>> iWeak = getReferences().iterator();
    while (iWeak.hasNext()) {
      Weak<L> weak = iWeak.next();
      L listener = weak.get();

      if (listener == null) {
        // weak listener has been garbage collected
        final boolean isMyPill = weak == pill;
        // Markers of other concurrent visits are skipped so those visits still find theirs.
        // Collected listeners are removed.
        if (weak.isPill() && !isMyPill) {
          // not my pill
          // TODO if pill survives this iteration, remove it!
          continue;
        }
        iWeak.remove();
        if (isMyPill) break;
      }
      else {
        visitor.visit(listener);
      }
    }
  }

  public final void addListener(L listener) {
    final Weak<L> weak = new Weak<L>(listener);
    // Equality compares referents, so the same listener is held at most once.
    if (!getReferences().contains(weak)) {
      getReferences().add(weak);
    }
  }

  public final void removeListener(L listener) {
    // A fresh Weak finds the stored entry because equality compares referents.
    getReferences().remove(new Weak<L>(listener));
  }

  public final void clear() {
    getReferences().clear();
  }

  public void notifyListeners(final E event) {
    // Null events are never delivered.
    if (!hasReferences() || event == null) return;

    visitAll(new Visitor<L, Void>() {
      @Override
      public Void visit(L element) {
        _notifyable.notify(element, event);
        return null;
      }
    });
  }

  //================== Inner Classes ==================
  private static class Weak<T> extends WeakReference<T> {
    private final int _hashCode;
    private final boolean _pill;

    public Weak(T referent) {
      super(referent);
      // The hash is fixed at construction so it stays stable after the referent is collected.
      _hashCode = HashCodeBuilder.hash(23, referent);
      // Only a null referent makes a pill. A collected listener also returns null from get() but
      // is not one.
      _pill = referent == null;
    }

    public boolean isPill() {
      return _pill;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj instanceof SimpleNotifier.Weak) {
        final Weak<?> other = (Weak<?>) obj;
        return Objects.equal(this.get(), other.get());
      }
      return false;
    }

    @Override
    public int hashCode() {
      return _hashCode;
    }
  }
}
