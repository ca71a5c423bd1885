/*
 * Holds the settings shared by application tab configurations: an identifier, a background-opening
 * flag and a lazily created appearance builder. Each setter returns the configuration itself so
 * calls chain, and title and icon are passed on to that builder.
 */
package de.galbevo.firstspirit.client.gui.applications;

import javax.swing.Icon;

public abstract class AbstractApplicationTabConfiguration<T extends ApplicationTabConfiguration<T>> implements ApplicationTabConfiguration<T> {

    private Object _identifier;

    private boolean _openInBackground;

    protected ApplicationTabAppearance.Builder _appearance;

    @Override
    public T identifier(final Object tabIdentifier) {
        _identifier = tabIdentifier;
        // The cast assumes each subclass binds T to a type that this object implements, as the
        // Swing and Multi implementations do.
        return (T) this;
    }

    @Override
    public Object getIdentifier() {
        // If no identifier was set, a string is built from the current time in milliseconds, anew
        // on every call.
        return _identifier != null ? _identifier : "BrowserApplication_" + System.currentTimeMillis();
    }

    @Override
    public T openInBackground(final boolean openInBackground) {
        _openInBackground = openInBackground;
        return (T) this;
    }

    @Override
    public boolean openInBackground() {
        return _openInBackground;
    }

    @Override
    public T title(final String title) {
        appearance().title(title);
        return (T) this;
    }

    @Override
    public T icon(final Icon icon) {
        appearance().icon(icon);
        return (T) this;
    }

    @Override
    public ApplicationTabAppearance getAppearance() {
        return appearance().get();
    }

    @Override
    public ApplicationTabAppearance.Builder appearance() {
        if (_appearance == null) {
            _appearance = ApplicationTabAppearance.GENERATOR.invoke();
        }

        return _appearance;
    }
}
