/*
 * Makes sure a project-local feature storage configuration named Project-Local-Storage exists once
 * the project app is installed. init keeps the project environment, and installed depends on it.
 * installed reads the sub-configurations from the environment's configuration directory and stops
 * if that name is already present. Otherwise it asks the module manager for the registered
 * FeatureStorage components, instantiates the one whose class is LocalProjectFeatureStorage, and
 * creates, stores and saves a sub-configuration for it. Uninstalling and updating do nothing.
 */
package de.galbevo.firstspirit.feature;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.module.ProjectApp;
import de.galbevo.firstspirit.module.ProjectEnvironment;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.ProjectAppDescriptor;
import de.galbevo.firstspirit.server.io.AbstractServerConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link ProjectApp} which creates a {@link LocalProjectFeatureStorage} named {@code Project-Local-Storage} on installation.
 */
public class ContentTransportProjectApp implements ProjectApp {
  public static final String NAME = "Content Transport Storage";
  /**
   * A Class object, not a logger instance; it is passed to Logging.logError as the logging
   * category.
   */
  private static final Class<ContentTransportProjectApp> LOGGER = ContentTransportProjectApp.class;

  private ProjectEnvironment _env;

  @Override
  public void init(final ProjectAppDescriptor descriptor, final ProjectEnvironment env) {
    // installed dereferences this field, so init must run before it.
    _env = env;
  }

  @Override
  public void installed() {
    final SubConfigHandler subConfigHandler = new SubConfigHandler(_env.getConfDir(), getClass().getClassLoader());
    final List<SubConfigHandler.SubConfigurationDTO<?>> subConfigurations = subConfigHandler.getSubConfigurations();
    for (final SubConfigHandler.SubConfigurationDTO<?> subConfiguration : subConfigurations) {
      // The name match is exact and case-sensitive. The early return keeps a repeated installation
      // from adding a second configuration with the same name.
      if (subConfiguration.getName().equals("Project-Local-Storage")) {
        // config already exist: nothing more to be done
        return;
      }
    }

    // check classes from this java package are registered as feature storages
    final List<ComponentDescriptor> featureStorages = new ArrayList<ComponentDescriptor>(
        ((AbstractServerConnection) _env.getConnection()).getManager(ModuleManager.class).getComponents(FeatureStorage.class));

    for (final ComponentDescriptor featureStorage : featureStorages) {
      // Components are compared by fully qualified class name, so a registered storage of any
      // other class is skipped.
      if (LocalProjectFeatureStorage.class.getName().equals(featureStorage.getComponentClass())) {
        try {
          // The class is loaded by name through the connection's class loader and built with
          // newInstance, which needs an accessible no-argument constructor.
          final Class<?> aClass = _env.getConnection().getClassLoader().loadClass(featureStorage.getComponentClass());
          final LocalProjectFeatureStorage storage = (LocalProjectFeatureStorage) aClass.newInstance();
          final LocalProjectFeatureStorage.LocalProjectFeatureStorageConfiguration subConfig = (LocalProjectFeatureStorage.LocalProjectFeatureStorageConfiguration)
              subConfigHandler.createSubConfig("Project-Local-Storage", "project local feature storage", storage);
          // The sub-configuration stores its own settings first; saveConfigs then writes the
          // handler's set of configurations.
          subConfig.store();
          subConfigHandler.saveConfigs();
        } catch (ClassNotFoundException e) {
          // Failures are only logged, not rethrown, so installation finishes without the storage
          // configuration.
          Logging.logError("error creating default local project storage - " + e, e, LOGGER);
        } catch (InstantiationException e) {
          Logging.logError("error creating default local project storage - " + e, e, LOGGER);
        } catch (IllegalAccessException e) {
          Logging.logError("error creating default local project storage - " + e, e, LOGGER);
        }
      }
    }
  }

  @Override
  public void uninstalling() {
  }

  @Override
  public void updated(final String oldVersionString) {
  }
}
