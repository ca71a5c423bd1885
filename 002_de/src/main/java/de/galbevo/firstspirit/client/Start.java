package de.galbevo.firstspirit.client;

import de.galbevo.common.bootstrap.BootstrapSetup;
import de.galbevo.common.util.SystemSettings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Map;

/**
 * Entry point redirector for FirstSpirit clients. The first (up to two) arguments are
 * parameter strings of key=value pairs. Each parameter is set as a system property,
 * except <code>mainClass</code>, which names the class to launch. The remaining
 * arguments are passed on to the main method of that class.
 * <p>Configuration example:</p>
 * <dl>
 * <dt><b>"mainClass=de.galbevo.firstspirit.client.Main"</b></dt>
 * <dd>Launch de.galbevo.firstspirit.client.Main</dd>
 * </dl>
 *
 */
public class Start {
  /**
   * The default main class.
   */
  public static final String DEFAULT_MAIN_CLASS = "de.galbevo.firstspirit.client.JavaClient";

  /**
   * The fully qualified name of the class that provides cryptographic functionality.
   */
  public static final String CRYPTO_UTILITIES_CLASS = "de.galbevo.common.crypto.CryptoUtilities";

  /**
   * The argument name for the (optional) main class name.
   */
  public static final String MAIN_CLASS_ARGUMENT = "mainClass";

  /**
   * The maximum number of leading arguments that are read as parameter strings.
   */
  public static final int START_ARGUMENT_COUNT = 2;

  /**
   * Main method.
   *
   * @param argv the command line arguments
   */
  public static void main(final String[] argv) {
    String mainClass = setSystemProperties(argv);
    if (mainClass == null) {
      mainClass = DEFAULT_MAIN_CLASS;
    }

    // create the startup parameters for the main class
    final String[] arguments;
    // Arguments are passed on only from the third onward; with two or fewer arguments the main
    // class receives an empty array.
    if (argv.length > START_ARGUMENT_COUNT) {
      arguments = Arrays.copyOfRange(argv, START_ARGUMENT_COUNT, argv.length);
    } else {
      arguments = new String[0];
    }

    final Class<?> clazz = classForName(mainClass);
    // The launched class must be signed by a certificate the crypto utilities accept; otherwise
    // startup aborts before main runs.
    if (!canTrust(clazz)) {
      throw new SecurityException("Not trusted: " + mainClass);
    }

    invokeStaticMethod(clazz, "main", String[].class, arguments);
  }

  /**
   * Converts the given parameters to a parameter string.
   *
   * @param parameters
   *          the parameters
   * @param compress
   *          whether the string should be compressed
   * @return the parameter string
   */
  public static String parameters2String(final Map<String, String> parameters, final boolean compress) {
    return BootstrapSetup.parameters2String(parameters, compress);
  }

  static String setSystemProperties(final String[] argv) {
    String mainClass = null;
    // Only the first two arguments are parsed as parameters; later entries for the same key
    // overwrite earlier ones.
    for (int i = 0; i < argv.length && i < START_ARGUMENT_COUNT; i++) {
      final Map<String, String> propertiesMap = string2Parameters(argv[i]);
      for (final Map.Entry<String, String> property : propertiesMap.entrySet()) {
        if (MAIN_CLASS_ARGUMENT.equals(property.getKey())) {
          // mainClass is kept out of the system properties; if it appears in both strings, the
          // second wins.
          mainClass = property.getValue();
        } else {
          System.setProperty(property.getKey(), property.getValue());
        }
      }
    }
    return mainClass;
  }

  /**
   * Converts the given parameter string into a map where the keys map to
   * their corresponding values.
   *
   * @param string
   *          the string to convert
   * @return the map that has the keys of the string as keys, and their
   *         corresponding values as values.
   */
  static Map<String, String> string2Parameters(final String string) {
    return BootstrapSetup.string2Parameters(string);
  }

  private static Class<?> classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  private static boolean canTrust(final Class<?> clazz) {
    if (clazz != null) {
      final Object[] signers;
      // When a dev key class is present, its signers are checked instead of the launched class's
      // own signers.
      final Class<?> devKey = SystemSettings.getDevKey();
      if (devKey != null) {
        signers = devKey.getSigners();
      } else {
        signers = clazz.getSigners();
      }
      // An unsigned class has null signers and is therefore not trusted.
      if (signers != null) {
        for (final Object signer : signers) {
          if (signer instanceof Certificate && canTrust((Certificate) signer)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  private static boolean canTrust(final Certificate certificate) {
    // Loaded by name and invoked reflectively, so a missing class or method surfaces as
    // IllegalStateException at startup.
    return (Boolean) invokeStaticMethod(classForName(CRYPTO_UTILITIES_CLASS), "canTrust", Certificate.class, certificate);
  }

  private static <T> Object invokeStaticMethod(final Class<?> clazz, final String method, final Class<T> parameterType, final T parameter) {
    try {
      final Method m = clazz.getMethod(method, parameterType);
      // Static target, hence the null receiver; any exception thrown by the invoked method arrives
      // wrapped in InvocationTargetException.
      return m.invoke(null, parameter);
    } catch (NoSuchMethodException e) {
      throw new IllegalStateException(e);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    } catch (InvocationTargetException e) {
      throw new IllegalStateException(e);
    }
  }
}
