package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.GenericClassFactory;

/**
 * Utility class for the schedule framework.
 *
  */
public class ScheduleUtil {

  private static final ClassLoader LOADER = ScheduleUtil.class.getClassLoader();


  /**
   * Returns the {@link java.lang.Class} for the given <code>className</code>.
   * <p>
   * The class is loaded by the registered {@link GenericClassFactory} using the
   * class loader of this class.
   * </p>
   *
   * @param className the name of the class that will be loaded by this loader.
   * @return the loaded class.
   * @throws java.lang.ClassNotFoundException if the class could not be found.
   */
  public static Class<?> classForName(final String className) throws ClassNotFoundException {
    // Loading goes through the registered factory with this class's loader, not the thread's
    // context class loader.
    GenericClassFactory generic = FactoryRegistry.getFactory(GenericClassFactory.class);
    return generic.loadClass(className, LOADER);
  }
}
