/*
 * Bundles a launcher context and a configuration with event handling inherited from
 * EventManagerImpl, so one object can be passed around both to read settings and to fire or
 * subscribe to events.
 */
package de.galbevo.firstspirit.launcher.resource;

import de.galbevo.firstspirit.launcher.LauncherContext;
import de.galbevo.firstspirit.launcher.config.Configuration;
import de.galbevo.firstspirit.launcher.event.EventManagerImpl;

import org.jetbrains.annotations.NotNull;

/**
 * The application context contains all information and classes
 * needed to run an application.
 */
public class ApplicationContext extends EventManagerImpl {

    /**
     * Both fields are set once in the constructor, so the getters always return the instances
     * passed in.
     */
    private final LauncherContext _context;
    private final Configuration _configuration;

    public ApplicationContext(@NotNull final LauncherContext context, @NotNull final Configuration configuration) {
        _context = context;
        _configuration = configuration;
    }

    @NotNull
    public LauncherContext getContext() {
        return _context;
    }

    @NotNull
    public Configuration getConfiguration() {
        return _configuration;
    }
}
