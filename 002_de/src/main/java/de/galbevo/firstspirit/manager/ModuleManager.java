package de.galbevo.firstspirit.manager;

import de.galbevo.common.NotAuthorized;
import de.galbevo.common.PublicManager;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.module.Configuration;
import de.galbevo.firstspirit.module.EnvironmentDescriptor;
import de.galbevo.firstspirit.module.descriptor.AbstractDescriptor;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;
import de.galbevo.firstspirit.server.module.ModuleDependency;
import de.galbevo.firstspirit.server.module.ModuleException;
import de.galbevo.firstspirit.server.module.MutableClassLoader;
import de.galbevo.firstspirit.server.module.WebAppUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The ModuleManager provides access to server-internal module handling,
 * permissions and usage management.
 */
@PublicManager
public interface ModuleManager {

  /**
   * The identifier for addressing this manager.
   */
  public static final String NAME = "ModuleManager";

  /**
   * The name used to identify the "system" module within FS-Server
   */
  public static final String SYSTEM_MODULE_NAME = "System";

  /**
   * Valid FSM File Extension.
   */
  public static final String FSM_EXTENSION_VALID = "fsm";

  /**
   * FSM dialog filter description.
   */
  public static final String FSM_FILES_DESCRIPTION = "FSM Files (*." + FSM_EXTENSION_VALID + ")";

  /**
   * The resource path where the module descriptor file is searched.
   */
  public static final String MODULE_DESCRIPTOR = "META-INF/module.xml";

  /**
   * The resource path where the (optional) isolated module descriptor file is searched.
   */
  public static final String MODULE_ISOLATED_DESCRIPTOR = "META-INF/module-isolated.xml";

  /**
   * The name of the file with the build number to detect changes during module deployment.
   */
  public static final String INSTALLED_VERSION_FILENAME = "version.txt";

  /**
   * The file that provides a list of modules that will be installed during every FS-Server startup.
   */
  public static final String CORE_MODULES_CONF = "fs-modules.conf";

  /**
   * Constant for getting module resources locations.
   *
   * @see #getFileSystem(de.galbevo.firstspirit.module.EnvironmentDescriptor, DirType)
   */
  public static final String GLOBAL_LEGACY_MODULE_RESOURCES = ".GLOBAL.LEGACY";

  /**
   * Constant for getting module resources locations.
   *
   * @see #getFileSystem(de.galbevo.firstspirit.module.EnvironmentDescriptor, DirType)
   */
  public static final String LOCAL_LEGACY_MODULE_RESOURCES = ".LOCAL.LEGACY";

  /**
   * Constant for getting module resources locations.
   *
   * @see #getFileSystem(de.galbevo.firstspirit.module.EnvironmentDescriptor, DirType)
   */
  public static final String GLOBAL_ISOLATED_MODULE_RESOURCES = ".GLOBAL.ISOLATED";

  /**
   * Constant for getting module resources locations.
   *
   * @see #getFileSystem(de.galbevo.firstspirit.module.EnvironmentDescriptor, DirType)
   */
  public static final String LOCAL_ISOLATED_MODULE_RESOURCES = ".LOCAL.ISOLATED";

  /**
   * The name of the file the contains the set parameters
   */
  public static final String CODESOURCE_PERMISSIONS = "codesourcePermissions";

  /**
   * Directory types for {@link #getFileSystem(EnvironmentDescriptor, DirType)}.
   */
  public enum DirType {
    /**
     * Conf dir.
     */
    CONF,

    /**
     * Data dir.
     */
    DATA,

    /**
     * Log dir.
     */
    LOG
  }

  /**
   * Installs a FirstSpirit module from a FSM file.
   *
   * @param source The FSM resource
   * @return a pair of the install message and the installed module name
   * @throws IOException     if an I/O-erorr occuring during reading the FSM resource.
   * @throws ModuleException Throws if an Module installation error occures.
   */
  Pair<String, String> install(InputStream source) throws IOException, ModuleException;

  /**
   * Checks whether the given system parameter file matches the
   * currently installed build of the FSM installer. This is used to
   * detect whether a new module must be installed.
   *
   * @param systemParams the file to check
   * @return true if the file is up to date; false otherwise
   * @throws IOException if the file cannot be read
   */
  boolean checkModuleVersion(File systemParams) throws IOException;

