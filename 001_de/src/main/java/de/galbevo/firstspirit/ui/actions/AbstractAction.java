package de.galbevo.firstspirit.ui.actions;

import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.ui.actions.aspects.ActionAspectType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;

/**
 * Base class of actions: holds text and enabled state and signals their changes to the
 * {@link ChangeListener}s. Subclasses compute their state in {@link #updateImpl()} and
 * override the icon and description getters where they have them.
 */
public abstract class AbstractAction implements Action {

    private final ActionContext _context;
    /**
     * A copy-on-write list lets listeners be added or removed during a notification. Each loop
     * runs over a snapshot.
     */
    private final List<ChangeListener> _listeners = new CopyOnWriteArrayList<ChangeListener>();

    private String _text;
    private boolean _enabled = true;

    protected AbstractAction(final ActionContext context) {
        _context = context;
    }

    protected LocalizationAgent getLocalizationAgent() {
        return _context.requireSpecialist(LocalizationAgent.TYPE);
    }

    /**
     * Computes the current state (enabled, text, ...) of this action.
     */
    protected abstract void updateImpl();

    @Override
    public void update() {
        // Subclasses change state through setText and setEnabled, which fire events only when
        // something actually changes.
        updateImpl();
    }

    @Override
    public <A> A getAspect(final ActionAspectType<A> aspectType) {
        // no aspects by default
        return null;
    }

    @Override
    public Icon getSmallIcon() {
        return null;
    }

    @Override
    public Icon getIcon() {
        return null;
    }

    @Override
    public Icon getRolloverIcon() {
        return null;
    }

    @Override
    public Icon getPressedIcon() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getText() {
        return _text;
    }

    protected void setText(final String text) {
        // Listeners hear of the text only when it differs from the current one.
        if (!NullSafe.equal(_text, text)) {
            _text = text;
            for (final ChangeListener listener : _listeners) {
                listener.onAppearanceChanged();
            }
        }
    }

    @Override
    public boolean isEnabled() {
        return _enabled;
    }

    protected void setEnabled(final boolean enabled) {
        // Listeners are notified only on an actual change of the enabled state.
        if (_enabled != enabled) {
            _enabled = enabled;
            for (final ChangeListener listener : _listeners) {
                listener.onEnabledStateChanged();
            }
        }
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public void addChangeListener(final ChangeListener changeListener) {
        // The list allows duplicates, so a listener added twice is notified twice. Removing it
        // drops one occurrence.
        _listeners.add(changeListener);
    }

    @Override
    public void removeChangeListener(final ChangeListener changeListener) {
        _listeners.remove(changeListener);
    }
}
