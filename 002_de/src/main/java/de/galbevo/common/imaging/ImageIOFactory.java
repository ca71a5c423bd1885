package de.galbevo.common.imaging;

/**
 * An interface for the factory used to instantiate the ImageIO plugin service classes registered by
 * {@link ImageIOPlugins}.
 *
 * @see ImageIOPlugins
 */
public interface ImageIOFactory {

    /**
     * Instantiates a new class for the provided class name.
     *
     * @param className The requested classname.
     * @param classLoader The classloader to use.
     *
     * @return A new instance of the provided class.
     *
     * @throws ReflectiveOperationException if the instantiation fails.
     */
    Object newServiceInstance(String className, ClassLoader classLoader) throws ReflectiveOperationException;

    /**
     * Loads the provided class.
     *
     * @param className The requested classname.
     * @param classLoader The classloader to use.
     *
     * @return The class that was loaded.
     *
     * @throws ClassNotFoundException if loading the class fails.
     */
    Class<?> loadClass(String className, ClassLoader classLoader) throws ClassNotFoundException;
}
