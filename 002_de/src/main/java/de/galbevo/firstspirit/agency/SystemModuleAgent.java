package de.galbevo.firstspirit.agency;

/**
 * Classes are loaded through the named system module's class loader, so classes that only the
 * module can see can be loaded here.
 */
public interface SystemModuleAgent
{
  /**
   * Type information for {@link SpecialistsBroker#requestSpecialist(SpecialistType)}.
   */
  SpecialistType<SystemModuleAgent> TYPE = new SpecialistType<SystemModuleAgent>() {
  };

  /**
   * Loads a class from a system module
   * 
   * @param module the system module from which the loader is requested
   * @param className the class name of the class which has to be loaded
   * @return the class which is loaded by the class loader of the given module
   * @throws ClassNotFoundException if the class with the given name is not loadable by the module's class loader
   */
  Class<?> loadClass(String module, String className) throws ClassNotFoundException;
}
