package de.galbevo.firstspirit.ui.actions;

import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.ui.actions.aspects.ActionGroupAspectMap;
import de.galbevo.firstspirit.ui.actions.aspects.ActionGroupAspectType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;

/**
 * Base class of action groups: holds the items and the presentation state and signals their
 * changes to the {@link GroupChangeListener}s. Subclasses compute their state in {@link #updateImpl()}.
 */
public abstract class AbstractActionGroup implements ActionGroup {

    private final ActionContext _context;
    private final boolean _inline;
    /**
     * Copy-on-write lists let items and listeners change while a snapshot is iterated.
     */
    private final List<Item> _items = new CopyOnWriteArrayList<Item>();
    private final ActionGroupAspectMap _aspects = new ActionGroupAspectMap();
    private final List<GroupChangeListener> _listeners = new CopyOnWriteArrayList<GroupChangeListener>();

    private Icon _smallIcon;
    private String _text;
    private String _description;
    private boolean _enabled = true;
    private boolean _visible = true;
    private Action _primaryAction;

    protected AbstractActionGroup(final ActionContext context, final boolean inline) {
        _context = context;
        _inline = inline;
    }

    protected ActionContext getContext() {
        return _context;
    }

    /**
     * Computes the current state (enabled, visible, primary action, ...) of this group.
     */
    protected abstract void updateImpl();

    @Override
    public void update() {
        // Subclasses set their state through the setters, which fire only on actual changes.
        updateImpl();
    }

    @Override
    public <A> A getAspect(final ActionGroupAspectType<A> aspectType) {
        return _aspects.get(aspectType);
    }

    /**
     * C lets callers pass an implementation of the aspect type.
     */
    protected <A, C extends A> void addAspect(final ActionGroupAspectType<A> aspectType, final C aspect) {
        _aspects.put(aspectType, aspect);
    }

    @Override
    public boolean isInline() {
        return _inline;
    }

    /**
     * @return an unmodifiable view of the items; later changes show through
     */
    @Override
    public Collection<Item> getItems() {
        // The view is backed by the live list. Its iterators see a snapshot of the items.
        return Collections.unmodifiableList(_items);
    }

    @Override
    public boolean isEmpty() {
        return _items.isEmpty();
    }

    public void add(final Item item) {
        add(item, false);
    }

    /**
     * Adds an item.
     *
     * @param item   the item
     * @param silent {@code true} to not notify the listeners (see {@link #notifyItemsChanged()})
     */
    protected void add(final Item item, final boolean silent) {
        // Silent adds let a subclass add several items and then notify once with
        // notifyItemsChanged.
        _items.add(item);
        if (!silent) {
            notifyItemsChanged();
        }
    }

    public void addSeparator() {
        // Notifies the listeners like add(Item).
        add(new Separator());
    }

    protected void clear() {
        clear(false);
    }

    /**
     * Removes all items.
     *
     * @param silent {@code true} to not notify the listeners (see {@link #notifyItemsChanged()})
     */
    protected void clear(final boolean silent) {
        // Clearing an empty group fires no event.
        if (!_items.isEmpty()) {
            _items.clear();
            if (!silent) {
                notifyItemsChanged();
            }
        }
    }

    @Override
    public Action getPrimaryAction() {
        return _primaryAction;
    }

    protected void setPrimaryAction(final Action primaryAction) {
        // Changing the primary action fires no event.
        _primaryAction = primaryAction;
    }

    @Override
    public boolean isPrimaryAction(final Action action) {
        // Comparison is by identity, and null is never the primary action, even when none is set.
        return action != null && action == _primaryAction;
    }

    @Override
    public Icon getSmallIcon() {
        return _smallIcon;
    }

    protected void setSmallIcon(final Icon smallIcon) {
        // Icons are compared by identity.
        if (_smallIcon != smallIcon) {
            _smallIcon = smallIcon;
            fireAppearanceChanged();
        }
    }

    @Override
    public String getText() {
        return _text;
    }

    protected void setText(final String text) {
        if (!NullSafe.equal(_text, text)) {
            _text = text;
            fireAppearanceChanged();
        }
    }

    @Override
    public String getDescription() {
        return _description;
    }

    protected void setDescription(final String description) {
        if (!NullSafe.equal(_description, description)) {
            _description = description;
            fireAppearanceChanged();
        }
    }

    @Override
    public boolean isEnabled() {
        return _enabled;
    }

    protected void setEnabled(final boolean enabled) {
        if (_enabled != enabled) {
            _enabled = enabled;
            // Enabled has its own event, while text, description, icon and visibility fire
            // onAppearanceChanged.
            for (final GroupChangeListener listener : _listeners) {
                listener.onEnabledStateChanged();
            }
        }
    }

    @Override
    public boolean isVisible() {
        return _visible;
    }

    protected void setVisible(final boolean visible) {
        if (_visible != visible) {
            _visible = visible;
            // A change of visibility is signalled as an appearance change.
            fireAppearanceChanged();
        }
    }

    @Override
    public void addChangeListener(final GroupChangeListener changeListener) {
        _listeners.add(changeListener);
    }

    @Override
    public void removeChangeListener(final GroupChangeListener changeListener) {
        _listeners.remove(changeListener);
    }

    private void fireAppearanceChanged() {
        for (final GroupChangeListener listener : _listeners) {
            listener.onAppearanceChanged();
        }
    }

    /**
     * Notifies the listeners that the items have changed.
     */
    protected void notifyItemsChanged() {
        // Subclasses that add or clear silently must call this afterwards, or listeners miss the
        // change.
        for (final GroupChangeListener listener : _listeners) {
            listener.onItemsChanged();
        }
    }
}
