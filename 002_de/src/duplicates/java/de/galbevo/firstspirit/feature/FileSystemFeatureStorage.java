/*
 * Provides a feature storage whose file system is a directory path read from a properties file in
 * the storage's configuration directory. init builds the nested configuration object, which reads
 * config.properties. getFileSystem then wraps that path in a FileFileSystem on each call, and
 * throws IllegalStateException when the path is empty. The nested configuration also builds a
 * Swing panel with one path text field, and store writes the field's text back as the PATH
 * property. So init must run before getFileSystem, and getGui before store, for anything to be
 * read or written.
 */
package de.galbevo.firstspirit.feature;

import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.io.FileFileSystem;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Storage that uses a file system for storing/retrieving project specific artifacts.
 *
 */
public class FileSystemFeatureStorage implements FeatureStorage<FileSystemFeatureStorage.FileSystemFeatureStorageConfiguration>{

  /**
   * Set only by init; getFileSystem dereferences it, so init must run first.
   */
  private FileSystemFeatureStorageConfiguration _config;

  /**
   * {@inheritDoc}
   */
  @Override
  public FileSystem<? extends FileHandle> getFileSystem() {
    // When StringUtil reports the path as empty, control falls through to the
    // IllegalStateException below; otherwise a fresh file system object is built on every call
    // rather than cached.
    if(!StringUtil.isEmpty(_config.getPath())) {
      try {
        return new FileFileSystem(_config.getPath());
      } catch (IOException e) {
        // The method declares no checked exceptions, so the IOException is wrapped in the
        // unchecked IOError.
        throw new IOError(e);
      }
    }

    throw new IllegalStateException("no path defined for FileSystemStorage");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void init(final FileHandle configDir) {
    // Replaces any earlier configuration; the path is read only here, so later edits to
    // config.properties are seen only after init runs again.
    _config = FileSystemFeatureStorageConfiguration.load(configDir);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Class<FileSystemFeatureStorageConfiguration> getConfigurationClass() {
    return FileSystemFeatureStorageConfiguration.class;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getType() {
    return "Filesystem";
  }

  /**
   * Holds the properties from config.properties in its directory: init records the directory, load
   * reads the file, getGui creates the path field, and store writes the field's text back.
   */
  public static class FileSystemFeatureStorageConfiguration implements SubConfigHandler.Configuration {

    private static final String CONFIG_FILE = "config.properties";
    public static final String PATH_PROP = "PATH";

    private Properties _properties;
    private FileHandle _confDir;
    private FsTextField _pathTF;

    @Override
    public void init(final FileHandle confDir) {
      _confDir = confDir;
    }

    @Override
    public boolean hasGui() {
      return true;
    }

    @Override
    public JComponent getGui(SpecialistsBroker broker) {
      final GridBagLayout gridBagLayout = new GridBagLayout();
      // Column 0 (the label) gets no extra width and column 1 (the field) takes all of it, so
      // widening the panel only stretches the text field.
      gridBagLayout.columnWeights = new double[] {0, 1};
      final JPanel mainPanel = new JPanel(gridBagLayout);

      // get LocalizationAgent
      final LocalizationAgent locAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
      // The same message key supplies both the border title and the label text.
      mainPanel.setBorder(BorderFactory.createTitledBorder(locAgent.getMessage("fs.admin.gui.schedule.FileDeploymentEditorDialog_LocalFilesystemPath")));

      final GridBagConstraints gbc = new GridBagConstraints();

      // -- Path --
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.fill = GridBagConstraints.NONE;
      mainPanel.add(new JLabel(locAgent.getMessage("fs.admin.gui.schedule.FileDeploymentEditorDialog_LocalFilesystemPath")), gbc);

      gbc.gridx++;
      // A 5-pixel left inset separates the field from the label; gbc is reused, so these settings
      // carry over to anything added after it.
      gbc.insets = new Insets(0, 5, 0, 0);
      gbc.fill = GridBagConstraints.HORIZONTAL;

      // A missing PATH shows as an empty field 25 columns wide; the field is kept in a member so
      // store can read its text later.
      _pathTF = new FsTextField(getPath() != null ? getPath() : "", 25);
      mainPanel.add(_pathTF, gbc);

      return mainPanel;
    }

    @Override
    public void load() {
      _properties = loadStoredPath(_confDir);
    }

    @Override
    public void store() {
      // Without a prior getGui there is no field and nothing is written; otherwise the whole file
      // is rewritten from the loaded properties plus the new PATH, so other keys in it are kept.
      if(_pathTF != null) {
        _properties.setProperty(PATH_PROP, _pathTF.getText());
        OutputStream out = null;
        try {
          final FileHandle configsFile = _confDir.getChild(CONFIG_FILE);
          out = configsFile.getOutputStream();
          _properties.store(out, null);
        } catch (IOException e) {
          throw new IOError(e);
        } finally {
          IoUtil.safeClose(out);
        }
      }
    }

    private static Properties loadStoredPath(final FileHandle confDir) {
      final Properties properties = new Properties();

      try {
        final FileHandle configFile = confDir.getChild(CONFIG_FILE);
        // A missing file leaves the Properties empty, so getPath then returns null.
        if (configFile.exists()) {
          final InputStream in = configFile.load();
          try {
            properties.load(in);
          } finally {
            IoUtil.safeClose(in);
          }
        }
        return properties;

      } catch (IOException e) {
        throw new IOError(e);
      }
    }

    /**
     * Returns a properly configured configuration instance.
     *
     * @param configDir the configuration directory
     * @return the configuration instance
     */
    public static FileSystemFeatureStorageConfiguration load(final FileHandle configDir) {
      // init must come before load, because load reads from the directory that init records.
      final FileSystemFeatureStorageConfiguration config = new FileSystemFeatureStorageConfiguration();
      config.init(configDir);
      config.load();

      return config;
    }

    public String getPath() {
      // Needs load to have run; returns null when the file has no PATH key.
      return _properties.getProperty(PATH_PROP);
    }
  }
}
