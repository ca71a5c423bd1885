/*
 * Finds a local office installation, checks that its soffice.bin can be used, and loads the engine
 * implementation through a separate class loader. getEngine first reads UNO_PATH from
 * openoffice.ini in the client home directory and, if that path passes checkProgramPath, sets it
 * as a system property. loadEngine then resolves the program directory, loads the implementation
 * class once into a static cache and builds it with that directory. When an engine is created, the
 * effective UNO_PATH is written back to openoffice.ini; otherwise a placeholder engine that can
 * open nothing is returned.
 */
package de.galbevo.firstspirit.server.clientapp;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.project.OfficeEngineType;
import de.galbevo.firstspirit.client.gui.applications.OpenOffice;
import de.galbevo.firstspirit.client.gui.applications.OpenOfficeEngine;
import de.galbevo.firstspirit.io.ProgressListener;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Factory for the {@link OpenOfficeEngine}, whose implementation is loaded through a {@link ClientappClassLoader}
 * from the local OpenOffice installation.
 */
@Deprecated
public class OpenOfficeEngineFactory extends AbstractEngineFactory<OpenOfficeEngine> {

  /**
   * Class object passed to every Logging call as the log category.
   */
  private final static Class<OpenOfficeEngineFactory> LOGGER = OpenOfficeEngineFactory.class;

  /**
   * Connection specification.
   */
  public static final String CONNECTION_SPEC = "socket,host=localhost,port=8100";

  /**
   * OpenOffice connection url.
   */
  public static final String URL_SPEC = "socket,host=localhost,port=8100;urp;StarOffice.ServiceManager";
  /**
   * OpenOffice connection url.
   */
  public static final String URL = "uno:" + URL_SPEC;
  private final static String CONFIG_NAME = "openoffice.ini";
  private final static String UNO_PATH = "UNO_PATH";

  /**
   * @see de.galbevo.firstspirit.server.clientapp.AbstractEngineFactory#getUpdateFileFilter()
   */
  @Override
  protected FileFilter getUpdateFileFilter() {
    // Returns no filter, and checkUpdateEngine is empty, so this factory has no update files of
    // its own.
    return null;
  }

  /**
   * Returns the path of a previously downloaded local file relative to its enclosing openoffice directory.
   *
   * @param file The previously downloaded local file.
   *
   * @return The relative path of the local file, or {@code null} if the path contains no openoffice directory.
   */
  @Override
  protected String getLocalPath(File file) {
    // Backslashes are normalised first, so Windows paths match too:
    // "C:\home\openoffice\program\a.dll" becomes "C:/home/openoffice/program/a.dll", and skipping
    // "openoffice" plus one slash yields "program/a.dll".
    final String path = file.getPath().replace('\\', '/');
    final int index = path.indexOf("openoffice");
    if (index != -1) {
      return path.substring(index + "openoffice".length() + 1);
    }
    return null;
  }

  /**
   * Matches the whole entry name, ignoring case, so "SOffice-test" matches but "myoffice" does
   * not; it picks candidate installation directories under the default roots.
   */
  private static final Pattern PATTERN = Pattern.compile("(libreoffice.*|openoffice.*|soffice.*|staroffice.*|ooo.*)", Pattern.CASE_INSENSITIVE);
  /**
   * Implementation class shared by all instances, set once inside the synchronized getEngineClass.
   */
  private static Class<?> OpenOfficeEngineImpl;
  private static final String SOFFICE_BIN = "soffice.bin";

  /**
   * The directory which contains the binary.
   */
  private static final String PROGRAM_DIR = "program";

  /**
   * Resolved against the installation root plus the directory name from findBaseDirName (see
   * isBinaryCompatible).
   */
  private static final String LIBOFFICEBEAN_UNIX = PROGRAM_DIR + "/libofficebean.so";
  private static final String LIBOFFICEBEAN_WINDOWS = PROGRAM_DIR + "/officebean.dll";

  @Override
  public void checkUpdateEngine(Host host, ProgressListener progressListener) {
    // Nothing to update.
  }

