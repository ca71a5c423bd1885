/*
 * Loads the small icon and the thumbnail of each requested object on a background daemon thread
 * and keeps both in size-limited caches. getIcon and getThumbnail answer at once from the cache,
 * or with a default, and queue any object not yet cached. The run loop drains that queue, loads
 * both images for each object, stores them and calls the repaint callback for that object. The
 * caches are shared between the loader thread and callers, so every access locks the cache being
 * used.
 */
package de.galbevo.firstspirit.client.gui.navigation.report;

import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.common.util.Cache;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.Images;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataSnippetProvider;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Icon;
import javax.swing.ImageIcon;

class ImageLoader<T> extends Thread {
    /**
     * Marks an object whose image was looked up and found missing, compared by identity. A null
     * from the cache means the object has not been loaded yet, while this sentinel means it has
     * and there is nothing to show, so it is not queued again.
     */
    private final Icon ICON_NULL = new ImageIcon();
    /**
     * Objects waiting to be loaded, filled by getIcon and getThumbnail and emptied by run.
     */
    private final ConcurrentLinkedQueue<T> _queue = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean _cancel = new AtomicBoolean();
    private final Cache<T, Icon> _icons = Cache.Factory.create(512);
    private final Cache<T, Icon> _thumbnails = Cache.Factory.create(512);
    private final DataSnippetProvider<T> _snippetProvider;
    /**
     * Called with the object after both of its images are stored, so the caller can redraw the
     * entry that shows it.
     */
    private final UnaryProcedure<T> _repainting;

    ImageLoader(DataSnippetProvider<T> snippetProvider, UnaryProcedure<T> repainting) {
        // Marked as a daemon so this thread never keeps the JVM running on its own.
        super("IconLoader-" + snippetProvider.getClass().getSimpleName());
        setDaemon(true);
        this._snippetProvider = snippetProvider;
        this._repainting = repainting;
    }

    @Override
    public void run() {
        // The outer loop stops on cancel or interrupt. The inner loop drains the queue, and when
        // the queue is empty the thread sleeps 500 ms before it polls again.
        while (!this._cancel.get() && !Thread.currentThread().isInterrupted()) {
            while (!this._cancel.get()) {
                T object = this._queue.poll();
                if (object == null) {
                    break;
                }
                // Icons are scaled to at most 21x21 and thumbnails to at most 43x29.
                Icon icon = loadIcon(this._snippetProvider.getIcon(object), 21, 21);
                synchronized (this._icons) {
                    this._icons.set(object, icon);
                }
                Icon thumbnail = loadIcon(this._snippetProvider.getThumbnail(object, null), 43, 29);
                synchronized (this._thumbnails) {
                    this._thumbnails.set(object, thumbnail);
                }
                // The callback runs only after both caches hold the object, so a redraw finds both
                // images.
                this._repainting.invoke(object);
            }
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag lets the outer loop condition see it and end the
                // thread.
                Thread.currentThread().interrupt();
            }
        }
        this._cancel.set(false);
    }

    /**
     * Stops the loop at its next check and drops queued work and all cached images. An object the
     * loop has already taken from the queue is still loaded, stored and repainted.
     */
    public void cancel() {
        this._cancel.set(true);
        this._queue.clear();
        synchronized (this._icons) {
            this._icons.clear();
        }
        synchronized (this._thumbnails) {
            this._thumbnails.clear();
        }
    }

    /**
     * After removal, the next getIcon or getThumbnail call without cacheOnly queues the object
     * again, which reloads both images.
     */
    public void clearCache(T object) {
        synchronized (this._icons) {
            this._icons.remove(object);
        }
        synchronized (this._thumbnails) {
            this._thumbnails.remove(object);
        }
    }

    /**
     * For example, the first call for an object returns the default snippet icon and queues the
     * object. Once run has stored its icon and repainted, the next call returns the loaded icon.
     * With cacheOnly set, a miss returns the default and queues nothing.
     */
    public Icon getIcon(T object, boolean cacheOnly) {
        synchronized (this._icons) {
            Icon icon = this._icons.get(object);
            if (icon == this.ICON_NULL) {
                return IconLibrary.navigationCardReportSnippetDefault;
            }
            if (icon != null) {
                return icon;
            }
        }
        // The contains check scans the whole queue so that an object waiting to load is not added
        // twice.
        if (!cacheOnly && !this._queue.contains(object)) {
            this._queue.offer(object);
        }
        return IconLibrary.navigationCardReportSnippetDefault;
    }

    /**
     * Works like getIcon, but returns null both while the thumbnail is loading and when no
     * thumbnail exists.
     */
    public Icon getThumbnail(T object, boolean cacheOnly) {
        synchronized (this._thumbnails) {
            Icon icon = this._thumbnails.get(object);
            if (icon == this.ICON_NULL) {
                return null;
            }
            if (icon != null) {
                return icon;
            }
        }
        // There is a single queue, so requesting a thumbnail also loads the icon, and the reverse
        // is true as well.
        if (!cacheOnly && !this._queue.contains(object)) {
            this._queue.offer(object);
        }
        return null;
    }

    /**
     * A null image maps to the sentinel. Otherwise supply picks the consumer method that matches
     * the image source (an Icon, a Media or a URL string), and each method scales the result to
     * the given maximum size.
     */
    private Icon loadIcon(Image<?> image, final int maxWidth, final int maxHeight) {
        if (image == null) {
            return this.ICON_NULL;
        }
        return image.supply(new Image.Consumer<Icon>() {
            @Override
            public Icon consume(Icon value) {
                return Images.createImageIcon(ImageUtil.iconToImage(value), maxWidth, maxHeight);
            }

            @Override
            public Icon consume(Media value) {
                return Images.createImageIcon(Images.getPreviewImageFromMedium(value, null), maxWidth, maxHeight);
            }

            @Override
            public Icon consume(String value) {
                Icon icon = Images.createIconFromUrl(value, maxWidth, maxHeight);
                // A URL that yields no icon is cached as the sentinel, so it is not fetched again
                // and the default is shown instead.
                return icon != null ? icon : ImageLoader.this.ICON_NULL;
            }
        });
    }
}