  /**
   * Uninstalls the named module.
   *
   * @param moduleName Name of the module to uninstall
   * @throws ModuleException if an error occurs during module deletion
   */
  void uninstall(String moduleName) throws ModuleException;

  /**
   * Returns the module with the specified name.
   * <b>Note: This API is an internal server API.</b> Modifying the received object will actually modify the module on the server including all active FS Designer instances.
   *
   * @param name The name
   * @return The module descriptor or <code>null</code> if the module can't be found
   */
  @NotAuthorized
  ModuleDescriptor getModule(String name);

  /**
   * Returns the module with the specified name.
   * <b>Note: This API is an internal server API.</b> Modifying the received object will actually modify the module on the server including all active FS Designer instances.
   *
   * @param name           The name
   * @param activatedState If set to <code>false</code> an active copy of the descriptor will be delivered. Be aware that modifications of this descriptor have NO effects.
   * @return The module descriptor or <code>null</code> if the module can't be found
   */
  ModuleDescriptor getModule(String name, boolean activatedState);

  /**
   * Determine whether the named module is activated.
   *
   * @param name The name of module to check.
   * @return <code>true</code> if module is activated, otherwise <code>false</code>.
   * @throws IllegalArgumentException if <code>name</code> is <code>null</code> or empty
   */
  @NotAuthorized
  boolean isModuleActive(final String name) throws IllegalArgumentException;

  /**
   * Returns a collections of all components of this class.
   *
   * @param componentClass The clazz
   * @return The collection
   */
  Collection<ComponentDescriptor> getComponents(Class<?> componentClass);

  /**
   * Determines whether the given module is a system module.
   *
   * @param name The name of the module to check.
   * @return <code>true</code> if the named module is a System module, otherwise <code>false</code>.
   */
  boolean isSystemModule(final String name);

  /**
   * Determines whether a configurable component is configurable.
   * If checkHasGui is set to true, true will only be returned if
   * a component provides a GUI for the configuration.
   *
   * @param module   The module name
   * @param type     The type name
   * @param hasGui   true, if a graphical user interface has to be shown
   * @return a truth value
   */
  boolean isConfigurable(final String module,
                         final String type,
                         final boolean hasGui);

  /**
   * Returns a list of all modulenames with module descriptor installed.
   *
   * @return A collection with all module names
   */
  @NotAuthorized
  Set<String> getModuleNames();

  /**
   * Returns all modules with the trust state.
   *
   * @return the trusted module names <b>and</b> the untrusted module names
   * @throws java.lang.IllegalArgumentException if method is called for non System user
   */
  @NotAuthorized
  Map<ModuleDescriptor, Boolean> getTrustStateForActiveModules();

  /**
   * Determines whether a module has a valid license <em>and</em> and the module is
   * loaded into the given project.
   * <p><strong>Note:</strong> To call this method you need to obtain a
   * reference to a {@link de.galbevo.firstspirit.manager.ModuleManager ModuleManager}
   * using an implementation-dependent
   * method (i. e. a {@link Store.getStoreSpecialist Specialist}), before invoking
   * the method.</p>
   *
   * @param name      The name of the module
   * @return Truth value
   */
  boolean isModuleLicensed(final String name);

  /**
   * Determines whether the module is trusted.
   * <p><strong>Note:</strong> To call this method you need to obtain a
   * reference to a {@link de.galbevo.firstspirit.manager.ModuleManager ModuleManager}
   * using an implementation-dependent
   * method (i. e. a {@link Store.getStoreSpecialist Specialist}), before invoking
   * the method.</p>
   *
   * @param name The name
   * @return A truth value
   */
  @NotAuthorized
  boolean isModuleTrusted(final String name);

  /**
   * Checks whether the specified module is used by any store.
   *
   * @param module module to check
   * @return <code>true</code> if module is in use by any store, otherwise <code>false</code>
   */
  boolean isModuleInUse(String module);

  /**
   * Checks whether the specified component is used by any store.
   *
   * @param module    module to check
   * @param component component to check
   * @return <code>true</code> if module is in use by any store, otherwise <code>false</code>
   */
  boolean isComponentInUse(final String module, final String component);

  /**
   * Returns a list of project IDs that use the specified module.
   *
   * @param name the module name
   * @return a list of project IDs
   */
  List<Long> getModuleUsages(String name);

