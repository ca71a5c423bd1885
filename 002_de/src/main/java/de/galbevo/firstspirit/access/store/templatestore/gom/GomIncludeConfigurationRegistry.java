package de.galbevo.firstspirit.access.store.templatestore.gom;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Utility enabling look-ups for configurations of include types.</p>
 *
 * <p>Configurations are identified by their appropriate tag-names, e.g. the {@code TAG} field of a
 * {@link GomElement} impl in this package.</p>
 *
 * <p>If you need a dummy configuration, use {@link #getTransient()} - instances thereof will be identifiable using
 * {@link #isTransient(GomIncludeConfiguration)}.</p>
 */
public class GomIncludeConfigurationRegistry {

    /**
     * Elementary constant, representing a dummy configuration.
     */
    private static final GomIncludeConfiguration TRANSIENT_INCLUDE_CONFIGURATION = new TransientIncludeConfiguration();

    /**
     * Keyed by tag name; a plain HashMap, so registration after class initialisation is not
     * synchronised.
     */
    private static final Map<String,Class<? extends GomIncludeConfiguration>> CONFIGURATIONS
            = new HashMap<String,Class<? extends GomIncludeConfiguration>>();

    static {
        // The built-in configurations are registered when the class loads, so get() finds them
        // without any caller setup.
        register(GomIncludeContent.TAG, GomIncludeContent.class);
        register(GomIncludeOptions.TAG, GomIncludeOptions.class);
    }

    /** Forbid instantiations. */
    private GomIncludeConfigurationRegistry() {
        /* do nothing */
    }

    /**
     * Registers a {@link GomIncludeConfiguration} implementor with its identifying name.
     * Registering the same class twice for a name is ignored; a different class for a taken name is rejected.
     *
     * @param name   must be the name of the tag, that marks the contained configuration in a GOM document.
     * @param clazz the implementor to register.
     */
    public static void register(final String name, final Class<? extends GomIncludeConfiguration> clazz) {
        // Re-registering the same class is a no-op, so repeated registration calls are harmless,
        // while a second class for a taken name throws.
        Class<? extends GomIncludeConfiguration> registrant = CONFIGURATIONS.get(name);
        if (registrant != null) {
            if (registrant == clazz) {
                return;
            } else {
                throw new IllegalArgumentException("Registrant for '" + name + "' already exists!");
            }
        }
        CONFIGURATIONS.put(name, clazz);
    }

    /**
     * Either returns the configuration implementor by name, or {@code null} if no such has been registered.
     *
     * @param name must be the name of the tag, that marks a contained configuration in a GOM document.
     * @return a class, that implements {@link GomIncludeConfiguration} - or {@code null}
     */
    public static Class<? extends GomIncludeConfiguration> get(final String name) {
        return CONFIGURATIONS.get(name);
    }

    /**
     * Requests the elementary transient configuration object.
     *
     * @return the dummy configuration.
     */
    public static GomIncludeConfiguration getTransient() {
        // Always the same instance, which is what makes the identity check in isTransient work.
        return TRANSIENT_INCLUDE_CONFIGURATION;
    }

    /**
     * Determines, if a configuration is the system-wide transient configuration.
     *
     * @return {@code TRUE}, if the state is transient.
     */
    public static boolean isTransient(GomIncludeConfiguration configuration) {
        // Identity comparison: only the shared instance counts, never another
        // TransientIncludeConfiguration.
        return configuration == TRANSIENT_INCLUDE_CONFIGURATION;
    }

    // This is internal, and should never be exposed to public use!
    static class TransientIncludeConfiguration extends AbstractGomElement implements GomIncludeConfiguration {
        private static final long serialVersionUID = 1L;

        @Override
        public String getGuiXml() {
            // A dummy has no configuration, so it reports none as the interface allows.
            return null;
        }

        @Override
        protected String getDefaultTag() {
            return null;
        }
    }

}
