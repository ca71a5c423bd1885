/*
 * Serves values for UI fragments from a soft cache, returning a shared placeholder at once and
 * filling in the real value in the background. On a miss, get() stores the placeholder, queues the
 * fragment for repaint and hands DataProvider.load to GuiUtil.execute; that task replaces the
 * cached entry and queues the fragment again. A periodic task drains the repaint queue on the
 * event dispatch thread. It is cancelled when the component that started it reports
 * ancestorRemoved, and the next cache miss starts a new one.
 */
package de.galbevo.firstspirit.ui.views.swing.common;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.Cache;
import de.galbevo.common.util.CacheType;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Lazy-Loading cache
 */
public class LazyLoader<T, V> {

    /**
     * Data Provider
     *
     * @param <T> Type
     */
    public interface DataProvider<T, V> {
        /**
         * Create the loading data
         *
         * @param component Component
         * @return Loading Data
         */
        T createLoader(JComponent component);

        /**
         * Load actual data
         *
         * @param paramsRef Key
         * @return Data
         */
        T load(V paramsRef);
    }

    /**
     * Fragment
     */
    public interface Fragment {
        Object getIdentifier();

        void repaint();
    }

    private final DataProvider<T, V> _dataProvider;
    private final Cache<Object, T> _cache;
    /**
     * Concurrent because load tasks add fragments from background threads while the event dispatch
     * thread drains them.
     */
    private final Queue<Fragment> _repaintQueue;

    /**
     * Built by createLoader on first need, then returned for every uncached fragment.
     */
    private T _loading;

    /**
     * Null until the first miss and again after ancestorRemoved, which lets get() start a fresh
     * task.
     */
    private ScheduledFuture<?> _repaintExecutor;

    /** Constructor */
    public LazyLoader(final DataProvider<T, V> dataProvider) {
        super();

        _dataProvider = dataProvider;
        _cache = Cache.Factory.create(CacheType.SOFT, 1000);

        _repaintQueue = new ConcurrentLinkedQueue<Fragment>();
    }

    /**
     * Clear the cache.
     */
    public void clearCache() {
        _cache.clear();
    }

    /**
     * Invalidate a key.
     */
    public void invalidate(final Object identifier) {
        _cache.remove(identifier);
    }

    /**
     * Return the Loading Data object.
     */
    private T getLoadingData(final JComponent component) {
        if (_loading == null) {
            _loading = _dataProvider.createLoader(component);
        }
        return _loading;
    }

    /**
     * Get the image by the given view parameter.
     */
    public T get(final JComponent component,
                 final Fragment fragment,
                 final V object) {
        final Object identifier = fragment.getIdentifier();

        // Only a miss triggers loading; a hit returns whatever is cached, placeholder or loaded
        // value.
        if (!_cache.isSet(identifier)) {
            // lazy start of painter
            if (_repaintExecutor == null) {
                final RepaintRunnable repaint = new RepaintRunnable(_repaintQueue);
                _repaintExecutor = GuiUtil.scheduleWithFixedDelay(repaint, 100L, 100L);

                // Ties the task's life to this component: ancestorRemoved on it cancels the task.
                component.addAncestorListener(new ComponentAncestorListener(component));
            }

            final T loadingData = getLoadingData(component);
            _cache.setIfAbsent(identifier, loadingData);
            scheduleRepaint(fragment);
            // Loading runs off the calling thread; its result replaces the placeholder and
            // triggers a second repaint.
            scheduleLoad(fragment, object);
        }
        return _cache.get(identifier);
    }

    @SuppressWarnings("unchecked")
    private void scheduleLoad(final Fragment fragment,
                              final V object) {
        GuiUtil.execute(new Runnable() {
            @Override
            public void run() {
                final T image = _dataProvider.load(object);
                // The identifier is read again when the task runs, so the value lands under
                // whatever key the fragment reports at that moment.
                final T old = _cache.get(fragment.getIdentifier());
                _cache.set(fragment.getIdentifier(), image);
                scheduleRepaint(fragment);

                // When the replaced value is an ImageIcon, it is detached from its image observer.
                if (old instanceof ImageIcon) {
                    ((ImageIcon) old).setImageObserver(null);
                }
            }
        });
    }

    /**
     * Schedule the repainting of a fragment.
     */
    private void scheduleRepaint(final Fragment fragment) {
        _repaintQueue.offer(fragment);
    }

    /**
     * Remove the Ancestor Listener when the component is removed and cancel
     * the scheduled repainting.
     */
    private class ComponentAncestorListener implements AncestorListener {
        private final JComponent _component;

        ComponentAncestorListener(final JComponent component) {
            _component = component;
        }

        @Override
        public void ancestorAdded(final AncestorEvent event) {
            // do nothing
        }

        @Override
        public void ancestorRemoved(final AncestorEvent event) {
            _component.removeAncestorListener(this);

            final ScheduledFuture<?> repaintExecutor = _repaintExecutor;
            if (repaintExecutor != null) {
                // cancel(true) may interrupt a run in progress; fragments still queued stay there
                // until a new task starts.
                repaintExecutor.cancel(true);
            }
            _repaintExecutor = null;
        }

        @Override
        public void ancestorMoved(final AncestorEvent event) {
            // do nothing
        }
    }

    /**
     * Helper class to repaint fragments that have been changed.
     */
    private static class RepaintRunnable implements Runnable {
        private final Queue<Fragment> _queue;

        RepaintRunnable(final Queue<Fragment> queue) {
            _queue = queue;
        }

        @Override
        public void run() {
            // Draining happens on the event dispatch thread, where Swing repaints belong; the
            // scheduler thread only posts the work.
            EventDispatchThreadHelper.invokeLater(new Runnable() {
                @Override
                public void run() {
                    Fragment fragment;
                    // Polls until empty, so fragments added during the drain are repainted in the
                    // same pass, and a fragment queued twice is repainted twice.
                    while ((fragment = _queue.poll()) != null) {
                        fragment.repaint();
                    }
                }
            });
        }
    }
}