  /**
   * Returns information about module dependencies and their usage.<br/>
   * WARNING: This method issues a complete scan of all sites, projects and pages.<br/>
   * In order to use the data provided by this method invoke the following statements in the given order:<br/>
   * <tt>
   * Map&lt;ModuleDependency, ModuleUsage&gt; deps = moduleMan.getModuleDependencies();<br/>
   * moduleMan.scanForDependencies(projectId);
   * </tt>
   *
   * @return a collection of module dependencies 
   */
  Collection<ModuleDependency> getModuleDependencies();

  /**
   * Returns a list of module dependencies that use the specified requirement with the given project ID.
   *
   * @param projectId    the project ID
   * @param name         include, generator or datasource
   * @return a list of {@link de.galbevo.firstspirit.server.module.ModuleDependency ModuleDependency}
   */
  Collection<ModuleDependency> getUsages(String projectId, String name);

  /**
   * Scans the specified project for module dependencies.
   *
   * @param projectId the project ID
   * @see #getModuleDependencies()
   */
  void scanForDependencies(long projectId);

  /**
   * Returns the installed version for the given environment.
   *
   * @param env The environment.
   * @return the installed version
   */
  String getInstalledVersion(EnvironmentDescriptor env);

  /**
   * Returns the environment containing the current conf dir of the specified module.
   * <em>(Conf is part of repository backup)</em>
   *
   * @param env  The environment.
   * @param type The directory type.
   * @return The current conf dir
   * @see #getExportDir()
   * @see MutableClassLoader#getPublicResourceUrl(String)
   */
  FileSystem<?> getFileSystem(EnvironmentDescriptor env, DirType type);

  /**
   * Returns the current export dir of server.
   * <em>(Export is part of repository backup)</em>
   *
   * @see #getFileSystem(EnvironmentDescriptor, DirType)
   */
  FileSystem<?> getExportDir();

  /**
   * Getter for classloader for internal server classes
   *
   * @return classloader for internal server classes
   */
  MutableClassLoader getServerClassLoader();

  /**
   * Return the classloader for a specific module
   *
   * @param module The name of the module
   * @return The classloader or null, if no module could be found
   */
  MutableClassLoader getClassLoader(String module);


  /**
   * Returns the special unified classloader that can load all public classes of all modules.<br/>
   * For debugging purposes only!
   *
   * @return the unified classloader
   */
  ClassLoader getUnifiedClassLoader();


  /**
   * Returns a public class with the specified classname.
   *
   * @param classname the classname to search for
   * @param superType  the superclass filter
   * @return the class or <code>null</code> if such a class cannot be found
   */
  public <T> Class<? extends T> getPublicClass(String classname, Class<T> superType);

  /**
   * Returns a Collection of all public classes of a specified superclass.
   *
   * @param superType the superclass
   * @return the available subclasses
   */
  public <T> Collection<Class<? extends T>> getPublicClasses(Class<T> superType);

  /**
   * Returns a set of all installed core modules.
   *
   * @return all installed core modules.
   */
  Set<String> getCoreModuleNames();

  /**
   * Determines whether the named module is a core module.
   *
   * @param name name of module to check.
   * @return <code>true</code> if named module is a core module, otherwise <code>false</code>
   */
  boolean isCoreModule(String name);

  /**
   * Sets the trust state of the module.
   *
   * @param name    the module name
   * @param trusted <code>true</code> to trust the module, otherwise <code>false</code> (untrusted module)
   * @return the trust state of the module
   * @throws java.lang.IllegalArgumentException if method is called for non System user
   */
  boolean setModuleTrusted(final String name, final boolean trusted);


  /**
   * Static util class for repeated methods of Module Manager.
   */
  static final class Util {
    /**
     * Private constructor to prevent instance creation
     */
    private Util() {
      // Throws even if the constructor is reached through reflection, so Util can never be
      // instantiated.
      throw new UnsupportedOperationException();
    }

    /**
     * Returns an instance of the configuration of a configurable component belonging to the specified ModuleManager.
     *
     * @param mm   The ModuleManager
     * @param module The module
     * @param type   The type
     * @return the configuration
     */
    public static Configuration<?> getConfiguration(final ModuleManager mm, final String module, final String type) {
      // Stays null when no configuration class is found or it cannot be instantiated. Callers must
      // handle null instead of an exception.
      Configuration<?> config = null;

      // Get config class
      final Class<Configuration<?>> configurationClass = getConfigurableClass(mm, module, type);
      if (configurationClass != null) {
        // get configuration instance
        try {
          // Needs an accessible no-argument constructor. Instantiation failures are only logged,
          // and the method returns null.
          config = configurationClass.newInstance();
        } catch (final InstantiationException | IllegalAccessException ex) {
          Logging.logError(ex.toString(), ex, ModuleManager.class);
        }
      }
      return config;
    }

