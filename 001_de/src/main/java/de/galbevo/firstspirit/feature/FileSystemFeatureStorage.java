/*
 * Provides a feature storage whose file system is a directory on the local disk, with the
 * directory path kept in a properties file inside the storage's configuration directory. init
 * builds the configuration through its static load, which sets the directory and then reads the
 * file; getFileSystem then opens the stored path. The configuration also offers a Swing panel with
 * one text field, and store writes that field's text back as the path, so the panel must have been
 * built before store saves anything.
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
 * Feature storage that uses a local file system as the storage.
 * <p> The path is configurable per subconfig.
 */
public class FileSystemFeatureStorage implements FeatureStorage<FileSystemFeatureStorage.FileSystemFeatureStorageConfiguration> {

    /**
     * Set by init, which must run before getFileSystem reads the path from it.
     */
    private FileSystemFeatureStorageConfiguration _config;

    @Override
    public FileSystem<? extends FileHandle> getFileSystem() {
        // An absent or empty path is refused with IllegalStateException, for example when
        // config.properties does not exist yet; an IOException from opening the directory is
        // rethrown unchecked as IOError.
        if (!StringUtil.isEmpty(_config.getPath())) {
            try {
                return new FileFileSystem(_config.getPath());
            } catch (IOException e) {
                throw new IOError(e);
            }
        } else {
            throw new IllegalStateException("no path defined for FileSystemStorage");
        }
    }

    @Override public void init(FileHandle configDir) {
        _config = FileSystemFeatureStorageConfiguration.load(configDir);
    }

    @Override public Class<FileSystemFeatureStorageConfiguration> getConfigurationClass() {
        return FileSystemFeatureStorageConfiguration.class;
    }

    @Override public String getType() {
        return "Filesystem";
    }

    public static class FileSystemFeatureStorageConfiguration implements SubConfigHandler.Configuration {
        private static final String CONFIG_FILE = "config.properties";
        public static final String PATH_PROP = "PATH";

        private Properties _properties;
        private FileHandle _confDir;
        private FsTextField _pathTF;

        @Override
        public void init(FileHandle confDir) {
            _confDir = confDir;
        }

        @Override
        public boolean hasGui() {
            return true;
        }

        @Override
        public JComponent getGui(SpecialistsBroker broker) {
            final GridBagLayout gridBagLayout = new GridBagLayout();
            // The label column keeps its size and the second column takes all extra width, so the
            // text field stretches with the panel.
            gridBagLayout.columnWeights = new double[]{0.0D, 1.0D};

            final JPanel mainPanel = new JPanel(gridBagLayout);

            LocalizationAgent locAgent = broker.requireSpecialist(LocalizationAgent.TYPE);

            mainPanel.setBorder(BorderFactory.createTitledBorder(
                    locAgent.getMessage("fs.admin.gui.schedule.FileDeploymentEditorDialog_LocalFilesystemPath")));

            final GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.fill = GridBagConstraints.NONE;
            mainPanel.add(new JLabel(locAgent.getMessage(
                    "fs.admin.gui.schedule.FileDeploymentEditorDialog_LocalFilesystemPath")), gbc);
            gbc.gridx = 1;
            gbc.insets = new Insets(0, 5, 0, 0);
            gbc.fill = GridBagConstraints.HORIZONTAL;
            // Pre-filled with the stored path, or empty if none is stored; getPath needs load to
            // have run first, or _properties is still null.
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
            // Without a built panel there is nothing to save, so store does nothing and the file
            // stays as it is.
            if (_pathTF != null) {
                // Only PATH is replaced; any other keys read by load are written back unchanged.
                _properties.setProperty(PATH_PROP, _pathTF.getText());
                OutputStream out = null;
                try {
                    FileHandle configsFile = _confDir.getChild(CONFIG_FILE);
                    out = configsFile.getOutputStream();
                    _properties.store(out, null);
                } catch (IOException e) {
                    throw new IOError(e);
                } finally {
                    // Runs also when getting or writing the stream failed, so the stream is
                    // released on every path.
                    IoUtil.safeClose(out);
                }
            }
        }

        private static Properties loadStoredPath(final FileHandle confDir) {
            final Properties properties = new Properties();
            InputStream in = null;
            try {
                final FileHandle configFile = confDir.getChild(CONFIG_FILE);
                // A missing file is not an error: the Properties stay empty and getPath returns
                // null.
                if (configFile.exists()) {
                    in = configFile.load();
                    properties.load(in);
                }
                return properties;
            } catch (IOException e) {
                throw new IOError(e);
            } finally {
                IoUtil.safeClose(in);
            }
        }

        public static FileSystemFeatureStorageConfiguration load(FileHandle configDir) {
            final FileSystemFeatureStorageConfiguration config = new FileSystemFeatureStorageConfiguration();
            // init must come before load because load reads the directory that init sets.
            config.init(configDir);
            config.load();
            return config;
        }

        public String getPath() {
            // Returns null when no PATH key is stored.
            return _properties.getProperty(PATH_PROP);
        }
    }
}
