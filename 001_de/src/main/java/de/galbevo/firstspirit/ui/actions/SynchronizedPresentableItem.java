/*
 * Base for wrappers that forward every presentable query to one delegate fixed at construction;
 * only update is synchronized, on the wrapper instance.
 */
package de.galbevo.firstspirit.ui.actions;

import javax.swing.Icon;

public abstract class SynchronizedPresentableItem<T extends PresentableItem> implements PresentableItem {

    /**
     * Set once by the package-private constructor, so only subclasses in this package can wrap an
     * item.
     */
    private final T _delegate;

    SynchronizedPresentableItem(final T delegate) {
        _delegate = delegate;
    }

    public T getDelegate() {
        return _delegate;
    }

    @Override
    public Icon getSmallIcon() {
        return _delegate.getSmallIcon();
    }

    @Override
    public String getText() {
        return _delegate.getText();
    }

    @Override
    public String getDescription() {
        return _delegate.getDescription();
    }

    @Override
    public boolean isEnabled() {
        return _delegate.isEnabled();
    }

    @Override
    public boolean isVisible() {
        return _delegate.isVisible();
    }

    @Override
    public synchronized void update() {
        // Two update calls through the same wrapper cannot overlap; calls on the delegate
        // directly, or through another wrapper, are not held by this lock.
        _delegate.update();
    }
}