    /**
     * Returns the configuration class of a configurable component belonging to the specified ModuleManager.
     *
     * @param mm   The ModuleManager
     * @param module The module
     * @param type   The type
     * @return the configuration
     */
    public static Class<Configuration<?>> getConfigurableClass(final ModuleManager mm, final String module, final String type) {
      // Remains null when the module, the component or the configuration class name is missing, or
      // when loading the class fails.
      Class<Configuration<?>> configClass = null;

      // get module
      final ModuleDescriptor moduleDescriptor = mm.getModule(module);

      // check if module was found
      if (moduleDescriptor != null) {
        // Get component
        final ComponentDescriptor componentDescriptor = moduleDescriptor.getComponentByName(type);

        // check if a class is defined and get it
        final String configClassName = componentDescriptor != null ? componentDescriptor.getConfigurationClass() : null;

        if (configClassName != null) {
          try {
            // load class
            configClass = (Class<Configuration<?>>) mm.getClassLoader(module).loadClass(configClassName);

          } catch (final ClassNotFoundException ex) {
            // A missing class is logged, not thrown, so the caller cannot tell it apart from a
            // component without configuration.
            Logging.logError(ex.toString(), ex, ModuleManager.class);
          }
        }
      }
      return configClass;
    }

    /**
     * gets checks if a component is configurable.
     * Tries to instanciate the configuration in order to check ensure the class is correct and available.
     * If <code>checkHasGui</code> is set, it also checks for a gui.
     *
     * @param mm          The ModuleManager
     * @param module        The module
     * @param type          The type
     * @param checkHasGui checks for a gui
     * @return true if configurable
     */
    public static boolean isConfigurable(final ModuleManager mm, final String module, final String type, final boolean checkHasGui) {
      final ModuleDescriptor moduleDescriptor = mm.getModule(module);
      if (null == moduleDescriptor) {
        return false;
      }
      final ComponentDescriptor componentDescriptor = moduleDescriptor.getComponentByName(type);
      // The instanceof check also rules out a null component descriptor, so a missing component
      // yields false.
      if (!(componentDescriptor instanceof AbstractDescriptor)) {
        return false;
      }
      final AbstractDescriptor descriptor = (AbstractDescriptor) componentDescriptor;

      // If configuration class not available: return false
      if (descriptor.getConfigurationClass() == null) {
        return false;
      }

      // Check configuration for gui if required
      if (checkHasGui) {
        // The id is used only to make the warning messages below identify the component.
        final String id = WebAppUtil.getComponentId(module, type);
        try {
          final ClassLoader mcl = mm.getClassLoader(module);
          if (mcl == null) {
            // IllegalStateException is not among the caught exceptions, so it reaches the caller
            // instead of producing false.
            throw new IllegalStateException("Unable to find classloader for module '" + module + '\'');
          }
          final Class<?> clazz = mcl.loadClass(descriptor.getConfigurationClass());
          // The configuration is actually instantiated, because hasGui is an instance method. Its
          // constructor therefore runs on every GUI check.
          final Configuration<?> config = (Configuration) clazz.newInstance();
          return config.hasGui();
        } catch (ClassNotFoundException cnfe) {
          Logging.logWarning("cannot find configuration class " + descriptor.getConfigurationClass() + " for component " + id, cnfe, ModuleManager.class);
        } catch (IllegalAccessException iae) {
          Logging.logWarning("cannot access configuration class " + descriptor.getConfigurationClass() + " for component " + id, iae, ModuleManager.class);
        } catch (InstantiationException ie) {
          Logging.logWarning("cannot instantiate configuration class " + descriptor.getConfigurationClass() + " for component " + id, ie, ModuleManager.class);
        }
        // Every class loading or instantiation failure counted as "not configurable" ends here.
        return false;
      }
      // Without the GUI check, a declared class name is enough. The class is not loaded, so a
      // broken class still reports true.
      return true;
    }
  }

}
