package de.galbevo.firstspirit.server.module;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.common.util.Objects;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Set;

/**
 * Allows the dynamic change of the current classloader for a classloader.
 * <p>
 * All lookups are forwarded to a delegate which can be replaced dynamically; registered listeners are notified
 * about such changes.
 * </p>
 */
public final class MutableClassLoader extends ClassLoader implements Closeable {
    /**
     * The field is volatile so that a delegate swapped by setDelegate is seen by lookups on other
     * threads without locking.
     */
    private volatile ExtendedUrlClassLoader _delegate;
    /**
     * The set is concurrent so listeners can be added or removed while a notification loop is
     * iterating. WeakListener removes itself from inside that loop.
     */
    private final Set<ClassLoaderChangeListener> _listeners;

    /**
     * Creates a new mutable classloader with the given delegate.
     *
     * @param delegate ExtendedUrlClassLoader used for lookups.
     * @return MutableClassLoader created with the given parameters
     */
    public static MutableClassLoader createMutableClassLoader(final ExtendedUrlClassLoader delegate) {
        // Creating a class loader can need privileges, so construction runs privileged. That lets
        // callers without the permission still obtain one.
        return AccessController.doPrivileged(new PrivilegedAction<MutableClassLoader>() {
            @Override
            public MutableClassLoader run() {
                return new MutableClassLoader(delegate);
            }
        });
    }

    /**
     * Creates a new mutable classloader with given delegate of another classloader as parent.
     *
     * @param delegate ExtendedUrlClassLoader used for lookups
     * @param parent ClassLoader used as parent for this classloader
     * @return MutableClassLoader created with the given parameters
     */
    public static MutableClassLoader createMutableClassLoader(final ExtendedUrlClassLoader delegate,
                                                              final ClassLoader parent) {
        return AccessController.doPrivileged(new PrivilegedAction<MutableClassLoader>() {
            @Override
            public MutableClassLoader run() {
                return new MutableClassLoader(delegate, parent);
            }
        });
    }

    /**
     * Creates a new mutable classloader with the given delegate.
     *
     * @param delegate ExtendedUrlClassLoader used for lookups.
     */
    public MutableClassLoader(final ExtendedUrlClassLoader delegate) {
        // This uses the default parent. Lookups bypass the parent anyway, because loadClass goes
        // straight to the delegate.
        super();
        _delegate = delegate;
        _listeners = new ConcurrentHashSet<>();
    }

    /**
     * Keeps an delegate to another classloader and use this classloader as parent.
     *
     * @param delegate ExtendedUrlClassLoader used for lookups
     * @param parent ClassLoader used as parent for this classloader
     */
    public MutableClassLoader(final ExtendedUrlClassLoader delegate,
                              final ClassLoader parent) {
        super(parent);
        _delegate = delegate;
        _listeners = new ConcurrentHashSet<>();
    }

    /**
     * Returns the delegate used for all operations.
     *
     * @return ExtendedUrlClassLoader used as delegate for this classloader.
     */
    ExtendedUrlClassLoader getDelegate() {
        return _delegate;
    }

    /**
     * Sets the delegate used as classloader.
     * All listeners will be notified.
     *
     * @param delegate The ExtendedUrlClassLoader used for all operations.
     * @return ExtendedUrlClassLoader which was the delegate before this method was called.
     */
    ExtendedUrlClassLoader setDelegate(final ExtendedUrlClassLoader delegate) {
        return setDelegate(delegate, true);
    }

    /**
     * Sets the delegate.
     * May notify listeners about the changed classloader.
     *
     * @param delegate The ExtendedUrlClassLoader used for all operations.
     * @param informListeners Boolean set whether listeners will be informed or not.
     * @return ExtendedUrlClassLoader which was the delegate before this method was called.
     */
    ExtendedUrlClassLoader setDelegate(final ExtendedUrlClassLoader delegate, final boolean informListeners) {
        // The swap happens before listeners are notified, so listeners already see the new
        // delegate. The swap is not atomic with the read of the old value.
        ExtendedUrlClassLoader oldDelegate = _delegate;
        _delegate = delegate;
        if (informListeners) {
            for (ClassLoaderChangeListener listener : _listeners) {
                // Null entries are pruned while iterating, which the concurrent set tolerates.
                if (listener == null) {
                    _listeners.remove(listener);
                    continue;
                }
                try {
                    // A RuntimeException from one listener is logged and does not stop
                    // notification of the rest. Errors still propagate.
                    listener.classLoaderChanged();
                } catch (RuntimeException e) {
                    Logging.logError("DelegatingClassLoader.setDelegate() - " + e, e, MutableClassLoader.class);
                }
            }
        }
        return oldDelegate;
    }