  /**
   * Get the {@link OpenOfficeEngine} for the client.
   *
   * @return The engine
   */
  @Override
  public OpenOfficeEngine getEngine() {
    try {
      // Initialize UNO_PATH
      final File openOfficeDir = getClientHomeDir("openoffice").toFile();
      final File openOfficeConfig = new File(openOfficeDir, CONFIG_NAME);
      final Properties properties = new Properties();
      // Without an ini file the properties stay empty and detection relies on the environment or
      // the default roots.
      if (openOfficeConfig.isFile()) {
        final FileInputStream in = new FileInputStream(openOfficeConfig);
        try {
          properties.load(in);
          final String path = properties.getProperty(UNO_PATH);
          if (path != null) {
            // A stored path is used only if it still holds a compatible soffice.bin; a stale entry
            // is ignored.
            final File checked = checkProgramPath(new File(path));
            if (checked != null) {
              // getProperty prefers the environment, so an environment variable UNO_PATH still
              // wins over this value.
              System.setProperty(UNO_PATH, checked.getAbsolutePath());
            }
          }
        } finally {
          IoUtil.safeClose(in);
        }
      }

      // Create the engine
      final OpenOfficeEngine engine = loadEngine();
      if (engine != null) {
        // If the directory cannot be created, the engine is returned without saving the
        // configuration.
        if (!openOfficeDir.isDirectory() && !openOfficeDir.mkdirs()) {
          return engine;
        }
        // Not null here, because a loaded engine means getProgramPath either found UNO_PATH
        // already set or set the system property itself.
        properties.setProperty(UNO_PATH, getProperty(UNO_PATH));
        final FileOutputStream out = new FileOutputStream(openOfficeConfig);
        try {
          properties.store(out, "OpenOffice configuration");
        } finally {
          IoUtil.safeClose(out);
        }

        return engine;
      }

      // Callers always get a non-null engine; this one declines every file extension.
      return new UnsupportedEngine();
    } catch (IOException e) {
      // Only ini read or write failures reach this handler; engine loading failures are handled
      // inside loadEngine.
      throw new IllegalStateException("Error loading browser engine - " + e, e);
    }
  }

  /**
   * Loads the engine from the detected program path.
   *
   * @return the engine, or {@code null} if it could not be loaded
   */
  private OpenOfficeEngine loadEngine() {
    try {
      // Load engine
      final File programPath = getProgramPath();
      if (programPath == null) {
        return null;
      }
      final Class<?> clazz = getEngineClass(programPath);
      // The implementation must offer a public constructor taking the program directory and must
      // implement OpenOfficeEngine, or the cast fails.
      final Constructor<?> constructor = clazz.getConstructor(File.class);
      final Object runtime = constructor.newInstance(programPath);
      return (OpenOfficeEngine) runtime;
    } catch (final Throwable e) {
      Logging.logError(e.getMessage(), e, LOGGER);
      return null;
    }
  }

  /**
   * The class is loaded only for the first successful call; later calls return the cached class
   * even if a different program path is passed.
   */
  private static synchronized Class<?> getEngineClass(final File programPath) {
    if (OpenOfficeEngineImpl == null) {
      // For a program path /opt/office/program this searches /opt/office; with a base "basis-x"
      // the candidates include /opt/office/basis-x/program/classes.
      final String baseDirName = findBaseDirName(programPath.getParentFile());
      final List<URL> urlList = buildUrls(
              programPath,
              new File(programPath, "classes"),
              new File(programPath.getParentFile(), baseDirName + File.separatorChar + PROGRAM_DIR + File.separatorChar + "classes"),
              new File(programPath.getParentFile(), "ure" + File.separatorChar + "java"),
              new File(programPath.getParentFile(), baseDirName + File.separatorChar + "ure-link/" + File.separatorChar + "share" + File.separatorChar + "java"),
              new File(programPath.getParentFile(), baseDirName + File.separatorChar + PROGRAM_DIR + File.separatorChar + "ure" + File.separatorChar + "share" + File.separatorChar + "java"),
              new File(programPath.getParentFile(), "ure" + File.separatorChar + "share" + File.separatorChar + "java"));

      // The loader is given every URL found, the implementation package name, and the current
      // context class loader.
      final ClientappClassLoader clazzLoader = new ClientappClassLoader(urlList.toArray(new URL[urlList.size()]),
              Collections.singleton("de.galbevo.firstspirit.client.gui.applications.openoffice"),
              Thread.currentThread().getContextClassLoader());

      try {
        OpenOfficeEngineImpl = clazzLoader.loadClass("de.galbevo.firstspirit.client.gui.applications.openoffice.OpenOfficeEngineImpl");
      } catch (ClassNotFoundException e) {
        // The cache stays null, so the next call tries again; loadEngine turns this exception into
        // a null engine.
        throw new RuntimeException(e);
      }
    }

    return OpenOfficeEngineImpl;
  }

  /**
   * Builds a list of urls for the given directories and the files directly inside them.
   *
   * @param directories A list of directories to search.
   * @return A list of urls from the directories.
   */
  private static List<URL> buildUrls(final File... directories) {
    // Each existing directory adds itself and its direct children, not recursively, in argument
    // order; missing directories are skipped.
    final List<URL> urlList = new ArrayList<URL>();
    for (final File dir : directories) {
      if (dir.isDirectory()) {
        try {
          urlList.add(dir.toURI().toURL());
        } catch (final MalformedURLException e) {
          Logging.logDebug(e.getMessage(), e, LOGGER);
        }
        for (final File file : dir.listFiles()) {
          try {
            urlList.add(file.toURI().toURL());
          } catch (final MalformedURLException e) {
            Logging.logDebug(e.getMessage(), e, LOGGER);
          }
        }
      }
    }
    return urlList;
  }

