/*
 * Keeps a list of named sub configurations, saved as XML in subconfigurations.xml of a
 * configuration file system, and creates provider and configuration objects from the class names
 * stored in each entry. The constructor reads the XML once; createSubConfig and removeSubConfig
 * change only the in-memory list, and saveConfigs writes the whole list back. Each entry gets a
 * random UUID, and a directory named after that UUID in the same file system serves as its own
 * configuration directory. That directory is created on demand when a provider or configuration is
 * instantiated. Classes are loaded through the class loader passed to the constructor.
 */
package de.galbevo.firstspirit.feature;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.CollectionUtil;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.swing.JComponent;

public class SubConfigHandler {

  /**
   * Not a logger: this class object is passed to Logging as the tag for error messages.
   */
  private static final Class<SubConfigHandler> LOGGER = SubConfigHandler.class;

  private static final String SUBCONFIGURATIONS_XML = "subconfigurations.xml";
  private final FileSystem<? extends FileHandle> _confDir;
  private final ClassLoader _classLoader;
  /**
   * Replaced wholesale by loadConfigs; later changed in place by createSubConfig and
   * removeSubConfig.
   */
  private List<SubConfigurationDTO<?>> _subConfigs;


  public SubConfigHandler(final FileSystem<? extends FileHandle> confDir, final ClassLoader classLoader) {
    _confDir = confDir;
    _classLoader = classLoader;
    // Because loading happens here, a read failure surfaces as an IOError thrown from the
    // constructor.
    loadConfigs();
  }

