package de.galbevo.firstspirit.client.gui.navigation;

/**
 * The implementation of the navigation component.
 *
 */
public class NavigationComponentContextImpl implements NavigationComponentContext {
    private final NavigationComponentConfiguration _configuration;

    /**
     * Creates a {@link NavigationComponentContextImpl} with the given {@link NavigationComponentConfiguration}.
     *
     * @param configuration the navigationComponentConfiguration which has to be set.
     */
    public NavigationComponentContextImpl(final NavigationComponentConfiguration configuration) {
        _configuration = configuration;
    }

    @Override
    public NavigationComponentConfiguration getConfiguration() {
        return _configuration;
    }

    /**
     * Plain components are never selected, opened or toggled, so these methods report false and do
     * nothing.
     */
    @Override
    public boolean isSelected() {
        return false;
    }

    @Override
    public void select() {
        // Not selectable.
    }

    @Override
    public boolean isOpen() {
        return false;
    }

    @Override
    public void open() {
        // Not open-able.
    }

    @Override
    public void toggle() {
        // Not toggleable.
    }
}