  /**
   * The environment takes precedence, so System.setProperty cannot override an environment
   * variable of the same name.
   */
  private static String getProperty(final String key) {
    final String path = System.getenv(key);
    if (path != null) {
      return path;
    } else {
      return System.getProperty(key);
    }
  }

  private static List<File> getPossibleProgramPathDefaults() {
    // On Windows the roots come from the standard program-files environment variables, resolved
    // through getProperty.
    if (OsUtil.isWindows()) {
      return getPossibleProgramPaths(
              "ProgramFiles",
              "ProgramFiles(x86)",
              "ProgramW6432"
      );
    } else if (OsUtil.isUnix()) {
      return getPossibleProgramPaths(
              new File("/usr/lib"),
              new File("/usr/local/lib"),
              new File("/usr/local/lib/ure"),
              new File("/usr/lib/ure"),
              new File("/opt")
      );
    } else {
      // On other systems no defaults exist, so only UNO_PATH can locate an installation.
      return Collections.emptyList();
    }
  }

  private static List<File> getPossibleProgramPaths(final String... properties) {
    final List<File> values = new ArrayList<File>();
    for (final String property : properties) {
      final String value = getProperty(property);
      if (value != null) {
        values.add(new File(value));
      }
    }
    return getPossibleProgramPaths(values.toArray(new File[values.size()]));
  }

  /**
   * Returns the matching child entries of every existing root, in root order.
   */
  private static List<File> getPossibleProgramPaths(final File... directories) {
    final List<File> result = new ArrayList<File>();
    for (final File dir : directories) {
      if (dir.isDirectory()) {
        final File[] files = dir.listFiles(new FilenameFilter() {
          public boolean accept(final File dir, final String name) {
            return PATTERN.matcher(name).matches();
          }
        });
        if (files != null) {
          result.addAll(Arrays.asList(files));
        }
      }
    }
    return result;
  }

  private File getProgramPath() {
    // If UNO_PATH is set, check if it points to a valid installation:
    final String path = getProperty(UNO_PATH);
    // A set UNO_PATH decides the result on its own: if it is invalid, the defaults are not
    // searched.
    if (path != null) {
      return checkProgramPath(new File(path));
    }
    // If UNO_PATH is not set, check the known default paths:
    final List<File> defaults = getPossibleProgramPathDefaults();
    for (final File def : defaults) {
      final File file = checkProgramPath(def);
      if (file != null) {
        // Records the detected directory so getEngine can save it to openoffice.ini.
        System.setProperty(UNO_PATH, file.getAbsolutePath());
        return file;
      }
    }
    return null;
  }

  /**
   * Accepts the directory itself or its program subdirectory, returning the one that holds the
   * binary: /opt/office gives /opt/office/program.
   */
  private static File checkProgramPath(final File dir) {
    if (dir.isDirectory()) {
      File binary = new File(dir, SOFFICE_BIN);
      Logging.logDebug("[1] Checking SOFFICE_BIN path '" + binary + '\'', LOGGER);
      if (binary.isFile() && isBinaryCompatible(binary)) {
        Logging.logDebug("Using SOFFICE_BIN path '" + binary + '\'', LOGGER);
        return dir;
      }
      final File program = new File(dir, PROGRAM_DIR);
      binary = new File(program, SOFFICE_BIN);
      Logging.logDebug("[2] Checking SOFFICE_BIN path '" + binary + '\'', LOGGER);
      if (program.isDirectory() && binary.isFile() && isBinaryCompatible(binary)) {
        Logging.logDebug("Using SOFFICE_BIN path '" + binary + '\'', LOGGER);
        return program;
      }
    }
    Logging.logDebug("No valid SOFFICE_BIN path found in '" + dir + "'.", LOGGER);
    return null;
  }