  public List<SubConfigurationDTO<?>> getSubConfigurations() {
    try {
      // A CloneNotSupportedException from the clone helper is turned into an unchecked
      // IllegalStateException.
      return CollectionUtil.deepClone(_subConfigs);

    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  private void loadConfigs() {
    // Starts empty, so a missing XML file leaves an empty list rather than null.
    _subConfigs = new ArrayList<SubConfigurationDTO<?>>();
    try {
      final FileHandle instancesFile = _confDir.obtain(SUBCONFIGURATIONS_XML);
      if(instancesFile.exists()) {
        final InputStream in = instancesFile.load();
        try {
          // Unchecked cast: the XML must hold the list that saveConfigs wrote.
          _subConfigs = (List<SubConfigurationDTO<?>>) XmlSerializer.fromXml(new InputStreamReader(in));
        } finally {
          IoUtil.safeClose(in);
        }
      }
    } catch (IOException e) {
      throw new IOError(e);
    }
  }

  public <T extends SubConfigProvider<Configuration>> T getSubInstance(Class<T> instanceClazz, String identifier) {
    // Entries are matched by name, not UUID. An entry whose class is not of the requested type, or
    // cannot be loaded or instantiated (logged below), is skipped and the search continues with
    // later entries; null results when nothing fits.
    for (final SubConfigurationDTO subConfig : _subConfigs) {
      if(subConfig.getName().equals(identifier)) {
        final String instanceClassName = subConfig.getInstanceClassName();
        try {
          final Class<?> clazz = _classLoader.loadClass(instanceClassName);
          if(!instanceClazz.isAssignableFrom(clazz)) {
            continue;
          }

          // Class.newInstance needs an accessible no-argument constructor, otherwise one of the
          // caught exceptions follows.
          final T instance = (T) clazz.newInstance();

          final FileHandle configDir = getConfigurationDirectory(subConfig);
          // If the directory could not be obtained, the instance is returned without init being
          // called.
          if(configDir != null) {
            instance.init(configDir);
          }

          return instance;
        }
        catch (ClassNotFoundException e) {
          Logging.logError("error during accessing class " + instanceClassName, e, LOGGER);
        }
        catch (InstantiationException e) {
          Logging.logError("error during accessing class " + instanceClassName, e, LOGGER);
        }
        catch (IllegalAccessException e) {
          Logging.logError("error during accessing class " + instanceClassName, e, LOGGER);
        }
      }
    }
    return null;
  }

  public void saveConfigs() {
    try {
      final FileHandle configsFile = _confDir.obtain(SUBCONFIGURATIONS_XML);
      final OutputStream out = configsFile.getOutputStream();
      try {
        // Overwrites the file with the whole list; additions and removals persist only after this
        // call.
        XmlSerializer.save(_subConfigs, out);
      } finally {
        IoUtil.safeClose(out);
      }
    } catch (IOException e) {
      throw new IOError(e);
    }
  }

  public <C extends Configuration,T extends SubConfigProvider<C>> C createSubConfig(final String name, final String displayName, final T provider) {
    if(StringUtil.isEmpty(name)) {
      throw new IllegalArgumentException("no name specified");
    }

    // Names must be unique because getSubInstance looks entries up by name; creating "a" twice
    // fails on the second call and leaves the list unchanged.
    for (final SubConfigurationDTO subConfig : _subConfigs) {
      if(subConfig.getName().equals(name)) {
        throw new IllegalArgumentException("a configuration with the given name '" + name + "'already exists");
      }
    }

    // The random UUID names the entry's configuration directory, so each entry gets a directory of
    // its own.
    final UUID uuid = UUID.randomUUID();
    // Storing the provider's type and both class names lets getSubInstance and getConfiguration
    // rebuild the objects later without the provider instance.
    final de.galbevo.firstspirit.feature.SubConfigHandler.SubConfigurationDTO<C> dto = new de.galbevo.firstspirit.feature.SubConfigHandler.SubConfigurationDTO<C>(name, uuid, displayName, provider.getType(),
      provider.getClass().getName(), provider.getConfigurationClass().getName());
    _subConfigs.add(dto);

    // The returned configuration has only had init called, not load; the new entry exists only in
    // memory until saveConfigs.
    return getConfiguration(dto);
  }

  public void removeSubConfig(final UUID identifier) {
    // Iterator.remove allows dropping entries during the loop; every entry with the UUID is
    // removed, and an unknown UUID changes nothing.
    for(Iterator<SubConfigurationDTO<?>> iterator = _subConfigs.iterator(); iterator.hasNext();) {
      final SubConfigurationDTO<?> current = iterator.next();
      if(current.getIdentifier().equals(identifier)) {
        iterator.remove();
      }
    }
  }

  private FileHandle getConfigurationDirectory(final SubConfigurationDTO<?> configurationDTO) {
    final UUID identifier = configurationDTO.getIdentifier();
    try {
      // The directory name is the UUID's standard string form, for example
      // 123e4567-e89b-12d3-a456-426614174000.
      final FileHandle subConfDir = _confDir.obtain(identifier.toString());
      // mkDirs ensures the directory exists before a configuration writes its files into it.
      subConfDir.mkDirs();
      return subConfDir;
    } catch (IOException e) {
      // The failure is logged and null is returned instead of throwing.
      Logging.logError("sub configuration directory '" + identifier.toString() + "' not found - " + e, LOGGER);
    }
    return null;
  }

  public <C extends Configuration> C getConfiguration(final SubConfigurationDTO<C> configurationDTO) {
    final FileHandle subConfDir = getConfigurationDirectory(configurationDTO);
    final String configClassName = configurationDTO.getConfigClassName();
    try {
      final Class<? extends C> configClazz = (Class<? extends C>) _classLoader.loadClass(configClassName);
      final C configuration = configClazz.newInstance();
      // Only init runs here; callers must call load before reading values, as
      // FileSystemFeatureStorageConfiguration.load does.
      configuration.init(subConfDir);
      return configuration;
    }
    catch (ClassNotFoundException e) {
      Logging.logError("error during accessing class " + configClassName, e, LOGGER);
    }
    catch (InstantiationException e) {
      Logging.logError("error during accessing class " + configClassName, e, LOGGER);
    }
    catch (IllegalAccessException e) {
      Logging.logError("error during accessing class " + configClassName, e, LOGGER);
    }
    // Reached only when loading or instantiating the class failed.
    return null;
  }

  /**
   * getSubInstance calls init with the entry's directory, and createSubConfig records getType and
   * the class name from getConfigurationClass.
   */
  public static interface SubConfigProvider<T extends Configuration> {

    void init(final FileHandle confDir);
    Class<T> getConfigurationClass();
    String getType();

  }

  /**
   * Callers are expected to call init with the directory first, then load, then getGui when hasGui
   * is true, then store.
   */
  public static interface Configuration {

    void init(final FileHandle confDir);
    boolean hasGui();
    JComponent getGui(final SpecialistsBroker broker);
    void load();
    void store();
  }

  public static class SubConfigurationDTO<T extends Configuration> implements Serializable, de.galbevo.common.Cloneable<SubConfigurationDTO> {

    private static final long serialVersionUID = 0L;
    private String _configClassName;
    private String _instanceClassName;
    private String _name;
    private String _type;
    private String _displayName;
    private UUID _ident;

    public SubConfigurationDTO() {
    }

    SubConfigurationDTO(final String name, final UUID ident, final String displayName, final String type, final String instanceClassName, final String configClassName) {
      _name = name;
      _type = type;
      _ident = ident;
      _displayName = displayName;
      _instanceClassName = instanceClassName;
      _configClassName = configClassName;
    }

    public String getInstanceClassName() {
      return _instanceClassName;
    }

    public String getConfigClassName() {
      return _configClassName;
    }

    public String getName() {
      return _name;
    }

    public String getDisplayName() {
      return _displayName;
    }

    @Override
    public String toString() {
      // For name "a", display name "B" and type "T" this gives "a (B, type=T)"; with both null it
      // gives "a (type=UNKNOWN)".
      return getName() + " (" + (getDisplayName() != null ? getDisplayName() + ", " : "") + "type=" + (_type != null ? _type : "UNKNOWN") + ')';
    }

    public UUID getIdentifier() {
      return _ident;
    }

    public String getType() {
      return _type;
    }

    @Override
    public SubConfigurationDTO clone() {
      // Copies all six fields into a new DTO; Strings and UUID are immutable, so the copy shares
      // no mutable state.
      return new SubConfigurationDTO<T>(_name, _ident, _displayName, _type, _instanceClassName, _configClassName);
    }
  }
}