    /**
     * Adds a new listener which will be notified whenever the delegate changes.
     *
     * @param listener ClassLoaderChangeListener to add.
     */
    public void addChangeListener(final ClassLoaderChangeListener listener) {
        _listeners.add(listener);
    }

    /**
     * Adds a new listener which will be notified whenever the delegate changes.
     *
     * @param listener ClassLoaderChangeListener to add.
     * @param referent Object used as weak reference for the listener. The listener will only be invoked as long as
     *                 this referent is not null. The returned weak listener itself must also be hold as strong reference
     *                 in order to prevent its weak garbage collection.
     * @return The registered weak listener.
     */
    public ClassLoaderChangeListener addChangeListener(final ClassLoaderChangeListener listener, final Object referent) {
        // The wrapper only holds the referent weakly. Once the referent is collected, the wrapper
        // drops out of the set on the next notification.
        final WeakListener wrappedListener = new WeakListener(referent, listener);
        _listeners.add(wrappedListener);
        return wrappedListener;
    }

    /**
     * Removes an already added listener which has been notified whenever the delegate changes.
     *
     * @param listener ClassLoaderChangeListener to remove.
     */
    public void removeChangeListener(final ClassLoaderChangeListener listener) {
        // Removal finds a WeakListener wrapper through its equals and hashCode, which are based on
        // the wrapped listener's hash.
        _listeners.remove(listener);
    }

    @Override
    public Class<?> loadClass(final String name) throws ClassNotFoundException {
        // Parent-first delegation is skipped completely: every class lookup goes only to the
        // current delegate.
        return _delegate.loadClass(name);
    }

    @Override
    protected Class<?> findClass(final String name) throws ClassNotFoundException {
        // This routes to loadClass on the delegate, not findClass, so the delegate's own parent
        // chain also applies.
        return _delegate.loadClass(name);
    }

    @Override
    public URL getResource(final String name) {
        return _delegate.getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(final String name) throws IOException {
        return _delegate.getResources(name);
    }

    @Override
    protected URL findResource(final String name) {
        return _delegate.findResource(name);
    }

    @Override
    protected Enumeration<URL> findResources(final String name) throws IOException {
        return _delegate.findResources(name);
    }

    @Override
    public String toString() {
        return super.toString() + "{delegate=" + _delegate + '}';
    }

    /**
     * Listener which will be notified whenever the current classloader changes.
     */
    public interface ClassLoaderChangeListener {
        /**
         * Classloader changed.
         */
        void classLoaderChanged();
    }

    /**
     * This is an inner class so that it can remove itself from the enclosing loader's listener
     * set.
     */
    final class WeakListener extends WeakReference<Object> implements ClassLoaderChangeListener {
        private final ClassLoaderChangeListener _delegate;
        private final int _hash;

        WeakListener(final Object referent, final ClassLoaderChangeListener delegate) {
            super(referent);
            // The hash is taken from the listener at construction, so it stays stable after the
            // referent is collected.
            _hash = delegate.hashCode();
            // If the listener is its own referent, no strong reference is kept. Keeping one would
            // prevent it from ever being collected.
            if (delegate == referent) {
                _delegate = null;
            } else {
                _delegate = delegate;
            }
        }

        @Override
        public void classLoaderChanged() {
            final Object o = get();
            if (o == null) {
                // The referent has been collected, so the wrapper unregisters itself. The callback
                // is skipped.
                _listeners.remove(this);
            } else if (_delegate != null) {
                _delegate.classLoaderChanged();
            } else { // referent is the listener itself
                ((ClassLoaderChangeListener) o).classLoaderChanged();
            }
        }

        @Override
        public int hashCode() {
            return _hash;
        }

        @Override
        public boolean equals(final Object o) {
            return o == this || (o != null && o.getClass() == getClass() && equals((WeakListener) o));
        }

        private boolean equals(final WeakListener o) {
            // Two wrappers are equal when their listener hash and stored listener match. The
            // referent is not compared.
            return _hash == o._hash
                   && Objects.equal(_delegate, o._delegate);
        }

    }

    @Override
    public void close() throws IOException {
        // Closing also closes the current delegate, which may be shared with whoever set it.
        _delegate.close();
    }
}