  private static boolean isBinaryCompatible(final File binary) {
    Process process = null;
    try {
      // For /opt/office/program/soffice.bin the root is /opt/office.
      final File ooRootdir = binary.getParentFile().getParentFile();
      final String baseDirName = findBaseDirName(ooRootdir);
      String lib;
      final String binaryPath = binary.getPath();

      if (OsUtil.isUnix()) {
        // With no basis directory the name is empty, giving
        // "/opt/office//program/libofficebean.so".
        lib = ooRootdir.getPath() + '/' + baseDirName + '/' + LIBOFFICEBEAN_UNIX;
        Logging.logDebug("Trying OOLib-Path: ' " + lib + '\'', LOGGER);
        if (!isSharedLibraryCompatible(lib)) {
          return false;
        }
        Logging.logDebug("Using OOLib-Path: ' " + lib + '\'', LOGGER);

        // Test that the binary can be started
        process = Runtime.getRuntime().exec(new String[]{binaryPath,
                "-nologo", "-nodefault", "-norestore", "-nocrashreport", "-nolockcheck",
                "-accept=" + URL_SPEC});
        Logging.logDebug("Binary compatibility test successfully completed. lib='" + lib + '\'', LOGGER);
        return true;
      } else if (OsUtil.isWindows()) {
        // On Windows the library path is only logged; an existing binary counts as compatible.
        lib = ooRootdir + "/" + LIBOFFICEBEAN_WINDOWS;
        Logging.logDebug("Using OOLib-Path: ' " + lib + '\'', LOGGER);
        return true;
      } else {
        // Unsupported operating system
        Logging.logInfo("FirstSpirit-OpenOfficeEngine initialization failed. - Unsupported architecture mismatch or operating system. Search PATH was '" + binaryPath + "' - no problem trying next PATH...", LOGGER);
        return false;
      }
    } catch (final SecurityException e) {
      Logging.logDebug(e.getMessage(), e, LOGGER);
    } catch (final UnsatisfiedLinkError e) {
      Logging.logDebug("FirstSpirit-OpenOfficeEngine initialization failed. " + e.getLocalizedMessage() + " - Unsupported architecture mismatch or operating system.", LOGGER);
    } catch (final IOException ignore) {
    } finally {
      if (process != null) {
        // Every process started by the test is destroyed, whichever way the method ends.
        process.destroy();
      }
    }
    return false;
  }

  private static boolean isSharedLibraryCompatible(final String lib) {
    final File libFile = new File(lib);
    if (!libFile.isFile()) {
      Logging.logDebug("Native library not found at: " + lib, LOGGER);
      return false;
    }
    try {
      final FileInputStream inputStream = new FileInputStream(libFile);
      try {
        final byte[] bytes = new byte[5];
        // Reads the ELF identification bytes: bytes 0 to 3 are the magic, and byte 4 is the class
        // (1 for 32-bit, 2 for 64-bit), which must match the JVM word size. A short read, or a JVM
        // reported as neither 32-bit nor 64-bit, gives false.
        if (inputStream.read(bytes) == bytes.length) {
          // Check for "ELF" and the architecture byte:
          if (bytes[0] != 0x7F || bytes[1] != 'E' || bytes[2] != 'L' || bytes[3] != 'F') {
            Logging.logDebug("Wrong magic number for library: " + lib, LOGGER);
          } else if (OsUtil.is32BitJVM()) {
            if (bytes[4] == 0x01) {
              return true;
            } else {
              Logging.logDebug("Unsupported architecture mismatch. Expected 32-bit library.", LOGGER);
            }
          } else if (OsUtil.is64BitJVM()) {
            if (bytes[4] == 0x02) {
              return true;
            } else {
              Logging.logDebug("Unsupported architecture mismatch. Expected 64-bit library.", LOGGER);
            }
          }
        }
      } finally {
        IoUtil.safeClose(inputStream);
      }
    } catch (final IOException e) {
      Logging.logDebug("Failed to read library ELF header: " + e, LOGGER);
    }
    return false;
  }

  /**
   * Returns the name of the first entry that listFiles yields whose name starts with "basis",
   * ignoring case; with several matches the choice follows listFiles order.
   */
  private static String findBaseDirName(final File parentFile) {
    final File[] files = parentFile.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(final File dir, final String name) {
        return dir.isDirectory() && name.toLowerCase(Locale.ENGLISH).startsWith("basis");
      }
    });

    // An empty name leaves an empty segment in the joined paths, so the program directory is then
    // looked up directly under the root.
    if (files.length < 1) {
      return "";
    }

    return files[0].getName();
  }

  /**
   * An unsupported engine.
   */
  private static class UnsupportedEngine implements OpenOfficeEngine {

    /**
     * Reports the OpenOffice type so callers see the expected engine kind even though nothing can
     * be opened.
     */
    public OfficeEngineType getEngineType() {
      return OfficeEngineType.OPENOFFICE;
    }

    /**
     * Returns no office application, so callers must handle null.
     */
    public OpenOffice createOfficeApp() {
      return null;
    }

    /**
     * Declines every extension, so no document is routed to this engine.
     */
    public boolean canOpen(final String extension) {
      return false;
    }

    public boolean canModify(final String extension) {
      return false;
    }

    /**
     * Ignores the home directory because this engine has no state.
     */
    public void setClientHomeDir(final File clientHomeDir) {
    }
  }
}
