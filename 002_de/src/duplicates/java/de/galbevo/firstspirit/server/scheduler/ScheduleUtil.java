package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.GenericClassFactory;

/**
 * Utility class for scheduling.
 */
public class ScheduleUtil {
    /**
     * Classes are resolved relative to the loader of this class, not the caller's or the thread's
     * context loader.
     */
    private static final ClassLoader LOADER = ScheduleUtil.class.getClassLoader();

    /**
     * Returns the class for the specified class name, loaded via the registered
     * {@link GenericClassFactory}.
     *
     * @param className Name of the class.
     * @return Class for the specified name
     * @throws ClassNotFoundException  If the class cannot be found.
     */
    public static Class<?> classForName(final String className) throws ClassNotFoundException {
        // Loading goes through the factory registered in FactoryRegistry rather than
        // Class.forName, so the factory decides which class is returned.
        GenericClassFactory factory = FactoryRegistry.getFactory(GenericClassFactory.class);
        return factory.loadClass(className, LOADER);
    }
}
